/*
 * Checks that host names split into name, domain and root domain, that equality goes by name when
 * there is no domain, and that dotted IPv4 addresses are parsed.
 */
package com.dallenix.util.net.objects;

import static org.junit.Assert.*;

import org.junit.Test;

public class HostNameIpAddressTest {

    @Test
    public void hostNameFromString() throws Exception {
	HostName h = new HostName("node1.example.com");
	// node1.example.com splits into the name node1, the domain example and the root domain com.
	assertEquals("node1", h.getName());
	assertEquals("example", h.getDomain());
	assertEquals("com", h.getRootDomain());
	assertEquals("", new HostName("node1").getDomain());
	// no domain, whether null or empty: the names decide
	assertTrue(new HostName("node1", null, null).equals(new HostName("node1")));
	assertFalse(new HostName("node1", null, null).equals(new HostName("node2")));
	assertFalse(new HostName("node2").equals(new HostName("node1", null, null)));
	try {
	    // A name with only two parts is refused with HostNameException.
	    new HostName("node1.example");
	    fail();
	} catch (HostNameException e) {
	}
    }

    @Test
    public void ipAddressFromString() throws Exception {
	assertEquals("10.1.2.3", new IpAddress("10.1.2.3").toString());
	// Inputs with an empty octet, with only three octets, and with an octet above 255 are each
	// refused.
	for (String bad : new String[] { "10..2.3", "10.1.2", "10.1.2.256" }) {
	    try {
		new IpAddress(bad);
		fail(bad);
	    } catch (IpAddressException e) {
	    }
	}
    }
}
