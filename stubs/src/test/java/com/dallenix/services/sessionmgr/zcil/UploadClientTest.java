package com.dallenix.services.sessionmgr.zcil;

import static org.junit.Assert.*;

import com.dallenix.zcil.client.UploadClient;
import com.dallenix.zcil.elements.PackagePK;
import com.dallenix.zcil.util.ZCILException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Random;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UploadClientTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	static File dir;

	static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	@BeforeClass
	public static void startServer() throws Exception {
		dir = tmp.newFolder("uploads");
		int httpPort = freePort(), socketPort = freePort();
		UploadServer.main(new String[] { "" + httpPort, "" + socketPort, dir.getPath() });
		System.setProperty("jxml.server.url", "http://127.0.0.1:" + httpPort);
		System.setProperty("server.upload.socket", "" + socketPort);
		System.setProperty("package.upload.tempdir", tmp.getRoot().getPath());
	}

	static byte[] data(int size) {
		byte[] b = new byte[size];
		new Random(size).nextBytes(b);
		return b;
	}

	private void upload(String path, byte[] data, long size, String sockets) throws Exception {
		System.setProperty("server.upload.usesockets", sockets);
		UploadClient.uploadFile(7, new PackagePK(42), path, 1, new ByteArrayInputStream(data), size);
		assertArrayEquals(data, Files.readAllBytes(new File(dir, "42/" + path).toPath()));
	}

	@Test
	public void uploadsOverHttp() throws Exception {
		byte[] d = data(3 * 16384 + 100);
		upload("a/http.bin", d, d.length, "0");
		upload("gr\u00f6\u00dfe.bin", d, d.length, "0");
	}

	@Test
	public void uploadsOverHttpWithUnknownSize() throws Exception {
		upload("temp.bin", data(20000), -1, "0");
		assertEquals(1, tmp.getRoot().list().length);
	}

	@Test
	public void uploadsOverSocket() throws Exception {
		upload("socket.bin", data(2 * 16384 + 5), 0, "1");
		upload("exact.bin", data(16384), 0, "1");
	}

	@Test
	public void refusedUploadCarriesTheServersCode() throws Exception {
		for (String sockets : new String[] { "0", "1" }) {
			System.setProperty("server.upload.usesockets", sockets);
			try {
				UploadClient.uploadFile(7, new PackagePK(42), "../../escape.bin", 1,
						new ByteArrayInputStream(data(40000)), 40000);
				fail();
			} catch (ZCILException e) {
				assertEquals(ZCILSession.ERR_BAD_PATH, e.getCode());
				assertTrue(e.getMessage(), e.getMessage().contains("leaves the upload folder"));
			}
		}
		assertFalse(new File(tmp.getRoot(), "escape.bin").exists());
	}
}
