package com.dallenix.util.io.mounttool;

import com.dallenix.util.io.filetool.FileUtil;

import java.io.IOException;

/**
 * Interface for operating specific mounting utilities
 *
 */
public interface MountUtil {

	//----------------------------------------------------------------------
	// Methods

	/**
	 * Create and initialize an instance of MountTracker.
	 */
	public MountTracker getMountTracker(FileUtil fileUtil, String mountBaseDir);

	/**
	 * Get a list of protocols supported by the operating specific code
	 * implimenting the interface.  The return value is an array of strings
	 * for each supported protocol.
	 *
	 * @return Array of strings indicating supported protocol:
	 *
	 * @throws IOException if there was a problem obtaining the list for the underlying platform
	 */
	public String[] getProtocols() throws IOException;

	/**
	 * Mount a resource to a local directory.
	 *
	 * @param 'sourceDirOrServerName' a name representing what the server directory
	 *    is under the specified protocol.  Under NFS, this is usually in the
	 *    format of <HOSTNAME>:<DIRECTORY>.  Under Windows, it is <SERVER><NETBIOS NAME>
	 * @param 'mountDir' The pathname for the local directory where mounted
	 *    filesystem will be aliased to.
	 * @param 'protocol' The protocol (or filesystem type).
	 * @param 'options' UNIX mount options passed to mount(8)
	 *
	 */
	public void mount(
		String sourceDirOrServerName,
		String mountDir,
		String protocol,
		String options) throws IOException;

	/**
	 * Mount a resource to a local directory.  For protocols that require
	 * them, a user and password can be passed.
	 *
	 * @param 'sourceDirOrServerName' a name representing what the server directory
	 *    is under the specified protocol.  Under NFS, this is usually in the
	 *    format of <HOSTNAME>:<DIRECTORY>.  Under Windows, it is <SERVER><NETBIOS NAME>
	 * @param 'mountDir' The pathname for the local directory where mounted
	 *    filesystem will be aliased to.
	 * @param 'protocol' The protocol (or filesystem type).
	 * @param 'user' An name of an user who can access the resource.
	 *    The user could be represented in different forms according to
	 *    the underlying OS. For instance, under Linux, the form
	 *    "DOMAIN\USER" can be used.
	 * @param 'password' The password for 'user'
	 * @param 'mountPermanently' if true, the resource is also entered into
	 *    the startup mount file
	 * @param 'options' UNIX mount options passed to mount(8)
	 *
	 */
	public void mount(
		String sourceDirOrServerName,
		String mountDir,
		String protocol,
		String user,
		String password,
		boolean mountPermanently,
		String options) throws IOException;

	/**
	 * The method actually  performs the un-mounting of a local directory
	 *
	 * @param 'mountDir' The pathname for the local directory where the
	 *    filesystem is mounted.
	 * @param 'mountPermanently' if true, the resource is also removed from
	 *    the startup mount file
	 * @param 'options' unmount options
	 *
	 */
	public void unmount(
		String mountDir,
		boolean mountPermanently,
		String options) throws IOException;
}
