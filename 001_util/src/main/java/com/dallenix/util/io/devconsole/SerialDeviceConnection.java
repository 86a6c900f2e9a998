/*
 * Console over a device path that is opened both for reading and for writing on the same File;
 * readFilter hands each character back unchanged.
 */
package com.dallenix.util.io.devconsole;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;

public class SerialDeviceConnection extends DeviceConnection {
	private FileReader fistream;
	public SerialDeviceConnection(String dev) throws IOException {
		File f = new File(dev);
		fistream = new java.io.FileReader(f);
		fin = new BufferedReader(fistream);
		fout = new java.io.FileOutputStream(f);
	}
	public void close() throws IOException {
		super.close();
		// super.close() closes the BufferedReader, and the wrapped FileReader is then closed here
		// as well and dropped.
		if (fistream != null) {
			try {
				fistream.close();
			} finally {
				fistream = null;
			}
		}
	}
	protected int readFilter(int b, boolean blocking)
		throws IOException, ReadNotReadyException {
		// do nothing for serial device...
		return b;
	}
}
