package com.dallenix.util.arch;

import com.dallenix.util.io.filetool.FileUtil;
import com.dallenix.util.io.filetool.UnixFileUtil;
import com.dallenix.util.io.fstool.FsUtil;
import com.dallenix.util.io.mounttool.MountUtil;
import com.dallenix.util.io.nfs.NfsTools;
import com.dallenix.util.net.interfaces.NetInterfaces;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;

/**
 * This class is to be used to abstract out some of the differences between archs.
 */
public abstract class Architecture {
	
	/**
	 * Each path is run with " -s" appended. The output must equal one of the architecture names
	 * below for factory to return an instance.
	 */
	private static final String unameExec1 = "/bin/uname";
	private static final String unameExec2 = "/usr/bin/uname";

	// Windows Version
	private static final String windowsVerExec1 = "cmd.exe /c ver";
	/**
	 * This is tried only when cmd.exe cannot be run or exits non-zero. Runtime.exec splits the
	 * string on whitespace, so each word becomes a separate argument.
	 */
	private static final String windowsVerExec2 = "command.com /c ver";

	// Architecture Names
	private static final String linuxArch = "Linux";
	/**
	 * These strings are both the os.name values matched and the names accepted by factory(String).
	 * They equal the toString results of the subclasses.
	 */
	private static final String solarisArch = "SunOS";
	private static final String windowsArch = "Windows";
	
	/**
	 * Creates a Socket socket connection to the specified device.
	 * @param host the host to connect to
	 * @param port the port to connect to
	 * @param checkConnect if true and if Solaris, the system will do a quick check
	 * and see first if connection is available
	 * @return the socket
	 * @throws IOException
	 */
	public Socket createSocket(String host, int port, boolean checkConnect) throws IOException {
		// This passes a zero delay. SolarisArchitecture overrides this method to use its
		// one-second default instead.
		return (createSocket(host, port, checkConnect, 0));
	}

	/**
	 * Creates a Socket socket connection to the specified device. The
	 * delay parameter only applies to Solaris.
	 * @param host the host to connect to
	 * @param port the port to connect to
	 * @param checkConnect if true and if Solaris, the system will do a quick check
	 * and see first if connection is available
	 * @param delay if Solaris, the number of milliseconds to wait before
	 * creating the socket
	 * @return the socket
	 * @throws IOException
	 * @see SolarisArchitecture#defaultSocketServerCleanupMillis
	 */
	public abstract Socket createSocket(String host, int port, 
		boolean checkConnect, long delay) throws IOException;

	/**
	 * Returns a new Architecture object tailored for the computer this is running on.
	 */
	public static Architecture factory() {
		// Detection runs on every call and a new instance is built each time. The result is null
		// when the platform is not recognised.
		return (Architecture.factory(Architecture.getArch()));
	}

	/**
	 * Returns a new Architecture object tailored for the specified architecture.
	 * @param arch the architecture (as returned by getArch())
	 * @return the Architecture object, or null if the architecture is unknown
	 */
	public static Architecture factory(String arch) {
		// A null name falls back to detection, so factory(null) behaves like factory().
		if ((arch == null)) arch = Architecture.getArch();

		if ((arch != null)) {
			if (arch.equals(Architecture.linuxArch)) {
				return (new LinuxArchitecture());
			} else if (arch.equals(Architecture.solarisArch)) {
				return (new SolarisArchitecture()); 
			} else if (arch.equals(Architecture.windowsArch)) {
				return (new WinArchitecture()); 
			}
		}

		// Unknown names and failed detection give null rather than an exception.
		return (null);
	}
	
	/**
	 * Returns Linux, SunOS or Windows
	 * @return String
	 */
	private static String getArch() {
		String arch = null;
		final String propStr = System.getProperty("os.name");

		// Linux and SunOS must match os.name exactly, while Windows only needs a prefix, so values
		// such as "Windows 10" are accepted.
		if (propStr.equals(Architecture.linuxArch)) {
			arch = Architecture.linuxArch;
		} else if (propStr.equals(Architecture.solarisArch)) {
			arch = Architecture.solarisArch; 
		} else if (propStr.startsWith(Architecture.windowsArch)) {
			arch = Architecture.windowsArch; 
		}

		// External commands run only when os.name matched none of the names.
		if (arch != null) return (arch);

		// Whatever uname prints is returned unchecked. A value other than the three names makes
		// factory return null.
		arch = Architecture.tryExec(Architecture.unameExec1 + " -s");
		if (arch == null) {
			arch = Architecture.tryExec(Architecture.unameExec2 + " -s");

			if (arch == null) {
				// The Windows test is a case-insensitive search for "windows" in the last
				// non-empty line of ver output.
				String verStr = Architecture.tryExec(Architecture.windowsVerExec1);
				if (verStr != null) {
					if (verStr.toLowerCase().indexOf("windows") != -1) arch = Architecture.windowsArch;
				} else {
					// try second approach
					verStr = Architecture.tryExec(Architecture.windowsVerExec2);
					// command.com is tried only if cmd.exe produced null, not if its output lacked
					// "windows".
					if (verStr != null) {
						if (verStr.toLowerCase().indexOf("windows") != -1) arch = Architecture.windowsArch;
					}	
				}
			}	
		}

		return arch;
	}

	/**
	 * Returns a FileUtil object tailored for this file system's architecture.
	 * @return the FileUtil object
	 */
	public abstract FileUtil getFileUtil();

	/**
	 * Returns a MountUtil object tailored for this file system's architecture.
	 * @return the MountUtil object
	 */
	public abstract MountUtil getMountUtil();

	/**
	 * Returns a NetInterfaces object tailored for this file system's architecture.
	 * @return the NetInterfaces object
	 */
	public abstract NetInterfaces getNetInterfaces();
	
	/**
	 * Returns a NfsTools object tailored for this file system's architecture.
	 * @return the NfsTools object
	 */
	public abstract NfsTools getNfsTools();

	/**
	 * Returns a FsUtil object tailored for this file system's architecture.
	 * This provides access to system specific unique functionality.
	 * @return the FsUtil object
	 */
	public abstract FsUtil getSystemFsUtil();
	
	/**
	 * Returns a UnixFileUtil object tailored for this file system's architecture.
	 * @return the UnixFileUtil object
	 */
	public abstract UnixFileUtil getUnixFileUtil();

	/**
	 * Returns whether or not parallel file read/write is supported.
	 * @return true if parallel file read/write is supported, false otherwise
	 */
	public abstract boolean supportsParallelFileRW();
	
	/**
	 * Returns whether or not storage encapsulation is supported.
	 * @return true if storage encapsulation is supported, false otherwise
	 */
	public abstract boolean supportsStorageEncap();

	public abstract String toString();

	/**
	 * This method will try to exec the specified command. If an exception
	 * occurs, this method returns null.
	 * @param cmd the command
	 * @return the last non-empty output line of the command, or null if exec
	 * failed or the command exited with a non-zero value
	 */
	private static String tryExec(final String cmd) {
		// This stays null when the command prints only blank lines.
		String ret = null;

		try {
			final Process p = Runtime.getRuntime().exec(cmd);
			final BufferedReader input =
				new BufferedReader(new InputStreamReader(p.getInputStream()));

			// All output is read before waitFor, so the child cannot block on a full pipe.
			String line = input.readLine();
			while (line != null) {
				line = line.trim();
				// Lines are trimmed, and later non-blank lines overwrite earlier ones, so only the
				// last one survives.
				if (!line.equals("")) ret = line;
				line = input.readLine();
			}

			p.waitFor();
			// Output from a failing command is discarded even though it was read.
			if (p.exitValue() != 0) ret = null;
		} catch (Exception e) {
			// A missing executable surfaces as an IOException from exec and becomes null like any
			// other failure.
			ret = null;
		}

		return (ret);
	}

}
