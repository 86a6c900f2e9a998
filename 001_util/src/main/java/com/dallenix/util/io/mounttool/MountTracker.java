package com.dallenix.util.io.mounttool;

import com.dallenix.util.io.filetool.FileUtil;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Abstract base class upon which concrete mount tracking
 * classes can be developed.  The interface is similar to the MountUtil
 * interface except that there are three levels of things that need
 * to be kept track of.  They are:
 *  A) Mounting the same resource multiple times
 *  B) Timing out and cleanup for idle processes
 *  C) Orchestration of the mount/unmount commands without conflict from
 *     multiple processes.
 *
 *  The constructor for this class is arranged to accept a concrete instance
 *  of MountUtil that is operating system specific and performs concrete
 *  mount and unmount tasks.
 *
 */
public abstract class MountTracker {

	//----------------------------------------------------------------------
	// Instance Data
  
	/**
	 * Collection of active mounted filesystems.  This collection is only
	 * manipulated inside synchronized blocks and is initially allocated
	 * at class instantiation time.
	 */
	protected Hashtable mounts=new Hashtable();

	/**
	 * Instance of MountUtil used for mounting and unmounting operations.
	 */
	protected final MountUtil mountUtil;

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
	 * Constructor initializes the MountUtil associated with the MountTracker.
	 *
	 */
	public MountTracker(MountUtil mountUtil) {
		super();
		this.mountUtil=mountUtil;
	}

	//----------------------------------------------------------------------
	// These methods perform the work of the class and are to be handled
	// by the subclass.  One other note is that the unmountUnref method
	// is already implemented at this level and does not need to be overridden by
	// the subclass.

	/**
	 * Protocol specific cleanup to eliminate any lingering items from a
	 * previous failed run of dallenix.
	 *
	 */
	public abstract void cleanupMountBase() throws IOException;

	/**
	 * Internal utility routine to handle the cleanup of the instance data
	 * when this api is performing the shutdown.
	 *
	 */
	private void closeAllMounts() throws IOException {
		// Detach the collection so nothing else can reach it any more
		Hashtable tmpMounts=mounts;
		// After this the tracker must not be used again: synchronized (mounts) in the other
		// methods would throw a NullPointerException.
		mounts=null;
		synchronized (tmpMounts) {
			Enumeration enu=tmpMounts.keys();
			while (enu.hasMoreElements()) {
				String key=(String)enu.nextElement();
				MountTrackerItem item=
					(MountTrackerItem)tmpMounts.get(key);
				synchronized (item) {
					// An IOException from one unmount ends the loop and propagates, so the
					// remaining entries are not unmounted.
					mountUtil.unmount(item.getMountDir(), false, null);
				}
			}
		}
	}

	/**
	 * Indicates whether the mount directory should be removed after the
	 * mount is removed.
	 */
	public abstract boolean doRemoveMountDir();
	
	/**
	 * Finalizer implimented to protect against the caller forgetting to 
	 * unmount filesystems as he is supposed to but left them to lie around.
	 *
	 */
	protected void finalize() throws Throwable {
  
		// closeAllMounts sets the mounts collection to null so there is
		// no chance of some quick access interviening.
		closeAllMounts();
		// Reached only if closeAllMounts did not throw.
		super.finalize();
	}

	/**
	 * This method returns the FileUtil instance passed with the constructor
	 *
	 * @return The FileUtil instance passed with the constructor
	 */
	public abstract FileUtil getFileUtil();

	/**
	 * @see com.dallenix.util.io.mounttool.MountUtil#getProtocols()
	 */
	public String[] getProtocols() throws IOException {
		return mountUtil.getProtocols();
	}

	/**
	 * Builds the key under which a mounted resource is tracked; it is unique
	 * for the resource under the specified protocol.
	 *
	 * @see com.dallenix.util.io.mounttool.MountUtil#getProtocols()
	 */
	protected String mangleKeyName(String sourceDirOrServerName, String protocol) {
		// Example: "host:/export" with "nfs" gives "[nfs]host:/export". The prefix keeps the same
		// source used under different protocols apart.
		return "["+protocol+"]"+sourceDirOrServerName;
	}

	/**
	 * These are the main APIs for the class and no concrete behavior is specified.
	 * Each returns the local directory the resource is mounted to.
	 *
	 */
	public abstract String mount(
		String sourceDirOrServerName,
		String protocol,
		String options) throws IOException;

	/**
	 * Mounts a resource, passing a user and password for protocols that need them.
	 */
	public abstract String mount(
		String sourceDirOrServerName,
		String protocol,
		String user,
		String password,
		String options) throws IOException;
	
	/**
	 * Mounts a resource, passing a user and password for protocols that need them.
	 */
	public abstract String mount(
		String sourceDirOrServerName,
		String protocol,
		String user,
		String password,
		String options,
		boolean mountPermanently) throws IOException;


	/**
	 * Unmounts and stops tracking every mounted filesystem that has timed out.
	 *
	 */
	public void poll() throws IOException{
		// Keys are collected first and removed after the enumeration, so the table is not changed
		// while it is being enumerated.
		Vector removeVector=new Vector();
		synchronized (mounts) {
			Enumeration enu=mounts.keys();
			try {
			while (enu.hasMoreElements()) {
				String key=(String)enu.nextElement();
				MountTrackerItem item=
					(MountTrackerItem)mounts.get(key);
				synchronized (item) {
					// Timed-out items are unmounted regardless of their reference count or cleanup
					// flag. If unmount throws, the item stays tracked, and the polling stops.
					if (item.hasTimedout()==true) {
						mountUtil.unmount(item.getMountDir(), false, null);
						removeVector.add(key);
					}
				}
			}
			}
			finally {
			// Those already unmounted are dropped even when a later unmount threw.
			enu=removeVector.elements();
			while (enu.hasMoreElements()) {
				String key=(String)enu.nextElement();
				mounts.remove(key);
			}
			}
		}
	}


	/**
	 * Marks a tracked mount for cleanup and releases it, so it is unmounted
	 * as soon as no reference is left.
	 */
	public void setDisuseHint(String sourceDirOrServerName, String protocol) throws IOException {
		try {
			String key=mangleKeyName(sourceDirOrServerName,protocol);
			synchronized (mounts) {
				if (mounts.containsKey(key)) {
					MountTrackerItem item=(MountTrackerItem)mounts.get(key);
					synchronized (item) {
						// The extra reference is taken back at once by unmount's decRef. The mount
						// is released only if no other reference was held, and the flag makes that
						// release unmount it. Nested locking is possible because monitors are
						// reentrant.
						item.setCleanupFlag(true);
						item.incRef();
						unmount(sourceDirOrServerName,protocol);
					}
				}
			}
		}
		catch(Exception e){
			// Every exception, including IOException, is rewrapped with only its toString as the
			// message.
			throw new IOException(e.toString());
		}
	}

	/**
	 * Releases one reference to a mounted resource; when none is left and
	 * cleanup is allowed, the resource is unmounted and no longer tracked.
	 */
	public void unmount(String sourceDirOrServerName, String protocol) throws IOException {
		try {
			String key=mangleKeyName(sourceDirOrServerName,protocol);
			synchronized (mounts) {
				if (mounts.containsKey(key)) {
					MountTrackerItem item=(MountTrackerItem)mounts.get(key);
					synchronized (item) {
						// With the cleanup flag false, the item stays tracked at zero references
						// until poll times it out.
						if (item.decRef()) {
							if (item.getCleanupFlag()) {
								try {
									String mountDir=item.getMountDir();
									mountUtil.unmount(mountDir, false, null);
									// Failure to remove the directory is ignored. The entry is
									// still dropped in the finally below.
									if (doRemoveMountDir()) {
										try {
											getFileUtil().removeRandDirectory(mountDir);
										}
										catch (Exception e) {
											// maybe the mount dir can not be removed
											// a next try may suceed
										}
									}
								}
								finally {
									// The caller calls unmount only when
									// he is done with the resource. So if the
									// umount system call failed for any reason,
									// he shouldn't try to umount anymore.
									mounts.remove(key);
								}
							}
						}
					}
				}
			}
		}
		catch(IOException e) {
			throw e;
		}
		catch(Exception e){
			throw new IOException(e.toString());
		}
	}

	/**
	 * Issues the unmount command without reference counting; the resource
	 * stays tracked.
	 */
	public void unmountUnref(String sourceDirOrServerName, String protocol) throws IOException {
		try {
			String key=mangleKeyName(sourceDirOrServerName,protocol);
			synchronized (mounts) {
				if (mounts.containsKey(key)) {
					MountTrackerItem item=(MountTrackerItem)mounts.get(key);
					synchronized (item) {
						String mountDir=item.getMountDir();
						// The reference count is left untouched and the item stays in mounts, so a
						// later unmount or poll issues umount again.
						mountUtil.unmount(mountDir, false, null);
					}
				}
			}
		}
		catch(IOException e){
			throw e;
		}
		catch(Exception e){
			throw new IOException(e.toString());
		}
	}
}
