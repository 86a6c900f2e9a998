package com.dallenix.util.string;

/**
 * Thrown to indicate that the type found in a key list
 * did not match the expected type.
 *
 * @see           KeyParser
 */
public class KeyTypecheckFailedException extends Exception {

  /**
   * Constructs a KeyTypecheckFailedException with no detail
   * message.
   */
  public KeyTypecheckFailedException() {
      // Thrown by KeyParser.typecheck both when the key is absent and when its value differs.
      super();
  }

  /**
   * Constructs a KeyTypecheckFailedException with the specified
   * detail message.

   * @param s the detail message.

   */
  public KeyTypecheckFailedException(String s) {
      super(s);
  }
}
