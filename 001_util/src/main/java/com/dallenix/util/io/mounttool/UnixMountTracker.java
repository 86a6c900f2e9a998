package com.dallenix.util.io.mounttool;

import com.dallenix.util.io.filetool.FileUtil;
import com.dallenix.util.string.StringUtils;

import java.io.File;
import java.io.IOException;

/**
 * Concrete implementation of MountTracker subclass that is geared
 * towards NFS mounting applications.  It removes the mount points.
 *
 */
public class UnixMountTracker extends MountTracker {

	//----------------------------------------------------------------------
	// Instance Data

	/**
	 * Base directory where we are mounting nfs filesystems.
	 */
	private final String mountBaseDir;

	/**
	 * Instance used for local filesytem related operations.
	 */
	private final FileUtil fileUtil;

	//----------------------------------------------------------------------
	// Hardcoded Constants

	/**
	 * Global compile time constant that defines an upper bound on the amount
	 * of time idle mounted filesystems are allowed to reside without
	 * timing out and being cleaned up.
	 */
	private static final long timeoutDuration=(long)7200000;

	/**
	 * Number of times to attempt to look for a unique mount directory name
	 * before giving up.
	 */
	private static final int maxMountCreationAttempts=64;

	//----------------------------------------------------------------------
	// Internal APIs

	/**
	 * @see MountTracker#MountTracker(MountUtil)
	 *
	 * @param 'fileUtil' - the instance of FileUtil used to create and remove mount directories
	 */
	public UnixMountTracker(MountUtil mountUtil, FileUtil fileUtil, String aMountBaseDir) {
		super(mountUtil);
		this.mountBaseDir=aMountBaseDir;
		this.fileUtil=fileUtil;
	}

	//----------------------------------------------------------------------
	// These methods perform the work of the class and are to be handled
	// by the subclass.  One other note is that the unmountUnref method
	// is already implemented at this level and does not need to be overridden by
	// the subclass.

	/**
	 * Unmount and delete every directory under the mount base directory.
	 *
	 */
	public void cleanupMountBase() throws IOException {
		// also remove all nfs mounts
		try {
			File baseDir=new File(mountBaseDir);
			if (baseDir.isDirectory()) {
				String[] childDir=baseDir.list();
				for (int i=0; i<childDir.length; i++) {
					String mountDir=StringUtils.fconcat(mountBaseDir,childDir[i]);
					try {
						// The unmount does not touch the startup mount file. Failures are ignored
						// so the delete below is still attempted.
						mountUtil.unmount(mountDir, false, null);
					}
					catch(Exception e) {
						// maybe the directory is not mounted
						// just continue and delete directory
					}
					try {
						File f=new File(mountDir);
						// File.delete removes only an empty directory and returns false instead of
						// throwing, so a still-mounted directory stays.
						f.delete();
					}
					catch(Exception e) {
						// maybe the directory is not empty
					}
				}
			}
		}
		catch(Exception e) {
			throw new IOException(e.toString());
		}
	}

	/**
	 * @see com.dallenix.util.io.mounttool.MountTracker#doRemoveMountDir()
	 */
	public boolean doRemoveMountDir() {
		return true;
	}

	/**
	 * @see com.dallenix.util.io.mounttool.MountTracker#getFileUtil()
	 */
	public FileUtil getFileUtil() {
		return fileUtil;
	}

	/**
	 * @see com.dallenix.util.io.mounttool.MountTracker#mount(java.lang.String, java.lang.String, java.lang.String)
	 */
	public String mount(
		String sourceDirOrServerName,
		String protocol,
		String options)
		throws IOException {
		// Delegates with null user and password.
		return mount(
			sourceDirOrServerName,
			protocol,
			null, 
			null,
			options);
	}

	/**
	 * @see com.dallenix.util.io.mounttool.MountTracker#mount(java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String)
	 */
	public String mount(
		String sourceDirOrServerName,
		String protocol,
		String user,
		String password, 
		String options)
		throws IOException {
		return mount(
			sourceDirOrServerName,
			protocol,
			user,
			password, 
			options,
			false);
	}

	/**-------------------------------------------------------------------------
	 * @see com.dallenix.util.io.mounttool.MountTracker#mount(java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, boolean)
	 */
	public String mount(
		String sourceDirOrServerName,
		String protocol,
		String user,
		String password, 
		String options, boolean makePermanent)
		throws IOException {
		try {
			String mountDir;
			String key=mangleKeyName(sourceDirOrServerName,protocol);
			// The check and the mount both happen under the mounts lock, so two callers cannot
			// mount the same key twice. This also serializes all mounts through this tracker.
			synchronized (mounts) {
				if (mounts.containsKey(key)==false) {
					mountDir=fileUtil.createRandDirectory(mountBaseDir,
						maxMountCreationAttempts);
					try {
						mountUtil.mount(
              				sourceDirOrServerName,
							mountDir,
              				protocol,
              				user,
              				password,
							false,
							options);
              			long curTime=System.currentTimeMillis();
              			// A new item starts with one reference, the current time and the cleanup
              			// flag set, so one matching unmount removes it.
              			MountTrackerItem item=new MountTrackerItem(
							mountDir,
							1,
							curTime,
							timeoutDuration,
							true);
              			mounts.put(key,item);
					}
					catch(Exception e){
						// On failure nothing is added to mounts. The new directory is removed and
						// the original exception is rethrown.
						try {
							fileUtil.removeRandDirectory(mountDir);
						}
						catch(Exception exceptee) {
							// maybe mountDir has already been removed
						}
						// We just want to try to mount a dir. 
						// Dont treat specially the directory not found case
						throw e;
					}
				}
				else {
					// Already mounted through this tracker: reuse the mount
					MountTrackerItem item=(MountTrackerItem)mounts.get(key);
					synchronized (item) {
              			// Reuse extends the timeout. The user, password and options of this call
              			// are not applied to the existing mount.
              			item.resetTimeStamp();
              			item.incRef();
              			mountDir=item.getMountDir();
					}
				}
			}
          
			return mountDir;
    	}
    	catch(IOException e){
    		throw e;
    	}
    	catch(Exception e) {
    		throw new IOException(e.toString());
    	}
    }
}
