/*
 * Base class for a character-level device console. Subclasses assign fin and fout. Reads first
 * drain a push-back buffer and otherwise pass one character from fin through readFilter, and
 * writes send bytes straight to fout. Pushed-back text is prepended, so pushBack("ab") followed by
 * pushBack('c') makes the next reads return c, a, b.
 */
package com.dallenix.util.io.devconsole;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.OutputStream;

public abstract class DeviceConnection {
	protected BufferedReader fin = null;
	protected OutputStream fout = null;
	private String pushBackBuffer = "";
	private int pushBackCount = 0;
	public DeviceConnection() throws IOException {
	}
	public void close() throws IOException {
		if (fin != null) {
			try {
				fin.close();
			} finally {
				fin = null;
			}
		}
		if (fout != null) {
			try {
				fout.close();
			} finally {
				fout = null;
			}
		}
	}
	protected void finalize() throws Throwable {
		try { close(); } catch (IOException e) {}
		super.finalize();
	}
	/**
	 * Returns -1 when nothing is pushed back; a stored char is 0 to 65535, so -1 never clashes
	 * with real data.
	 */
	private int popBack() {
		int returnValue = -1;
		if (pushBackCount == 0) {
		} else {
			returnValue = pushBackBuffer.charAt(0);
			pushBackBuffer = pushBackBuffer.substring(1);
			--pushBackCount;
		}
		return returnValue;
	}
	public void pushBack(char c) {
		pushBackBuffer = (new StringBuffer(String.valueOf(c))).append(pushBackBuffer).toString();
		++pushBackCount;
	}
	public void pushBack(String s) {
		pushBackBuffer = (new StringBuffer(String.valueOf(s))).append(pushBackBuffer).toString();
		pushBackCount += s.length();
	}
	public int read() throws IOException {
		try {
		int returnValue = popBack();
		if (returnValue == -1) {
			returnValue = readFilter(fin.read(), true);
		}
		return returnValue;
		} catch (ReadNotReadyException e) {
			return -1;
		}
	}
	protected abstract int readFilter(int b, boolean blocking) throws IOException, ReadNotReadyException;
	public int readNonBlock() throws IOException, ReadNotReadyException {
		int returnValue = -1;
		returnValue = popBack();
		if (returnValue == -1) {
			// Pushed-back characters are returned even when fin has nothing pending; only a real
			// read checks ready() first.
			if (fin.ready()) {
				returnValue = readFilter(fin.read(), false);
			} else {
				throw new ReadNotReadyException("Read failed due to no input pending.");
			}
		}
		return returnValue;
	}
	public void write(char c) throws IOException {
		// String.getBytes() encodes with the platform default charset.
		fout.write(String.valueOf(c).getBytes());
	}
	public void write(String s) throws IOException {
		fout.write(s.getBytes());
	}
	public void write(byte[] b) throws IOException {
		fout.write(b);
	}
}
