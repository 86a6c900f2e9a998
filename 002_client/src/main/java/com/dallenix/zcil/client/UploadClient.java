/*
 * Uploads a stream of file bytes to a package by one of three routes: a reflective call into a
 * session class when short-circuiting is enabled and that class can be loaded, a raw socket when
 * "server.upload.usesockets" is "1", or an HTTP POST otherwise. Every overload feeds the
 * URL-taking uploadFile, filling in an empty server path and a version of -1 when they are not
 * given. Both network routes send session id, package id, path and file type before the data. They
 * then read an int status, where nonzero means failure, followed by an optional UTF message.
 */
package com.dallenix.zcil.client;

import com.dallenix.util.config.ZCProperties;
import com.dallenix.util.io.PacketFilterOutputStream;
import com.dallenix.zcil.elements.PackagePK;
import com.dallenix.zcil.util.ZCILException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;

public abstract class UploadClient {
	/**
	 * Cached reflective handle shared by all calls. It stays null while short-circuiting is
	 * disabled or unresolvable, so initShortCircuit re-reads the property on every upload until it
	 * resolves.
	 */
	private static Method  shortCircuitMethod = null;

	private static final String SESSION_CLASS_NAME = "com.dallenix.services.sessionmgr.zcil.ZCILSession";
	private static final String UPLOAD_METHOD_NAME = "uploadFileExt";

	private static final String TEMP_FILE_PREFIX = "upl";
	private static final String TEMP_FILE_SUFFIX = ".zip";
	
	private static final int    BUFFER_SIZE = 16384;
	
	/**
	 * The property counts as disabled when it is null, empty, "0" or "false", and any other value
	 * enables it. If the class or method cannot be found, the exception is swallowed and uploads
	 * fall back to the network routes.
	 */
	private static void initShortCircuit() throws IOException{
		if(shortCircuitMethod != null) return;
		String shortCircuit = ZCProperties.getProperty("jxml.xml.short.circuit");
		if(shortCircuit == null || shortCircuit.length() <= 0 || shortCircuit.equals("0") || shortCircuit.equals("false"))
			return;
		
		try {
			// These parameter types must match the target method exactly, and the args array built
			// in uploadFile must keep the same order and boxing.
			shortCircuitMethod = Class.forName(SESSION_CLASS_NAME).getMethod(
					UPLOAD_METHOD_NAME, new Class [] {
							Long.class, 
							PackagePK.class,
							String.class,
							Integer.class,
							InputStream.class,
							Long.class,
							Long.class
					});
			if(shortCircuitMethod != null){
				System.out.println("Short-circuiting uploads to server.");
			}
		} catch(Exception ex){
			shortCircuitMethod = null;
		}
	}

	/**
	 * function to upload a file to the package
	 */
	public static void uploadFile(long sessionId, PackagePK packPK, int fileType, InputStream is, long fileSize) 
	throws ZCILException, IOException {
		// Passes -1 as the package version when the caller supplies none.
		uploadFile(sessionId, packPK, "", fileType, is, fileSize, -1);
	}
	
	public static void uploadFile(long sessionId, PackagePK packPK, int fileType, InputStream is, long fileSize, long packageVersion) 
	throws ZCILException, IOException {
		uploadFile(sessionId, packPK, "", fileType, is, fileSize, packageVersion);
	}

	/**
	 * function to upload a file to the package
	 */
	public static void uploadFile(long sessionId, PackagePK packPK, String serverPath, int fileType, InputStream is, long fileSize) 
	throws ZCILException, IOException {
		uploadFile(sessionId, packPK, serverPath, fileType, is, fileSize, -1);
	}

	/**
	 * function to upload a file to the package
	 */
	public static void uploadFile(long sessionId, PackagePK packPK, String serverPath, int fileType, InputStream is, long fileSize,long packageVersion) 
	throws ZCILException, IOException {
		String serverUrl = ZCProperties.getProperty("jxml.server.url");
                uploadFile(new URL(serverUrl+"/UploadServlet"), sessionId, packPK, serverPath, fileType, is, fileSize, packageVersion);
	}

	/**
	 * function to upload a file to the package
	 */
	public static void uploadFile(URL url, long sessionId, PackagePK packPK, String serverPath, int fileType, InputStream is, long fileSize, long packageVersion) 
	throws ZCILException, IOException {
		initShortCircuit();
			
		// Null becomes "" because writeUTF needs a non-null string and the reflective callee
		// receives the same value.
		if(serverPath == null) serverPath = "";

                String useSocketsStr = ZCProperties.getProperty("server.upload.usesockets");


		if(shortCircuitMethod != null){
			try{
				/*	sessionId, packPK, serverPath, fileType,  is, fileSize, packageVersion*/
				Object args[] = new Object[] { 
						new Long(sessionId), 
						packPK, 
						serverPath, 	
						new Integer(fileType), 
						is, 
						new Long(fileSize), 
						new Long(packageVersion)
				};
				// The target is null, so the resolved method must be static. If it is not, the
				// failure lands in the generic catch and is reported as code 5.
				shortCircuitMethod.invoke(null, args);
			} catch(InvocationTargetException ex){
				// A ZCILException thrown by the callee is rethrown unchanged, and any other cause
				// is wrapped with code 5 and its toString text.
				Throwable cause = ex.getTargetException();
				cause.printStackTrace();
				if(cause instanceof ZCILException){
					throw (ZCILException)cause;
				} 
				throw new ZCILException(5, cause.toString());
			} catch(Exception e){
				e.printStackTrace();
				String msg = "Error in communicating directly to the server: ";
				msg += e.toString();
				throw new ZCILException(5, msg);
			}
		} else {
                    // Only the exact string "1" selects sockets, and any other value, including
                    // null, uses HTTP.
                    if( "1".equals(useSocketsStr) ) {

                        String socketNumStr = ZCProperties.getProperty("server.upload.socket");

                        // A missing or non-numeric property throws NumberFormatException here.
                        // This happens before the try, so it is not converted to a ZCILException.
                        int socketNum = Integer.parseInt(socketNumStr);

                        Socket uploadSocket;
                        OutputStream os = null;
                        DataOutputStream dos = null;
                        DataInputStream   dis = null;
                        PacketFilterOutputStream   out_strm = null;

                        try {

                            // The host comes from the URL but the port comes from the property, so
                            // any port in the URL is ignored.
                            uploadSocket = new Socket(url.getHost(), socketNum);

                            os = new BufferedOutputStream(uploadSocket.getOutputStream(), BUFFER_SIZE);
                            dos = new DataOutputStream(os);

                            // The socket header order is session, package id, path, type, version
                            // and packet size. Unlike the HTTP header, it carries the version and
                            // the packet size.
                            dos.writeLong(sessionId);
                            dos.writeLong(packPK.getID());
                            dos.writeUTF(serverPath);
                            dos.writeInt(fileType);
                            dos.writeLong(packageVersion);
                            dos.writeInt(BUFFER_SIZE);

                            // the file data is sent in packets of BUFFER_SIZE
                            int len = 0;

                            byte tmpBuffer[] = new byte[BUFFER_SIZE];

                            out_strm = new PacketFilterOutputStream(dos, BUFFER_SIZE); 

                            while( (len = is.read(tmpBuffer)) != -1 ) {
                                out_strm.write(tmpBuffer, 0, len);
                                out_strm.flush();
                            }

                            out_strm.close();


                            dis = new DataInputStream(new BufferedInputStream(uploadSocket.getInputStream()));

                            // Status 0 means success. If the error message cannot be read, the
                            // status is still reported, with an empty message.
                            int status = dis.readInt();
                            if(status != 0) {
                                ZCILException error;
                                try{
                                    String errorMessage = dis.readUTF();
                                    error = new ZCILException(status, errorMessage);
                                } catch(Exception ex){
                                    error = new ZCILException(status, "");
                                }
                                throw error;
                            }


                        } 

                        catch( UnknownHostException uhe ) {

                            String errorMsg = "Unknown Server Name while Uploading: ";
                            errorMsg += uhe.toString();
                            throw new ZCILException(5, errorMsg);

                        }
                        catch(IOException ioe) {

                            String errorMsg = "IO Exception while Uploading: ";
                            errorMsg += ioe.toString();
                            throw new ZCILException(5, errorMsg);

                        }
                        finally{
                            // A stream may still be null if the failure came early, and the
                            // resulting exception is swallowed like any close failure.
                            try{dis.close();} catch(Exception ex){}
                            try{out_strm.close();}catch(Exception ex){}
                            try{dos.close();} catch(Exception ex){}
                            try{os.close();}catch(Exception ex){}
                        }

                    }
                    else {

			File temp = null;
			try {
				// A negative size means the length is unknown. The stream is spooled to a temp
				// file so Content-Length can be set; for example, a 40000-byte stream read in
				// 16384-byte chunks yields fileSize 40000.
				if(fileSize < 0){
					String dirName = ZCProperties.getProperty("package.upload.tempdir");
					File   dirFile = null;
					// A missing or empty directory property leaves dirFile null, so createTempFile
					// uses the default temporary directory.
					if(dirName != null && dirName.length() > 0){
						dirFile = new File(dirName);
					}
					temp = File.createTempFile(TEMP_FILE_PREFIX, TEMP_FILE_SUFFIX, dirFile);
					// This is only a fallback; the outer finally deletes the file as soon as the
					// upload ends.
					temp.deleteOnExit();
					InputStream bis = new BufferedInputStream(is, BUFFER_SIZE);
					OutputStream bos = new BufferedOutputStream(new FileOutputStream(temp),BUFFER_SIZE);
					long totalRead = 0;
					try {
						byte[] buffer = new byte[BUFFER_SIZE];
						int bytesRead;
						while ((bytesRead = bis.read(buffer)) != -1) {
							bos.write(buffer, 0, bytesRead);
							totalRead += bytesRead;
						}
					} finally {
						try {bis.close();}catch(Exception e2){}
						try {bos.close();}catch(Exception e2){}
					}
					is = new BufferedInputStream(new FileInputStream(temp),BUFFER_SIZE); 
					fileSize = totalRead;
				}

				UploadHttpURLConnection conn = new UploadHttpURLConnection(url);
				try {
					conn.setUseCaches(false);
					conn.setAllowUserInteraction(false);
					conn.setDoOutput(true);
					conn.setDoInput(true);

					conn.setRequestProperty("Content-Type", "application/octet-stream");

					// The header is two longs (8 + 8), writeUTF's 2-byte length plus the encoded
					// path, and an int (4), so the total is fileSize + 22 + path bytes. The path is
					// encoded here as writeUTF sends it. Example: fileSize 1000 and path "a/b" give
					// 1025.
					ByteArrayOutputStream utfPath = new ByteArrayOutputStream();
					new DataOutputStream(utfPath).writeUTF(serverPath);
					conn.setRequestProperty( "Content-Length", Long.toString(fileSize + 4 + 8 + 8 + utfPath.size()));

					// A failure while writing the body is held here so the server's status reply
					// can still be read. A ZCILException from that reply takes precedence over the
					// held write error.
					IOException exception = null;
					OutputStream os = new BufferedOutputStream(conn.getOutputStream(), BUFFER_SIZE);

					DataOutputStream dos = new DataOutputStream(os);

					// The HTTP header omits the package version and packet size that the socket
					// route sends.
					dos.writeLong(sessionId);
					dos.writeLong(packPK.getID());
					dos.writeUTF(serverPath);
					dos.writeInt(fileType);
					// This flush pushes the header into os before the body is written directly to
					// os, bypassing dos.
					dos.flush();

					try{
						byte tempBuffer[] = new byte[BUFFER_SIZE];
						int bytesRead;
						while((bytesRead= is.read(tempBuffer)) != -1){
							os.write(tempBuffer, 0, bytesRead);		
						}
						os.flush();
					} catch(IOException ie){ 
						exception = ie;
					}      

					DataInputStream dis = null;
					InputStream    input = null;
					try{
						input = new BufferedInputStream(conn.getInputStream());
						dis = new DataInputStream(input);

						int status = dis.readInt();
						if(status != 0) {
							ZCILException error;
							try{
								String errorMessage = dis.readUTF();
								error = new ZCILException(status, errorMessage);
							} catch(Exception ex){
								error = new ZCILException(status, "");
							}
							throw error;
						}
					} catch(ZCILException e){
						throw e;
					} catch(IOException e){
						// When both writing and reading failed, the earlier write error is
						// reported.
						if(exception != null) throw exception;
						throw e;
					} finally{
						try{dis.close(); } catch(Exception e){}
					}
					// Even if the server answered with status 0, a write failure still fails the
					// upload.
					if(exception != null) throw exception;
				} finally{
					// Cleanup re-fetches the connection streams and ignores any error, including
					// one from streams that were never opened.
					try{conn.getInputStream().close();}catch(Exception ex){}
					try{conn.getOutputStream().close();}catch(Exception ex){}
					try{conn.disconnect();}catch(Exception ex){}
				}
			} finally{
				// The temp copy is closed first, so that it can be deleted.
				try{if(temp != null) is.close();}catch(Exception ex){}
				// Only a temp copy made here is deleted. When the caller supplied a size, their
				// stream is left open on this route.
				try{if(temp != null) temp.delete();}catch(Exception ex){}
			}
		  }
		}

	}

}
