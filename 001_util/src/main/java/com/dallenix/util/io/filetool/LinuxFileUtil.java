package com.dallenix.util.io.filetool;

/**
 * Linux file tool util class that hides low-level file system-dependent
 * commands behind high-level file tool commands.
 *
 * @see LinuxFileUtil
 */
public class LinuxFileUtil extends UnixFileUtil {
	/**
	 * @see UnixFileUtil#getChmodCommand()
	 */
	public String getChmodCommand() {
		return "/bin/chmod";
	}
	/**
	 * @see UnixFileUtil#getCopyCommand()
	 */
	public String getCopyCommand() {
		return "/bin/cp -R -fp";
	}
	/**
	 * @see UnixFileUtil#getDuCommand()
	 */
	public String getDuCommand() {
		// --block-size 1 makes du report bytes, which is why getDuMultiplier returns 1.
		return "/usr/bin/du --block-size 1 -s";
	}
	/**
	 * @see UnixFileUtil#getDuMultiplier()
	 */
	public long getDuMultiplier() {
		return 1;
	}
	/**
	 * @see UnixFileUtil#getLnCommand()
	 */
	public String getLnCommand() {
		return "/bin/ln";
	}
	/**
	 * @see UnixFileUtil#getMvCommand()
	 */
	public String getMvCommand() {
		return "/bin/mv -f";
	}
	/**
	 * @see UnixFileUtil#getRmCommand()
	 */
	public String getRmCommand() {
		return "/bin/rm -rf";
	}
	/**
	 * @see UnixFileUtil#getShCommand()
	 */
	public String getShCommand() {
		return "/bin/sh";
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
			FileUtil fu = new LinuxFileUtil();
			System.out.println(fu.getFullSize("test1"));
			fu.delete("test1");
		} catch (Exception e) {
			System.err.println(new StringBuffer("Exception: ").append(e).toString());
		}
	}
}
