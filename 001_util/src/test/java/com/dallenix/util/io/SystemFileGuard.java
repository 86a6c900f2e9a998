package com.dallenix.util.io;

import java.io.File;
import java.nio.file.Files;

import org.junit.rules.ExternalResource;

/** Keeps a system file, and its "~" backup, as the test found them. */
public class SystemFileGuard extends ExternalResource {
    private final File file, backup;
    private byte[] content, backupContent;

    public SystemFileGuard(String path) {
	file = new File(path);
	backup = new File(path + "~");
    }

    protected void before() throws Throwable {
	content = file.exists() ? Files.readAllBytes(file.toPath()) : null;
	backupContent = backup.exists() ? Files.readAllBytes(backup.toPath()) : null;
    }

    protected void after() {
	try {
	    restore(file, content);
	    restore(backup, backupContent);
	    restored();
	} catch (Exception e) {
	    throw new RuntimeException(e);
	}
    }

    /** Runs after the files are back, e.g. to make a service read them again. */
    protected void restored() throws Exception {
    }

    private static void restore(File f, byte[] data) throws Exception {
	if (data == null)
	    f.delete();
	else
	    Files.write(f.toPath(), data);
    }

    public String read() throws Exception {
	return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }
}
