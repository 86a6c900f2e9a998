package com.dallenix.zcil.client;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * HTTP/1.0 POST over a plain socket. The caller sets Content-Length itself and the body goes
 * straight to the socket as it is written, so files of any size are never held in memory.
 */
public class UploadHttpURLConnection extends HttpURLConnection {
	private Socket socket = null;
	private OutputStream out = null;
	private InputStream in = null;

	public UploadHttpURLConnection(URL url) {
		super(url);
	}

	public void connect() throws IOException {
		if(connected) return;
		int port = url.getPort() == -1 ? url.getDefaultPort() : url.getPort();
		socket = new Socket(url.getHost(), port);
		out = socket.getOutputStream();
		StringBuffer head = new StringBuffer();
		head.append("POST ").append(url.getFile().length() > 0 ? url.getFile() : "/").append(" HTTP/1.0\r\n");
		head.append("Host: ").append(url.getHost()).append(":").append(port).append("\r\n");
		for(Iterator it = getRequestProperties().entrySet().iterator(); it.hasNext();){
			Map.Entry entry = (Map.Entry)it.next();
			for(Iterator v = ((List)entry.getValue()).iterator(); v.hasNext();){
				head.append(entry.getKey()).append(": ").append(v.next()).append("\r\n");
			}
		}
		head.append("\r\n");
		out.write(head.toString().getBytes("ISO-8859-1"));
		connected = true;
	}

	public OutputStream getOutputStream() throws IOException {
		connect();
		return out;
	}

	/**
	 * Reads the status line and headers once and returns the body that follows them. A status
	 * other than 2xx throws IOException carrying the status line.
	 */
	public InputStream getInputStream() throws IOException {
		connect();
		if(in == null){
			out.flush();
			InputStream sin = new BufferedInputStream(socket.getInputStream());
			String statusLine = readLine(sin);
			while(readLine(sin).length() > 0);
			String parts[] = statusLine.split(" ", 3);
			try{
				responseCode = Integer.parseInt(parts[1]);
			} catch(Exception e){
				throw new IOException("Bad HTTP status line: "+statusLine);
			}
			responseMessage = parts.length > 2 ? parts[2] : "";
			in = sin;
		}
		if(responseCode < 200 || responseCode > 299)
			throw new IOException("Server returned: "+responseCode+" "+responseMessage);
		return in;
	}

	private static String readLine(InputStream sin) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int c;
		while((c = sin.read()) != '\n'){
			if(c == -1){
				if(line.size() == 0) throw new IOException("Connection closed before the HTTP headers ended");
				break;
			}
			if(c != '\r') line.write(c);
		}
		return line.toString("ISO-8859-1");
	}

	public void disconnect() {
		try{if(socket != null) socket.close();}catch(IOException e){}
	}

	public boolean usingProxy() {
		return false;
	}
}
