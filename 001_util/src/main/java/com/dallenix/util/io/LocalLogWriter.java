package com.dallenix.util.io;

import com.dallenix.util.string.StringSplitter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;

/* ---------------------------------------------------------------------- 
 *	Project:	Dallenix
 *	Class:		com.dallenix.util.io.LocalLogWriter
 * ---------------------------------------------------------------------- */
/** The LocalLogWriter class.
 * <br />&nbsp;<br />
 *  An ultra simple logger.
 *<br />&nbsp;<br />
 *
 * <p>This class is just for maintaining the integrity of some of our local
 *    operations, usually that require many steps.  For example, writing
 * encrypted data could require first writing new decrypted data, then 
 * re-encrypting both data sets and copying the temp files back, and finally
 * erasing the log.
 * <br />&nbsp;<br />
 *
 * <p>Looking at the code might be a better way to understand than the
 *   snippet below:
 * <br />&nbsp;<br />
 * 
 * <pre>
 *	LocalLogWriter log;
 *	..
 *    log = new LocalLogWriter("sample","LocalLogWriter:");
 *	  String chunk1 = "First string in log\n";
 *	  String chunk2 = "Second string in log\n";
 *	  String undoStr = null;
 *
 *	  try
 *	  {
 *		log.log(chunk1 + undoStr); 
 *		undoStr = chunk1 + undoStr;
 *     
 *		log.log(chunk1 + undoStr); 
 *     undoStr = chunk2 + undoStr;
 *
 *	  log.delete();
 *	}
 *
 *    catch(Exception ex)
 *	  {
 *		System.err.println("Couldn't open or write to log file.  Program exiting...");
 *		System.exit(1);
 *	 }
 * <br />&nbsp;<br />
 *		
 * </pre>
 * <br />&nbsp;<br />
 *
 **/


public class LocalLogWriter
{
	/* log prefix! */
    private static final String logPrefix = "LOG.";
    /**
     * Log files are named "LOG." + random part + "." + name + ".log". For example, name "aTest"
     * gives LOG.<random>.aTest.log.
     */
    private static final String logSuffix = ".log";

    /**
     * Null when creation failed or after delete(). While null, log() and sync() do nothing.
     */
    private File logFile;
	
	private boolean hadError;	// did we have a problem during logging?

	/**
	 * Creates a new local log writer, storing the log in the
	 * default temporary directory.
	 *
	 * @param name the base rool name of the file.
	 * <br />&nbsp;<br />
	 **/
	public LocalLogWriter(String name)
    {
		try
		{
			// createTempFile creates the empty file at once, so the log exists on disk before the
			// first entry is written.
			logFile = File.createTempFile(logPrefix,"."+name+logSuffix);
		}
        catch(Exception ex)
		{	
			logFile = null;
			hadError = true;
		}
	}

	/**
	 * Creates a new local log writer, storing the log in the
	 * dir passed in. This creates the individual log files.
	 *
	 * @param name the base rool name of the file.
	 * @param dir the directory in which the temporary log file will reside.
	 * <br />&nbsp;<br />
	 **/
	public LocalLogWriter(String name,String dir)
    {
		File dirFile = new File(dir);
		try
		{
			// The mkdirs result is not checked. An existing directory is fine; if the directory
			// cannot be made, createTempFile throws and logFile stays null.
			dirFile.mkdirs();
			logFile = File.createTempFile(logPrefix,"."+name+logSuffix,dirFile);
		}
        catch(Exception ex)
		{	
			logFile = null;
			hadError = true;
		}
	}

	/**
	 * Cleanup. Dumps the log files which are found in the
	 * dir passed in (if they were left in there) through
	 * the log entry callback provided, deleting each file once it
	 * has been read.  Any error silently stops the cleanup.
	 *
	 * @param dir the directory the logs are contained in
	 * @param cb this is a LogEntryCallback object
	 * <br />&nbsp;<br />
	 **/
	public static void cleanup(String dir, LogEntryCallback cb)
    {
		try
		{
			// Every regular file in dir is read and then deleted, not only files named by this
			// class.
			File[] logs = getOpenLogFiles(dir);
			if (logs != null)
			{
				for (int i=0; i<logs.length;++i) if (logs[i].isFile())
				{
					FileInputStream fin = new FileInputStream(logs[i]);
					try
					{
						BufferedReader rdr = new BufferedReader(new InputStreamReader(fin, "UTF8"));
						for (String line = rdr.readLine(); line != null; line=rdr.readLine())
						{
							// Expected line format is "LOG <stamp> <length> <text>", for example
							// "LOG 1000 5 Hello".
							if (line.startsWith("LOG "))
							{
								// LOG stamp length rawtext
								StringSplitter ss = new StringSplitter(line," ");
								ss.next(); // LOG
								long stamp=ss.nextLong();
								int length=ss.nextInteger();
								String text=ss.cdr();
								// Keeps only the first "length" bytes of the text after the
								// two numbers, as log() counted them.
								text = new String(text.getBytes("UTF8"),0,length,"UTF8");
								cb.logEntryCallback(stamp,text);
							}
						}
					}
					finally
					{
						// Close failures are ignored so that the file still gets deleted.
						try { fin.close(); } catch(Exception ex) { }
					}

					try
					{
						// The file is deleted only after all its entries have been passed on. An
						// exception thrown by the callback ends the whole cleanup and leaves the
						// file in place for the next run, which replays it from the start.
						logs[i].delete(); // and delete it
					}
					catch(Exception ex) { }
				}
			}
		}
		catch(Exception ex)
		{
		}
	}

	/* deletes the log file; if that fails, the error is flagged
	 * and a LOGSTOP entry is written instead.
	 */
	public synchronized void delete()
	{
		if (logFile != null)
		{
			// failed?
			if (!logFile.delete())
			{
				hadError = true;
				// Must run before logFile is cleared below. The LOGSTOP entry is appended to the
				// file that could not be removed, and cleanup() will later deliver it as an entry.
				log("LOGSTOP");
			}
		}
		// Makes repeated delete() calls harmless and turns later log() calls into no-ops.
		logFile = null;
	}

	/* this gets all your log files, open or otherwise... */
	private static File[] getOpenLogFiles(String dir) throws IOException
	{
		return new File(dir).listFiles();
	}

	public String getStringEncoding()
	{
		// we'll hardcode it for the time being
		return "UTF8";
	}

	public boolean hadError() { return hadError; }

	/**
	 * Each entry opens, appends to and closes the file. Entries are not synced to disk; use sync()
	 * for that. Failures only set hadError and are never thrown.
	 */
	public synchronized void log(String rawText)
    {
		if (logFile != null)
		{
			try
			{
				RandomAccessFile f = new RandomAccessFile(logFile,"rw");
				try
				{
					byte chars[] = rawText.getBytes(this.getStringEncoding());
					int length=chars.length;
					long stamp=System.currentTimeMillis(); // cur system millis
					// The length is the byte count of the encoded text. For example, "Hello" is
					// written as "LOG 1000 5 Hello\r\n".
					String lengthStr = stamp+" " + length+ " ";

					String newLine = "\r\n";

					// Mode "rw" does not truncate the file, and seeking to its length appends the
					// entry after the existing ones.
					f.seek(f.length()); // to end of file
					f.write(("LOG "+lengthStr).getBytes(this.getStringEncoding()));  // LOG <millis> <length> <line>
					f.write(chars);
					f.write(newLine.getBytes(this.getStringEncoding()));
				}
				finally
				{
					f.close();
				}
			}
			catch(Exception ex)
			{
				hadError = true;
			}
		}
	}

	public static void main(String[] args)
	{
		try
		{
			LocalLogWriter lf = new LocalLogWriter("aTest");
			lf.log("Hello");
		}
		catch(Exception ex)
		{
			System.out.println("Failed: "+ ex);
		}
	}

	/**
	 * Forces data already written to the log file out to the storage device. Errors are ignored.
	 */
	public synchronized void sync()
	{
		if (logFile != null)
		{
			try
			{
				RandomAccessFile f = new RandomAccessFile(logFile,"rw");
				try
				{
					f.getFD().sync();
				}
				finally
				{
					f.close();
				}
			}
			catch(Exception ex) {} // who cares?  We can't log if we can't write, right?
		}
	}
}
