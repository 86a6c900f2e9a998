/*
 * Receives byte counts from ZipUtils copies, one chunk per call when unzipping.
 */
package com.dallenix.util.io;

public interface SizeCallbackInterface {
    public void bytesCopied(long bytes);
}
