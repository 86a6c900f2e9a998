/*
 * Checked signal that a non-blocking read found no input pending.
 */
package com.dallenix.util.io.devconsole;

public class ReadNotReadyException extends Exception {
	public ReadNotReadyException() {}
	public ReadNotReadyException(String message) { super(message); }
}
