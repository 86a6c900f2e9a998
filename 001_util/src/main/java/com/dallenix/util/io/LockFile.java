package com.dallenix.util.io;

import com.dallenix.util.string.qparser.Backslashizer;

import java.io.File;
import java.util.Random;

/** This is a simple class used for file locks.
 *  The lock is held as a directory named after the locked path
 *  and may be acquired repeatedly by the same object (nested).
 */
public class LockFile
{
	// the directory that we must lock
	private File lockFile;
	/**
	 * Number of nested acquires held by this object. The lock directory exists while this is above
	 * 0.
	 */
	private int lockDepth; // 0 means no lock

	private LocalLogWriter logger;

	public LockFile(String name, String path)
	{
		init(name,path,null);
	}

	public LockFile(String name, String path,LocalLogWriter logger)
	{
		init(name,path,logger);
	}

	/**
	 *  Default number of attempts made by acquire().
	 */
	private static final int defaultRetryAmount = 21;	

	public void acquire() 
		throws FileLockFailedException
	{
		acquire(defaultRetryAmount);
	}

	/**
	 * mkdir creates the directory only if it is absent, so only one holder can succeed at a time.
	 * A call on an object that already holds the lock only increases the depth.
	 */
	public void acquire(int tries) 
		throws FileLockFailedException
	{
		try
		{
			if (!this.isLocked())
			{
				// do a try-and-back off approach to avoid problems
			outer:
				do
				{
					// Makes tries-1 attempts with backoff, then one final attempt. If tries is 1
					// or less, only the final attempt runs. With the default of 21, the sleeps are
					// (1000..1999 ms) times j for j = 0 to 19, which totals about 190 to 380
					// seconds.
					for (int j=0; j<tries-1; ++j)
					{
						if (lockFile.mkdir())
						{
							break outer;
						}
						else
						{
							int extraMs = (new Random()).nextInt(1000);
							// The first retry does not sleep (j is 0), and the delay then grows
							// linearly with j.
							try { Thread.sleep((1000+extraMs)*j); } 
							catch(java.lang.InterruptedException ex) 
							{
								// randomly decrement when this occurs, this is to introduce some
								// "randomized collision" so that two threads don't quite
								// remain in lockstep.
								if ((new Random()).nextInt(3) == 0) --j;	// if this happens, decrement randomly (1/3)
							}
						}
					}
					// final try ... we'll throw off an exception if we failed now..
					if (lockFile.mkdir())
					{
						break outer;
					}
					else
					{
						// our final acquire failed
						throw new FileLockFailedException("Lock acquire timed out for "+
									lockFile.getName() + " in " + this.toString() + ".");
					}
				} while(true);

				// at this point, we know we've got the lock
				++lockDepth;
			}
			else
			{
				// already held by this object: just nest one level deeper
				++lockDepth;
			}

			if (logger != null)
				logger.log("LockFile AcqSucc Depth="+lockDepth+" "+this.toString());
		}
		catch(Exception ex)
		{
			// Every failure, including a timeout thrown above, is rewrapped with toString(), so
			// the message starts with the exception's class name.
			throw new FileLockFailedException(ex.toString());
		}
	}

	/**
	 * A single mkdir attempt, with no sleep.
	 */
	public void acquireNonBlock() 
		throws FileLockFailedException
	{
		acquire(1);
	}

	public void acquireTimeOut(long millis) 
		throws FileLockFailedException
	{
		// wall-clock deadline for the attempts
		long deadline = millis+System.currentTimeMillis();
		
		// A sleep that has already started can run past the deadline, and one more mkdir is tried
		// after the loop ends.
		try
		{
			if (!this.isLocked())
			{
				int i=0;
				// do a try-and-back off approach to avoid problems
				for (; System.currentTimeMillis()<deadline;++i)
				{
					if (lockFile.mkdir())
					{
						// yay!  got the lock
						++lockDepth;
						break;
					}
					else
					{
						int extraMs = (new Random()).nextInt(1000);
						try { Thread.sleep((1000+extraMs)*i); } 
						catch(java.lang.InterruptedException ex) 
						{
							// randomly decrement when this occurs, this is to introduce some
							// "randomized collision" so that two threads don't quite
							// remain in lockstep.
							if ((new Random()).nextInt(3) == 0) --i;	// if this happens, decrement randomly (1/3)
						}
					}
				}
				// final try ... we'll throw off an exception if we failed ...
				if (!isLocked())
				{
					// Final attempt after the deadline. When millis is 0 or less, this is the only
					// attempt.
					if (lockFile.mkdir())
						++lockDepth;
					else
					{
						// our final acquire failed
						throw new FileLockFailedException("Lock acquire timed out for "+
									lockFile.getName() + " in " + this.toString() + ".");
					}
				}
			}
			else
			{
				// already held by this object: just nest one level deeper
				++lockDepth;
			}

			if (logger != null)
				logger.log("LockFile AcqSucc Depth="+lockDepth+" "+this.toString());
		}
		catch(Exception ex)
		{
			throw new FileLockFailedException(ex.toString());
		}
	}


	/**
	 * Releases every nested level so the lock directory is removed if the object is collected
	 * while still holding the lock. A failed release ends the loop silently.
	 */
	protected void finalize() throws Throwable
	{
		try
		{
			while (isLocked())
			{
				release();
			}
		}
		catch(FileLockFailedException ex)
		{
			// should we raise all hell?
		}
		super.finalize();
	}

	private void init(String name, String path,LocalLogWriter logger)
	{
		// first parse up our lock file object
		String lockPath = path + "." + name + ".lock";

		// The lock is a directory next to the locked path. For example, path "test.txt" and name
		// "Writer" give "test.txt.Writer.lock".
		lockFile = new File(lockPath);
		lockDepth = 0;	

		this.logger = logger;
		if (this.logger != null)
		{
			// The log is synced so that the definition entry is on disk before any lock is taken.
			this.logger.log("LockFile Define \""+Backslashizer.addEscapeBackslashes(lockFile.getAbsolutePath(),null,true)+ "\" "+this.toString());
			this.logger.sync();
		}
	}

	public boolean isLocked()
	{
		return lockDepth > 0;
	}

	/**
	 * Throws FileLockFailedException if we don't hold the lock or if the
	 * lock dir can't be removed on the last release.
	 */
	public void release() throws FileLockFailedException
	{
		try
		{	
			// Above depth 1, release only decrements. At depth 1 the directory must be deleted; if
			// the delete fails, the depth stays at 1 and an exception is thrown. Releasing a lock
			// that is not held also throws.
			if (!isLocked() || !(lockDepth>1?true:lockFile.delete()))
				throw new FileLockFailedException("Lock release failed for "+
					lockFile.getName() + " in " + this.toString() + ".");
			else --lockDepth;

			if (logger != null)
				logger.log("LockFile RelSucc Depth="+lockDepth+" "+this.toString());
		}
		catch(Exception ex)
		{
			throw new FileLockFailedException(ex.toString());
		}
	}
}
