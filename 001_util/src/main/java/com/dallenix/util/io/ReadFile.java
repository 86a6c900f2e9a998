package com.dallenix.util.io;

import com.dallenix.util.arch.Architecture;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/** This is a simple text file reader. See {@link LockFile} for the
 *  locking used.
 *
 *  Opening the file is guarded by a "ReaderOpen" lock; if the
 *  architecture does not support parallel reads and writes, a
 *  "Writer" lock is also held until the reader is closed.
 **/
public class ReadFile
{

	/**
	 * Cleared by close() before the stream is closed, so a later close() or finalize() does not
	 * close the stream again.
	 */
	private boolean isOpen;

	/* buffer size */
	private static final int bufferSize = 1024;

	/* where we do our logging */
	private LocalLogWriter logger;

	/* if architecture says we cannot support read or write then abort */
	private final Architecture arch;

	/* lock that will release when we're done READING! */
	/*  will be NULL if architecture supports parallel I/O! */
	private LockFile wlock;

	private String stringEncoding;
	private static final String defaultStringEncoding = "UTF8";

	private byte[] buffer;
	/**
	 * bufferLimit is the count returned by the last read, or -1 at end of file. bufferWalker is
	 * the index of the next unread byte.
	 */
	private int bufferLimit,bufferWalker;
	
	/* our underlying file object */
	private File file;
	private FileInputStream fileStream;

	/* our lock so that the file is opened before reader obtains it ... */
	private LockFile rlock;

	public ReadFile(String filename) throws FileNotFoundException, IOException
	{
		// With no Architecture, no Writer lock is taken.
		this.arch = null;
        init(filename,null,defaultStringEncoding);
	}

	public ReadFile(String filename, LocalLogWriter logger) throws FileNotFoundException, IOException
	{
		this.arch = null;
        init(filename,logger,defaultStringEncoding);
	}

	public ReadFile(String filename, LocalLogWriter logger, Architecture arch)
			throws FileNotFoundException, IOException
	{
		this.arch = arch;
        init(filename,logger,defaultStringEncoding);
    }

	public ReadFile(String filename, LocalLogWriter logger, Architecture arch, String stringEncoding)
			throws FileNotFoundException, IOException
	{
		this.arch = arch;
        init(filename,logger,stringEncoding);
    }

    public void close() throws IOException
    {
		 try
		 {
		   // A second close() still calls wlock.release(). That call fails because the depth is
		   // already 0, and the failure is ignored below.
		   if (isOpen)
		   {
			   isOpen = false;
			   fileStream.close();
		   }
	     }
		 finally
	     {
			 try
			 {
		  	   if (wlock != null)
		       {
		         wlock.release();
		       }
			 }
			 catch(FileLockFailedException ex)
			 {
			 }
	     }
    }

	/**
	 * Releases the Writer lock if the reader is collected without close() having been called.
	 */
	protected void finalize() throws Throwable
	{
		// don't promise save data unless user calls close!
		try
		{
			close();
		}
		catch(IOException ex)
		{
		}
		super.finalize();
	}

        public String getStringEncoding()
        {
                return stringEncoding;
        }

   private void init(String filename,LocalLogWriter logger, String stringEncoding) throws FileNotFoundException, IOException
   {
		this.stringEncoding = stringEncoding;
        // The filename also serves as the lock path. For example, "test.txt" uses the lock
        // directories "test.txt.Writer.lock" and "test.txt.ReaderOpen.lock".
        String dirPath = filename;

        this.logger = logger;
        if (logger != null)
                logger.log("ReadFile Define "+toString());

    	/* with new Architecture, we can test to see whether we
		 * even want to protect the reads against writers. */
		wlock = null;
		// The Writer lock is taken first and held until close().
		if (arch!=null && !arch.supportsParallelFileRW())
		{
	        wlock = new LockFile("Writer",dirPath,logger);
			try
			{
				wlock.acquire();
			}
			catch(FileLockFailedException ex)
			{
				// Cleared so that close() does not release a lock that was never acquired.
				wlock = null;
				throw new IOException("File lock timed out (R1)");
			}
		}
			
		// always guarantee atomic opens!	
    	try
        {
			// The ReaderOpen lock is held only while the file is being opened.
			rlock = new LockFile("ReaderOpen",dirPath,logger);
			try
			{
				rlock.acquire();
			}
			catch(FileLockFailedException ex)
			{
				throw new IOException("File lock timed out (R2)");
			}

		   try
		   {
		       file = new File(dirPath);
		       fileStream = new FileInputStream(file);
		       isOpen = true;
		   }
		   finally
		   {
				// Released even if the open fails. A failed release is ignored.
				try
				{
					rlock.release();
				}
				catch(FileLockFailedException ex)
				{
				}
		   }

		   buffer = new byte[bufferSize];
		   bufferLimit = 0;
		   bufferWalker = 0; // nothing has been read yet...
     }

     catch(IOException ex)
     {
			 // Releases the Writer lock so that a failed constructor does not leave its lock
			 // directory behind.
			 try
			 {
		   		if (wlock != null)
		        	wlock.release();
			 }
			 catch(FileLockFailedException ex2)
			 {
			 }

			 // we can rethrow the old exception w/o wrapping... which is good...
		     throw ex;
     }
     catch(Exception ex)
     {
			 try
			 {
		   		if (wlock != null)
		        	wlock.release();
			 }
			 catch(FileLockFailedException ex2)
			 {
			 }
		 
		        // Any other failure is rethrown as an IOException carrying its text.
		        throw new IOException(ex.toString());
      }
   }

	static void main(String args[])
	{
		try
		{
			LocalUndoLog undo = new LocalUndoLog("rf");
			try
			{
				ReadFile wo = new ReadFile("test.txt",undo,Architecture.factory());
				try
				{
					// An empty string from readLine() means end of file.
					for (String s=wo.readLine(); !s.equals(""); s=wo.readLine())
					{
						System.out.println("Read: " + s);
					}
				}
				catch(IOException ex)
				{
				}
				finally
				{
					wo.close();
				}
			}
			finally
			{				
				undo.commit();
			}
		}
		catch(IOException ex)
		{
			System.out.println("Exception: " + ex);
		}
	}

	/** Reads the next line.
	 * @return The text up to and including the next '\n' in the input
	 *         stream, or an empty string at end of file.
	 */
	public String readLine() throws IOException
    {
		// The result keeps its '\n', and a line that spans several 1024-byte buffers is joined
		// before it is decoded. An empty string means end of file.
		ByteArrayOutputStream ret = new ByteArrayOutputStream();
		boolean finished = false; // read until we see a newLine dudes...

		do
		{
			// renew the buffer if necessary
			if (bufferWalker >= bufferLimit)
			{
				 // read returns -1 at end of file, which ends the outer loop.
				 bufferLimit = fileStream.read(buffer);
				 bufferWalker = 0;
			}

			// We have material left unless we hit end of file
			if (bufferLimit >= 0)
			{
				int lastEOL = bufferWalker;

				while (bufferWalker < bufferLimit 
						&& !finished)
				{
					if ((char) buffer[bufferWalker++] 
								== '\n')
					{
						finished = true;
					}
				}

				// starting at 'lastEOL' to 'walker', inclusive
				ret.write(buffer,lastEOL,bufferWalker-lastEOL);
			}
		} while(!finished && bufferLimit != -1);

		return new String(ret.toByteArray(),this.getStringEncoding());
    }
}
