/*
 * Checked exception thrown by LinuxNfsTools, often wrapping another error's toString text.
 */
package com.dallenix.util.io.nfs;

public class ShareException extends Exception {
  public ShareException () {
  }

  public ShareException (String s) {
    super (s);
  }
}
