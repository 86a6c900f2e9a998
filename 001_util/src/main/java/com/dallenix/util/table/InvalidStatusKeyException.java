/*
 * Checked exception that StatusTable.updateStatus throws when a descriptor's key is not already in
 * its table.
 */
package com.dallenix.util.table;

public class InvalidStatusKeyException extends Exception {
    public InvalidStatusKeyException() {
        super();
    }
    public InvalidStatusKeyException(String string) {
        super(string);
    }


}
