/*
 * Runs the host Architecture's FileUtil against a temporary folder, using a file name that
 * contains a space. It covers size queries, copy, move, chmod, symlink, delete and emptying a
 * directory. It ends by expecting getFullSize of a missing path to throw IOException.
 */
package com.dallenix.util.io.filetool;

import static org.junit.Assert.*;

import com.dallenix.util.arch.Architecture;
import java.io.File;
import java.nio.file.Files;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LinuxFileUtilTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void copiesMovesLinksAndDeletes() throws Exception {
	FileUtil fu = Architecture.factory().getFileUtil();
	// The space in "a b" checks that paths with spaces are passed through intact.
	File a = tmp.newFile("a b");
	Files.write(a.toPath(), new byte[5000]);
	String dir = tmp.getRoot().getPath();
	assertEquals(5000, fu.getSize(a.getPath()));
	// A directory's full size counts at least the 5000-byte file in it.
	assertTrue(fu.getFullSize(dir) >= 5000);

	// copy, move and softlink take the destination first and the source second.
	fu.copy(dir + "/c", a.getPath());
	assertEquals(5000, new File(dir, "c").length());
	fu.move(dir + "/m", dir + "/c");
	assertFalse(new File(dir, "c").exists());
	assertTrue(new File(dir, "m").exists());

	fu.chmod("600", a.getPath());
	assertEquals("rw-------", java.nio.file.attribute.PosixFilePermissions.toString(Files.getPosixFilePermissions(a.toPath())));
	fu.softlink(dir + "/l", a.getPath());
	assertEquals(a.toPath(), Files.readSymbolicLink(new File(dir, "l").toPath()));

	fu.delete(dir + "/m");
	assertFalse(new File(dir, "m").exists());
	File sub = tmp.newFolder("sub");
	new File(sub, "x").createNewFile();
	fu.cleanDirectory(sub.getPath());
	// cleanDirectory removes the contents but keeps the directory itself.
	assertTrue(sub.exists());
	assertEquals(0, sub.list().length);
	try {
	    fu.getFullSize(dir + "/missing");
	    fail();
	} catch (java.io.IOException e) {
	}
    }
}
