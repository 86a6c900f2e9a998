package com.dallenix.util.io.filetool;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Unix file tool util class that hides low-level file system-dependent
 * commands behind high-level file tool commands.
 *
 * @see LinuxFileUtil
 */
public abstract class UnixFileUtil implements FileUtil {
	/**
	 * @see FileUtil#chmod(String, String)
	 */
	public void chmod(String flags, String file) throws IOException {
		Runtime runtime = Runtime.getRuntime();
		try {
			// flags is split into words along with the command. "--" stops option parsing, so a
			// file name starting with '-' is not read as a flag.
			Process p = runtime.exec(
					commandLine(
							new StringBuffer(getChmodCommand()).append(" ").append(flags).toString(),
							new String[] { "--", file }));
			// exitValue throws if the process is still running, so the wait must come first.
			p.waitFor();
			if (p.exitValue() != 0) {
				throw new IOException(new StringBuffer("Unable to chmod \"").append(file).append("\" because a non-zero error code (").append(p.exitValue()).append(") was returned.").toString());
			}
		} catch (Exception e) {
			// Every failure, including the IOException above, is rewrapped. The message keeps the
			// original exception's toString text.
			throw new IOException(e.toString());
		}
	}
	/**
	 * @see FileUtil#cleanDirectory(String)
	 */
	public void cleanDirectory(String dir) throws IOException {
		java.io.File dfile = new java.io.File(dir);
		java.io.File[] lf = dfile.listFiles();
		if (lf == null) {
			throw new IOException("Unable to list the directory \"" + dir + "\".");
		}
		// Removes each entry but not dir itself. Subdirectories are removed whole by rm -rf.
		for (int i = 0; i < lf.length; i++) {
			delete(lf[i].getAbsolutePath());
		}
	}
	/**
	 * @see FileUtil#copy(String, String)
	 */
	public void copy(String to, String from) throws IOException {
		try {
			Runtime runtime = Runtime.getRuntime();
			Process p = runtime.exec(
					commandLine(getCopyCommand(), new String[] { "--", from, to }));
			p.waitFor();
			if (p.exitValue() != 0) {
				throw new IOException(new StringBuffer("Unable to copy from \"").append(from).append("\" to \"").append(to).append("\" because a non-zero error code (").append(p.exitValue()).append(") was returned.").toString());
			}
		} catch (Exception e) {
			throw new IOException(e.toString());
		}
	}
	/**
	 * @see FileUtil#createRandDirectory(String, int)
	 */
	public String createRandDirectory(String absDirPrefix, int numTries) throws IOException {
		try {
			boolean success = false;
			String dirName = null;
			for (int i = 0; i < numTries && !success; i++) {
				dirName = new StringBuffer(String.valueOf(absDirPrefix)).append("/").append(com.dallenix.util.string.StringUtils.generateRandLogin()).toString();
				File dir = new File(dirName);
				// An existing name or a failed mkdirs uses up one try. If numTries is 0 or less,
				// the method throws straight away.
				if (dir.exists() || !dir.mkdirs()) {
				} else {
					success = true;
				}
			}
			if (!success) {
				throw new IOException(new StringBuffer("Unable to create a randomized name with the prefix ").append(absDirPrefix).append(" due to an attempt timeout.").toString());
			}
			return dirName;
		} catch (IOException ioe) {
			throw ioe;
		} catch (Exception e) {
			throw new IOException(e.toString());
		}
	}
	/**
	 * @see FileUtil#delete(String)
	 */
	public void delete(String filename) throws IOException {
		Runtime runtime = Runtime.getRuntime();
		try {
			Process p = runtime.exec(
					commandLine(getRmCommand(), new String[] { "--", filename }));
			p.waitFor();
			if (p.exitValue() != 0) {
				throw new IOException(new StringBuffer("Unable to remove \"").append(filename).append("\" because a non-zero error code (").append(p.exitValue()).append(") was returned.").toString());
			}
		} catch (Exception e) {
			throw new IOException(e.toString());
		}
	}
	/**
	 * This method will retrieve the command used to change file
	 * permissions.
	 *
	 * @return api command string
	 */
	public abstract String getChmodCommand();
	/**
	 * This method will retrieve the command used to perform a
	 * directory/file copy.
	 *
	 * @return api command string
	 */
	public abstract String getCopyCommand();
	/**
	 * This method will retrieve the command used to check the size of a
	 * file/directory.
	 *
	 * @return api command string
	 */
	public abstract String getDuCommand();
	/**
	 * This method will return the multiplier constant for the number of
	 * underlying file system blocks per unit of measure, i.e. bytes, or
	 * kilobytes.  (E.g. Linux will return 1; Solaris will return 1024.)
	 *
	 * @see UnixFileUtil#getFullSize(String)
	 *
	 * @return multiplier constant
	 */
	public abstract long getDuMultiplier();
	/**
	 * This method will retrieve the command used to perform an ln (link)
	 * command.
	 *
	 * @return api command string
	 */
	public abstract String getLnCommand();
	/**
	 * This method will retrieve the command used to perform a move
	 * operation.
	 *
	 * @return api command string
	 */
	public abstract String getMvCommand();
	/**
	 * This method will retrieve an Unix operating system's equivalent to
	 * the rm command.
	 *
	 * @return rm command
	 */
	public abstract String getRmCommand();
	/**
	 * This method will retrieve the command used to perform shell
	 * commands.
	 *
	 * @return api command string
	 */
	public abstract String getShCommand();
	/**
	 * This method will return the size of the file.
	 *
	 * @param filename
	 * @return size of the file
	 */
	public long getSize(String filename) throws IOException {
		File f = new File(filename);
		return f.length();
	}
	/**
	 * @see FileUtil#getFullSize(String)
	 */
	public long getFullSize(String filename) throws IOException {
		try {
			Runtime runtime = Runtime.getRuntime();
			File tempFile1 = File.createTempFile(
					"FILEUTIL",
					null);
			File tempFile2 = File.createTempFile(
					"FILEUTIL",
					null);
			try {
				FileOutputStream fos = new FileOutputStream(tempFile1);
				try {
					// quote the filename so the shell takes it literally
					fos.write(
							new StringBuffer(getDuCommand()).append(" '").append(String.valueOf(filename).replace("'", "'\\''")).append("' > ").append(tempFile2.getAbsolutePath()).append("\n").toString().getBytes());
					// The script exits with du's status, which is checked below.
					fos.write("exit $?\n".getBytes());
				} finally {
					fos.close();
				}
				Process p = runtime.exec(
						com.dallenix.util.string.StringUtils.string2array(
								new StringBuffer(getShCommand()).append(" ").append(tempFile1).toString()));
				p.waitFor();
				if (p.exitValue() != 0) {
					throw new IOException(new StringBuffer("Unable to get the full size of \"").append(filename).append("\" because a non-zero error code (").append(p.exitValue()).append(") was returned.").toString());
				}
				FileInputStream fis = new FileInputStream(tempFile2);
				try {
					if (fis.available() > 0) {
						char c = (char) fis.read();
						long retVal;
						String value = "";
						// Reads only the leading digits of du's output. For example, "4096\t/x"
						// gives 4096 × getDuMultiplier(). End of stream casts to 0xFFFF and stops
						// the loop.
						while (c >= '0' && c <= '9') {
							value = new StringBuffer(value).append(c).toString();
							c = (char) fis.read();
						}
						if (value.equals("")) {
							throw new IOException(new StringBuffer("Unable to get the full size of \"").append(filename).append("\" because of a parse error.").toString());
						}
						retVal = Long.parseLong(value) * getDuMultiplier();
						return retVal;
					}
				} finally {
					fis.close();
				}
				// Reached when du wrote nothing.
				throw new IOException(new StringBuffer("Unable to get the full size of \"").append(filename).append("\" because of a parse error.").toString());
			} finally {
				// The temp files are removed on every path, including failures.
				tempFile1.delete();
				tempFile2.delete();
			}
		} catch (Exception e) {
			throw new IOException(e.toString());
		}
	}
	/**
	 * @see FileUtil#move(String, String)
	 */
	public void move(String to, String from) throws IOException {
		try {
			Runtime runtime = Runtime.getRuntime();
			Process p = runtime.exec(
					commandLine(getMvCommand(), new String[] { "--", from, to }));
			p.waitFor();
			if (p.exitValue() != 0) {
				throw new IOException(new StringBuffer("Unable to move from \"").append(from).append("\" to \"").append(to).append("\" because a non-zero error code (").append(p.exitValue()).append(") was returned.").toString());
			}
		} catch (Exception e){
			throw new IOException(e.toString());
		}
	}
	/**
	 * @see FileUtil#removeRandDirectory(String)
	 */
	public void removeRandDirectory(String randDirCreation) throws IOException {
		try {
			File dirCreation = new File(randDirCreation);
			// File.delete removes only an empty directory. Failures are ignored, as the interface
			// states.
			if (dirCreation.exists() && !dirCreation.delete()) {
				throw new IOException(new StringBuffer("Failed to remove directory \"").append(randDirCreation).append("\"").toString());
			}
		} catch (IOException ioe) {
		} catch (Exception e) {
		}
	}
	/**
	 * @see FileUtil#softlink(String, String)
	 */
	public void softlink(String newCopy, String pointsTo) throws IOException {
		try {
			Runtime runtime = Runtime.getRuntime();
			Process p = runtime.exec(
					commandLine(
							new StringBuffer(getLnCommand()).append(" -f -s").toString(),
							new String[] { "--", pointsTo, newCopy }));
			p.waitFor();
			if (p.exitValue() != 0) {
				throw new IOException(new StringBuffer("Unable to link from \"").append(pointsTo).append("\" to \"").append(newCopy).append("\" because a non-zero error code (").append(p.exitValue()).append(") was returned.").toString());
			}
		} catch (Exception e) {
			throw new IOException(e.toString());
		}
	}
	/**
	 * Command words come first, then each arg as a single element. Runtime.exec(String[]) uses no
	 * shell, so args are neither split nor expanded.
	 */
	private static String[] commandLine(String command, String[] args) {
		String[] base = com.dallenix.util.string.StringUtils.string2array(command);
		String[] result = new String[base.length + args.length];
		System.arraycopy(base, 0, result, 0, base.length);
		System.arraycopy(args, 0, result, base.length, args.length);
		return result;
	}
}
