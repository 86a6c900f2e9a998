/*
 * Writes data through CheckedOutputStream in 1000-byte blocks and reads it back through
 * CheckedInputStream. It checks that the encoded bytes do not begin with the data, and that a
 * flipped bit or a cut-off tail makes reading throw IOException. It also checks that input without
 * the stream's header passes through unchanged.
 */
package com.dallenix.util.io.checkedstream;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Random;
import org.junit.Test;

public class CheckedStreamTest {

    private static byte[] readAll(InputStream in) throws IOException {
	ByteArrayOutputStream out = new ByteArrayOutputStream();
	// A 700-byte buffer is smaller than a 1000-byte block, so reads cross block boundaries.
	byte[] buf = new byte[700];
	for (int n; (n = in.read(buf)) != -1;)
	    out.write(buf, 0, n);
	in.close();
	return out.toByteArray();
    }

    private static byte[] checked(byte[] data) throws IOException {
	ByteArrayOutputStream raw = new ByteArrayOutputStream();
	CheckedOutputStream out = new CheckedOutputStream(raw, 1000);
	out.write(data);
	out.close();
	return raw.toByteArray();
    }

    @Test
    public void roundTripOverSeveralBlocks() throws Exception {
	byte[] data = new byte[3500];
	new Random(3).nextBytes(data);
	byte[] raw = checked(data);
	// The encoded stream does not start with the data itself; something precedes it.
	assertFalse(Arrays.equals(data, Arrays.copyOf(raw, data.length)));
	assertArrayEquals(data, readAll(new CheckedInputStream(new ByteArrayInputStream(raw))));
    }

    @Test
    public void detectsCorruptionAndTruncation() throws Exception {
	// 3500 bytes make three full blocks of 1000 and one of 500.
	byte[] raw = checked(new byte[3500]);
	byte[] bad = raw.clone();
	// Flips the lowest bit of a byte in the middle, which lands inside one of the blocks.
	bad[raw.length / 2] ^= 1;
	try {
	    readAll(new CheckedInputStream(new ByteArrayInputStream(bad)));
	    fail("corrupted block accepted");
	} catch (IOException e) {
	}
	try {
	    // Dropping the last 10 bytes cuts the final block short.
	    readAll(new CheckedInputStream(new ByteArrayInputStream(Arrays.copyOf(raw, raw.length - 10))));
	    fail("truncated stream accepted");
	} catch (IOException e) {
	}
    }

    @Test
    public void plainStreamPassesThrough() throws Exception {
	byte[] plain = "no header here, just text".getBytes();
	assertArrayEquals(plain, readAll(new CheckedInputStream(new ByteArrayInputStream(plain))));
	// the start of a header and no more: all of it was read by the header check
	byte[] part = { 0x7f, 'e', 'P' };
	// These three bytes must come back even though the header check read them first.
	assertArrayEquals(part, readAll(new CheckedInputStream(new ByteArrayInputStream(part))));
    }
}
