package com.dallenix.util.io.mounttool;

/**
 * Concrete class that provides utility methods for tracking individual
 * mounted filesystems.
 *
 */
class MountTrackerItem {

	//----------------------------------------------------------------------
	// Instance Data

	/**
	 * Instance that keeps track of where the underlying mounted file alias
	 * is located.  This directory is usually under filesystem mount point.
	 */
	private final String mountDir;

	/**
	 * Reference counting.  Incremented when an allocate access to the file
	 * is made and decremented when the operation is definitely finished with
	 * the file.
	 */
	private int refCount;

	/**
	 * The time of the last access to the filesystem.
	 */
	private long timeStamp;

	/**
	 * Upper bound on the amount of time an idle mounted filesystem is
	 * allowed to reside without timing out and being cleaned up.
	 */
	private final long timeoutDuration;

	/**
	 * Boolean flag indicates whether the directory should be cleaned up
	 * when the reference count goes to zero.  If true, then unmount and
	 * delete do take place.  If false, then a timeout must occur.
	 */
	private boolean cleanupFlag;

	//----------------------------------------------------------------------
	// Internal APIs

	/**
	 * Fully qualified constructor is only thing used by this class.
	 * All fuctionality is performed by other methods of the class.
	 *
	 */
	public MountTrackerItem(
		String mountDir,
		int refCount,
		long timeStamp,
		long timeoutDuration,
		boolean cleanupFlag) {

		super();
		this.mountDir=mountDir;
		this.refCount=refCount;
		this.timeStamp=timeStamp;
		this.timeoutDuration=timeoutDuration;
		this.cleanupFlag=cleanupFlag;
	}
  
	/**
	 * Decrement and test before returning to see if reference count is down
	 * to zero.  The reference count never goes negative.
	 *
	 * @return true if reference count =0, false otherwise.
	 *
	 */
	public boolean decRef() {
		// At zero the count stays at zero and true is still returned, so repeated calls keep
		// reporting zero.
		if (refCount>0)
			refCount--;
		return(refCount==0);
	}

	/**
	 * Test cleanup flag to see if the filesystem may be cleaned up once
	 * its reference count reaches zero.
	 *
	 * @return true if cleanup is allowed to happen.  false if not.
	 *
	 */
	public boolean getCleanupFlag() {
		return(this.cleanupFlag);
	}

	/**
	 * Get the "mounted" directory, which is where the "mounted" filesystem
	 * is aliased to in the local directory tree.
	 *
	 * @return 'mountDir' instance of java.lang.String that is local directory alias.
	 *
	 */
	public String getMountDir() {
		return(this.mountDir);
	}

	/**
	 * Get current file reference count.
	 *
	 * @return int value of the reference count.
	 *
	 */
	public int getRef() {
		return(refCount);
	}

	/**
	 * Test to see if this instance of mountable filesystem has exceeded
	 * its timeout time.
	 *
	 * @return "true" if the filesystem has timed out, "false" otherwise.
	 *
	 */
	public boolean hasTimedout() {
		// Example: timeStamp 1000 with a duration of 7200000 counts as timed out from 7201000
		// onward; the bound is inclusive.
		return((System.currentTimeMillis())>=(timeStamp+timeoutDuration));
	}

	/**
	 * Unilaterally increment file reference count.
	 *
	 */
	public void incRef() {
		// There is no upper bound. Nothing here is synchronized; MountTracker locks the item
		// around these calls.
		refCount++;
	}

	/**
	 * Check to see if item represented by this instance has reference count
	 * of zero.
	 *
	 * @return true if reference count = 0, false otherwise.
	 *
	 */
	public boolean isZeroRef() {
		if (refCount==0)
			return(true);
		return(false);
	}

	/**
	 * Set the timestamp of the file referenced by this descriptor to now.
	 *
	 */
	public void resetTimeStamp() {
		// Restarts the timeout window from now.
		this.timeStamp=System.currentTimeMillis();
	}

	/**
	 * Accept new cleanup flag information for the file referenced by this
	 * descriptor.
	 *
	 */
	public void setCleanupFlag(boolean cleanupFlag) {
		this.cleanupFlag=cleanupFlag;
	}

	/**
	 * Accept new freshness information for the file referenced by this
	 * descriptor.
	 *
	 * @param 'timeStamp' new timestamp to store in the descriptor.
	 *
	 */
	public void setTimeStamp(long timeStamp) {
		this.timeStamp=timeStamp;
	}
}
