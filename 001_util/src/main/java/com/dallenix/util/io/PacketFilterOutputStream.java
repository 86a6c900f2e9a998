package com.dallenix.util.io;

import com.dallenix.util.conversion.ByteArrUtils;

import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/* ---------------------------------------------------------------------- 
 *	Project:	Dallenix
 *	Class:		com.dallenix.util.io.PacketFilterOutputStream
 *	Derived From:	BufferedOutputStream
 * ---------------------------------------------------------------------- */
/** The PacketFilterOutputStream class.
 * <br />&nbsp;<br />
 *  This is is a wrapper class for BufferedOutputStream that allows you to put
 *  things in distinct packets.  This protocol matches that of 
 *  PacketFilterInputStream.
 * <br />&nbsp;<br />
 *
 * <p>Note that EOF is signalled by writing a packet with a zero count in
 *    the STREAM.
 * <br />&nbsp;<br />
 *
 **/

// std java.io.BufferedOutputStream (but with streaming protection)
//
//	  < 4 byte count > < count bytes block >
//
public class PacketFilterOutputStream extends BufferedOutputStream
{
	public PacketFilterOutputStream(OutputStream out)
	{
		super(out);
	}

	public PacketFilterOutputStream(OutputStream out, int bufferSize)
	{
		super(out,bufferSize);
	}

	/**
	 * The end marker is a count of 0 followed by a full buffer length of zero bytes, so the
	 * reader's fixed-size read gets a complete frame. The wrapped stream is flushed but not
	 * closed.
	 */
	public void close() throws IOException
	{
		byte block[] = new byte[buf.length];

		// super.write goes to BufferedOutputStream rather than to this class's write, so the
		// marker itself is not framed again.
		super.write(ByteArrUtils.int2beByteArr(0),0,4);
		super.write(block,0,block.length);
		flush();
		// DON'T CLOSE UNDERLYING CONNECTION -- OUTSIDE IS RESP FOR THAT!
	}

	public static void main(String[] args) throws Exception
	{
		// Each 16384-byte write becomes a 16388-byte packet. fout is closed separately because
		// xfout.close() leaves it open.
		byte[] buf = new byte[16384];
		InputStream fin = null;
		OutputStream fout = null;
		OutputStream xfout = null;

		try
		{
			fin = new FileInputStream(args[0]);
			fout = new FileOutputStream(args[1]);
			xfout = new PacketFilterOutputStream(fout,16384);
			int sz=0;
			while ((sz = fin.read(buf)) != -1)
			{
				xfout.write(buf,0,sz);
			}
		}
		finally
		{
			// A file that could not be opened leaves its stream null.
			if (xfout != null) xfout.close();
			if (fout != null) fout.close();
			if (fin != null) fin.close();
		}
	}

	/**
	 * Each call becomes one packet: a 4-byte count, then len bytes. A zero-length write produces a
	 * count of 0, which the reader treats as end of stream.
	 */
	public void write(byte[] b, int pos, int len) throws IOException
	{
		super.write(ByteArrUtils.int2beByteArr(len),0,4);
		super.write(b,pos,len);
	}
}
