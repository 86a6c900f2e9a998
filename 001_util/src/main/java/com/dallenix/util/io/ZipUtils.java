/*
 * Packs a directory tree into a zip stream and unpacks a zip stream into a directory, with a small
 * command-line front end. Zipping walks the tree recursively and writes one entry per file, named
 * by its path relative to the root with '/' separators; directories get no entries. Unzipping
 * creates each entry below the target directory, making parent directories as needed and refusing
 * any entry whose canonical path falls outside it. Both directions take an optional
 * SizeCallbackInterface for byte counts, and calculateUnCompressedSize estimates the extracted
 * size from the archive's entry sizes.
 */
package com.dallenix.util.io;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ZipUtils {
    /**
     * Copy buffer size, also handed to CountingInputStream when zipping.
     */
    private final static int fileBufferSize = 32768;
    /**
     * Expects a mode, an archive path and a directory; the directory must already exist in both
     * modes. Any exception is printed, not rethrown.
     */
    public static void main(String[] args) {
        String usage = "Usage: java com.dallenix.utils.io.ZipUtils {zip|unzip} <zip-archive> <dir>";
        try {
            if (args.length != 3) {
                System.err.println("Error: wrong number of arguments.");
                System.err.println(usage);
                return;
            }
            String mode = args[0];
            String zipFilename = args[1];
            String dirName = args[2];
            File zipFile = new File(zipFilename);
            File dirFile = new File(dirName);
            if (!dirFile.exists()) {
                System.err.println("Error: Directory " + dirName + " does not exist.");
                System.err.println(usage);
                return;
            }
            if (!dirFile.isDirectory()) {
                System.err.println("Error: File " + dirName + " is not a directory.");
                System.err.println(usage);
                return;
            }
            if (mode.equals("zip")) {
                // The archive file is created or overwritten. zipDirIntoStream leaves the stream
                // open, so it is closed here, the buffered layer first.
                FileOutputStream fout = new FileOutputStream(zipFile);
                try {
                    OutputStream bout = new BufferedOutputStream(fout);
                    try {
                        zipDirIntoStream(dirName, bout);
                        System.out.println("Zipped");
                    } finally {
                        try {
                            bout.close();
                        } catch (Exception exx) {
                        }
                    }
                } finally {
                    try {
                        fout.close();
                    } catch (Exception exx) {
                    }
                }
            } else if (mode.equals("unzip")) {
                long bytesInserted = unzipFileIntoDir(zipFile, dirName);
                System.out.println("Unzipped " + bytesInserted + " bytes");
            } else {
                System.err.println("Error: First argument must be either 'zip' or 'unzip'.");
                System.err.println(usage);
                return;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Adds up the sizes recorded for each entry. Any exception makes the result 0, even when part
     * of the sum was already taken.
     */
    public static long calculateUnCompressedSize(File zipFile) throws IOException {
        /* Not careful about errors.  This is just a rough calculation. */
        long unCompressedSize = 0;
        ZipFile zipFileObj = null;
        try {
            zipFileObj = new ZipFile(zipFile);
            Enumeration zipEntries = zipFileObj.entries();
            while (zipEntries.hasMoreElements()) {
                ZipEntry aZipEntry = (ZipEntry) zipEntries.nextElement();
                unCompressedSize += aZipEntry.getSize();
            }
        } catch (Exception ex) {
            unCompressedSize = 0;
        } finally {
            if (zipFileObj != null) {
                try {
                    zipFileObj.close();
                } catch (Exception exx) {
                }
            }
        }
        return unCompressedSize;
    }

    private static String convertToZipName(File fnf,
                                          File prefixDirf) throws IOException {
        /* Path relative to the prefix directory, with '/' as separator */
        String prefixDir = prefixDirf.getCanonicalPath();
        // Both paths are canonical, so symlinks are resolved first, and a file reached through a
        // link that points outside the prefix fails the check and aborts the whole zip. For prefix
        // /tmp/a and file /tmp/a/b/c.txt the name is "b/c.txt"; the +1 skips the separator.
        String fn = fnf.getCanonicalPath();
        if (!fn.startsWith(prefixDir)) {
            throw new IOException("File " + fn + " is not underneath directory " + prefixDir);
        }
        return fn.substring(prefixDir.length() + 1).replace(File.separatorChar, '/');
    }

    private static long createFile(File fileName, 
                                  InputStream zis) throws IOException {
        return createFile(fileName, zis, null);
    }

    /**
     * Copies zis into the file until end of stream, which for a ZipInputStream is the end of the
     * current entry, and returns the bytes copied. The callback gets each chunk's size, not a
     * running total.
     */
    private static long createFile(File fileName, 
                                  InputStream zis,
                                  SizeCallbackInterface callback) throws IOException {
        FileOutputStream fos = new FileOutputStream(fileName);
        try {
            BufferedOutputStream bufOs = new BufferedOutputStream(fos);
            try {
                long nbytes = 0;
                byte[] buf = new byte[fileBufferSize];
                int sizeRead = 0;
                try {
                    while ((sizeRead = zis.read(buf)) != -1) {
                        bufOs.write(buf, 0, sizeRead);
                        nbytes += sizeRead;
                        if (callback != null) {
                            callback.bytesCopied(sizeRead);
                        }
                    }
                    // The last buffered bytes are written here, so a failure to write them counts.
                    bufOs.flush();
                } catch (IOException ex) {
                    /* Don't leave a partially-filled file behind. */
                    try {
                        fileName.delete();
                    } catch (Exception ex2) {
                    }
                    throw ex;
                }
                return nbytes;
            } finally {
                try {
                    bufOs.close();
                } catch (Exception ex) {
                }
            }
        } finally {
	    try {
                fos.close();
	    } catch (Exception ex) {
	    }
        }
    }

    public static long unzipFileIntoDir(File zipFile, String parentDir) throws IOException {
        return unzipFileIntoDir(zipFile, parentDir, null);
    }

    /**
     * Opens and buffers the archive, closes both streams whatever happens, and returns the total
     * from unzipStreamIntoDir.
     */
    public static long unzipFileIntoDir(File zipFile, String parentDir, SizeCallbackInterface callback) throws IOException {
        FileInputStream fis = new FileInputStream(zipFile);
        try {
            BufferedInputStream bis = new BufferedInputStream(fis);
            try {
                return unzipStreamIntoDir(bis, parentDir, callback);
            } finally {
                try {
                    bis.close();
                } catch (Exception ex) {
                }
            }
        } finally {
            try {
                fis.close();
            } catch (Exception ex2) {
            }
        }
    }

    public static long unzipStreamIntoDir(InputStream bis, String parentDir) throws IOException {
	return unzipStreamIntoDir(bis, parentDir, null);
    }

    /**
     * Returns the bytes written for file entries; directory entries add nothing.
     */
    public static long unzipStreamIntoDir(InputStream bis, String parentDir, SizeCallbackInterface callback) throws IOException {
        long nbytes = 0;

        // The separator is appended so that parentDir plus an entry name forms a path inside the
        // directory.
        if (!parentDir.endsWith(File.separator)) {
            parentDir = parentDir + File.separator;
        }

        File parentDirFile = new File(parentDir);
        if (!parentDirFile.exists()) {
            throw new FileNotFoundException(parentDir);
        }
        if (!parentDirFile.isDirectory()) {
            throw new IOException("File " + parentDir + " is not a directory");
        }
        if (!parentDirFile.canWrite()) {
            throw new IOException("Cannot write to directory: " + parentDir);
        }

        /* Entries must stay inside the target directory */
        String parentCanonical = parentDirFile.getCanonicalPath();
        // The trailing separator keeps a sibling such as "/tmp/out2" from passing the prefix check
        // for "/tmp/out".
        if (!parentCanonical.endsWith(File.separator)) {
            parentCanonical = parentCanonical + File.separator;
        }

        ZipInputStream zis = new ZipInputStream(bis);

        ZipEntry ent;
        while ((ent = zis.getNextEntry()) != null) {
            String zipName = ent.getName();
            // Zip names use '/', so they are mapped to the platform separator before joining.
            zipName = zipName.replace('/', File.separatorChar);

            String fileName = parentDir + zipName;
            File fileNameFile = new File(fileName);
            // Canonical resolution takes care of ".." parts and symlinks: with target /tmp/out,
            // the entry "../x" resolves to /tmp/x and stops the extraction with an IOException.
            // Entries already written stay on disk.
            if (!fileNameFile.getCanonicalPath().startsWith(parentCanonical)) {
                throw new IOException("Entry is outside the target directory: " + zipName);
            }
            if (ent.isDirectory()) {
                if (!fileNameFile.exists()) {
                    if (!fileNameFile.mkdirs()) {
                        throw new IOException("Cannot create directory: " + fileName);
                    }
                }
            } else {
                // An archive need not hold directory entries, and zipDirIntoStream writes none, so
                // a file's parent directories are created here.
                String fileNameDirName = fileNameFile.getParent();
                if (fileNameDirName != null) {
                    File fileNameDirFile = new File(fileNameDirName);
                    if (!fileNameDirFile.exists()) {
                        if (!fileNameDirFile.mkdirs()) {
                            throw new IOException("Cannot create directory: " + fileNameDirFile);
                        }
                    }
                }
                nbytes += createFile(fileNameFile, zis, callback);
            }
            // zis is never closed, so the caller's stream stays open.
            zis.closeEntry();
        }
        return nbytes;
    }

    /**
     * Copies one file into the current zip entry, reading through a CountingInputStream that is
     * given the callback.
     */
    private static void writeFile(File fileToZip, OutputStream bos, SizeCallbackInterface callback) throws IOException {
        FileInputStream fin = new FileInputStream(fileToZip);
        try {
            InputStream bin = new CountingInputStream(fin, fileBufferSize, callback);
            try {
                byte[] buf = new byte[fileBufferSize];
                int bread;
                while ((bread = bin.read(buf)) != -1) {
                    bos.write(buf, 0, bread);
                }
            } finally {
                try {
                    bin.close();
                } catch (Exception exx) {
                }
            }
        } finally {
            try {
                fin.close();
            } catch (Exception exx) {
            }
        }
    }

    /**
     * prefixDirFile stays the root on every recursion, so entry names are relative to it.
     * circularDetect collects the canonical paths of directories already walked.
     */
    private static void zipDirIntoStream(File parentDirFile,
			 File prefixDirFile, 
			 ZipOutputStream zos,
			 HashSet circularDetect,
			 SizeCallbackInterface callback) throws IOException {
        // Canonical, so a directory reached again through a symlink loop is recognised.
        String parentDirPath = parentDirFile.getCanonicalPath();
        if (circularDetect.contains(parentDirPath)) {
            return; /* Circular path found. */
        }
        circularDetect.add(parentDirPath);
        // list returns null when the directory cannot be read, and that directory is then skipped
        // without an error.
        String[] fileList = parentDirFile.list();
        if (fileList != null) {
            for (int i = 0; i < fileList.length; i++) {
                String fname = fileList[i];
                File newParentDirFile = new File(parentDirFile, fname);
                if (newParentDirFile.isDirectory()) { /* Doesn't make entries for subdirs */
                    zipDirIntoStream(newParentDirFile, prefixDirFile, zos, circularDetect, callback);
                } else {
                    // Each entry carries the file's last-modified time. Since directories get no
                    // entry, an empty directory does not appear in the archive.
                    String zipName = convertToZipName(newParentDirFile, prefixDirFile);
                    ZipEntry zipEntry = new ZipEntry(zipName);
                    zipEntry.setTime(newParentDirFile.lastModified());
                    zos.putNextEntry(zipEntry);
                    writeFile(newParentDirFile, zos, callback);
                    zos.closeEntry();
                }
            }
        }
    }

    public static void zipDirIntoStream(String prefixDir, OutputStream bos) throws IOException {
        zipDirIntoStream(prefixDir, bos, null);
    }

    /**
     * Throws FileNotFoundException or IOException before writing anything when the directory is
     * missing or is not a directory.
     */
    public static void zipDirIntoStream(String prefixDir, OutputStream bos, SizeCallbackInterface callback) throws IOException {
        try {
            if (!prefixDir.endsWith(File.separator)) {
                prefixDir = prefixDir + File.separator;
            }
            File prefixDirFile = new File(prefixDir);
            if (!prefixDirFile.exists()) {
                throw new FileNotFoundException(prefixDir);
            }
            if (!prefixDirFile.isDirectory()) {
                throw new IOException("File " + prefixDir + " is not a directory");
            }
            // finish() rather than close() completes the archive but leaves bos open; the caller
            // closes it. A failure to write the archive's end, or to flush it, is thrown.
            ZipOutputStream zos = new ZipOutputStream(bos);
            try {
                HashSet circularDetect = new HashSet();
                // The root is passed as both start and prefix, so the file root/a/b.txt becomes
                // the entry "a/b.txt".
                zipDirIntoStream(prefixDirFile, prefixDirFile, zos, circularDetect, callback);
                zos.finish();
            } finally {
                try {
                    zos.finish();
                } catch (Exception exx) {
                }
            }
            bos.flush();
        } finally {
            try {
                bos.flush();
            } catch (Exception exx) {
            }
        }
    }
}
