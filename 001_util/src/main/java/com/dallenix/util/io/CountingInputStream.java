package com.dallenix.util.io;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

/* ---------------------------------------------------------------------- 
 *	Project:	Dallenix
 *	Class:		com.dallenix.util.io.CountingInputStream
 *	Derived From:	BufferedInputStream
 * ---------------------------------------------------------------------- */
/** The CountingInputStream class.
 * <br />&nbsp;<br />
 *  This is is a wrapper class for BufferedInputStream that allows you to get
 *  a callback about the amount of bytes that were read.
 *<br />&nbsp;<br />
 * 
 **/

public class CountingInputStream extends BufferedInputStream
{
	/**
	 * May be null, in which case reads are simply not reported.
	 */
	private SizeCallbackInterface callback;

	public CountingInputStream(InputStream in, int size) {
		this(in, size, null);
	}

	public CountingInputStream(InputStream in, int size, 
										  SizeCallbackInterface callback) {
		super(in,size);
		this.callback = callback;
	}

	public int read(byte[] b, int pos, int len) throws IOException
	{
		int sz = super.read(b,pos,len);	// read data

		// Only positive counts are reported, so 0 and the -1 end-of-stream result are not. The
		// single-byte read() is not overridden, so bytes taken through it are not reported.
		if (sz>0 && callback != null)
		{
			callback.bytesCopied(sz);		// report data to callback
		}

		return sz;
	}
}
