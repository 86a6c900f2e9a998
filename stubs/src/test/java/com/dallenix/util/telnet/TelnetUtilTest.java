package com.dallenix.util.telnet;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

public class TelnetUtilTest {

	private static String outlet5(TelnetUtil t) throws IOException {
		String status = t.sendLine("1", 5000);
		int at = status.indexOf("Outlet  5 : ");
		return status.substring(at + 12, status.indexOf("\r", at));
	}

	@Test
	public void switchesOutletsOnTheConsole() throws Exception {
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		Rpc22Console.main(new String[] { "" + port });
		TelnetUtil t = new TelnetUtil("127.0.0.1", port);
		PrintStream stdout = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed));
		try {
			t.login(null, "secret", false);
		} finally {
			System.setOut(stdout);
		}
		assertTrue(printed.toString().contains("login: Before Sending password"));
		assertFalse(printed.toString().contains("secret"));
		t.wait("  Enter Request :", 5000);

		t.IssueCommad("1", "5", "on ");
		assertEquals("On", outlet5(t));
		t.IssueCommad("1", "5", "off ");
		assertEquals("Off", outlet5(t));
		t.IssueCommad("1", "5", "reboot ");
		assertEquals("On", outlet5(t));
		t.setPrompt("  Enter Request :");
		assertTrue(t.sendLine(";;;;;", 5000).contains("outlets on: 1:5 2:"));
		t.disconnect();
	}

	@Test(timeout = 10000)
	public void waitFailsWhenThePeerCloses() throws Exception {
		try (ServerSocket server = new ServerSocket(0)) {
			new Thread(() -> {
				try {
					server.accept().close();
				} catch (IOException e) {
				}
			}).start();
			TelnetUtil t = new TelnetUtil("127.0.0.1", server.getLocalPort());
			try {
				t.wait("never sent");
				fail();
			} catch (IOException e) {
				assertEquals("Connection closed.", e.getMessage());
			}
		}
	}

	@Test(timeout = 10000)
	public void waitFindsAPromptSentInTwoPieces() throws Exception {
		try (ServerSocket server = new ServerSocket(0)) {
			new Thread(() -> {
				try (Socket s = server.accept()) {
					OutputStream out = s.getOutputStream();
					out.write("\r\nLog".getBytes());
					out.flush();
					Thread.sleep(300);
					out.write("in:".getBytes());
					out.flush();
					Thread.sleep(2000);
				} catch (Exception e) {
				}
			}).start();
			TelnetUtil t = new TelnetUtil("127.0.0.1", server.getLocalPort());
			t.wait("Login:", 3000);
			t.disconnect();
		}
	}
}
