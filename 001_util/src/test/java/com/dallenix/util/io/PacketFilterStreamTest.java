/*
 * Writes 3017 bytes through PacketFilterOutputStream in writes of up to 1000 bytes. It reads them
 * back through PacketFilterInputStream over a source that returns at most 300 bytes per read, and
 * expects one read per packet and identical bytes. It then checks that a read asking for fewer
 * bytes than the next packet holds fails with "Invalid packet size: 1000" and leaves the caller's
 * buffer untouched past the requested range.
 */
package com.dallenix.util.io;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import org.junit.Test;

public class PacketFilterStreamTest {

    @Test
    public void roundTripOfSeveralPackets() throws Exception {
	byte[] data = new byte[3 * 1000 + 17];
	new Random(1).nextBytes(data);
	ByteArrayOutputStream raw = new ByteArrayOutputStream();
	PacketFilterOutputStream out = new PacketFilterOutputStream(raw, 1000);
	for (int pos = 0; pos < data.length; pos += 1000)
	    out.write(data, pos, Math.min(1000, data.length - pos));
	out.close();

	// frames arrive in pieces, as they do over a socket
	InputStream trickle = new FilterInputStream(new ByteArrayInputStream(raw.toByteArray())) {
	    public int read(byte[] b, int off, int len) throws IOException {
		// Capping each underlying read at 300 bytes makes one 1000-byte packet arrive over several
		// reads, which the reader must put together.
		return super.read(b, off, Math.min(len, 300));
	    }
	};
	InputStream in = new PacketFilterInputStream(trickle, 1004);
	ByteArrayOutputStream back = new ByteArrayOutputStream();
	byte[] buf = new byte[1004];
	int n, packets = 0;
	while ((n = in.read(buf)) != -1) {
	    back.write(buf, 0, n);
	    packets++;
	}
	// 3017 bytes make packets of 1000, 1000, 1000 and 17, one per read.
	assertEquals(4, packets);
	assertArrayEquals(data, back.toByteArray());

	// a read that asks for fewer bytes than the packet holds writes none of them past its range
	in = new PacketFilterInputStream(new ByteArrayInputStream(raw.toByteArray()), 1004);
	byte[] big = new byte[2000];
	try {
	    in.read(big, 500, 100);
	    fail();
	} catch (IOException e) {
	    assertEquals("Invalid packet size: 1000", e.getMessage());
	}
	// Index 600 is the first byte after the requested range 500..599; it must still be 0.
	assertEquals(0, big[600]);
    }
}
