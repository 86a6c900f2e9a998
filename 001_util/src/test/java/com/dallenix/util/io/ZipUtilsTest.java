/*
 * Round-trips a folder through ZipUtils.zipDirIntoStream and unzipStreamIntoDir. It refuses an
 * archive entry whose path climbs out of the target. It also checks that write failures on either
 * side surface as IOException. The last case mounts a 4 KiB tmpfs, so the test needs rights to run
 * mount and umount.
 */
package com.dallenix.util.io;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ZipUtilsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void zipsAndUnzipsAFolder() throws Exception {
	File src = tmp.newFolder("src");
	new File(src, "d/e").mkdirs();
	Files.write(new File(src, "a.txt").toPath(), "alpha".getBytes());
	// 70000 zero bytes, large enough to span many internal buffers.
	Files.write(new File(src, "d/e/b.bin").toPath(), new byte[70000]);
	// a symlink loop is followed once, not forever
	Files.createSymbolicLink(new File(src, "d/up").toPath(), new File("..").toPath());

	ByteArrayOutputStream zip = new ByteArrayOutputStream();
	ZipUtils.zipDirIntoStream(src.getPath(), zip);
	File dst = tmp.newFolder("dst");
	// 70005 is the 5 bytes of "alpha" plus the 70000 of b.bin.
	assertEquals(70005, ZipUtils.unzipStreamIntoDir(new ByteArrayInputStream(zip.toByteArray()), dst.getPath()));
	assertEquals("alpha", new String(Files.readAllBytes(new File(dst, "a.txt").toPath())));
	assertEquals(70000, new File(dst, "d/e/b.bin").length());
	// d holds only e, and d/e holds only b.bin. A total of 2 shows the link "up" added no entry
	// under d.
	assertEquals(2, new File(dst, "d").list().length + new File(dst, "d/e").list().length);
    }

    @Test
    public void refusesAnEntryOutsideTheTarget() throws Exception {
	ByteArrayOutputStream zip = new ByteArrayOutputStream();
	ZipOutputStream zos = new ZipOutputStream(zip);
	zos.putNextEntry(new ZipEntry("../x"));
	zos.write(1);
	zos.close();
	File dst = tmp.newFolder("dst");
	try {
	    ZipUtils.unzipStreamIntoDir(new ByteArrayInputStream(zip.toByteArray()), dst.getPath());
	    fail();
	} catch (IOException e) {
	    assertTrue(e.getMessage().contains("outside"));
	}
	// Nothing may be written outside the target, even partially.
	assertFalse(new File(tmp.getRoot(), "x").exists());
    }

    @Test
    public void reportsWritesThatFail() throws Exception {
	File src = tmp.newFolder("src");
	Files.write(new File(src, "a.txt").toPath(), "alpha".getBytes());
	// Every write fails, as on a full disk. Behind BufferedOutputStream, the small output stays
	// buffered, so the error only appears when zipDirIntoStream flushes or closes, and it must
	// still be reported.
	OutputStream full = new OutputStream() {
	    public void write(int b) throws IOException {
		throw new IOException("No space left on device");
	    }
	};
	try {
	    ZipUtils.zipDirIntoStream(src.getPath(), new BufferedOutputStream(full));
	    fail();
	} catch (IOException e) {
	}

	// a file whose last bytes are written when it is closed, on a filesystem of one 4 KiB page
	ByteArrayOutputStream zip = new ByteArrayOutputStream();
	ZipOutputStream zos = new ZipOutputStream(zip);
	zos.putNextEntry(new ZipEntry("big"));
	// 6000 bytes exceed the 4096-byte filesystem, so writing or closing the extracted file must
	// fail.
	zos.write(new byte[6000]);
	zos.close();
	File small = tmp.newFolder("small");
	// The mount must succeed, which normally needs root.
	assertEquals(0, new ProcessBuilder("mount", "-t", "tmpfs", "-o", "size=4k", "tmpfs", small.getPath()).start().waitFor());
	try {
	    ZipUtils.unzipStreamIntoDir(new ByteArrayInputStream(zip.toByteArray()), small.getPath());
	    fail();
	} catch (IOException e) {
	    // The partly written file must not be left behind after the failure.
	    assertFalse(new File(small, "big").exists());
	} finally {
	    // Unmounts even when an assertion fails, so the temporary folder can be removed.
	    new ProcessBuilder("umount", small.getPath()).start().waitFor();
	}
    }
}
