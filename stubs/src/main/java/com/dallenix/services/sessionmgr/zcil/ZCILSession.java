package com.dallenix.services.sessionmgr.zcil;

import com.dallenix.zcil.elements.PackagePK;
import com.dallenix.zcil.util.ZCILException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for the product's server session (not in this repository): stores uploaded files
 * under a root folder (system property "upload.dir", default "uploads") at
 * <package id>/<serverPath>. Any session id is accepted: sign-in is not rebuilt.
 */
public class ZCILSession {
	public static final int ERR_BAD_PATH = 2;
	public static final int ERR_SIZE_MISMATCH = 3;
	public static final int ERR_IO = 5;

	public static void uploadFileExt(Long sessionId, PackagePK packPK, String serverPath, Integer fileType,
			InputStream is, Long fileSize, Long packageVersion) throws ZCILException {
		File root = new File(System.getProperty("upload.dir", "uploads")).getAbsoluteFile();
		if(serverPath == null || serverPath.length() == 0)
			serverPath = "file" + fileType;
		File target = new File(new File(root, String.valueOf(packPK.getID())), serverPath);
		try {
			if(!target.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator))
				throw new ZCILException(ERR_BAD_PATH, "Server path leaves the upload folder: " + serverPath);
			target.getParentFile().mkdirs();
			long total = 0;
			OutputStream out = new FileOutputStream(target);
			try {
				byte[] buffer = new byte[65536];
				int len;
				while((len = is.read(buffer)) != -1) {
					out.write(buffer, 0, len);
					total += len;
				}
			} finally {
				out.close();
			}
			if(fileSize.longValue() >= 0 && total != fileSize.longValue()) {
				target.delete();
				throw new ZCILException(ERR_SIZE_MISMATCH, "Received " + total + " bytes, expected " + fileSize);
			}
		} catch(IOException e) {
			throw new ZCILException(ERR_IO, "Upload failed: " + e);
		}
	}
}
