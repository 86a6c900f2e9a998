/*
 * Console over a TCP socket that filters telnet-style negotiation out of the input. A constructor
 * opens the socket through createSocket, with optional retries and a timeout, and wraps its
 * streams. The base class read methods call readFilter, which answers or skips each IAC sequence
 * and returns the first plain character. Input is decoded as ISO-8859-1, so each byte becomes one
 * char from 0 to 255 and 0xFF compares equal to IAC_INIT.
 */
package com.dallenix.util.io.devconsole;

import com.dallenix.util.arch.Architecture;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.Socket;
import java.util.Random;

public class SocketDeviceConnection extends DeviceConnection {
	private static Architecture arch;
	static {
		arch = Architecture.factory();
	}
	private Socket sock;
	private InputStreamReader fistream;
	/**
	 * createSocket makes up to eight attempts unless fastfail is set, and pauses before every
	 * attempt after the first.
	 */
	private static final int maxConnectRetries = 8;
	private static final int retryConnectSleepFixedMilli = 1000;
	private static final int retryConnectSleepVarMilli = 1000;
	private static final char IAC_INIT = (char) 0xFF;
	private static final char IAC_DO = (char) 0xFD;
	private static final char IAC_WILL = (char) 0xFB;
	private static final char IAC_WONT = (char) 0xFC;
	private static final char IAC_SB = (char) 0xFA;
	private static final char IAC_SE = (char) 0xF0;
	/**
	 * The three constructors differ only in their defaults: fastfail false and timeout -1, which
	 * selects the createSocket call without a timeout.
	 */
	public SocketDeviceConnection(String host, int port) throws IOException {
		sock = createSocket(host, port, false, -1);
		fistream = new InputStreamReader(sock.getInputStream(), "ISO-8859-1");
		fin = new BufferedReader(fistream);
		fout = sock.getOutputStream();
	}
	public SocketDeviceConnection(String host, int port, boolean fastfail)
		throws IOException {
		sock = createSocket(host, port, fastfail, -1);
		fistream = new InputStreamReader(sock.getInputStream(), "ISO-8859-1");
		fin = new BufferedReader(fistream);
		fout = sock.getOutputStream();
	}
	public SocketDeviceConnection(String host, int port, boolean fastfail, long timeout) throws IOException {
		sock = createSocket(host, port, fastfail, timeout);
		fistream = new InputStreamReader(sock.getInputStream(), "ISO-8859-1");
		fin = new BufferedReader(fistream);
		fout = sock.getOutputStream();
	}
	/**
	 * Failures closing the reader or the socket are swallowed, and each field is nulled in
	 * finally.
	 */
	public void close() throws IOException {
		super.close();
		if (fistream != null) {
			try {
				fistream.close();
			} catch (IOException e) {} 
			finally {
				fistream = null;
			}
		}
		if (sock != null) {
			try {
				sock.close();
			} catch (IOException e) {}
			finally {
				sock = null;
			}
		}
	}
	private static Socket createSocket(
		String host, int port, boolean fastfail, long timeout) 
		throws IOException{
		Socket socket = null;
		IOException lastError = null;
		int retries = (fastfail ? 1 : maxConnectRetries);
		for (int i = 0; i < retries && socket == null; ++i) {
			if (i > 0) {
				// random wait
				Random rand = new Random();
				try {
					// The pause is 1000 ms plus nextInt() % 1000, and since nextInt can be
					// negative it falls between 1 and 1999 ms.
					Thread.sleep(
						SocketDeviceConnection.retryConnectSleepFixedMilli +
						rand.nextInt() % SocketDeviceConnection.retryConnectSleepVarMilli);
				} catch (Exception e) {}
			}
			boolean failed = false;
			// Only InterruptedIOException and ConnectException lead to another attempt; any other
			// IOException leaves the method at once.
			try {
				if (timeout == -1)
					socket = arch.createSocket(host, port, true);
				else
					socket = arch.createSocket(host, port, true, timeout);
				return socket;
			} catch (InterruptedIOException iioe) {
				lastError = iioe;
				failed = true;
			} catch (ConnectException ce) {
				lastError = ce;
				failed = true;
			} finally {
				if (failed) {
					if (socket != null) {
						try { socket.close(); } catch (Exception e) {}
					}
					socket = null;
				}
			}
		}
		if (lastError != null) {
			throw lastError;
		}
		throw new IOException(new StringBuffer("Failed to create a socket connection to ").append(host).append(":").append(port).toString());
	}
	protected void finalize() throws Throwable {
		try { close(); } catch (IOException e) {}
		super.finalize();
	}
	protected int readFilter(int b, boolean blocking)
		throws IOException, ReadNotReadyException {
		int returnValue = b;
		// (char) -1 is 0xFFFF, not 0xFF, so end of stream ends the loop and is returned as -1.
		while ((char) returnValue == IAC_INIT) {
			char x, o;
			x = (char) fin.read();
			o = (char) fin.read();
			// WILL or DO is refused with IAC WONT for the same option, written as single bytes.
			// For example, input FF FD 01 41 sends FF FC 01 and returns 0x41. Other commands only
			// have their two bytes consumed.
			if (x == IAC_WILL || x == IAC_DO) {
				fout.write(((new StringBuffer(String.valueOf(IAC_INIT))).append(IAC_WONT).append(o)).toString().getBytes("ISO-8859-1"));
			} else if (x == IAC_SB) {
				// negotiation DIFFERENT STEP -- end at IAC SE
				boolean done = false;
				// Skips subnegotiation data up to IAC SE. The option byte was already read into o. End
				// of stream on the way is returned as such.
				while (!done) {
					int c = fin.read();
					if (c == -1) {
						return -1;
					}
					x = (char) c;
					if (x == IAC_INIT) {
						x = (char) fin.read();
						if (x == IAC_SE) {
							done = true;
						}
					}
				}
			}
			// In non-blocking mode, a sequence followed by no pending input raises
			// ReadNotReadyException instead of waiting.
			if (!blocking) {
				if (!fin.ready()) {
					throw new ReadNotReadyException("No input pending on " + this);
				}
			}
			// The next character is tested again, so back-to-back sequences are all consumed.
			returnValue = fin.read();
		}
		return returnValue;
	}
}
