package com.dallenix.util.table;

import com.dallenix.util.string.KeyParser;
import com.dallenix.util.string.StringUtils;

import java.util.Hashtable;

/**
 * Maps keys handed out by createStatusDesc to status strings. Every access locks the table itself,
 * so callers of getTable must lock it too.
 */
public class StatusTable {

    private Hashtable statusFlags = new Hashtable();



    public StatusTable() {

    }

    /**
     * Removes all mappings from the table.
     */
    public void clear() {
        synchronized(statusFlags) {
            statusFlags.clear();
        }
    }


    /**
     * Create a new status descriptor for a new entry in the status table
     * @return The descriptor String.
     */
    public String createStatusDesc() {
        String key = null;
        // Retries until the generated key is unused. The check and the insert share one lock, so
        // two callers cannot claim the same key.
        do {
            key = StringUtils.generateRandLogin();
            synchronized (statusFlags) {
                if (statusFlags.containsKey(key))
                    key = null;
                else
                    statusFlags.put(key, "");
            }
        }
        while (key == null);

        // Descriptor format is "Type=StatusDesc;Key=<key>"; the other methods read the Key
        // property back out of it.
        return new StringBuffer("Type=StatusDesc;Key=").append(key).
            toString();
    }

    /**
     * Remove the desc that corresponds to the current one.
     * @param desc
     */
    public void deleteStatusDesc(String desc) {
        String key = KeyParser.getKeyProperty(desc, "Key");
        synchronized (statusFlags) {
            statusFlags.remove(key);
        }
    }

    /**
     * Return a string representing a status corresponding to the descriptor
     * @param desc
     * @return The status string, or null if the descriptor is unknown.
     */
    public String getStatus(String desc) {
        String status = null;

        // get the key from the desc.
        String key = KeyParser.getKeyProperty(desc, "Key");
        synchronized (statusFlags) {
            status = (String)statusFlags.get(key);
        }

        return status;
    }

    /**
     * Get the hashtable that maps status descriptors to actual vales.
     * WARNING: be sure to call this method within a synchronized block
     * (i.e. use the getTable() object as the semaphore.)
     */
    public Hashtable getTable() {
        // Returns the live table, not a copy.
        return statusFlags;
    }

    /**
     * Update the entry in the table corresponding to the key.
     * Keys that are not already in the table are rejected.
     * @param desc
     * @param status
     * @throws InvalidStatusKeyException
     */
    public void updateStatus(String desc, String status) throws
        InvalidStatusKeyException {

        String key = KeyParser.getKeyProperty(desc, "Key");
        synchronized (statusFlags) {
            // put returns the previous value, and null means the key was absent. The entry just
            // inserted is removed again before throwing, so unknown keys never stay in the table.
            if (statusFlags.put(key, status) == null) {
                statusFlags.remove(key);
                throw new InvalidStatusKeyException(
                    new StringBuffer("The descriptor ").append(desc).append(
                    " was invalid.").toString());
            }
        }
    }
}
