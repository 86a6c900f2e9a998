package com.dallenix.services.sessionmgr.zcil;

import com.dallenix.util.io.PacketFilterInputStream;
import com.dallenix.zcil.elements.PackagePK;
import com.dallenix.zcil.util.ZCILException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Stand-in for the product's upload server (not in this repository). Serves POST /UploadServlet
 * over HTTP and framed uploads over a plain socket, both handed to ZCILSession.uploadFileExt, and
 * answers with int status 0, or a code followed by a UTF message.
 * Usage: UploadServer <httpPort> <socketPort> [dir]
 */
public class UploadServer {

	public static void main(String[] args) throws IOException {
		if(args.length < 2)
			throw new IllegalArgumentException("Usage: UploadServer <httpPort> <socketPort> [dir]");
		if(args.length > 2)
			System.setProperty("upload.dir", args[2]);

		HttpServer http = HttpServer.create(new InetSocketAddress(Integer.parseInt(args[0])), 0);
		http.createContext("/UploadServlet", UploadServer::handleHttp);
		http.start();

		final ServerSocket server = new ServerSocket(Integer.parseInt(args[1]));
		Thread acceptor = new Thread(() -> {
			while(true) {
				try {
					Socket s = server.accept();
					new Thread(() -> handleSocket(s)).start();
				} catch(IOException e) {
					return;
				}
			}
		});
		acceptor.setDaemon(true);
		acceptor.start();
		System.out.println("Upload server: HTTP on " + args[0] + ", socket on " + args[1]
				+ ", storing in " + System.getProperty("upload.dir", "uploads"));
	}

	private static void handleHttp(HttpExchange ex) throws IOException {
		DataInputStream dis = new DataInputStream(ex.getRequestBody());
		long sessionId = dis.readLong();
		long packageId = dis.readLong();
		String serverPath = dis.readUTF();
		int fileType = dis.readInt();
		long fileSize = Long.parseLong(ex.getRequestHeaders().getFirst("Content-Length"))
				- (8 + 8 + 2 + utfLength(serverPath) + 4);
		byte[] reply = reply(sessionId, packageId, serverPath, fileType, dis, fileSize, -1);
		ex.sendResponseHeaders(200, reply.length);
		OutputStream os = ex.getResponseBody();
		os.write(reply);
		os.close();
	}

	private static void handleSocket(Socket s) {
		try {
			InputStream in = new BufferedInputStream(s.getInputStream());
			DataInputStream dis = new DataInputStream(in);
			long sessionId = dis.readLong();
			long packageId = dis.readLong();
			String serverPath = dis.readUTF();
			int fileType = dis.readInt();
			long packageVersion = dis.readLong();
			int packetSize = dis.readInt();
			InputStream data = new PacketFilterInputStream(in, packetSize + 4);
			byte[] reply = reply(sessionId, packageId, serverPath, fileType, data, -1, packageVersion);
			s.getOutputStream().write(reply);
			s.getOutputStream().flush();
		} catch(IOException e) {
			System.err.println("Socket upload failed: " + e);
		} finally {
			try{s.close();}catch(IOException e){}
		}
	}

	private static byte[] reply(long sessionId, long packageId, String serverPath, int fileType,
			InputStream data, long fileSize, long packageVersion) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try {
			ZCILSession.uploadFileExt(sessionId, new PackagePK(packageId), serverPath, fileType,
					data, fileSize, packageVersion);
			out.writeInt(0);
		} catch(ZCILException e) {
			out.writeInt(e.getCode());
			out.writeUTF(e.getMessage());
			// what a refused upload left unread, so that the client gets the reply
			byte[] rest = new byte[65536];
			while(data.read(rest) != -1);
		}
		return bytes.toByteArray();
	}

	/** The byte count of the modified UTF-8 that writeUTF sends, less its 2-byte length. */
	private static int utfLength(String str) {
		int len = 0;
		for(int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			len += (c >= 1 && c <= 0x7f) ? 1 : (c <= 0x7ff ? 2 : 3);
		}
		return len;
	}
}
