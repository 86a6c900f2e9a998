/*
 * Windows version of the file utilities. copy, delete, full size and soft link go to UtilArchDep,
 * move runs the cmd built-in, and chmod does nothing. The other methods use java.io.File, with
 * cleanDirectory building on delete. copy, delete, getFullSize and move catch every Exception,
 * including the IOException they throw for a non-zero exit code, and rethrow a new IOException
 * whose message is the caught exception's toString().
 */
package com.dallenix.util.io.filetool;

import java.io.File;
import java.io.IOException;

/**
 * Windows file tool util class that hides low-level file system-dependent
 * commands behind high-level file tool commands.
 *
 * @see WinFileUtil
 */
public class WinFileUtil implements FileUtil {
	/**
	 * @see FileUtil#chmod(String, String)
	 */
	public void chmod(String flags, String file) throws IOException {
	}
	/**
	 * @see FileUtil#cleanDirectory(String)
	 */
	public void cleanDirectory(String dir) throws IOException {
		java.io.File dfile = new java.io.File(dir);
		java.io.File[] lf = dfile.listFiles();
		// listFiles() gives null when dir is not a directory or cannot be read.
		if (lf == null) {
			throw new IOException("Unable to list the directory \"" + dir + "\".");
		}
		// Only the entries are removed, not dir itself. An empty directory does nothing, and the
		// first failing delete stops the loop.
		for (int i = 0; i < lf.length; i++) {
			delete(lf[i].getAbsolutePath());
		}
	}
	/**
	 * @see FileUtil#copy(String, String)
	 */
	public void copy(String to, String from) throws IOException {
		int exitValue = 0;
		try {
			exitValue = com.dallenix.util.archdep.UtilArchDep.windowsCopyDirRecursively(from, to);
			if (exitValue != 0) {
				throw new IOException(new StringBuffer("Unable to copy from \"").append(from).append("\" to \"").append(to).append("\" because a non-zero error code (").append(exitValue).append(") was returned.").toString());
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
			// Each attempt joins the prefix with a fresh random name. A name that already exists
			// or that mkdirs cannot create leads to another attempt. A numTries of 0 or less makes
			// no attempt and throws.
			for (int i = 0; i < numTries && !success; i++) {
				dirName = com.dallenix.util.string.StringUtils.fconcat(absDirPrefix, com.dallenix.util.string.StringUtils.generateRandLogin());
				File dir = new File(dirName);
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
			// The attempt-timeout IOException passes through unchanged, and other exceptions are
			// wrapped.
			throw ioe;
		} catch (Exception e) {
			throw new IOException(e.toString());
		}
	}
	/**
	 * @see FileUtil#delete(String)
	 */
	public void delete(String filename) throws IOException {
		int exitValue = 0;
		try {
			// This is also the call that cleanDirectory makes for each entry.
			exitValue = com.dallenix.util.archdep.UtilArchDep.windowsDeleteDirRecursively(filename);
			if (exitValue != 0) {
				throw new IOException(new StringBuffer("Unable to remove \"").append(filename).append("\" because a non-zero error code (").append(exitValue).append(") was returned.").toString());
			}
		} catch (Exception e) {
			throw new IOException(e.toString());
		}
	}
	/**
	 * @see FileUtil#getFullSize(String)
	 */
	public long getFullSize(String filename) throws IOException {
		long retVal = 0;
		try {
			retVal = com.dallenix.util.archdep.UtilArchDep.windowsGetFullSize(filename);
			return retVal;
		} catch (Exception e) {
			throw new IOException(e.toString());
		}
	}
	/**
	 * This method will return the size of the file.
	 *
	 * @param filename
	 * @return size of the file
	 */
	public long getSize(String filename) throws IOException {
		// File.length() gives 0 for a path that does not exist, so no error is raised for it.
		File f = new File(filename);
		return f.length();
	}
	/**
	 * @see FileUtil#move(String, String)
	 */
	public void move(String to, String from) throws IOException {
		try {
			Runtime runtime = Runtime.getRuntime();
			// Called as (to, from); move is a cmd.exe built-in, given from, then to, as separate arguments.
			Process p = runtime.exec(new String[] { "cmd", "/c", "move", from, to });
			// waitFor blocks until cmd exits, so exitValue() is read only after the move has
			// finished.
			p.waitFor();
			if (p.exitValue() != 0) {
				throw new IOException(new StringBuffer("Unable to move from \"").append(from).append("\" to \"").append(to).append("\" because a non-zero error code (").append(p.exitValue()).append(") was returned.").toString());
			}
		} catch (Exception ioe) {
			throw new IOException(ioe.toString());
		}
	}
	/**
	 * @see FileUtil#removeRandDirectory(String)
	 */
	public void removeRandDirectory(String randDirCreation) throws IOException {
		try {
			File dirCreation = new File(randDirCreation);
			// File.delete() removes a directory only when it is empty, so a directory holding
			// files stays and the failure is swallowed below.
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
		// Unlike the other delegating methods, exceptions here propagate unwrapped.
		com.dallenix.util.archdep.UtilArchDep.windowsSoftlink(newCopy, pointsTo);
	}
}
