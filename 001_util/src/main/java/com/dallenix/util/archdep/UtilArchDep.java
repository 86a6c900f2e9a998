/*
 * Static bridge to the native library "Util". Each public wrapper makes sure the library is
 * loaded, then forwards to a matching native method. The calls cover one Solaris timed connect
 * probe and Windows directory copy and delete, disk sizes, network interfaces, network shares and
 * links. The static synchronized wrappers share the class monitor with lazyLoad, so their native
 * calls never run at the same time.
 */
package com.dallenix.util.archdep;

import com.dallenix.util.net.interfaces.NetInterface;

import java.io.IOException;
import java.net.InetAddress;

public class UtilArchDep {

	/**
	 * Set only after loadLibrary returns; if loading fails with UnsatisfiedLinkError the flag
	 * stays false and the next call tries again.
	 */
	private static boolean libraryLoaded = false;
	
	/**
	 * The default Solaris timeout for a connect in seconds.
	 */
	public static final int solarisConnectTimeoutSecsDefault = 5;

	/**
	 * Wrappers test the flag before calling; the repeated test under the lock stops two first
	 * callers from loading the library twice.
	 */
	private static synchronized void lazyLoad() {
		if (!UtilArchDep.libraryLoaded) {
			System.loadLibrary("Util");
			UtilArchDep.libraryLoaded = true;		
		}
	}

	// used only for Solaris
	
	/**
	 * Provides a timed check Socket connect.
	 * @param ipAddr the IP address to connect to
	 * @param port the port to connect to
	 * @param timeoutSecs the timeout in seconds
	 * @throws IOException
	 */
	public static void solarisCheckSocketConnect(String ipAddr,
		int port, int timeoutSecs) throws IOException {
		if (!UtilArchDep.libraryLoaded) lazyLoad();
		
		// Only a native return of 2 is treated as a timeout; any other value is ignored and the
		// method returns normally.
		final int ret = UtilArchDep.nativeSolarisCheckSocketConnect(
			ipAddr, port, timeoutSecs);
		if (ret == 2) {
			throw (new IOException("Timeout while connecting to " + 
				ipAddr + ":" + port));
		}
	}

	private static native int nativeSolarisCheckSocketConnect(String ipAddr,
		int port, int timeoutSecs) throws IOException;





	public static void test() throws IOException {
		if (!UtilArchDep.libraryLoaded) lazyLoad();
		UtilArchDep.nativeTest();
	}

	private static native void nativeTest() throws IOException;






	/**
	 * Static synchronized, so copies, deletes and getFullSize calls run one at a time across all
	 * threads.
	 */
	public static synchronized int windowsCopyDirRecursively(String from, 
		String to) throws IOException {
		if (!UtilArchDep.libraryLoaded) lazyLoad();
		return (UtilArchDep.nativeWindowsCopyDirRecursively(from, to));
	}

	private static native int nativeWindowsCopyDirRecursively(String from, 
		String to) throws IOException;








	public static synchronized int windowsDeleteDirRecursively(String dirToDelete) throws IOException {
		if (!UtilArchDep.libraryLoaded) lazyLoad();
		return (UtilArchDep.nativeWindowsDeleteDirRecursively(dirToDelete));
	}

	private static native int nativeWindowsDeleteDirRecursively(String dirToDelete) throws IOException;







	/**
	 * The root and dir arguments are passed unchanged to native code; the Java side adds no
	 * checks.
	 */
	public static long windowsGetFsFreeSize(String root, String dir) throws IOException {
		if (!UtilArchDep.libraryLoaded) lazyLoad();
		return (UtilArchDep.nativeWindowsGetFsFreeSize(root, dir));
	}	

	private static native long nativeWindowsGetFsFreeSize(String root, String dir) throws IOException;


	public static long windowsGetFsTotalSize(String root, String dir) throws IOException {
		if (!UtilArchDep.libraryLoaded) lazyLoad();
		return (UtilArchDep.nativeWindowsGetFsTotalSize(root, dir));
	}	

	private static native long nativeWindowsGetFsTotalSize(String root, String dir) throws IOException;


	public static long windowsGetFsUsedSize(String root, String dir) throws IOException {
		if (!UtilArchDep.libraryLoaded) lazyLoad();
		return (UtilArchDep.nativeWindowsGetFsUsedSize(root, dir));
	}	

	private static native long nativeWindowsGetFsUsedSize(String root, String dir) throws IOException;






	public static synchronized long windowsGetFullSize(String dir) throws IOException {
		if (!UtilArchDep.libraryLoaded) lazyLoad();
		return (UtilArchDep.nativeWindowsGetFullSize(dir));
	}
	
	private static native long nativeWindowsGetFullSize(String dir) throws IOException;




	private static native String[][] nativeWindowsGetNetInterfaces() throws IOException;

	public static NetInterface[] windowsGetNetInterfaces() throws IOException {
		if (!UtilArchDep.libraryLoaded) lazyLoad();
		
		// Each row needs at least four strings, consumed by position; a shorter row throws
		// ArrayIndexOutOfBoundsException.
		final String getNetInterfacesRet[][] = UtilArchDep.nativeWindowsGetNetInterfaces();
		final NetInterface ret[] = new NetInterface[getNetInterfacesRet.length];
		for (int i = 0; ret != null && i < ret.length; i++) {
			final String netInterface[] = getNetInterfacesRet[i];
			NetInterface n = new NetInterface(netInterface[0], netInterface[1], netInterface[2],
				null, netInterface[3]);
			// The broadcast field, passed as null above, is derived from the parsed address and
			// mask bytes.
			final byte ipAddressBytes[] = InetAddress.getByName(n.ipaddr).getAddress();
			final byte netmaskBytes[] = InetAddress.getByName(n.mask).getAddress();
			// broadcast address: IP address with all host bits set
			for (int j = 0; j < ipAddressBytes.length; j++) {
				ipAddressBytes[j] = (byte)(ipAddressBytes[j] | (byte)~netmaskBytes[j]);
			}
			// Masking with 0xFF turns signed bytes into 0 to 255, so byte -1 prints as 255; only
			// four bytes are read, so an IPv4 address is assumed.
			n.bcast = new StringBuffer().
				append(0xFF & ipAddressBytes[0]).append(".").
				append(0xFF & ipAddressBytes[1]).append(".").
				append(0xFF & ipAddressBytes[2]).append(".").
				append(0xFF & ipAddressBytes[3]).
				toString();
			ret[i] = n;
		}
		
		return (ret);
	}




	public static long windowsGetTotalSize(String root, String dir) throws IOException {
		if (!UtilArchDep.libraryLoaded) lazyLoad();
		return (UtilArchDep.nativeWindowsGetTotalSize(root, dir));
	}	

	private static native long nativeWindowsGetTotalSize(String root, String dir) throws IOException;


	
	
	public static boolean windowsIsNetUseConnected(String remotePath) throws IOException {
		if (!UtilArchDep.libraryLoaded) lazyLoad();
		// Any non-zero native result counts as connected.
		return (UtilArchDep.nativeWindowsIsNetUseConnected(remotePath) != 0);
	}

	private static native int nativeWindowsIsNetUseConnected(String remotePath) throws IOException;
	




	public static void windowsNetUseConnect(String remotePath, String user, String pw, String localPath) throws IOException {
		if (!UtilArchDep.libraryLoaded) lazyLoad();
		try {
			UtilArchDep.nativeWindowsNetUseConnect(remotePath, user, pw, localPath);
		} catch (IOException e) {
			// Rewrapped so callers can catch it and read the Windows error code, which the
			// exception parses from between "[[" and "]]" in the native message, for example
			// through isBadLogin.
			throw (new WindowsErrCodeArchDepException(e));
		}
	}

	private static native void nativeWindowsNetUseConnect(String remotePath, String user, String pw, String localPath) throws IOException;



	


	/**
	 * Unlike connect, failures here are not rewrapped, so no error code is parsed.
	 */
	public static void windowsNetUseDisconnect(String localPath) throws IOException {
		if (!UtilArchDep.libraryLoaded) lazyLoad();
		UtilArchDep.nativeWindowsNetUseDisconnect(localPath);
	}

	private static native void nativeWindowsNetUseDisconnect(String localPath) throws IOException;






	public static void windowsSoftlink(String file, String osFile) throws IOException {
		if (!UtilArchDep.libraryLoaded) lazyLoad();
		UtilArchDep.nativeWindowsSoftlink(file, osFile);
	}

	private static native void nativeWindowsSoftlink(String file, String osFile) throws IOException;




}
