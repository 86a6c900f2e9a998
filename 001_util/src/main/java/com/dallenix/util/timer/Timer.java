/*
 * Measures wall-clock time summed over one or more start/stop intervals. startTime holds the
 * current interval's start in epoch milliseconds, or 0 when stopped, and elapsedTime holds the
 * total of finished intervals.
 */
package com.dallenix.util.timer;

import java.io.Serializable;
import java.util.Date;

public class Timer implements Serializable {
    // a startTime of 0 means the timer is stopped
    private long startTime;
    private long elapsedTime;

    public Timer() {
        startTime = 0;
        elapsedTime = 0;
    }

    /**
     * A nonzero startTime makes the timer begin in the running state.
     */
    public Timer(long startTime, long elapsedTime) {
        this.startTime = startTime;
        this.elapsedTime = elapsedTime;
    }

    public long getElapsedTimeField() { return elapsedTime; }
    public long getStartTimeField() { return startTime; }

    public double getTimeHours() {
        return ((double) getTimeMillis() / (1000 * 60 * 60));
    }

    public synchronized long getTimeMillis() {
        if (startTime == 0) {
            return elapsedTime;

        } else {
            Date now = new Date();
            // With elapsedTime 5000 and a start 2000 ms ago, this returns 7000.
            return elapsedTime + now.getTime() - startTime;
        }
    }

    public synchronized boolean isRunning() {
        return (startTime != 0);
    }

    public synchronized void reset() {
        startTime = 0;
        elapsedTime = 0;
    }

    public synchronized void start() {
        // Calling start while running is ignored, so the open interval keeps its start.
        if (startTime == 0) {
            Date now = new Date();
            startTime = now.getTime();
        }
    }

    public synchronized void stop() {
        if (startTime != 0) {
            Date now = new Date();
            // The open interval is added to the total before startTime is cleared to 0.
            elapsedTime += now.getTime() - startTime;
            startTime = 0;
        }
    }
}
