/*
 * Adds, widens, narrows or removes one share section in the Samba config file. writeExportEntry
 * rewrites the file through UpdateFile, copying every line except those of the section whose
 * header matches mangleSambaName(path) and picking up that section's old hosts allow list. It then
 * merges the given hosts into that list, or subtracts them from it, and appends a rebuilt section
 * at the end through writeSambaEntry.
 */
package com.dallenix.util.io;

import com.dallenix.util.string.StringUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class SambaTools {
    private final static String sambaConfigFile = "/etc/smb.conf";

    /**
     * Slashes become underscores, one leading underscore is dropped, and only the last eight
     * characters are kept: "/srv/data/public" becomes "srv_data_public" and then "a_public". Paths
     * that end in the same eight characters share one section.
     */
    public static String mangleSambaName(String name) {
        String nex = name.replace('/', '_');
        if (nex.charAt(0) == '_') {
            nex = nex.substring(1);
        }
        if (nex.length() > 8) {
            nex = nex.substring(nex.length() - 8);
        }
        return nex;
    }

    public static void writeExportEntry(String path, String guestName, String[] hosts, LocalUndoLog undoLog, boolean subtract) throws IOException, FileNotFoundException {
        boolean wholeEntry = false;
        String sambaName = mangleSambaName(path);

        boolean failed = false;
        UpdateFile updateFile = new UpdateFile(sambaConfigFile, undoLog);
        try {
            String[] oldHosts = new String[] { };
            try {
                String line = updateFile.readLine();
                boolean inEntry = false;
                while (!line.equals("")) {
                    if (!inEntry) {
                        // readLine keeps the trailing newline, so the header is compared with "\n"
                        // appended; a header followed by spaces is not matched.
                        if (line.equals("[" + sambaName + "]\n")) {
                            oldHosts = new String[] { };
                            inEntry = true;
                        } else {
                            updateFile.write(line);
                        }
                    } else {
                        wholeEntry = true;
                        // The next header ends the matched section and is copied; the matched
                        // section's own lines are never written, since it is rebuilt at the end.
                        if (line.substring(0, 1).equals("[")) {
                            inEntry = false;
                            updateFile.write(line);
                        }
                        if (inEntry) {
                            if (line.startsWith("hosts allow = ")) {
                                // 14 is the length of "hosts allow = ", so the rest of the line is
                                // the old list.
                                oldHosts = StringUtils.string2array(line.substring(14));
                            }
                        }
                    }
                    line = updateFile.readLine();
                }
            } catch (IOException ioe) {
                failed = true;
                throw ioe;
            }
            // Subtracting can leave an empty list, and writeSambaEntry then writes nothing, so the
            // section drops out of the file.
            if (wholeEntry) {
                String oldHostsString;
                if (subtract) {
                    oldHostsString = StringUtils.array2string(StringUtils.stringArraySubtract(oldHosts, hosts), ' ');
                } else {
                    oldHostsString = StringUtils.array2string(StringUtils.stringArrayUnion(oldHosts, hosts), ' ');
                }
                writeSambaEntry(updateFile, sambaName, guestName, oldHostsString, path);
            } else if (!subtract) {
                // With subtract and no entry there is nothing to remove from, so no entry is written.
                writeSambaEntry(updateFile, sambaName, guestName, StringUtils.array2string(hosts, ' '), path);
            }
        } finally {
            // A read failure leaves the original file as it was and does not swap in the partly
            // written copy.
            if (failed) {
                updateFile.closeAndDiscard();
            } else {
                updateFile.close();
            }
        }
    }

    private static void writeSambaEntry(UpdateFile updateFile, String sambaName, String guestAccount, String allowedHosts, String path) throws IOException {
        /* An entry without allowed hosts is left out entirely */
        if (!allowedHosts.equals("")) {
            updateFile.write("[" + sambaName + "]\n");
            updateFile.write("hosts allow = " + allowedHosts + "\n");
            updateFile.write("comment = " + sambaName + "\n");
            updateFile.write("path = " + path + "\n");
            updateFile.write("public = no\n");
            updateFile.write("browseable = no\n");
            updateFile.write("writable = yes\n");
            updateFile.write("printable = no\n");
            updateFile.write("read only = no\n");
            updateFile.write("guest ok = yes\n");
            updateFile.write("guest only = yes\n");
            updateFile.write("guest account = " + guestAccount + "\n");
            updateFile.write("create mask = 0777\n");
        }
    }
}
