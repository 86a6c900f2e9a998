package com.dallenix.util.io;

/** File lock failed exception -- used in locking files
 */
public class FileLockFailedException extends Exception
{
	/**
	 * Thrown by LockFile when acquiring or releasing a lock fails.
	 */
	public FileLockFailedException()
	{
		super();
	}
	public FileLockFailedException(String ex)
	{
		super(ex);
	}
}
