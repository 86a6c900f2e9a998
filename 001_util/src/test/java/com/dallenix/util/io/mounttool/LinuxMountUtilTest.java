/*
 * Exercises the Linux mount helper against the live system: plain tmpfs mounts, mounts that also
 * keep a line in /etc/fstab, and the mount tracker that shares and expires mounts. The fstab rule
 * is a SystemFileGuard on /etc/fstab, and its read() gives the file's current text for
 * comparisons. /proc/mounts decides whether a directory is mounted.
 */
package com.dallenix.util.io.mounttool;

import static org.junit.Assert.*;

import com.dallenix.util.arch.Architecture;
import com.dallenix.util.io.SystemFileGuard;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LinuxMountUtilTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    @Rule
    public SystemFileGuard fstab = new SystemFileGuard("/etc/fstab");

    private static boolean mounted(String dir) throws Exception {
	// Fields in /proc/mounts are separated by spaces, so wrapping the path in spaces matches the
	// mount-point field and not a longer path that starts with it.
	return new String(Files.readAllBytes(new File("/proc/mounts").toPath())).contains(" " + dir + " ");
    }

    @Test
    public void mountsAndKeepsOneFstabLine() throws Exception {
	MountUtil mu = Architecture.factory().getMountUtil();
	String dir = tmp.newFolder("mnt").getPath();
	// a rewrite that fails part way leaves the file as it was
	Files.write(new File("/etc/fstab").toPath(), (fstab.read() + "tmpfs " + dir + " tmpfs defaults 1 2\n").getBytes());
	// The fstab now ends with a line for dir, and the failing addToMountFile call below must leave
	// exactly this text.
	String before = fstab.read();
	try {
	    ((LinuxMountUtil) mu).addToMountFile(dir, "tmpfs", null, null);
	    fail();
	} catch (NullPointerException e) {
	}
	assertEquals(before, fstab.read());
	mu.mount("tmpfs", dir, "tmpfs", null);
	assertTrue(mounted(dir));
	mu.unmount(dir, false, null);
	assertFalse(mounted(dir));

	// The line written at the start of this test is still in fstab. Mounting twice with the true
	// flag, with an unmount in between, must reuse that line rather than append another.
	mu.mount("tmpfs", dir, "tmpfs", null, null, true, null);
	mu.unmount(dir, false, null);
	mu.mount("tmpfs", dir, "tmpfs", null, null, true, null);
	String line = "tmpfs " + dir + " tmpfs defaults 1 2\n";
	String text = fstab.read();
	// Equal first and last indexes mean the line appears at most once, and the next assert makes
	// it exactly once.
	assertEquals(text.indexOf(line), text.lastIndexOf(line));
	assertTrue(text.contains(line));
	// Unmounting with true also takes the fstab entry out, as the two asserts after it check.
	mu.unmount(dir, true, null);
	assertFalse(fstab.read().contains(dir));
	assertFalse(mounted(dir));
    }

    @Test
    public void pollForgetsWhatItUnmountedBeforeAFailure() throws Exception {
	Architecture arch = Architecture.factory();
	MountUtil mu = arch.getMountUtil();
	MountTracker mt = mu.getMountTracker(arch.getFileUtil(), tmp.getRoot().getPath());
	String dir = tmp.newFolder("idle").getPath();
	mu.mount("tmpfs", dir, "tmpfs", null);
	// both timed out; "b" comes first in the table, and "a" is not mounted, so its unmount fails
	mt.mounts.put("b", new MountTrackerItem(dir, 1, 0, 0, false));
	mt.mounts.put("a", new MountTrackerItem(tmp.newFolder("unmounted").getPath(), 1, 0, 0, false));
	try {
	    mt.poll();
	    fail();
	} catch (IOException e) {
	} finally {
	    // Unmounts dir only if poll left it mounted, so a failed test does not leave a tmpfs
	    // behind.
	    if (mounted(dir))
		mu.unmount(dir, false, null);
	}
	// Poll unmounts and drops b before a's unmount throws. So b is gone from the table while a is
	// still in it.
	assertFalse(mt.mounts.containsKey("b"));
	assertTrue(mt.mounts.containsKey("a"));
    }

    @Test
    public void trackerSharesOneMountPerSource() throws Exception {
	Architecture arch = Architecture.factory();
	MountTracker mt = arch.getMountUtil().getMountTracker(arch.getFileUtil(), tmp.getRoot().getPath());
	// The tracker picks the mount directory itself, and a second mount of the same source returns
	// the same directory.
	String d1 = mt.mount("tmpfs", "tmpfs", null);
	assertEquals(d1, mt.mount("tmpfs", "tmpfs", null));
	assertTrue(mounted(d1));
	// Unmounts are counted: the first one leaves the shared mount in place, and the second
	// unmounts it and deletes the directory.
	mt.unmount("tmpfs", "tmpfs");
	assertTrue(mounted(d1));
	mt.unmount("tmpfs", "tmpfs");
	assertFalse(mounted(d1));
	assertFalse(new File(d1).exists());
    }
}
