package com.dallenix.util.timer;

import java.io.Serializable;
import java.util.Date;

/**
 * Accrues gigabyte hours as size times time. Each finished interval is folded into pastGBHrs, so
 * only the span since lastUpdateTime is computed live.
 */
public class StorageMeter implements Serializable {
    /**
     * Both products fit in an int, so they are exact before being widened to long.
     */
    private static final long GIGABYTE_SIZE  = 1024 * 1024 * 1024;
    private static final long MILLIS_PER_HOUR = 1000 * 60 * 60;
    private long lastUpdateTime; //ms since jan 1, 1970
    private long size; //bytes
    private double pastGBHrs;

    /**
     * Default constructor.
     */
    public StorageMeter() {
        pastGBHrs = 0.0;
        size = 0;
        Date now = new Date();
        lastUpdateTime = now.getTime();
    }

    /**
     * Constructor.
     * @param pastGBHrs Amount of gigabyte hours accumulated for this file.
     * @param lastUpdateTime Time when the file size and number of gigabyte
     *                       hours were updated.
     * @param size Size of the file in bytes.
     */
    public StorageMeter(double pastGBHrs, long lastUpdateTime, long size) {
        this.pastGBHrs = pastGBHrs;
        this.size = size;
        this.lastUpdateTime = lastUpdateTime;
    }

    /**
     * Constructor.
     * @param size Initial size of the file in bytes.
     */

    public StorageMeter(long size) {
        pastGBHrs = 0.0;
        this.size = size;
        Date now = new Date();
        lastUpdateTime = now.getTime();
    }

    /**
     * Gets the time when the file size and number of gigabyte hours were
     * updated.
     * @return The last update time in ms since jan 1, 1970.
     */
    public long getLastUpdateTime() { return lastUpdateTime; }

    /**
     * Gets the number of gigabyte hours accumulated for this file.
     * @return The number of gigabyte hours.
     */
    public double getNumGigabyteHours() {
        Date now = new Date();
        long elapsedMillis = now.getTime() - lastUpdateTime;
        double elapsedHours = ( (double)elapsedMillis / (double)MILLIS_PER_HOUR );
        double sizeGB = ( (double)size / (double)GIGABYTE_SIZE );
        // Example: 2147483648 bytes is 2 GB, and 1800000 ms is 0.5 hours, so this adds 1.0 GB
        // hour.
        return ( pastGBHrs + ( elapsedHours * sizeGB ) );
    }

    /**
     * Gets the accumulated number of gigabyte hours up until the last update.
     * @return The number of gigabyte hours.
     */
    public double getPastGBHrs() { return pastGBHrs; }

    /**
     * Gets the file size.
     * @return The file size in bytes.
     */
    public long getSize() { return size; }

    /**
     * Resets the count of number of gigabyte hours.
     */
    public void resetNumGigabyteHours() {
        // Size is kept; only the accrued hours and the interval start are cleared.
        pastGBHrs = 0.0;
        Date now = new Date();
        lastUpdateTime = now.getTime();
    }

    /**
     * Updates the file size and the current number of gigabyte hours.
     * @param size New size of the file.
     */
    public void updateSize(long size) {
        // Must run before size changes, so the interval since the last update is charged at the
        // old size.
        pastGBHrs = getNumGigabyteHours();
        this.size = size;
        Date now = new Date();
        lastUpdateTime = now.getTime();
    }
}
