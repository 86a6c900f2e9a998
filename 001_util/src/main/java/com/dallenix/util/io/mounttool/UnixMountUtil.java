package com.dallenix.util.io.mounttool;

import com.dallenix.util.io.filetool.FileUtil;
import com.dallenix.util.string.StringUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Base class for operating specific mounting utilities under Unix.
 *
 */
public abstract class UnixMountUtil implements MountUtil {

	/**
	 * Called by mount only after the mount command succeeded and a permanent mount was requested.
	 */
	public abstract void addToMountFile(
		String mountDirectory,
		String sourceDirectory,
		String protocol,
		String options)
		throws IOException;

	/**
	 * Get the platform specific mount command.  This is usually
	 * "mount", but may be a fully qualified pathname.
	 *
	 * @return mount command under platform specific Unix OS.
	 *
	 */
	public abstract String getMountCommand();

	/**
	 * Generate a string using the server type which is assembled from
	 * mount options that are passed.
	 *
	 * @param 'protocol' This is passed in here so that protocol discriminators can
	 *   be added to the command line.
	 * @param 'user' An name of an user who can access the resource.
	 *    The user could be represented in different forms according to
	 *    the underlying OS. For instance, under Linux, the form
	 *    "DOMAIN\USER" can be used.
	 * @param 'password' The password for 'user'
	 * @param 'options' Specifies general mount options in a protocol specific
	 *   format.
	 *
	 * @return String concantenation of mount options that are extracted to be
	 *   used as a command line item:
	 */
	public abstract String getMountOptions(
		String protocol,
		String user,
		String password,
		String options);

	/**
	 * Get a list of protocols supported by the operating specific code
	 * implimenting the interface.  The return value is an array of strings
	 * for each supported protocol.
	 *
	 * @return Array of strings indicating supported protocol:
	 *
	 * @throws IOException if there was a problem obtaining the list for the underlying platform
	 */
	public abstract String[] getProtocols() throws IOException;

	/**
	 * Get the platform specific unmount command.  This is usually
	 * "umount", but may be a fully qualified pathname.
	 *
	 * @return the unmount command under platform specific Unix OS.
	 *
	 */
	public abstract String getUmountCommand();

	/**
	 * Generate a string which is assembled from the unmount options.
	 *
	 * @param 'options' Specifies general options in a protocol specific
	 *   format.
	 *
	 * @return String concantenation of options that are extracted to be
	 *   used as a command line item:
	 *
	 */
	public abstract String getUmountOptions(String options);

	/**
	 * Gates both adding to and removing from the startup mount file.
	 */
	public abstract boolean hasStartupMountFile();

	/**
	 * Create a MountTracker that uses this MountUtil.
	 *
	 * @return Instance of UnixMountTracker mounting under 'mountBaseDir'
	 */
	public MountTracker getMountTracker(FileUtil fileUtil, String mountBaseDir) {
		return new UnixMountTracker(this, fileUtil, mountBaseDir);
	}

	/**
	 * Mount a resource to a local directory.
	 *
	 * @param 'sourceDir' The resource specified as an argument to
	 *    mount(8).
	 * @param 'mountDir' The directory mounted resource will be aliased to
	 *    in the local directory tree.
	 * @param 'protocol' The protocol (or filesystem type).
	 * @param 'options' UNIX mount options passed to mount(8)
	 *
	 */
	public void mount(
		String sourceDir,
		String mountDir,
		String protocol,
		String options)
		throws IOException {

		// Uses no user or password and does not touch the startup mount file.
		mount(sourceDir, mountDir, protocol, null, null, false, options);
	}

	/**
	 * Mount a resource to a local directory.
	 *
	 * @param 'sourceDir' The resource specified as an argument to
	 *    mount(8).
	 * @param 'mountDir' The directory mounted resource will be aliased to
	 *    in the local directory tree.
	 * @param 'protocol' The protocol (or filesystem type).
	 * @param 'user' An name of an user who can access the resource.
	 *    The user could be represented in different forms according to
	 *    the underlying OS. For instance, under Linux, the form
	 *    "DOMAIN\USER" can be used.
	 * @param 'password' The password for 'user'
	 * @param 'makePermanent' if true, the resource is also entered into
	 *    the mount file.
	 * @param 'options' UNIX mount options passed to mount(8)
	 *
	 */
	public void mount(
			String sourceDir,
			String mountDir,
			String protocol,
			String user,
			String password,
			boolean makePermanent,
			String options)
			throws IOException {
		try {

			Runtime runtime=Runtime.getRuntime();
			String mountOptions = getMountOptions(protocol,user,password,options);

			// The arguments are passed as an array, so no shell is involved and a space inside
			// sourceDir or mountDir stays within one argument.
			Process process=runtime.exec(
				mountCommandLine(mountOptions,sourceDir,mountDir));
			// Unlike the Solaris override, this waits without a time limit.
			process.waitFor();

			if (process.exitValue()!=0) {
				throw new IOException(
					"Unable to mount the resource \""+sourceDir+"\" to \""+mountDir+
					"\" because a non-zero error code ("+process.exitValue()+
					") was returned.");
			}
			// The mount file is changed only after the mount has succeeded.
			if (makePermanent && hasStartupMountFile())
				addToMountFile(mountDir,sourceDir,protocol,mountOptions);

		}
		catch(IOException e){
			throw e;
		}
		catch(Exception e){
			throw new IOException(e.toString());
		}
	}		

	/**
	 * Builds the mount argument list; the value following "-o" and the
	 * source and mount directories are each passed as a single argument.
	 */
	private String[] mountCommandLine(String mountOptions, String sourceDir, String mountDir) {
		List<String> args=new ArrayList<String>();
		args.add(getMountCommand());
		// Example: "-t smbfs -o username=bob,ro" finds " -o " at 8. The increment makes it 9, so
		// leading is "-t smbfs " and the value is "username=bob,ro". When the string starts with
		// "-o ", leading is empty and skipped.
		int optionsStart=mountOptions.startsWith("-o ") ? 0 : mountOptions.indexOf(" -o ");
		if (optionsStart>0)
			optionsStart++;
		String leading=(optionsStart==-1) ? mountOptions : mountOptions.substring(0,optionsStart);
		if (leading.trim().length()>0)
			args.addAll(Arrays.asList(StringUtils.string2array(leading)));
		if (optionsStart!=-1) {
			args.add("-o");
			args.add(mountOptions.substring(optionsStart+3));
		}
		args.add(sourceDir);
		args.add(mountDir);
		return args.toArray(new String[args.size()]);
	}

	/**
	 * Remove the entry for a mount directory from the startup mount file.
	 */
	public abstract void removeFromMountFile(String mountDirectory, String options) throws IOException;

	/**
	 * Unmount a local directory.
	 *
	 * @param 'mountDir' The directory that the mounted resource has been
	 *    (or was) aliased to under the local alias tree.  This string
	 *    will be used as the sole argument to umount(8).
	 * @param 'makePermanent' true means that the resource is also
	 *    removed from the mount file
	 * @param 'options' unmount options, passed on when the mount file is updated
	 *
	 */
	public void unmount(
		String mountDir,
		boolean makePermanent,
		String options)
		throws IOException {

		try {

			Runtime runtime=Runtime.getRuntime();
			// umount is run with mountDir as its only argument. These options are passed only to
			// removeFromMountFile.
			String umountOptions=getUmountOptions(options);

			Process process=runtime.exec(
				new String[] {getUmountCommand(), mountDir});
			process.waitFor();

			if (process.exitValue()!=0) {
				throw new IOException(
					"Unable to unmount \""+mountDir+"\" because a non-zero error code ("+
					process.exitValue()+") was returned.");
			}
			if (makePermanent && hasStartupMountFile())
				removeFromMountFile(mountDir,umountOptions);
		}
		catch(IOException e) {
			throw e;
		}
		catch(Exception e) {
			throw new IOException(e.toString());
		}
	}
}
