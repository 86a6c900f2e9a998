package com.dallenix.util.io.mounttool;

import com.dallenix.util.archdep.WindowsErrCodeArchDepException;

import java.io.IOException;

/**
 * Exception class thrown by MountTool
 *
 */
public class MountToolException extends IOException {

	//----------------------------------------------------------------------
	// Constants

	/**
	 * Indicates the error was caused because it is not possible to login
	 * to the remote machine
	 */
	public static final int ERROR_LOGIN_FAILED=1;
	/**
	 * Indicates the error was caused because the host can not be located
	 */
	public static final int ERROR_HOST_FAILED=2;

	/**
	 * Indicates the error was caused because two processes try to login as two
	 * differents user to the same host
	 */
	public static final int ERROR_PASSWORD_CONFLICT=3;

	/**
	 * Indicates the error is of unknown nature
	 */
	public static final int ERROR_UNKNOWN=0;

	//----------------------------------------------------------------------
	// Attributes

	/**
	 * Error type instance attribute
	 */
	private int errorCode;

	//----------------------------------------------------------------------
	// Public Methods

	/**
	 * Construct an MountToolException
	 */
	public MountToolException() {
		super();
		// Without an explicit code the error is ERROR_UNKNOWN (0).
		this.errorCode=ERROR_UNKNOWN;
	}

	/**
	 * Construct an MountToolException
	 *
	 * @param 'aIntErrorCode' an  error code according to the above defined constants
	 */
	public MountToolException(int aIntErrorCode) {
		super();
		// The code is stored as given. Values outside the constants above are not rejected.
		this.errorCode=aIntErrorCode;
	}

	/**
	 * Construct an MountToolException
	 *
	 * @param 'aIntErrorCode' an  error code according to the above defined constants
	 * @param 'aStringMessage' an instance of java.lang.String
	 */
	public MountToolException(int aIntErrorCode, String aStringMessage) {
		super(aStringMessage);
		this.errorCode=aIntErrorCode;
	}

	/**
	 * Construct an MountToolException from a Windows error code exception
	 *
	 * @param 'exception' the exception whose error code is mapped to the above defined constants
	 */
	public MountToolException(
		WindowsErrCodeArchDepException exception) {

		// The message is the wrapped exception's toString. The exception itself is not kept as the
		// cause.
		super(exception.toString());

		// Any code not listed below falls back to ERROR_UNKNOWN.
		switch (exception.getErrorCode()) {

			//----------------------------------------------------------------------
			// can not create User or bad UserName or bad Password
			case WindowsErrCodeArchDepException.ERROR_ACCESS_DENIED : 
			case WindowsErrCodeArchDepException.ERROR_INVALID_PASSWORD : 
			case WindowsErrCodeArchDepException.ERROR_LOGIN_FAILURE : 
			case WindowsErrCodeArchDepException.ERROR_BAD_USERNAME : 
				this.errorCode=ERROR_LOGIN_FAILED;
				break;

			//----------------------------------------------------------------------
			// Host can not be resolved 
			case WindowsErrCodeArchDepException.ERROR_BAD_NETPATH : 
			case WindowsErrCodeArchDepException.ERROR_BAD_NET_NAME :
				this.errorCode=ERROR_HOST_FAILED;
				break;


			//----------------------------------------------------------------------
			// Password conflict 
			case WindowsErrCodeArchDepException.ERROR_SESSION_CREDENTIAL_CONFLICT : 
				this.errorCode=ERROR_PASSWORD_CONFLICT;
				break;

			//----------------------------------------------------------------------
			// other
			default :
				this.errorCode=ERROR_UNKNOWN;
				break;
		}

	}

	/**
	 * Construct an MountToolException
	 *
	 * @param 'aStringMessage' an instance of java.lang.String
	 */
	public MountToolException(String aStringMessage) {
		super(aStringMessage);
		this.errorCode=ERROR_UNKNOWN;
	}

	/**
	 * Return the error Code
	 *
	 * @return int an error code according to the above defined constants
	 */
	public int getErrorCode() {
		return this.errorCode;
	}

}
