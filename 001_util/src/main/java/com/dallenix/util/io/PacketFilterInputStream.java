package com.dallenix.util.io;

import com.dallenix.util.conversion.ByteArrUtils;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/* ---------------------------------------------------------------------- 
 *	Project:	Dallenix
 *	Class:		com.dallenix.util.io.PacketFilterInputStream
 *	Derived From:	BufferedInputStream
 * ---------------------------------------------------------------------- */
/** The PacketFilterInputStream class.
 * <br />&nbsp;<br />
 *  This is is a wrapper class for BufferedInputStream that allows you to get
 *  things in distinct bounded packets.  This protocol matches that of 
 *  PacketFilterOutputStream.
 * <br />&nbsp;<br />
 *
 * <p>Note that EOF is intepreted by reading a packet with a zero count in
 *    the STREAM.
 * <br />&nbsp;<br />
 *
 **/

//
// protocol:
//	std java.io.BufferedInputStream (but with streaming protection)
//
//	  < 4 byte count > < count bytes block >

public class PacketFilterInputStream extends BufferedInputStream
{
	public PacketFilterInputStream(InputStream in)
	{
		super(in);
	}

	public PacketFilterInputStream(InputStream in, int bufferSize)
	{
		super(in,bufferSize);
	}

	/**
	 * Decodes a file written by PacketFilterOutputStream.main. Its 16384+4 buffer matches that
	 * method's 16384-byte writes plus the 4-byte count.
	 */
	public static void main(String[] args) throws Exception
	{
		byte[] buf = new byte[16384+4];
		InputStream fin = null;
		InputStream xfin = null;
		OutputStream fout = null;

		try
		{
			fin = new FileInputStream(args[0]);
			xfin = new PacketFilterInputStream(fin,16384+4);
			fout = new FileOutputStream(args[1]);
			int sz=0;
			while ((sz = xfin.read(buf)) != -1)
			{
				fout.write(buf,0,sz);
			}
		}
		finally
		{
			// A file that could not be opened leaves its stream null.
			if (fout != null) fout.close();
			if (xfin != null) xfin.close();
			if (fin != null) fin.close();
		}
	}
	public int read(byte[] b, int pos, int len) throws IOException
	{
		int sz = 0;
		int do4 = 0;
		// Only the length of the internal buffer is used, as a fixed frame size. Reads go straight
		// to the wrapped stream and bypass the buffered data, so the frame size must equal the
		// 4-byte count plus the writer's packet size.
		byte block[] = new byte[buf.length];
		
		do4 = in.read(block,0,buf.length);
		if (do4 == -1)
			return -1;

		// A frame whose count is 0 is the end marker. Any other short read is topped up until the
		// frame is full or the stream ends.
		while (do4 < buf.length)
		{
			// zero sized read indicates EOF
			if (do4 >= 4 && ByteArrUtils.beByteArr2int(block,4) == 0)
				return -1;
			int more = in.read(block,do4,buf.length-do4);
			if (more == -1)
				break;
			do4 += more;
		}

		// The count occupies the first four bytes of the frame, and the data starts at offset 4.
		sz = ByteArrUtils.beByteArr2int(block,4);
		if (sz == 0)
			return -1;

		// The count is checked before copying, so a bad count raises IOException instead of an
		// array index error.
		checkPacketSize(sz,block,len);
		System.arraycopy(block,4,b,pos,sz);

		return sz;
	}

	private static void checkPacketSize(int sz, byte[] block, int len) throws IOException
	{
		// A count must lie between 0 and the frame size minus 4 and must fit in the len bytes asked
		// for. For example, a 16388-byte frame allows up to 16384 bytes.
		if (sz < 0 || sz > block.length-4 || sz > len)
			throw new IOException("Invalid packet size: "+sz);
	}


	// alternative read that fills the whole block before decoding
	// the packet; a zero count yields -1.
	//
	public int read_unused(byte[] b, int pos, int len) throws IOException
	{
		int sz = 0;
		int do4 = 0;
		byte block[] = new byte[buf.length];
		
		while (pos < len)
		{
			do4 = super.read(block,pos,buf.length-pos);
			if (do4 == -1 || do4 == 0)
			{
				throw new IOException("Unexpected EOF");
			}
			pos += do4;
		}

		sz = ByteArrUtils.beByteArr2int(block,4);
		if (sz == 0)
			return -1;

		checkPacketSize(sz,block,b.length);
		System.arraycopy(block,4,b,0,sz);

		return sz;
	}
}
