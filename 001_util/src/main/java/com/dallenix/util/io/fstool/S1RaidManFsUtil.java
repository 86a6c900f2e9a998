/*
 * Implements FsUtil by running external RAID and filesystem commands and parsing the text they
 * print. A LUN resource is split at its last 'd' and last 's' into a controller and a LUN id,
 * while a group resource is a "<contr>:<drive>,<drive>..." string. Size queries run two commands
 * in order: the first finds the group number whose drive list holds the resource's first drive,
 * and the second reads that group's info line, whose size fields are scaled by 1024*1024. LUN
 * creation is handed back as a pending op, and deletion runs at once; both use the same lock file,
 * tag and timeout. Filesystem usage queries always throw.
 */
package com.dallenix.util.io.fstool;

public class S1RaidManFsUtil implements FsUtil {

    /**
     * Block and raw device directories; getDeviceName and getRawDeviceName put "/" and the
     * resource name after them, and createFs formats the raw path.
     */
    private final static String lunPrefix = "/dev/dsk";
    private final static String lunRawPrefix = "/dev/rdsk";
    /**
     * Create and delete use the same tool with different flags: "-c <contr> -n <id> -l <level> -s
     * <size> -g <drives>" to create, and "-c <contr> -D <id>" to delete.
     */
    private final static String lunCreate = "/usr/lib/osa/bin/raidutil";
    private final static String lunDelete = "/usr/lib/osa/bin/raidutil";
    private final static String lunInfo = "/usr/lib/osa/bin/drivutil";
    private final static String newFs = "/usr/sbin/newfs";

    /**
     * Shared by deleteResource's LockFile and every pending op from createResourceAsync, so both
     * serialise on the same lock file.
     */
    private final String lockFilename;
    private final static String lockTag = "LunExec";
    /**
     * One hour, in milliseconds.
     */
    private final static long lockTimeoutMillis = 1000L * 60L * 60L;

    /**
     * A group-number line from "lunInfo -d" must begin with this token, and its second token must
     * end in ':'; drive tokens are searched from index 2 on.
     */
    private final static String numGroupNumberGroupMarker = "Group";
    private final static int numGroupNumberListStartIndex = 2;
    private final static int numGroupNumberLineMinTokens = 3;
    /**
     * A group-info line from "lunInfo -I" needs at least six tokens: token 0 is the group number,
     * 2 the RAID level, 4 the total size and 5 the remaining size.
     */
    private final static int numGroupInfoValidTokens = 6;
    private final static int numGroupInfoRaidLevelToken = 2;
    private final static int numGroupInfoTotalSizeToken = 4;
    private final static int numGroupInfoRemainingSizeToken = 5;

    /**
     * Sizes in the info lines are multiplied by this to give bytes, and createResourceAsync
     * divides by it, rounding up.
     */
    private final static long numGroupInfoSizeFactor = 1024L * 1024L;


    public S1RaidManFsUtil (String lockFilename) {
        this.lockFilename = lockFilename;
    }


    /**
     * resourceType and mountOpt are ignored; the filesystem goes on the raw device path.
     */
    public void createFs (String resource, String resourceType, String mountOpt) throws java.io.IOException {
        try {
            // newfs asks for a yes to go on; its output is not used, and is discarded so that it
            // can't fill the pipe.
            java.lang.Process p = new java.lang.ProcessBuilder(com.dallenix.util.string.StringUtils.string2array(new java.lang.StringBuffer(newFs).append(" ").append(lunRawPrefix).append("/").append(resource).toString())).redirectErrorStream(true).redirectOutput(java.lang.ProcessBuilder.Redirect.DISCARD).start();
            p.getOutputStream().write("y\n".getBytes());
            p.getOutputStream().close();

            // The process must have exited before exitValue is read, or exitValue throws.
            p.waitFor();

            if (p.exitValue() != 0) {
                throw new java.io.IOException(new java.lang.StringBuffer("Unable to create a filesystem on the resource \"").append(resource).append("\" because a non-zero error code (").append(p.exitValue()).append(") was returned.").toString());
            }
        }
        catch (java.lang.Exception e) {
            // Every failure, including the non-zero exit just above, is rewrapped from its
            // toString, so the message gains the exception class name as a prefix and the cause is
            // dropped.
            throw new java.io.IOException(e.toString());
        }
    }


    /**
     * Only types starting with "Raid" are accepted, and only the first element of groupList is
     * used; it must be an S1RaidManFsComponent, or the cast throws.
     */
    public FsPendingOp createResourceAsync (String resource, java.util.Vector groupList, String resourceType, String mountOpt) throws java.io.IOException {
        if (resourceType.startsWith("Raid")) {
            S1RaidManFsComponent group = (S1RaidManFsComponent) groupList.get(0);

            // For example "c1t5d3s0" gives controller "c1t5d0" and LUN id "3".
            String lunContr = lunRes2lunContr(resource);
            String lunId = lunRes2lunId(resource);
            // For example "Raid5" gives level "5".
            String level = resourceType.substring(4);        // assumes "Raid<level>";
            // Rounds up to whole 1024*1024 units: a size of 1 gives 1, and 1048577 gives 2.
            long mb = (group.size+(numGroupInfoSizeFactor-1L))/numGroupInfoSizeFactor;
            // Takes the text after the group string's last ':', so "c1:12,13" gives "12,13".
            String groupList2 = groupRes2groupDrList(group.groupListStr);

            // The command is not run here; it goes into the pending op with the same lock file,
            // tag and timeout that deleteResource uses.
            return new S1RaidManFsPendingOp(new java.lang.StringBuffer(lunCreate).append(" -c ").append(lunContr).append(" -n ").append(lunId).append(" -l ").append(level).append(" -s ").append(mb).append(" -g ").append(groupList2).toString(), lockFilename, lockTag, lockTimeoutMillis);
        }
        else throw new java.io.IOException(new java.lang.StringBuffer("Attempted to create resource \"").append(resource).append("\" of unknown type \"").append(resourceType).append("\".").toString());
    }


    public void deleteResource (String resource, String mountOpt) throws java.io.IOException {
        try {
            String lunContr = lunRes2lunContr(resource);
            String lunId = lunRes2lunId(resource);

            java.lang.Runtime rt = java.lang.Runtime.getRuntime();

            // The undo log is committed in the outer finally, so it is committed whether the lock,
            // the command or the exit check fails.
            com.dallenix.util.io.LocalUndoLog undoLog = new com.dallenix.util.io.LocalUndoLog("S1RaidManFsUtil");
            try {
                com.dallenix.util.io.LockFile lockFile = new com.dallenix.util.io.LockFile(lockTag, lockFilename, undoLog);
                lockFile.acquireTimeOut(lockTimeoutMillis);

                try {
                    java.lang.Process p = rt.exec(com.dallenix.util.string.StringUtils.string2array(new java.lang.StringBuffer(lunDelete).append(" -c ").append(lunContr).append(" -D ").append(lunId).toString()));
                    p.waitFor();

                    if (p.exitValue() != 0) {
                        throw new java.io.IOException(new java.lang.StringBuffer("Unable to delete the resource \"").append(resource).append("\" because a non-zero error code (").append(p.exitValue()).append(") was returned.").toString());
                    }
                }
                finally {
                    // Released in a finally, so a failed or throwing delete does not leave the
                    // lock held.
                    lockFile.release();
                }
            }
            finally {
                undoLog.commit();
            }
        }
        catch (java.lang.Exception e) {
            throw new java.io.IOException(e.toString());
        }
    }


    /**
     * resource is a group resource. For example, if token 2 is "5" and token 5 is "100", then
     * "Raid5" gives 100*1048576 = 104857600 bytes and "Raid1" gives 0.
     */
    public long getCreatableSize (String resource, String resourceType, String mountOpt) throws java.io.IOException {
        try {
            String groupNum = getGroupNumberStr(resource);
            String[] token = getGroupInfoStr(resource, groupNum);

            String actualResourceType = new StringBuffer("Raid").append(token[numGroupInfoRaidLevelToken]).toString();

            if (actualResourceType.equals(resourceType)) {
                return Long.parseLong(token[numGroupInfoRemainingSizeToken]) * numGroupInfoSizeFactor;
            }
            else return 0;
        }
        catch (java.lang.Exception e) {
            throw new java.io.IOException(e.toString());
        }
    }


    public String getDefResourceType () {
        return "ufs";
    }


    public String getDeviceName (String resource) {
        return new StringBuffer(lunPrefix).append("/").append(resource).toString();
    }


    public long getFsFreeSize (String resource, String mountOpt) throws java.io.IOException {
        throw new java.io.IOException("Unsupported");
    }


    public long getFsTotalSize (String resource, String mountOpt) throws java.io.IOException {
        throw new java.io.IOException("Unsupported");
    }


    public long getFsUsedSize (String resource, String mountOpt) throws java.io.IOException {
        throw new java.io.IOException("Unsupported");
    }


    /**
     * Returns the tokens of the first line of "lunInfo -I <contr>" that has at least six tokens
     * and whose first token equals groupNum; reading stops after that line.
     */
    private String[] getGroupInfoStr (String resource, String groupNum) throws java.io.IOException {
        try {
            boolean allDone = false;
            String[] ans = null;

            String groupContr = groupRes2groupContr(resource);

            java.lang.Process p = java.lang.Runtime.getRuntime().exec(com.dallenix.util.string.StringUtils.string2array(new StringBuffer(lunInfo).append(" -I ").append(groupContr).toString()));
            java.io.BufferedReader br = new java.io.BufferedReader(new java.io.InputStreamReader(p.getInputStream()));

            String line = br.readLine();
            while ((line != null) && (!allDone)) {
                String[] token = com.dallenix.util.string.StringUtils.string2array(line.trim());
                if ((token.length >= numGroupInfoValidTokens) && token[0].equals(groupNum)) {
                    allDone = true;
                    ans = token;
                }

                line = br.readLine();
            }

            // The exit code is checked before the match, so a non-zero exit is reported even when
            // a line matched.
            p.waitFor();

            if (p.exitValue() != 0) {
                throw new java.io.IOException(new java.lang.StringBuffer("Unable to find the group info from \"").append(groupNum).append("\" because a non-zero error code (").append(p.exitValue()).append(") was returned.").toString());
            }
            else if (allDone) {
                return ans;
            }
            else {
                throw new java.io.IOException(new java.lang.StringBuffer("Unable to find the group info from \"").append(groupNum).append("\".").toString());
            }
        }
        catch (java.lang.Exception e) {
            throw new java.io.IOException(e.toString());
        }
    }


    /**
     * Finds the group whose "Group N:" line lists the first drive of the resource, and returns N
     * without its colon.
     */
    private String getGroupNumberStr (String resource) throws java.io.IOException {
        try {
            boolean allDone = false;
            String ans = null;

            String groupContr = groupRes2groupContr(resource);
            String groupList = groupRes2groupDrList(resource);

            java.lang.Process p = java.lang.Runtime.getRuntime().exec(com.dallenix.util.string.StringUtils.string2array(new StringBuffer(lunInfo).append(" -d ").append(groupContr).toString()));
            java.io.BufferedReader br = new java.io.BufferedReader(new java.io.InputStreamReader(p.getInputStream()));

            // For example "c1:12,13" gives controller "c1" and drives ["12","13"].
            String[] matchDr = com.dallenix.util.string.StringUtils.string2array(groupList.replace(',', ' '));        // assumes resource is of the form <contr>:<drive>,<drive>...
            String dr2 = matchDr[0];    // only the first disc drive is matched
            // Builds the token form the listing uses, from the drive's first two characters: "12"
            // becomes "[1,2];". A drive shorter than two characters throws, and the catch rewraps
            // that as an IOException.
            String dr3 = "[" + dr2.charAt(0) + "," + dr2.charAt(1) + "];";

            String line = br.readLine();
            while ((line != null) && (!allDone)) {
                String[] token = com.dallenix.util.string.StringUtils.string2array(line.trim());
                // For example the line "Group 3: [1,2]; [1,3];" passes this test, and its token
                // "[1,2];" then matches.
                if ((token.length >= numGroupNumberLineMinTokens) && (token[0].equals(numGroupNumberGroupMarker)) && (token[1].charAt(token[1].length()-1) == ':')) {
                    int i = numGroupNumberListStartIndex;
                    while ((i < token.length) && (!allDone)) {
                        if (dr3.equals(token[i])) {
                            allDone = true;
                            ans = token[1];
                            // Strips the trailing ':' so that "3:" becomes "3", the value
                            // getGroupInfoStr compares with token 0.
                            ans = ans.substring(0, ans.length()-1);
                        }
                        i = i + 1;
                    }
                }

                line = br.readLine();
            }

            p.waitFor();

            if (p.exitValue() != 0) {
                throw new java.io.IOException(new java.lang.StringBuffer("Unable to find the group info from \"").append(groupList).append("\" because a non-zero error code (").append(p.exitValue()).append(") was returned.").toString());
            }
            else if (allDone) {
                return ans;
            }
            else {
                throw new java.io.IOException(new java.lang.StringBuffer("Unable to find the group number from \"").append(groupList).append("\".").toString());
            }
        }
        catch (java.lang.Exception e) {
            throw new java.io.IOException(e.toString());
        }
    }


    public String getRawDeviceName (String resource) {
        return new StringBuffer(lunRawPrefix).append("/").append(resource).toString();
    }


    /**
     * Unlike getCreatableSize, the group's RAID level is not checked; token 4 times 1048576 is
     * returned as is.
     */
    public long getTotalSize (String resource, String mountOpt) throws java.io.IOException {
        try {
            String groupNum = getGroupNumberStr(resource);
            String[] token = getGroupInfoStr(resource, groupNum);

            return Long.parseLong(token[numGroupInfoTotalSizeToken]) * numGroupInfoSizeFactor;
        }
        catch (java.lang.Exception e) {
            throw new java.io.IOException(e.toString());
        }
    }


    /**
     * Text before the last ':'. With no ':' at all, lastIndexOf gives -1 and substring throws.
     */
    private static String groupRes2groupContr (String groupRes) {
        return groupRes.substring(0, groupRes.lastIndexOf(':'));
    }


    /**
     * Text after the last ':'. With no ':' at all, the whole string is returned.
     */
    private static String groupRes2groupDrList (String groupRes) {
        return groupRes.substring(groupRes.lastIndexOf(':')+1);
    }


    /**
     * Replaces everything from the last 'd' onward with "d0"; a name with no 'd' throws.
     */
    private static String lunRes2lunContr (String lunRes) {
        return new java.lang.StringBuffer(lunRes.substring(0, lunRes.lastIndexOf('d'))).append("d0").toString();
    }


    /**
     * The last 's' must come after the last 'd', or substring throws; "c1t5d3s0" gives "3".
     */
    private static String lunRes2lunId (String lunRes) {
        return lunRes.substring(lunRes.lastIndexOf('d')+1, lunRes.lastIndexOf('s'));
    }

}
