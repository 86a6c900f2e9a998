package com.dallenix.util.string.qparser;

/**
**
* Simple TokenParseException class.
*
 **/
public class TokenParseException extends Exception {

	/**
	 * Constructor.
	 */
	public TokenParseException() {
		super();
    }

	/**
	 * Constructor.
	 *
	 * @param msg Message to be passed to the exception constructor.
	 */
	public TokenParseException(String msg) {
		// The message is passed unchanged to Exception and returned by getMessage().
		super(msg);
    }
}
