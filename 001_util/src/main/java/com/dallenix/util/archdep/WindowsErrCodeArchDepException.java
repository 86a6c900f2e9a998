package com.dallenix.util.archdep;

import java.io.IOException;

/**
 * Wraps an exception thrown by the Windows native code and determines
 * the Windows error code by parsing it from between "[[" and "]]" in
 * the exception's message. This is only used for NetUseConnect() for now.
 */
public class WindowsErrCodeArchDepException extends IOException {
	/**
	 * The return code possibilities.
	 * <TABLE><TBODY>
	 * <TR><TD>Error Code</TD><TD>Description</TD></TR>
	 * <TR><TD>1219</TD><TD>The network connection could not be made because the credentials of the network conflict with the credentials previously used to connect to the server.</TD></TR>
	 * <TR><TD>86</TD><TD>The specified network password is not correct.</TD></TR>
	 * <TR><TD>1326</TD><TD>Logon failure: unknown user name or bad password.</TD></TR>
	 * <TR><TD>53</TD><TD>The network path was not found.</TD></TR>
	 * <TR><TD>67</TD><TD>The network name cannot be found.</TD></TR>
	 * <TR><TD>5</TD><TD>Access denied.</TD></TR>
	 * <TR><TD>2202</TD><TD>The specified username is invalid.</TD></TR>
	 * </TBODY></TABLE>
	 */
	public static final int ERROR_SESSION_CREDENTIAL_CONFLICT = 1219;

	/**
	 * The return code possibilities.
	 * <TABLE><TBODY>
	 * <TR><TD>Error Code</TD><TD>Description</TD></TR>
	 * <TR><TD>1219</TD><TD>The network connection could not be made because the credentials of the network conflict with the credentials previously used to connect to the server.</TD></TR>
	 * <TR><TD>86</TD><TD>The specified network password is not correct.</TD></TR>
	 * <TR><TD>1326</TD><TD>Logon failure: unknown user name or bad password.</TD></TR>
	 * <TR><TD>53</TD><TD>The network path was not found.</TD></TR>
	 * <TR><TD>67</TD><TD>The network name cannot be found.</TD></TR>
	 * <TR><TD>5</TD><TD>Access denied.</TD></TR>
	 * <TR><TD>2202</TD><TD>The specified username is invalid.</TD></TR>
	 * </TBODY></TABLE>
	 */
	public static final int ERROR_INVALID_PASSWORD = 86;
	
	/**
	 * The return code possibilities.
	 * <TABLE><TBODY>
	 * <TR><TD>Error Code</TD><TD>Description</TD></TR>
	 * <TR><TD>1219</TD><TD>The network connection could not be made because the credentials of the network conflict with the credentials previously used to connect to the server.</TD></TR>
	 * <TR><TD>86</TD><TD>The specified network password is not correct.</TD></TR>
	 * <TR><TD>1326</TD><TD>Logon failure: unknown user name or bad password.</TD></TR>
	 * <TR><TD>53</TD><TD>The network path was not found.</TD></TR>
	 * <TR><TD>67</TD><TD>The network name cannot be found.</TD></TR>
	 * <TR><TD>5</TD><TD>Access denied.</TD></TR>
	 * <TR><TD>2202</TD><TD>The specified username is invalid.</TD></TR>
	 * </TBODY></TABLE>
	 */
	public static final int ERROR_LOGIN_FAILURE = 1326;
	
	/**
	 * The return code possibilities.
	 * <TABLE><TBODY>
	 * <TR><TD>Error Code</TD><TD>Description</TD></TR>
	 * <TR><TD>1219</TD><TD>The network connection could not be made because the credentials of the network conflict with the credentials previously used to connect to the server.</TD></TR>
	 * <TR><TD>86</TD><TD>The specified network password is not correct.</TD></TR>
	 * <TR><TD>1326</TD><TD>Logon failure: unknown user name or bad password.</TD></TR>
	 * <TR><TD>53</TD><TD>The network path was not found.</TD></TR>
	 * <TR><TD>67</TD><TD>The network name cannot be found.</TD></TR>
	 * <TR><TD>5</TD><TD>Access denied.</TD></TR>
	 * <TR><TD>2202</TD><TD>The specified username is invalid.</TD></TR>
	 * </TBODY></TABLE>
	 */
	public static final int ERROR_BAD_NETPATH = 53;
	
	/**
	 * The return code possibilities.
	 * <TABLE><TBODY>
	 * <TR><TD>Error Code</TD><TD>Description</TD></TR>
	 * <TR><TD>1219</TD><TD>The network connection could not be made because the credentials of the network conflict with the credentials previously used to connect to the server.</TD></TR>
	 * <TR><TD>86</TD><TD>The specified network password is not correct.</TD></TR>
	 * <TR><TD>1326</TD><TD>Logon failure: unknown user name or bad password.</TD></TR>
	 * <TR><TD>53</TD><TD>The network path was not found.</TD></TR>
	 * <TR><TD>67</TD><TD>The network name cannot be found.</TD></TR>
	 * <TR><TD>5</TD><TD>Access denied.</TD></TR>
	 * <TR><TD>2202</TD><TD>The specified username is invalid.</TD></TR>
	 * </TBODY></TABLE>
	 */
	public static final int ERROR_BAD_NET_NAME = 67;
	
	/**
	 * The return code possibilities.
	 * <TABLE><TBODY>
	 * <TR><TD>Error Code</TD><TD>Description</TD></TR>
	 * <TR><TD>1219</TD><TD>The network connection could not be made because the credentials of the network conflict with the credentials previously used to connect to the server.</TD></TR>
	 * <TR><TD>86</TD><TD>The specified network password is not correct.</TD></TR>
	 * <TR><TD>1326</TD><TD>Logon failure: unknown user name or bad password.</TD></TR>
	 * <TR><TD>53</TD><TD>The network path was not found.</TD></TR>
	 * <TR><TD>67</TD><TD>The network name cannot be found.</TD></TR>
	 * <TR><TD>5</TD><TD>Access denied.</TD></TR>
	 * <TR><TD>2202</TD><TD>The specified username is invalid.</TD></TR>
	 * </TBODY></TABLE>
	 */
	public static final int ERROR_ACCESS_DENIED = 5;
	
	/**
	 * The return code possibilities.
	 * <TABLE><TBODY>
	 * <TR><TD>Error Code</TD><TD>Description</TD></TR>
	 * <TR><TD>1219</TD><TD>The network connection could not be made because the credentials of the network conflict with the credentials previously used to connect to the server.</TD></TR>
	 * <TR><TD>86</TD><TD>The specified network password is not correct.</TD></TR>
	 * <TR><TD>1326</TD><TD>Logon failure: unknown user name or bad password.</TD></TR>
	 * <TR><TD>53</TD><TD>The network path was not found.</TD></TR>
	 * <TR><TD>67</TD><TD>The network name cannot be found.</TD></TR>
	 * <TR><TD>5</TD><TD>Access denied.</TD></TR>
	 * <TR><TD>2202</TD><TD>The specified username is invalid.</TD></TR>
	 * </TBODY></TABLE>
	 */
	public static final int ERROR_BAD_USERNAME = 2202;
	
	/**
	 * The code is parsed once in the constructor and is -1 when the message carries no usable
	 * code.
	 */
	private final int errorCode;
	/**
	 * The wrapped exception is kept here because it is not passed on as the cause, so getCause
	 * returns null.
	 */
	private final IOException archDepException;
	
	/**
	 * Creates a new Windows error code exception. Parses the error code
	 * from the given exception.
	 * @param archDepException the IOException to parse
	 */
	public WindowsErrCodeArchDepException(IOException archDepException) {
		// toString is used, so the message starts with the wrapped exception's class name and
		// still contains the "[[code]]" text.
		super(archDepException.toString());
		// This parses the same toString text that became this exception's message.
		errorCode = parseWindowsErrorCode(archDepException);
		this.archDepException = archDepException;
	}
	
	/**
	 * Returns the arch dependent exception (parsed to get the error code).
	 * @return the native exception
	 */
	public IOException getArchDepException() {
		return (archDepException);
	}
	
	/**
	 * Returns the error code from the OS call.
	 * @return the error code
	 */
	public int getErrorCode() {
		return (errorCode);
	}
	
	/**
	 * Returns whether a bad login was detected.
	 * <TABLE><TBODY>
	 * <TR><TD>Error Code</TD><TD>Description</TD></TR>
	 * <TR><TD>1219</TD><TD>The network connection could not be made because the credentials of the network conflict with the credentials previously used to connect to the server.</TD></TR>
	 * <TR><TD>86</TD><TD>The specified network password is not correct.</TD></TR>
	 * <TR><TD>1326</TD><TD>Logon failure: unknown user name or bad password.</TD></TR>
	 * <TR><TD>53</TD><TD>The network path was not found.</TD></TR>
	 * <TR><TD>67</TD><TD>The network name cannot be found.</TD></TR>
	 * <TR><TD>5</TD><TD>Access denied.</TD></TR>
	 * <TR><TD>2202</TD><TD>The specified username is invalid.</TD></TR>
	 * </TBODY></TABLE>
	 * @return true if bad login was encountered
	 */
	public boolean isBadLogin() {
		// These are credential errors only. 1219 (credential conflict) belongs to neither this
		// group nor isBadNetworkDevice, and a parse failure of -1 matches no group.
		return (errorCode == ERROR_INVALID_PASSWORD ||
			errorCode == ERROR_LOGIN_FAILURE ||
			errorCode == ERROR_ACCESS_DENIED ||
			errorCode == ERROR_BAD_USERNAME);
	}
	
	/**
	 * Returns whether a bad network device was detected.
	 * <TABLE><TBODY>
	 * <TR><TD>Error Code</TD><TD>Description</TD></TR>
	 * <TR><TD>1219</TD><TD>The network connection could not be made because the credentials of the network conflict with the credentials previously used to connect to the server.</TD></TR>
	 * <TR><TD>86</TD><TD>The specified network password is not correct.</TD></TR>
	 * <TR><TD>1326</TD><TD>Logon failure: unknown user name or bad password.</TD></TR>
	 * <TR><TD>53</TD><TD>The network path was not found.</TD></TR>
	 * <TR><TD>67</TD><TD>The network name cannot be found.</TD></TR>
	 * <TR><TD>5</TD><TD>Access denied.</TD></TR>
	 * <TR><TD>2202</TD><TD>The specified username is invalid.</TD></TR>
	 * </TBODY></TABLE>
	 * @return true if network device was not found
	 */
	public boolean isBadNetworkDevice() {
		// These are path and name lookup failures only; access denied counts as a bad login
		// instead.
		return (errorCode == ERROR_BAD_NETPATH ||
			errorCode == ERROR_BAD_NET_NAME);
	}
	
	/**
	 * Example: a message containing "[[1326]]" yields 1326, which isBadLogin accepts.
	 */
	private int parseWindowsErrorCode(IOException archDepException) {
		int bang = -1;
		final String str = archDepException.toString();
		// Only the first "[[" and the first "]]" are used. If "]]" comes before "[[", the order
		// test below fails and -1 results.
		int firstBang = str.indexOf("[[");
		final int endBang = str.indexOf("]]");
		// At least one character must lie between the markers, so "[[]]" gives -1.
		if (firstBang != -1 && endBang != -1 &&
			firstBang + 2 < endBang) {
			try {
				bang = Integer.parseInt(str.
					substring(firstBang+2, endBang));
			} catch (Exception e) {
				// Non-numeric text such as "[[abc]]", or spaces around the digits, makes parseInt
				// throw, and the result falls back to -1.
				bang = -1;
			}
		}
		// Callers cannot tell a missing code from an unparsable one, since both are -1.
		return bang;
	}
}
