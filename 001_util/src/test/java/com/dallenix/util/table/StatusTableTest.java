/*
 * Checks StatusTable's descriptor lifecycle, StorageMeter's gigabyte-hour count and the message
 * format of SystemException.
 */
package com.dallenix.util.table;

import static org.junit.Assert.*;

import com.dallenix.util.error.SystemException;
import com.dallenix.util.timer.StorageMeter;
import org.junit.Test;

public class StatusTableTest {

    @Test
    public void tracksStatusByDescriptor() throws Exception {
	StatusTable t = new StatusTable();
	String d = t.createStatusDesc();
	assertNotEquals(d, t.createStatusDesc());
	// A new descriptor starts with an empty status, while a deleted one gives null.
	assertEquals("", t.getStatus(d));
	t.updateStatus(d, "running");
	assertEquals("running", t.getStatus(d));
	t.deleteStatusDesc(d);
	assertNull(t.getStatus(d));
	try {
	    t.updateStatus(d, "late");
	    fail();
	} catch (InvalidStatusKeyException e) {
	}
	// The refused update must not bring the deleted descriptor back.
	assertNull(t.getStatus(d));
    }

    @Test
    public void metersAndErrors() {
	long halfHourAgo = System.currentTimeMillis() - 1800000;
	// 2L << 30 is 2,147,483,648 bytes, and the start time is 1,800,000 ms (half an hour) ago. The
	// asserted result is 2.0 gigabyte-hours within 0.01.
	StorageMeter m = new StorageMeter(1.0, halfHourAgo, 2L << 30);
	assertEquals(2.0, m.getNumGigabyteHours(), 0.01);
	m.updateSize(0);
	// Setting the size to 0 keeps the total counted so far.
	assertEquals(2.0, m.getNumGigabyteHours(), 0.01);

	// With a code, the message is type=<code>:<text>; without one, it is the text alone.
	assertEquals("type=-431:disk full", new SystemException(-431, "disk full").getMessage());
	assertEquals(-431, new SystemException(-431, "disk full").getType());
	assertEquals("plain", new SystemException("plain").getMessage());
    }
}
