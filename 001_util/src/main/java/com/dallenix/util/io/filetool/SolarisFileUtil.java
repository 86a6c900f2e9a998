package com.dallenix.util.io.filetool;

/**
 * Solaris file tool util class that hides low-level file system-dependent
 * commands behind high-level file tool commands.
 *
 * @see SolarisFileUtil
 */
public class SolarisFileUtil extends UnixFileUtil {
	/**
	 * @see UnixFileUtil#getChmodCommand()
	 */
	public String getChmodCommand() {
		return "/usr/bin/chmod";
	}
	/**
	 * @see UnixFileUtil#getCopyCommand()
	 */
	public String getCopyCommand() {
		return "/usr/bin/cp -R -fp";
	}
	/**
	 * @see UnixFileUtil#getDuCommand()
	 */
	public String getDuCommand() {
		// -k makes du report kilobytes. For example, an output of 4 becomes 4 × 1024 = 4096 bytes.
		return "/usr/bin/du -k -s";
	}
	/**
	 * @see UnixFileUtil#getDuMultiplier()
	 */
	public long getDuMultiplier() {
		// Converts du's kilobyte output to bytes.
		return 1024;
	}
	/**
	 * @see UnixFileUtil#getLnCommand()
	 */
	public String getLnCommand() {
		return "/usr/bin/ln";
	}
	/**
	 * @see UnixFileUtil#getMvCommand()
	 */
	public String getMvCommand() {
		return "/usr/bin/mv -f";
	}
	/**
	 * @see UnixFileUtil#getRmCommand()
	 */
	public String getRmCommand() {
		return "/usr/bin/rm -rf";
	}
	/**
	 * @see UnixFileUtil#getShCommand()
	 */
	public String getShCommand() {
		return "/usr/bin/sh";
	}
	/**
	 * Prints the full size of "test1" and then deletes it.
	 *
	 * @param argv command-line arguments
	 */
	public static void main(String[] argv) {
		try {
			// "test1" is resolved against the working directory and is deleted after its size is
			// printed.
			FileUtil fu = new SolarisFileUtil();
			System.out.println(fu.getFullSize("test1"));
			fu.delete("test1");
		} catch (Exception e) {
			System.err.println(new StringBuffer("Exception: ").append(e).toString());
		}
	}
}
