package com.dallenix.util.io.filetool;

import java.io.IOException;

/**
 * The FileUtil interface defines common file manipulation utilities.
 *
 * @see LinuxFileUtil
 * @see Throwable
 * @see Exception
 */
public interface FileUtil {
	/**
	 * This method will change the file permissions of the specified filename
	 * according to UNIX-based chmod command.
	 *
	 * @see java.lang.Runtime#exec(String)
	 * @see java.lang.Process#exitValue()
	 * @see java.lang.Process#waitFor()
	 *
	 * @param flags flags to use for chmod specifier
	 * @param file filename for file
	 * @exception IOException IO problem
	 */
	void chmod(String flags, String file) throws IOException;
	/**
	 * This method will delete all files and directories within the argument
	 * directory.  Any files descending from the base directory level will be
	 * recursively removed as well.
	 *
	 * @param directory where the cleaning will begin
	 * @exception IOException IO problem
	 */
	void cleanDirectory(String directory) throws IOException;
	/**
	 * This method will copy the contents of one directory to a destination
	 * directory.  The method uses 'copy' as provided by the underlying system.
	 *
	 * @see java.lang.Runtime#exec(String)
	 * @see java.lang.Process#exitValue()
	 * @see java.lang.Process#waitFor()
	 *
	 * @param from filename / pattern to copy from
	 * @param to destination for new copy
	 * @exception IOException IO problem
	 */
	void copy(String to, String from) throws IOException;
	/**
	 * This method will create a randomized directory name using a combination
	 * of a user-provided absolute directory prefix and a randomly generated
	 * name.
	 *
	 * @see com.dallenix.util.string.StringUtils#generateRandLogin()
	 *
	 * @param absDirPrefix absolute directory prefix of the new directory
	 * @param numTries maximum number of times to try to create this directory
	 * @return new randomized directory name
	 * @exception IOException IO problem
	 */
	String createRandDirectory(String absDirPrefix, int numTries)
		throws IOException;
	/**
	 * This method will delete the file matching the argument filename.
	 *
	 * @param filename name of the file to delete
	 * @exception IOException IO problem
	 */
	void delete(String filename) throws IOException;
	/**
	 * This method will get the actual size of the file on the underlying OS
	 * file system.
	 *
	 * @param filename file to get the full size for
	 * @return file size
	 * @exception IOException IO problem
	 */
	long getFullSize(String filename) throws IOException;
	/**
	 * This method will return the size of the file.
	 *
	 * @param filename
	 * @return size of the file
	 */
	long getSize(String filename) throws IOException;
	/**
	 * This method will move the contents of one directory to a destination
	 * directory.  The method uses 'move' as provided by the underlying system.
	 *
	 * @see java.lang.Runtime#exec(String)
	 * @see java.lang.Process#exitValue()
	 * @see java.lang.Process#waitFor()
	 *
	 * @param from filename / pattern to move from
	 * @param to destination for new copy
	 * @exception IOException IO problem
	 */
	void move(String to, String from) throws IOException;
	/**
	 * This method will attempt to remove a directory created by calling the
	 * <tt>createRandDirectory</tt> method.  Failures are silently ignored.
	 *
	 * @param randDirCreation absolute path to directory
	 * @exception IOException IO problem
	 */
	void removeRandDirectory(String randDirCreation) throws IOException;
	/**
	 * This method will create a softlink to link <tt>newCopy</tt> to
	 * <tt>pointsTo</tt>.  The method uses 'ln -f -s' as provided by the
	 * underlying system.
	 *
	 * @see java.lang.Runtime#exec(String)
	 * @see java.lang.Process#exitValue()
	 * @see java.lang.Process#waitFor()
	 *
	 * @param newCopy filename of the new copy of the file to link to
	 * @param pointsTo filename / pattern to copy from
	 * @exception IOException IO problem
	 */
	void softlink(String newCopy, String pointsTo) throws IOException;
}
