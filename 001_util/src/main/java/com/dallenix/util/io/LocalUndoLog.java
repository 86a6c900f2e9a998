package com.dallenix.util.io;

/* ---------------------------------------------------------------------- 
 *	Project:	Dallenix
 *	Class:		com.dallenix.util.io.LocalUndoLog
 * ---------------------------------------------------------------------- */
/** The LocalUndoLog class.
 * <br />&nbsp;<br />
 *  A type of LocalLogWriter whose log is deleted once the work is committed.
 *<br />&nbsp;<br />
 *
 *  The general usage for this is to setup a method of file manipulation that changes
 *  multiple files or does multiple steps, and an error somewhere in the process would 
 *  leave a system unstable.
 * <br />&nbsp;<br />
 *
 *  If something goes terribly wrong, the log is left behind and can be replayed by 
 *  calls to @<a href="LocalLogWriter.html#cleanup(java.lang.String,%20com.dallenix.util.io.LogEntryCallback)">LocalLogWriter.cleanup()</a>.
 * <br />&nbsp;<br />
 *
 *  The usage is quite simple:
 * <br />&nbsp;<br />
 *
 *  LocalUndoLog lcl = new LocalUndoLog("myperformtext");<br />
 *  lcl.log("ABCD")<br />
 *  ...<br />
 *  lcl.log("EFG")<br />
 *  ...<br />
 *  if ( success )<br />
 *     lcl.commit();<br />
 * <br />&nbsp;<br />
 *
 *  Typically, the usage is just an extension to LocalLogWriter with a try/finally:
 * <br />&nbsp;<br />
 *
 * try<br />
 * {<br />
 *    LocalUndoLog lcl = new LocalUndoLog("myperformtext");<br />
 *    try<br />
 *    {<br />
 *  .<br />
 *  .<br />
 *  .<br />
 *        // if exception is thrown, never commit.<br />
 *<br />
 *  .<br />
 *  .<br />
 *  .<br />
 *        // if we commit, then the system is saved and the log can be deleted.<br />
 *        lcl.commit();<br />
 *    }<br />
 *    finally<br />
 *    {<br />
 *      lcl.delete();<br />
 *    }<br />
 * }<br />
 * catch(...)<br />
 *
 **/


public class LocalUndoLog extends LocalLogWriter
{
	private boolean wasCommitted = false;

	/**
	 * The name becomes "UNDO" + perform. For example, "rf" gives files like
	 * LOG.<random>.UNDOrf.log.
	 */
	public LocalUndoLog(String perform)
	{
		super("UNDO"+perform);
	}

	public LocalUndoLog(String perform,String dir)
	{
		super("UNDO"+perform,dir);
	}


	/* after the last action, commit deletes the entire undo history */
	public void commit()
	{
		// Deleting the log marks the work as done. After this, log() does nothing, so a delete()
		// in a finally block after commit() has no effect.
		this.wasCommitted = true;
		delete();
	}

	/**
	 * Does nothing, so an uncommitted log stays on disk after the object is collected and can be
	 * replayed by cleanup().
	 */
	protected void finalize() throws Throwable
	{
	}

}
