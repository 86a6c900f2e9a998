/*
 * Tests NFS sharing on Linux by changing /etc/exports through NfsTools and checking both the file
 * text and what exportfs -v lists. The guard on /etc/exports overrides its restored() hook to run
 * exportfs -ra. A second test gives the Solaris variant a host string that carries a shell
 * command, with a temporary dfstab as its share file.
 */
package com.dallenix.util.io.nfs;

import static org.junit.Assert.*;

import com.dallenix.util.arch.Architecture;
import com.dallenix.util.io.SystemFileGuard;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LinuxNfsToolsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    @Rule
    public SystemFileGuard exports = new SystemFileGuard("/etc/exports") {
	protected void restored() throws Exception {
	    exportfs("-ra");
	}
    };

    /**
     * Runs exportfs with the given arguments and returns its standard output line by line. Output
     * is read to the end before waitFor, so a full pipe cannot stall the child process.
     */
    private static String exportfs(String... args) throws Exception {
	String[] cmd = new String[args.length + 1];
	cmd[0] = "/usr/sbin/exportfs";
	System.arraycopy(args, 0, cmd, 1, args.length);
	Process p = Runtime.getRuntime().exec(cmd);
	StringBuilder out = new StringBuilder();
	BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()));
	for (String l; (l = r.readLine()) != null;)
	    out.append(l).append('\n');
	p.waitFor();
	return out.toString();
    }

    @Test
    public void sharesAndUnsharesADirectory() throws Exception {
	NfsTools nfs = Architecture.factory().getNfsTools();
	String dir = tmp.newFolder("share").getPath();
	nfs.share(dir, "127.0.0.1", "ro,no_subtree_check");
	assertTrue(exports.read().contains(dir + " 127.0.0.1(ro,no_subtree_check)\n"));
	nfs.share(dir, "127.0.0.2", "rw,no_subtree_check");
	// A second client for the same directory is appended to the directory's existing line, not
	// written as a new line.
	assertTrue(exports.read().contains(dir + " 127.0.0.1(ro,no_subtree_check) 127.0.0.2(rw,no_subtree_check)\n"));
	assertTrue(exportfs("-v").contains(dir));

	// Unshare takes out only the matching client and options, and the other client stays on the
	// line.
	nfs.unshare(dir, "127.0.0.1", "ro,no_subtree_check");
	assertTrue(exports.read().contains(dir + " 127.0.0.2(rw,no_subtree_check)\n"));
	// RemoveShare with null drops the directory's whole line, and the export is gone from exportfs
	// -v as well.
	nfs.removeShare(dir, null);
	assertFalse(exports.read().contains(dir));
	assertFalse(exportfs("-v").contains(dir));
	try {
	    // Sharing a path that does not exist must throw ShareException.
	    nfs.share(dir + "/missing", "127.0.0.1", "ro");
	    fail();
	} catch (ShareException e) {
	}
    }

    @Test
    public void solarisShareFileTakesNoShellText() throws Exception {
	File dfstab = tmp.newFile("dfstab");
	String dir = tmp.newFolder("export").getPath();
	try {
	    // The host holds a semicolon followed by a command, and the share must be refused with a
	    // message containing "can't take".
	    new SolarisNfsTools(dfstab.getPath()).share(dir, "host1;touch /tmp/x", "rw");
	    fail();
	} catch (ShareException e) {
	    assertTrue(e.getMessage(), e.getMessage().contains("can't take"));
	}
	// The refusal comes before anything is written, so the dfstab file is still empty.
	assertEquals(0, dfstab.length());
    }
}
