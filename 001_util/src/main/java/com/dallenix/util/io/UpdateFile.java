/*
 * Rewrites a text file line by line and keeps a log from which an interrupted rewrite can be
 * recovered. The constructor takes the writer lock, opens the file for reading and a "#" copy for
 * writing, and logs the three paths. The caller loops on readLine until it returns "" and passes
 * each line to keep or change to write. It then calls close to swap the copy in, or
 * closeAndDiscard to leave the original untouched; either one releases the writer lock. cleanup
 * reads the log later to restore an original left renamed by an interrupted swap and to delete
 * lock files.
 */
package com.dallenix.util.io;

import com.dallenix.util.string.qparser.Backslashizer;
import com.dallenix.util.string.qparser.QuotedTokenParser;
import com.dallenix.util.string.qparser.SimpleQuotedTokenParser;
import com.dallenix.util.string.qparser.TokenParseException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Rewrites a file into a temporary copy ("#" suffix) and swaps it in on
 * close, keeping the old contents as a "~" backup. Access is guarded by
 * a writer lock and a reader lock file.
 */
public class UpdateFile {
    /**
     * Set at the end of init and cleared first in either close method, so later calls, including
     * the one from finalize, do nothing.
     */
    private boolean isOpen;
    private final static int bufferSize = 4096;
    private LocalLogWriter logger;
    private String stringEncoding;
    private final static String defaultStringEncoding = "UTF8";
    /**
     * Read window over the original: bufferLimit holds the byte count of the last read, or -1 at
     * end of file, and bufferWalker the next unread index.
     */
    private byte[] buffer;
    private int bufferLimit;
    private int bufferWalker;
    private File file;
    private File saveFile;
    private File newFile;
    private FileInputStream fileStream;
    private FileOutputStream newFileStream;
    /**
     * wlock is held from init until either close; rlock is held only around the two renames in
     * close.
     */
    private LockFile wlock;
    private LockFile rlock;

    public UpdateFile(String filename) throws FileNotFoundException, IOException {
        init(filename, null, defaultStringEncoding);
    }

    public UpdateFile(String filename, LocalLogWriter logger) throws FileNotFoundException, IOException {
        init(filename, logger, defaultStringEncoding);
    }

    public UpdateFile(String filename, LocalLogWriter logger, String stringEncoding) throws FileNotFoundException, IOException {
        init(filename, logger, stringEncoding);
    }

    /* Restores originals left behind by interrupted swaps and removes stale lock files named in the log */
    public static void cleanup(long olderThan, String logfile) {
        // The log is read as one flat stream of tokens. Records are recognised by a leading
        // "UpdateFile" or "LockFile" token, and all other tokens are skipped.
        QuotedTokenParser logParser = new SimpleQuotedTokenParser(logfile);
        try {
            String token;

            // A TokenParseException ends the scan quietly, and anything already done for earlier
            // records stays done.
            token = logParser.nextToken();
            while (token != null) {
                if (token.equals("UpdateFile")) {
                    String tokenId;
                    String originalFilename;
                    String backupFilename;
                    String newFilename;

                    tokenId = logParser.nextToken();
                    // A Create record holds the original, backup and new paths in that order; the
                    // third is read only to step past it.
                    if ((tokenId != null) && tokenId.equals("Create")) {
                        originalFilename = logParser.nextToken();
                        backupFilename = logParser.nextToken();
                        newFilename = logParser.nextToken();
                        if (originalFilename != null && backupFilename != null) {
                            File originalFile = new File(originalFilename);
                            File backupFile = new File(backupFilename);
                            try {
                                // The original is missing while its backup exists when close
                                // stopped between its two renames, so renaming the backup back
                                // restores the old contents. Errors are ignored so the remaining
                                // records are still handled.
                                if ((!originalFile.exists()) && backupFile.exists()) {
                                    backupFile.renameTo(originalFile);
                                }
                            } catch (Exception e) {
                            }
                        }
                    }
                } else if (token.equals("LockFile")) {
                    String tokenId;
                    String writeLock;
                    tokenId = logParser.nextToken();
                    if ((tokenId != null) && tokenId.equals("Define")) {
                        writeLock = logParser.nextToken();
                        if (writeLock != null) {
                            try {
                                File writeLockFile = new File(writeLock);
                                writeLockFile.delete();
                            } catch (Exception e) {
                            }
                        }
                    }
                }
                token = logParser.nextToken();
            }
        } catch (TokenParseException tpe) {
        }
    }

    /**
     * Commits the rewrite: the original becomes the "~" backup and the "#" file takes its name; a
     * rename that fails throws IOException. Calling this again, or after closeAndDiscard, does
     * nothing.
     */
    public void close() throws IOException {
        if (isOpen) {
            try {
                // Cleared before anything can throw, so a failed close is not retried later, not
                // even by finalize.
                isOpen = false;
                fileStream.close();
                newFileStream.close();
                try {
                    // Both renames happen while the reader lock is held; between them, nothing
                    // exists under the file's own name.
                    rlock.acquire();
                } catch (FileLockFailedException lfe) {
                    throw new IOException("File lock timed out (W2)");
                }
                try {
                    // After this rename the old contents exist only as the "~" file. The SwapRem
                    // record lets cleanup rename it back if the process stops before the next
                    // rename.
                    if (!file.renameTo(saveFile)) {
                        throw new IOException("Unable to rename " + file + " to " + saveFile);
                    }
                    if (logger != null) {
                        logger.log("UpdateFile SwapRem " + toString());
                    }
                    if (!newFile.renameTo(file)) {
                        throw new IOException("Unable to rename " + newFile + " to " + file);
                    }
                    if (logger != null) {
                        logger.log("UpdateFile SwapDone " + toString());
                    }
                } finally {
                    try {
                        rlock.release();
                    } catch (FileLockFailedException lfe) {
                    }
                }
            } finally {
                try {
                    wlock.release();
                } catch (FileLockFailedException lfe) {
                }
            }
        }
    }

    /**
     * Closes both streams and frees the writer lock without any rename. The original keeps its
     * contents, and the "#" copy stays on disk until the next init deletes it.
     */
    public void closeAndDiscard() throws IOException {
        if (isOpen) {
            try {
                isOpen = false;
                fileStream.close();
                newFileStream.close();
            } finally {
                try {
                    wlock.release();
                } catch (FileLockFailedException lfe) {
                }
            }
        }
    }

    /**
     * An object still open when it is garbage-collected is committed rather than discarded, and
     * I/O errors from that close are dropped.
     */
    protected void finalize() throws Throwable {
        try {
            close();
        } catch (IOException ex) {
        }
        super.finalize();
    }

    public String getStringEncoding() {
        return stringEncoding;
    }

    /**
     * The writer lock is taken before any file is touched, so only one updater works on a file at
     * a time. Any failure after that closes the opened input and releases the lock before
     * rethrowing, and non-I/O errors are rethrown as IOException.
     */
    private void init(String filename, LocalLogWriter logger, String stringEncoding) throws FileNotFoundException, IOException {
        this.stringEncoding = stringEncoding;

        // The backup and the copy sit beside the file: for "/etc/smb.conf" they are
        // "/etc/smb.conf~" and "/etc/smb.conf#".
        String saveFilename = filename + "~";
        String newFilename = filename + "#";

        this.logger = logger;

        if (this.logger != null) {
            this.logger.log("UpdateFile Define " + toString());
        }

        wlock = new LockFile("Writer", filename, this.logger);
        try {
            wlock.acquire();
        } catch (FileLockFailedException lfe) {
            throw new IOException("File lock timed out (W1)");
        }
        try {
            rlock = new LockFile("ReaderOpen", filename, this.logger);

            file = new File(filename);
            // A missing original throws FileNotFoundException here, which releases the lock, so
            // only existing files can be rewritten.
            fileStream = new FileInputStream(file);

            saveFile = new File(saveFilename);
            // The stale backup is removed so that the later rename onto this name meets no
            // existing target, which File.renameTo may refuse on some platforms.
            if (saveFile.exists()) {
                saveFile.delete();
            }

            newFile = new File(newFilename);
            if (newFile.exists()) {
                newFile.delete();
            }
            newFileStream = new FileOutputStream(newFile);

            if (this.logger != null) {
                // Each path is quoted and backslash-escaped so that cleanup's token parser reads
                // it as a single token even when it contains spaces. The record is synced before
                // any data is copied.
                this.logger.log("UpdateFile Create \"" +
                        Backslashizer.addEscapeBackslashes(file.getAbsolutePath(), null, true) +
                        "\" \"" + Backslashizer.addEscapeBackslashes(saveFile.getAbsolutePath(), null, true) +
                        "\" \"" + Backslashizer.addEscapeBackslashes(newFile.getAbsolutePath(), null, true) + "\" " +
                        toString());
                this.logger.sync();
            }

            buffer = new byte[bufferSize];
            bufferLimit = 0;
            bufferWalker = 0;

            // Set last, so if anything above throws, both close methods do nothing.
            isOpen = true;
        } catch (IOException ioe) {
            // On failure the input is closed and the writer lock released; a "#" file that was
            // already created stays on disk.
            try {
                if (fileStream != null) {
                    fileStream.close();
                }
            } catch (IOException e2) {
            }
            try {
                wlock.release();
            } catch (FileLockFailedException lfe) {
            }
            throw ioe;
        } catch (Exception e) {
            try {
                if (fileStream != null) {
                    fileStream.close();
                }
            } catch (IOException e2) {
            }
            try {
                wlock.release();
            } catch (FileLockFailedException lfe) {
            }
            throw new IOException(e.toString());
        }
    }

    /**
     * Demonstration: prefixes each line of test.txt with "+", commits the undo log and swaps the
     * result in; I/O errors are swallowed.
     */
    static void main(String[] args) {
        try {
            LocalUndoLog undo = new LocalUndoLog("rf");

            UpdateFile updateFile = new UpdateFile("test.txt", undo);

            try {
                String aLine = updateFile.readLine();

                while (!aLine.equals("")) {
                    System.out.println("Read: " + aLine);
                    String newLine = "+" + aLine;
                    updateFile.write(newLine);
                    System.out.println("Write: " + newLine);
                    aLine = updateFile.readLine();
                }
            } catch (IOException ioe) {
            } finally {
                undo.commit();
                updateFile.close();
            }

        } catch (IOException ioe) {
        }
    }

    /**
     * Returns the next line with its "\n" kept, and the last line without one if the file lacks a
     * final newline. It returns "" only at end of file, because every other call reads at least
     * one byte. For the file "ab\ncd" the calls return "ab\n", then "cd", then "". Bytes are
     * compared with '\n' one at a time, which suits UTF-8 because its multibyte sequences never
     * contain that byte.
     */
    public String readLine() throws IOException {
        /* Read until \n (or EOF) */
        int startPtr = 0;
        boolean qeof = false;
        ByteArrayOutputStream retval = new ByteArrayOutputStream();

        do {
            // The buffer is refilled only when the window is used up; a -1 from read ends the loop
            // with whatever was gathered.
            if (bufferWalker >= bufferLimit) {
                bufferLimit = fileStream.read(buffer);
                bufferWalker = 0;
            }
            if (bufferLimit >= 0) {
                startPtr = bufferWalker;
                while ((bufferWalker < bufferLimit) && (!qeof)) {
                    if ((char) buffer[bufferWalker++] == '\n') {
                        qeof = true;
                    }
                }
                // A line longer than the remaining buffer is gathered over several buffer fills
                // and decoded once, so a character split between two fills stays whole.
                retval.write(buffer, startPtr, bufferWalker - startPtr);
            }
        } while ((!qeof) && (bufferLimit != -1));

        return new String(retval.toByteArray(), getStringEncoding());
    }

    /**
     * Writes exactly the given text in the file's encoding and adds no newline, so a line from
     * readLine can be passed on unchanged.
     */
    public void write(String str) throws IOException {
        newFileStream.write(str.getBytes(getStringEncoding()));
    }
}
