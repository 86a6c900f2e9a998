/*
 * Runs one command on a background thread that the constructor starts, while holding a lock file.
 * getStatus returns "Creating" while that thread lives and "Done" after it ends, but first throws,
 * once, any failure the thread stored. isDone checks only whether the thread is alive, so it is
 * also true after a failure.
 */
package com.dallenix.util.io.fstool;

import com.dallenix.util.io.LocalUndoLog;
import com.dallenix.util.io.LockFile;
import com.dallenix.util.string.StringUtils;

import java.io.IOException;

public class S1RaidManFsPendingOp implements FsPendingOp, Runnable
{
    private boolean opDone = false;
    private Thread thread = new Thread(this);
    private Exception pending = null;
    private String execStr;
    
    private final String lockFilename;
    private final String lockTag;
    private final long lockTimeoutMillis;

    public S1RaidManFsPendingOp(String execStr, 
				String lockFilename,
				String lockTag,
				long lockTimeoutMillis)
    {
	this.execStr = execStr;
	this.lockFilename = lockFilename;
	this.lockTag = lockTag;
	this.lockTimeoutMillis = lockTimeoutMillis;
	// Started last, so execStr and the lock settings are assigned before run reads them.
	thread.start();
    }
    
    public Object close()
    {
	// getStatus and isDone dereference thread, so they can only be used before this call.
	thread=null;
	return null;
    }
    
    public String getStatus() throws Exception
    {
	// Read first, so that a failure stored after the check below is not reported as "Done".
	boolean alive = thread.isAlive();
	if(pending!=null)
	{
	    Exception p = pending;
	    // Cleared so each failure is thrown once; a later call returns "Done".
	    pending = null;
	    throw p;
	}
	if(alive)
	    return "Creating";
	// else
	return "Done";
    }
    
    public boolean isDone()
    {
	return !thread.isAlive();
    }
    
    public void run()
    {
	// runs the command while holding the lock file; any failure is kept
	// and reported by the next getStatus() call.
	try
	{
	    Runtime r = Runtime.getRuntime();
	    LocalUndoLog undo = new LocalUndoLog("S1RaidManFsPendingOp");
	    try
	    {
		LockFile lFile = new LockFile(lockTag,
					      lockFilename,
					      undo );
		lFile.acquireTimeOut(lockTimeoutMillis);
		try
		{
		    Process p = r.exec( StringUtils.string2array( execStr ) );
		    p.waitFor();
		    if( p.exitValue()!=0 )
		    {
			throw new IOException("Unable to exec \"" + 
			      execStr + "\" because a non-zero error code (" + p.exitValue()
			      + ") was returned.");	
		    }
		}
		finally
		{
		    // Released in finally, so a nonzero exit or an exec error still frees the lock.
		    lFile.release();
		}
	    }
	    finally
	    {
		// Committed whether the lock step succeeded or threw.
		undo.commit();
	    }
	}
	catch(Exception e)
	{
	    pending=e;
	}
    }
}
