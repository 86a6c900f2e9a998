package com.dallenix.util.string.qparser;

/**
**
* Simple TokenRetryException class.
*
 **/
public class TokenRetryException extends Exception {

	/**
	 * Constructor.
	 */
	public TokenRetryException() {
		// Thrown by tokenize() so that nextToken() reparses the current position as a quoted
		// token.
		super();
    }

	/**
	 * Constructor.
	 *
	 * @param msg Message to be passed to the exception constructor.
	 */
	public TokenRetryException(String msg) {
		super(msg);
    }
}
