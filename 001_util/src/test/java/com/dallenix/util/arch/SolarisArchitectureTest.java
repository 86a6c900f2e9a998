/*
 * Exercises SolarisArchitecture.createSocket, with its third argument true, against local
 * listeners. A listening port gives a connected socket. A port whose listener has closed gives
 * ConnectException. A listener whose backlog is full makes the call fail with an IOException whose
 * message starts "Timeout while connecting".
 */
package com.dallenix.util.arch;

import static org.junit.Assert.*;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

/** The check connect of the native library libUtil.so (target/, on java.library.path). */
public class SolarisArchitectureTest {

    @Test
    public void checkConnectConnectsOrLeavesTheErrorToTheSocket() throws Exception {
	int closedPort;
	try (ServerSocket server = new ServerSocket(0)) {
	    try (Socket s = new SolarisArchitecture().createSocket("127.0.0.1", server.getLocalPort(), true)) {
		assertTrue(s.isConnected());
	    }
	    // The port is recorded while the server is open; it closes when the try block ends, so
	    // later connects to it are refused.
	    closedPort = server.getLocalPort();
	}
	try {
	    new SolarisArchitecture().createSocket("127.0.0.1", closedPort, true);
	    fail();
	} catch (ConnectException e) {
	}
    }

    @Test
    public void checkConnectTimesOutWhenTheBacklogIsFull() throws Exception {
	List<Socket> queued = new ArrayList<>();
	// A backlog of 1 on the loopback address, with no accept, lets the queue fill after a few
	// connects.
	try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
	    // nothing accepts: once the queue is full, new connects are left unanswered
	    for (boolean full = false; !full;) {
		Socket s = new Socket();
		queued.add(s);
		try {
		    // Each connect gets 300 ms. The first one that times out marks the queue as full and
		    // ends the loop.
		    s.connect(new InetSocketAddress("127.0.0.1", server.getLocalPort()), 300);
		} catch (SocketTimeoutException e) {
		    full = true;
		}
	    }
	    try {
		new SolarisArchitecture().createSocket("127.0.0.1", server.getLocalPort(), true);
		fail();
	    } catch (IOException e) {
		assertTrue(e.getMessage(), e.getMessage().startsWith("Timeout while connecting"));
	    }
	} finally {
	    // Every queued socket is closed here, including the one that timed out, whether or not the
	    // assertion passed.
	    for (Socket s : queued)
		s.close();
	}
    }
}
