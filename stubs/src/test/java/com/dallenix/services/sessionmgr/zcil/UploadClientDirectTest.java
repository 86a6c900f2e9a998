package com.dallenix.services.sessionmgr.zcil;

import static org.junit.Assert.*;

import com.dallenix.zcil.client.UploadClient;
import com.dallenix.zcil.elements.PackagePK;
import com.dallenix.zcil.util.ZCILException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Runs in a JVM of its own (see the pom): UploadClient keeps the direct method once found. */
public class UploadClientDirectTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void uploadsByDirectCall() throws Exception {
		System.setProperty("upload.dir", tmp.getRoot().getPath());
		System.setProperty("jxml.xml.short.circuit", "1");
		System.setProperty("jxml.server.url", "http://127.0.0.1:1");
		byte[] d = "direct upload".getBytes("UTF-8");
		UploadClient.uploadFile(7, new PackagePK(9), 3, new ByteArrayInputStream(d), d.length);
		assertArrayEquals(d, Files.readAllBytes(new File(tmp.getRoot(), "9/file3").toPath()));
		try {
			UploadClient.uploadFile(7, new PackagePK(9), "x", 3, new ByteArrayInputStream(d), 99);
			fail();
		} catch (ZCILException e) {
			assertEquals(ZCILSession.ERR_SIZE_MISMATCH, e.getCode());
		}
	}
}
