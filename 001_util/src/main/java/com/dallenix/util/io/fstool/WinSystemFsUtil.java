/*
 * Implements FsUtil on Windows. Filesystem creation runs the format command, and every size query
 * is passed on to UtilArchDep with the same arguments. Resource names are returned unchanged as
 * device names, and resource creation and deletion always throw.
 */
package com.dallenix.util.io.fstool;

public class WinSystemFsUtil implements FsUtil {

    private final static long sizeFactor = 1024L;
    private final static String newFs = "format";


    public void createFs (String resource, String resourceType, String mountOpt) throws java.io.IOException {
        try {
                // For example resource "E:" with type "ntfs" gives "format E: /X /FS:ntfs"; /X
                // makes format dismount the volume first.
                String cmdStr = new java.lang.StringBuffer(newFs).append(" ").append(resource).append(" /X /FS:").append(resourceType).toString();
                // format asks whether to go on and, at the end, for a label (none is given); its
                // output is not used, and is discarded so that it can't fill the pipe.
                java.lang.Process p = new java.lang.ProcessBuilder(com.dallenix.util.string.StringUtils.string2array(cmdStr)).redirectErrorStream(true).redirectOutput(java.lang.ProcessBuilder.Redirect.DISCARD).start();
                // Lines end in CR LF: "Y" answers the prompt to go on, and the empty line gives no
                // label.
                p.getOutputStream().write("Y\r\n\r\n".getBytes());
                p.getOutputStream().close();

                // The process must have exited before exitValue is read, or exitValue throws.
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


    public long getCreatableSize (String resource, String resourceType, String mountOpt) throws java.io.IOException {
        // resourceType is ignored, so any type reports the total size.
        return getTotalSize(resource, mountOpt);
    }


    public String getDefResourceType () {
        return "ntfs";
    }


    public String getDeviceName (String resource) {
        return resource;
    }


    public long getFsFreeSize (String resource, String mountOpt) throws java.io.IOException {
        // mountOpt is passed on unchanged, as it is for the other size queries.
        return com.dallenix.util.archdep.UtilArchDep.windowsGetFsFreeSize(resource, mountOpt);
    }


    public long getFsTotalSize (String resource, String mountOpt) throws java.io.IOException {
        return com.dallenix.util.archdep.UtilArchDep.windowsGetFsTotalSize(resource, mountOpt);
    }


    public long getFsUsedSize (String resource, String mountOpt) throws java.io.IOException {
        return com.dallenix.util.archdep.UtilArchDep.windowsGetFsUsedSize(resource, mountOpt);
    }


    public String getRawDeviceName (String resource) {
        return resource;
    }


    public long getTotalSize (String resource, String mountOpt) throws java.io.IOException {
        return com.dallenix.util.archdep.UtilArchDep.windowsGetTotalSize(resource, mountOpt);
    }

}
