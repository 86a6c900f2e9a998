package com.dallenix.util.io;

/* ---------------------------------------------------------------------- 
 *	Project:	Dallenix
 *	Class:		com.dallenix.util.io.LogEntryCallback
 * ---------------------------------------------------------------------- */
/** The LogEntryCallback class.
 * <br />&nbsp;<br />
 *  An interface used for a callback in LocalLogWriter.cleanup().
 *<br />&nbsp;<br />
 * 
 **/


public interface LogEntryCallback
{
	/**
	 * Called once per LOG line, in file order. An exception thrown here ends the whole cleanup.
	 */
	public void logEntryCallback(long stamp,String text);
}
