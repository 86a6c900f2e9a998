/*
 * Checks the system filesystem helper from the architecture factory against the host. The root
 * filesystem's sizes are compared with what df reports. A filesystem is also created on a
 * temporary 8 MiB image file and recognised by its on-disk magic number.
 */
package com.dallenix.util.io.fstool;

import static org.junit.Assert.*;

import com.dallenix.util.arch.Architecture;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class R1SystemFsUtilTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void sizesByMountPointOrByDevice() throws Exception {
	FsUtil fs = Architecture.factory().getSystemFsUtil();
	Process p = Runtime.getRuntime().exec(new String[] { "/bin/df", "-k", "/" });
	BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()));
	// Skips df's header line, so the next line holds the device name and then the size in 1 KiB
	// blocks, as asked for by -k.
	r.readLine();
	String[] row = r.readLine().trim().split("\\s+");
	long total = fs.getFsTotalSize(null, "/");
	assertEquals(Long.parseLong(row[1]) * 1024, total);
	// Looking the filesystem up by its device, the first df column, instead of by mount point must
	// give the same total.
	assertEquals(total, fs.getFsTotalSize(row[0], null));
	assertTrue(fs.getFsUsedSize(null, "/") > 0);
	assertTrue(fs.getFsFreeSize(null, "/") > 0);
    }

    @Test
    public void createsAFilesystemOnAnImage() throws Exception {
	FsUtil fs = Architecture.factory().getSystemFsUtil();
	File img = tmp.newFile("fs.img");
	RandomAccessFile f = new RandomAccessFile(img, "rw");
	// 8 << 20 is 8,388,608 bytes, which is 8 MiB.
	f.setLength(8 << 20);
	f.close();
	fs.createFs(img.getPath(), fs.getDefResourceType(), null);
	assertEquals(8 << 20, fs.getTotalSize(img.getPath(), null));
	byte[] magic = new byte[2];
	f = new RandomAccessFile(img, "r");
	// The ext2/3/4 superblock starts 1024 bytes into the image, and its magic field is at offset
	// 56 within it, so the two bytes at 1080 are read and combined little-endian.
	f.seek(1024 + 56);
	f.readFully(magic);
	f.close();
	assertEquals(0xEF53, (magic[0] & 0xff) | (magic[1] & 0xff) << 8);
    }
}
