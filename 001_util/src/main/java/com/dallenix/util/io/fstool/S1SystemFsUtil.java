/*
 * Implements FsUtil for plain disk slices by running system tools on the resource path itself.
 * newfs builds a filesystem, "df -k" gives filesystem usage, and prtvtoc gives the slice's size.
 * Resource names are returned unchanged as both device and raw device names. Resource creation and
 * deletion always throw, and creatable size is the slice's total size whatever the type.
 */
package com.dallenix.util.io.fstool;

public class S1SystemFsUtil implements FsUtil {

    private final static String newFs = "/usr/sbin/newfs";
    private final static String prtVtoc = "/usr/sbin/prtvtoc";

    private final static String df_exec = "/usr/bin/df -k";


    /**
     * The resource is used as the device path as it stands; resourceType and mountOpt are ignored.
     */
    public void createFs (String resource, String resourceType, String mountOpt) throws java.io.IOException {
        try {
                // newfs asks for a yes to go on; its output is not used, and is discarded so that it
                // can't fill the pipe.
                java.lang.Process p = new java.lang.ProcessBuilder(com.dallenix.util.string.StringUtils.string2array(new java.lang.StringBuffer(newFs).append(" ").append(resource).toString())).redirectErrorStream(true).redirectOutput(java.lang.ProcessBuilder.Redirect.DISCARD).start();
                p.getOutputStream().write("y\n".getBytes());
                p.getOutputStream().close();

                p.waitFor();

                if (p.exitValue() != 0) {
                    throw new java.io.IOException(new java.lang.StringBuffer("Unable to create a filesystem on the resource \"").append(resource).append("\" because a non-zero error code (").append(p.exitValue()).append(") was returned.").toString());
                }
        }
        catch (java.lang.Exception e) {
            throw new java.io.IOException(e.toString());
        }
    }


    public FsPendingOp createResourceAsync (String resource, java.util.Vector groupList, String resourceType, String mountOpt) throws java.io.IOException {
        throw new java.io.IOException("Unsupported.");
    }


    public void deleteResource (String resource, String mountOpt) throws java.io.IOException {
        throw new java.io.IOException("Unsupported.");
    }


    /**
     * resourceType is ignored, so any type reports the whole slice size.
     */
    public long getCreatableSize (String resource, String resourceType, String mountOpt) throws java.io.IOException {
        return getTotalSize(resource, mountOpt);
    }


    public String getDefResourceType () {
        return "ufs";
    }


    public String getDeviceName (String resource) {
        return resource;
    }


    /**
     * Returns {total, used, free} in bytes from df -k. A line matches when its device equals
     * resource or its mount point equals fsName. A null argument matches no line, and a later
     * match overwrites an earlier one.
     */
    private long[] getDfInfo (String resource, String fsName) throws java.io.IOException {
        try {
                // The single command string is split on whitespace by Runtime.exec.
                java.lang.Process p = java.lang.Runtime.getRuntime().exec(df_exec);
                java.io.BufferedReader br = new java.io.BufferedReader(new java.io.InputStreamReader(p.getInputStream()));

                long[] ans = null;
                // State 0 takes either a full six-token line or a lone device name. State 1 means
                // the last line held only the name, and this line carries its numbers.
                int state = 0;
                java.lang.String pendFs = null;
                
                String line = br.readLine();
                while (line != null) {
                    java.util.StringTokenizer stok = new java.util.StringTokenizer(line);
                    int n = stok.countTokens();

                    switch (state) {
                        case 0:
                            // Numbers are parsed only when a line matches, so a line whose fields
                            // aren't numeric and that doesn't match causes no error.
                            if (n >= 6) {
                                // Results presented on the same line.
                                String resource2 = stok.nextToken().trim();
                                String totalKb = stok.nextToken().trim();
                                String usedKb = stok.nextToken().trim();
                                String freeKb = stok.nextToken().trim();
                                String pctUsed = stok.nextToken().trim();
                                String fsName2 = stok.nextToken().trim();
                                if (((resource == null) ? false : resource2.equals(resource)) || ((fsName == null) ? false : fsName2.equals(fsName))) {
                                    // Kilobytes become bytes: "2000" gives 2048000.
                                    ans = new long[] { Long.parseLong(totalKb)*1024L, Long.parseLong(usedKb)*1024L, Long.parseLong(freeKb)*1024L };
                                }
                            }
                            else if (n == 1) {
                                // Results presented on the next line.
                                pendFs = stok.nextToken().trim();
                                // A line holding only a device name, as when a long name is put on
                                // its own line, is remembered until the next line.
                                state = 1;
                            }
                            break;

                        case 1:
                            // The device comes from pendFs, so five tokens are enough: total,
                            // used, free, percent and mount point.
                            if (n >= 5) {
                                String resource2 = pendFs;
                                String totalKb = stok.nextToken().trim();
                                String usedKb = stok.nextToken().trim();
                                String freeKb = stok.nextToken().trim();
                                String pctUsed = stok.nextToken().trim();
                                String fsName2 = stok.nextToken().trim();
                                if (((resource == null) ? false : resource2.equals(resource)) || ((fsName == null) ? false : fsName2.equals(fsName))) {
                                    ans = new long[] { Long.parseLong(totalKb)*1024L, Long.parseLong(usedKb)*1024L, Long.parseLong(freeKb)*1024L };
                                }
                            }
                            // The state is reset whatever this line held, so a continuation line
                            // with fewer than five tokens is dropped along with the pending name.
                            state = 0;
                            break;
                    }

                    line = br.readLine();
                }

                p.waitFor();

                // The exit code is checked before the match, so a non-zero exit is reported even
                // when a line matched.
                if (p.exitValue() != 0) {
                    throw new java.io.IOException(new java.lang.StringBuffer("Unable to get the size of the resource \"").append(resource).append("\" because a non-zero error code (").append(p.exitValue()).append(") was returned.").toString());
                }
                else if (ans == null) {
                    throw new java.io.IOException(new java.lang.StringBuffer("Unable to get the size of the resource \"").append(resource).append("\" because the information could not be located.").toString());
                }
                else {
                    return ans;
                }
        }
        catch (java.lang.Exception e) {
            throw new java.io.IOException(e.toString());
        }
    }


    public long getFsFreeSize (String resource, String mountOpt) throws java.io.IOException {
        // mountOpt is passed as fsName, so a line also matches when its mount point equals
        // mountOpt; index 2 is free bytes.
        return getDfInfo(resource, mountOpt)[2];
    }


    public long getFsTotalSize (String resource, String mountOpt) throws java.io.IOException {
        // Index 0 is total bytes.
        return getDfInfo(resource, mountOpt)[0];
    }


    public long getFsUsedSize (String resource, String mountOpt) throws java.io.IOException {
        // Index 1 is used bytes.
        return getDfInfo(resource, mountOpt)[1];
    }


    public String getRawDeviceName (String resource) {
        return resource;
    }


    /**
     * Reads the "bytes/sector" header, then the sector count of the partition line for the slice,
     * and multiplies them.
     */
    public long getTotalSize (String resource, String mountOpt) throws java.io.IOException {
        try {
                java.lang.Process p = java.lang.Runtime.getRuntime().exec(new java.lang.StringBuffer(prtVtoc).append(" ").append(resource).toString());
                java.io.BufferedReader br = new java.io.BufferedReader(new java.io.InputStreamReader(p.getInputStream()));

                long bytesPerSector = 0L;
                long totalSector = 0L;

                String line = br.readLine();
                while (line != null) {
                    java.util.StringTokenizer stok = new java.util.StringTokenizer(line);
                    int n = stok.countTokens();

                    // This check runs before the header check on each line, so a partition line is
                    // only looked for on lines after the one that set bytesPerSector. Once
                    // totalSector is set, later lines are ignored. The two checks never share one
                    // line's tokenizer, because one needs bytesPerSector set and the other needs
                    // it unset.
                    if ((bytesPerSector != 0L) && (totalSector == 0L) && (n >= 6)) {
                        // Assumes resource is of the form <lun>s#.
                        String slice = resource.substring(resource.lastIndexOf("s")+1);

                        String part = stok.nextToken();
                        if (part.equals(slice)) {
                            String tag = stok.nextToken();
                            String flag = stok.nextToken();
                            String firstSecStr = stok.nextToken();
                            // The fifth token of the partition line is its sector count.
                            String sectorCountStr = stok.nextToken();
                            totalSector = Long.parseLong(sectorCountStr);
                        }
                    }

                    if ((bytesPerSector == 0L) && (n >= 3)) {
                        String mark = stok.nextToken();
                        // For example "* 512 bytes/sector" sets bytesPerSector to 512.
                        if (mark.equals("*")) {
                            String bytesPerSecStr = stok.nextToken();
                            String marker = stok.nextToken();
                            if (marker.equals("bytes/sector")) {
                                bytesPerSector = Long.parseLong(bytesPerSecStr);
                            }
                        }
                    }

                    line = br.readLine();
                }

                p.waitFor();

                if (p.exitValue() != 0) {
                    throw new java.io.IOException(new java.lang.StringBuffer("Unable to get the size of the resource \"").append(resource).append("\" because a non-zero error code (").append(p.exitValue()).append(") was returned.").toString());
                }
                else if ((bytesPerSector == 0L) || (totalSector == 0L)) {
                    throw new java.io.IOException(new java.lang.StringBuffer("Unable to get the size of the resource \"").append(resource).append("\" because the information could not be located.").toString());
                }
                else {
                    // For example 512 bytes per sector times 1024000 sectors is 524288000 bytes.
                    return bytesPerSector * totalSector;
                }
        }
        catch (java.lang.Exception e) {
            throw new java.io.IOException(e.toString());
        }
    }

}
