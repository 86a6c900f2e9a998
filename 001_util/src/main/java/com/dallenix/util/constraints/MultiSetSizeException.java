/*
 * Checked exception that carries an optional detail message.
 */
package com.dallenix.util.constraints;

public class MultiSetSizeException extends Exception
{
  public MultiSetSizeException()
  {
  }

  public MultiSetSizeException(String message)
  {
    super(message);
  }
}
