/*
 * Covers the file-rewrite helpers. UpdateFile returns the old file's lines, each with its "\n",
 * and "" at the end; it collects what is written and, on close, installs the new content and keeps
 * the old file as "name~". ReadFile reads the result. LockFile locks nest within one object and
 * exclude other objects. LocalUndoLog and LocalLogWriter.cleanup replay logged entries in order,
 * so UpdateFile.cleanup can put back a file whose close was interrupted.
 */
package com.dallenix.util.io;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UpdateFileTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static String read(File f) throws Exception {
	return new String(Files.readAllBytes(f.toPath()), "UTF-8");
    }

    @Test
    public void rewritesAFileAndKeepsTheOldOne() throws Exception {
	File f = tmp.newFile("conf");
	char[] xs = new char[4091]; // "\u00e9" spans the 4096-byte boundary
	Arrays.fill(xs, 'x');
	String longLine = new String(xs) + "\u00e9\n";
	Files.write(f.toPath(), ("one\n" + longLine + "three").getBytes("UTF-8"));

	UpdateFile uf = new UpdateFile(f.getPath());
	assertEquals("one\n", uf.readLine());
	uf.write("ONE\n");
	assertEquals(longLine, uf.readLine());
	uf.write(longLine);
	assertEquals("three", uf.readLine());
	// Past the last line readLine returns "" rather than null.
	assertEquals("", uf.readLine());
	uf.close();
	// Only what was written survives, so the unwritten line "three" is gone from the new file.
	assertEquals("ONE\n" + longLine, read(f));
	assertEquals("one\n" + longLine + "three", read(new File(f.getPath() + "~")));

	ReadFile rf = new ReadFile(f.getPath());
	assertEquals("ONE\n", rf.readLine());
	assertEquals(longLine, rf.readLine());
	assertEquals("", rf.readLine());
	rf.close();

	// the old file can't become the backup: close fails and the file stays as it was
	File backup = new File(f.getPath() + "~");
	backup.delete();
	// A non-empty directory at the backup path keeps the old file from being renamed onto it.
	assertTrue(new File(backup, "keep").mkdirs());
	uf = new UpdateFile(f.getPath());
	uf.write("lost\n");
	try {
	    uf.close();
	    fail();
	} catch (java.io.IOException e) {
	}
	// The rewrite is not applied: "lost" never reaches the file.
	assertEquals("ONE\n" + longLine, read(f));
    }

    @Test
    public void locksNestAndExclude() throws Exception {
	String path = tmp.getRoot().getPath() + "/data";
	LockFile a = new LockFile("Writer", path);
	LockFile b = new LockFile("Writer", path);
	a.acquire();
	a.acquire();
	try {
	    b.acquireNonBlock();
	    fail();
	} catch (FileLockFailedException e) {
	}
	a.release();
	assertTrue(a.isLocked());
	a.release();
	b.acquireNonBlock();
	b.release();
	try {
	    // Releasing a lock that is not held throws.
	    b.release();
	    fail();
	} catch (FileLockFailedException e) {
	}
    }

    @Test
    public void replayOfTheUndoLogRestoresAnInterruptedRewrite() throws Exception {
	File f = tmp.newFile("conf");
	Files.write(f.toPath(), "original\n".getBytes());
	String logDir = tmp.newFolder("logs").getPath();
	LocalUndoLog log = new LocalUndoLog("test", logDir);
	assertFalse(log.hadError());
	UpdateFile uf = new UpdateFile(f.getPath(), log);
	uf.write("new\n");
	// the process stops between close()'s two renames
	assertTrue(f.renameTo(new File(f.getPath() + "~")));
	// The lock taken by UpdateFile is the directory "name.Writer.lock", and it is still present
	// here.
	assertTrue(new File(f.getPath() + ".Writer.lock").isDirectory());

	// Each logged entry goes to UpdateFile.cleanup, which must restore the original, remove the
	// lock directory and leave the log directory empty.
	LocalLogWriter.cleanup(logDir, (stamp, text) -> UpdateFile.cleanup(stamp, text));
	assertEquals("original\n", read(f));
	assertFalse(new File(f.getPath() + ".Writer.lock").exists());
	assertEquals(0, new File(logDir).list().length);

	// A log directory under a regular file cannot be created, which shows as hadError.
	assertTrue(new LocalLogWriter("x", f.getPath() + "/not-a-dir").hadError());
    }

    @Test
    public void cleanupHandsOnNonAsciiEntriesInOrderAndDeletesTheLog() throws Exception {
	String logDir = tmp.newFolder("entries").getPath();
	LocalLogWriter log = new LocalLogWriter("test", logDir);
	// Entries with non-ASCII characters must come back exactly as logged and in the order written.
	log.log("size=gr\u00f6\u00dfe");
	log.log("next");
	java.util.List<String> got = new java.util.ArrayList<>();
	LocalLogWriter.cleanup(logDir, (stamp, text) -> got.add(text));
	assertEquals(Arrays.asList("size=gr\u00f6\u00dfe", "next"), got);
	assertEquals(0, new File(logDir).list().length);
    }
}
