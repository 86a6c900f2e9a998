/*
 * Drives DeviceConnectionTools against fake devices. A thread serves one socket connection with
 * fixed bytes and records the first bytes the client sends back. Meanwhile the test reads through
 * SocketDeviceConnection, which also handles telnet commands. Default waits are shortened in a
 * subclass so timeouts fire within seconds. A named pipe plays a serial port for
 * SerialDeviceConnection.
 */
package com.dallenix.util.string.devconsole;

import static org.junit.Assert.*;

import com.dallenix.util.io.devconsole.DeviceConnection;
import com.dallenix.util.io.devconsole.SerialDeviceConnection;
import com.dallenix.util.io.devconsole.SocketDeviceConnection;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DeviceConsoleTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Overrides the default times used by the waitFor overload without explicit times: 1000 ms to
     * wait, a 10 ms step, a 3000 ms maximum, and 100 ms for getDefaultAmbWaitTimeMillis.
     */
    private final DeviceConnectionTools tools = new DeviceConnectionTools() {
	protected long getDefaultWaitTimeMillis() { return 1000; }
	protected long getDefaultWaitGranMillis() { return 10; }
	protected long getDefaultMaxWaitTimeMillis() { return 3000; }
	protected long getDefaultAmbWaitTimeMillis() { return 100; }
    };

    /** A loopback device that sends its bytes, then hands back the first n bytes it receives. */
    private static byte[] serve(ServerSocket server, byte[] send, int n) throws IOException {
	try (Socket s = server.accept()) {
	    OutputStream out = s.getOutputStream();
	    out.write(send);
	    out.flush();
	    byte[] got = new byte[n];
	    InputStream in = s.getInputStream();
	    for (int i = 0; i < n; i++)
		got[i] = (byte) in.read();
	    return got;
	}
    }

    private interface Device {
	byte[] run() throws Exception;
    }

    private static java.util.concurrent.Future<byte[]> start(Device d) {
	// Runs the device on its own single-thread executor, so that the test thread can connect while
	// accept() blocks.
	return java.util.concurrent.Executors.newSingleThreadExecutor().submit(d::run);
    }

    @Test
    public void socketConnectionRefusesTelnetOptionsAndReadsLines() throws Exception {
	try (ServerSocket server = new ServerSocket(0)) {
	    java.util.concurrent.Future<byte[]> dev = start(() -> serve(server,
		new byte[] { (byte) 0xFF, (byte) 0xFD, 1, 'u', 'p', '\r', '\n' }, 3));
	    DeviceConnection conn = new SocketDeviceConnection("127.0.0.1", server.getLocalPort(), true);
	    assertEquals("up", tools.readLine(conn));
	    // The client must answer IAC WONT ECHO and keep the command out of the text, so readLine
	    // gives only "up".
	    assertArrayEquals(new byte[] { (byte) 0xFF, (byte) 0xFC, 1 }, dev.get(5, java.util.concurrent.TimeUnit.SECONDS));
	    conn.close();
	}
    }

    @Test
    public void keepsTheLastPendingByteAfterATelnetCommand() throws Exception {
	try (ServerSocket server = new ServerSocket(0)) {
	    java.util.concurrent.Future<byte[]> dev = start(() -> serve(server,
		new byte[] { 'p', 'r', 'e', (byte) 0xFF, (byte) 0xFD, 1, '>' }, 3));
	    DeviceConnection conn = new SocketDeviceConnection("127.0.0.1", server.getLocalPort(), true);
	    // waitFor returns the index of the matched string, which is 0 here.
	    assertEquals(0, tools.waitFor(conn, new String[] { ">" }, 1500, 10));
	    dev.get(5, java.util.concurrent.TimeUnit.SECONDS);
	    conn.close();
	}
    }

    @Test(timeout = 10000)
    public void endOfStreamInsideASubnegotiationEndsTheWait() throws Exception {
	try (ServerSocket server = new ServerSocket(0)) {
	    // The device sends an unfinished subnegotiation (IAC SB, option 24, then 1) and closes. So
	    // end of stream comes while the client is still inside it.
	    start(() -> serve(server, new byte[] { (byte) 0xFF, (byte) 0xFA, 24, 1 }, 0));
	    DeviceConnection conn = new SocketDeviceConnection("127.0.0.1", server.getLocalPort(), true);
	    try {
		tools.waitFor(conn, new String[] { ">" }, 1500, 10);
		fail();
	    } catch (IOException e) {
		// The wait must end with a broken-connection IOException instead of waiting out its time.
		// The test's 10 s limit catches a hang.
		assertTrue(e.getMessage(), e.getMessage().startsWith("Connection broken"));
	    }
	    conn.close();
	}
    }

    @Test
    public void findsALongerStringThatIsNotTheNextInOrder() throws Exception {
	try (ServerSocket server = new ServerSocket(0)) {
	    start(() -> serve(server, "abd".getBytes(), 0));
	    DeviceConnection conn = new SocketDeviceConnection("127.0.0.1", server.getLocalPort(), true);
	    // "ab" is complete after two bytes, and "abc" never matches. The expected index is 1: the
	    // longer "abd" that completes one byte later wins over "ab".
	    assertEquals(1, tools.waitFor(conn, new String[] { "abc", "abd", "ab" }, 1500, 10));
	    conn.close();
	}
    }

    @Test
    public void waitsForPromptsAndReplies() throws Exception {
	try (ServerSocket server = new ServerSocket(0)) {
	    java.util.concurrent.Future<byte[]> dev = start(() -> serve(server, "boot ok\r\nlogin: ".getBytes(), 5));
	    DeviceConnection conn = new SocketDeviceConnection("127.0.0.1", server.getLocalPort(), true);
	    // Returns 1 because "boot ok" arrives and "failed" never does.
	    assertEquals(1, tools.waitFor(conn, new String[] { "failed", "boot ok" }));
	    // Waits for "login: ", then sends "root\n", which the device captures as its 5 bytes.
	    tools.expectReply(conn, "login: ", "root\n");
	    assertEquals("root\n", new String(dev.get(5, java.util.concurrent.TimeUnit.SECONDS)));
	    try {
		// Nothing more arrives, so the default wait runs out and waitFor throws an IOException
		// whose message starts with Timeout.
		tools.waitFor(conn, new String[] { "never" });
		fail();
	    } catch (IOException e) {
		assertTrue(e.getMessage(), e.getMessage().startsWith("Timeout"));
	    }
	    conn.close();
	}
    }

    @Test
    public void serialConnectionReadsAndWritesItsDevice() throws Exception {
	File fifo = new File(tmp.getRoot(), "ttyS");
	// mkfifo makes a named pipe, and exit code 0 means it was created.
	assertEquals(0, new ProcessBuilder("mkfifo", fifo.getPath()).start().waitFor());
	// Opening a FIFO for writing blocks until a reader opens it, so this thread waits for the
	// connection created below.
	java.util.concurrent.Future<byte[]> dev = start(() -> {
	    try (FileOutputStream out = new FileOutputStream(fifo)) {
		out.write("console ready\n".getBytes());
	    }
	    return null;
	});
	DeviceConnection conn = new SerialDeviceConnection(fifo.getPath());
	assertEquals("console ready", tools.readLine(conn));
	dev.get();
	// What the connection writes into the FIFO it reads back, because the one pipe carries both
	// directions here.
	conn.write("reply\n");
	assertEquals("reply", tools.readLine(conn));
	conn.close();
    }
}
