/*
 * Edits the real /etc/smb.conf through SambaTools.writeExportEntry, with SystemFileGuard restoring
 * the file and its "~" backup afterwards, so the test needs write access to /etc. Adding a host to
 * /export/projects creates or extends a "[projects]" section's "hosts allow" line. Removing a host
 * drops it, and removing the last one deletes the section. Removing a host from a share that has
 * no section leaves the file as it was.
 */
package com.dallenix.util.io;

import static org.junit.Assert.*;

import org.junit.Rule;
import org.junit.Test;

public class SambaToolsTest {
    @Rule
    public SystemFileGuard smbConf = new SystemFileGuard("/etc/smb.conf");

    @Test
    public void addsAndRemovesHostsOfAShare() throws Exception {
	// The file is seeded with a global section only, so the expected text can be compared exactly.
	java.nio.file.Files.write(java.nio.file.Paths.get("/etc/smb.conf"), "[global]\nworkgroup = W\n".getBytes());
	SambaTools.writeExportEntry("/export/projects", "nobody", new String[] { "hostA" }, null, false);
	String conf = smbConf.read();
	// The new section is appended after the existing text and named after the path's last
	// component.
	assertTrue(conf, conf.startsWith("[global]\nworkgroup = W\n[projects]\nhosts allow = hostA\n"));
	assertTrue(conf.contains("path = /export/projects\n"));

	SambaTools.writeExportEntry("/export/projects", "nobody", new String[] { "hostB" }, null, false);
	assertTrue(smbConf.read().contains("hosts allow = hostA hostB\n"));
	SambaTools.writeExportEntry("/export/projects", "nobody", new String[] { "hostA" }, null, true);
	assertTrue(smbConf.read().contains("hosts allow = hostB\n"));
	SambaTools.writeExportEntry("/export/projects", "nobody", new String[] { "hostB" }, null, true);
	// After the last host goes, the file is back to exactly the seed text.
	assertEquals("[global]\nworkgroup = W\n", smbConf.read());

	SambaTools.writeExportEntry("/export/other", "nobody", new String[] { "hostA" }, null, true);
	assertEquals("[global]\nworkgroup = W\n", smbConf.read());
    }
}
