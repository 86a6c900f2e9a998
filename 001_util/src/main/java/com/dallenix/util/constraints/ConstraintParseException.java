package com.dallenix.util.constraints;

/**
* This class represents an exception that is thrown when parsing a string representing constraints
*/
public class ConstraintParseException extends Exception {
	public ConstraintParseException() {
	}
	/**
	 * The message names the offending token or carries the text of a wrapped exception.
	 */
	public ConstraintParseException(String str) {
		super(str);
	}
}
