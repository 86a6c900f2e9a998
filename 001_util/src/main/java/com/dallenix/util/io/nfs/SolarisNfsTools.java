package com.dallenix.util.io.nfs;

import com.dallenix.util.io.FileLockFailedException;
import com.dallenix.util.io.LocalUndoLog;
import com.dallenix.util.io.LockFile;
import com.dallenix.util.io.UpdateFile;
import com.dallenix.util.string.StringUtils;

import java.io.File;
import java.io.IOException;
import java.util.StringTokenizer;

/**
 * Solaris NFS sharing implementation of the <code>NfsTools</code> interface.
 *
 * @see     NfsTools
 */
public class SolarisNfsTools implements NfsTools {

  private static final String defaultNfsShareFile = "/etc/dfs/dfstab";
  private static final String shareCmd            = "/usr/sbin/share";
  private static final String unshareCmd          = "/usr/sbin/unshare";
  private static final String shareAllCmd         = "/usr/sbin/shareall";

  private String nfsShareFile;

  /**
   * Constructor.
   * The default NFS share control file location is used. 
   */
  public SolarisNfsTools() {
    this.nfsShareFile = this.defaultNfsShareFile;
  }

  /**
   * Constructor.
   * @param nfsShareFile  location of the NFS control file  
   */
  public SolarisNfsTools(String nfsShareFile) {
    this.nfsShareFile = nfsShareFile;
  }

  /**
   * 
   * Adds a client machine name to a Solaris share options string.  
   *
   * @param opsStr         Solaris share options string
   * @param machineName    client machine name to add
   * @param sharingROFlag  true if sharing read-only, false if read-write
   */
  private static String addMachineToOpts(String opsStr, String machineName, boolean sharingROFlag) {
    String retStr = "",
           tmpStr;
    StringTokenizer t = new StringTokenizer(opsStr, ",");
    boolean firstToken = true,
            addedSucc  = false;
    String recStr = sharingROFlag ? "ro" : "rw";

    machineName = mangleIpAddr(machineName);

    while (t.hasMoreTokens()) {
      tmpStr = t.nextToken();

      if (! firstToken) {
        retStr += ",";
      }

      if (tmpStr.startsWith(recStr + "=")) {
	retStr += tmpStr.substring(0, recStr.length() + 1)
                  + machineName
		  + ":"
		  + tmpStr.substring(recStr.length() + 1);
	addedSucc = true;
      } else {
	retStr += tmpStr;
      }

      firstToken = false;
    }

    if (! addedSucc) {
      if (! firstToken) {
        retStr += ",";
      }

      retStr += recStr + "=" + machineName;
    }

    return retStr;
  }

  /**
   * Checks if a share options string contains a specified option string.  
   *
   * @param opsStr  share options string
   * @param opStr   option string
   */
  private static boolean containsOpt(String opsStr, String opStr) {
    StringTokenizer t = new StringTokenizer(opsStr, ",");
    String tmpStr;

    while (t.hasMoreTokens()) {
      tmpStr = t.nextToken();

      if (tmpStr.equals(opStr) || tmpStr.startsWith(opStr + "=")) {
	return true;
      }

    }

    return false;
  }

  /**
   * Checks if a share options string contains the 'ro' option.  
   *
   * @param opsStr  share options string
   */
  private static boolean containsRoOpt(String opsStr) {
    return containsOpt(opsStr, "ro");
  }

  /**
   * Checks if a share options string contains the 'rw' option.  
   *
   * @param opsStr  share options string
   */
  private static boolean containsRwOpt(String opsStr) {
    return containsOpt(opsStr, "rw");
  }

  /**
   * 
   * Deletes a client machine name from a Solaris share options string.  
   *
   * @param opsStr         Solaris share options string
   * @param machineName    client machine name to delete
   * @param sharingROFlag  true if sharing read-only, false if read-write
   */
  private static String deleteMachineFromOpts(String opsStr, String machineName, boolean sharingROFlag) {
    String retStr = "",
           tmpStr;
    StringTokenizer t = new StringTokenizer(opsStr, ",");
    boolean firstToken = true;
    String recStr = sharingROFlag ? "ro" : "rw";

    machineName = mangleIpAddr(machineName);

    while (t.hasMoreTokens()) {
      tmpStr = t.nextToken();

      if (tmpStr.startsWith(recStr + "=")) {
	String opVal = tmpStr.substring(recStr.length() + 1),
                retVal = "";
	StringTokenizer t2 = new StringTokenizer(opVal, ":");
	String tmp2Str;
	boolean foundOne        = false,
                firstInnerToken = true;

	while (t2.hasMoreTokens()) {
	  tmp2Str = t2.nextToken();

	  if (! (tmp2Str.equals(machineName) && ! foundOne)) {

	    if (! firstInnerToken) {
	      retVal += ":";
            }

	    retVal += tmp2Str;
	    firstInnerToken = false;
	  } else {
            foundOne = true;
          }

	}

	// the option is dropped entirely when no machine is left in it
	if (! firstInnerToken) {

	  if (! firstToken) {
            retStr += ",";
          }

	  retStr += recStr + "=" + retVal;
	  firstToken = false;
	}

      } else {

	if (! firstToken) {
          retStr += ",";
        }

	retStr += tmpStr;
	firstToken = false;
      }

    }

    return retStr;
  }

  /**
   * Returns the NFS share control file marker line for a specified path.  
   *
   * @param path  path prefacing the marker line
   */
  private static String getMarkerLine(String path) {
    return "# SolarisNfsTools " + path + "\n";
  }

  /**
   * Turns a dotted IPv4 address into the "@address/32" form; other names are returned unchanged.
   * @param ipAddr  IP address to mangle  
   */
  private static String mangleIpAddr(String ipAddr) {
    String retVal = ipAddr;

    if (ipAddr.length() > 0) {
      boolean allNums = true;
      StringTokenizer t = new StringTokenizer(ipAddr, ".");
      int count = 0;

      while (t.hasMoreTokens()) {
	String nextTok = t.nextToken();
	int val;

	count ++;

	try {
	  val = (new Integer(nextTok)).intValue();

	  if (! (val >= 0 && val <= 255)) {
	    allNums = false;
	  }

	}
	catch (Exception e) {
	  allNums = false;
	}

      }

      if (allNums && count == 4) {
	retVal = "@" + ipAddr + "/32";
      }
    }

    return retVal;
  }

  /**
   * Removes a specified option, with or without a value, from a share options string. 
   *
   * @param opsStr  share options string
   * @param opStr   option string
   */
  private static String removeOpt(String opsStr, String opStr) {
    StringTokenizer t = new StringTokenizer(opsStr, ",");
    String tmpStr,
           retStr = "";
    boolean firstToken = true;

    while (t.hasMoreTokens()) {
      tmpStr = t.nextToken();

      if (! (tmpStr.equals(opStr) || tmpStr.startsWith(opStr + "="))) {

	if (! firstToken) {
          retStr += ",";
        }

	retStr += tmpStr;
	firstToken = false;
      }

    }

    return retStr;
  }

  /**
   * Removes a share entry for a specified path and client.  
   *
   * @param path    path to remove sharing for
   * @param client  client to removing sharing for
   * @see  #unshare
   * @see  #share
   */
  public void removeShare(String path, String client) throws ShareException {
    LocalUndoLog undoLog = new LocalUndoLog("SolarisNfsTools");

    try {
      UpdateFile shareFile = new UpdateFile(nfsShareFile, undoLog);
      boolean error = false;

      try {
	String expecting = getMarkerLine(path),
               readStr = "",
               skippedLine = null;
	final int SKIP_READ = 0,
                  SKIP_SKIP = 1;
	int mode = SKIP_READ;

        undoLog.log("SolarisNfsTools UnshFileAtt " + toString() + " Exp=\""
                    + expecting.substring(0, expecting.length()) + "\" ExpFile="
                    + nfsShareFile);
	readStr = shareFile.readLine();

	while (! readStr.equals("")) {

	  switch (mode) {
	    case SKIP_READ:

	      if (readStr.equals(expecting)) {
		mode = SKIP_SKIP;
	      } else {
                shareFile.write(readStr);
              }

	      break;

	    case SKIP_SKIP:
	      skippedLine = readStr;
	      mode = SKIP_READ;
	      break;
	  }

	  readStr = shareFile.readLine();
	}

	if (skippedLine != null) {
	  unshare_raw(path, client);
        }

        undoLog.log("SolarisNfsTools UnshFileSucc " + toString());
      } catch (Exception e) {
	error = true;
	throw e;
      } finally {

	if (error) {
	  shareFile.closeAndDiscard();
        } else {
          shareFile.close();
        }

      }

      LockFile lockFile = new LockFile("ReaderOpen", nfsShareFile, undoLog);

      try {
	lockFile.acquire();
      } catch (FileLockFailedException fe) {
	throw new IOException("Lock acquire timed out because " + fe);
      }

      try {
	shareall_raw();
      } finally {

	try {
	  lockFile.release();
	} catch (FileLockFailedException e) {
        }

      }

    } catch (Exception e) {
      throw new ShareException(e.toString());
    } finally {
      undoLog.commit();
    }

  }

  /**
   * Add or modify an existing a share entry for a specified path and client.
   *
   * @param path    path to share
   * @param client  client which has permission to view path
   * @param opts    file opts 
   * @see  #unshare
   * @see  #share
   */
  public void share(String path, String client, String opts) throws ShareException {
    LocalUndoLog undoLog = new LocalUndoLog("SolarisNfsTools");

    try {
      File dir = new File(path);

      if (! dir.exists() || ! dir.isDirectory()) {
        throw new ShareException("The path \"" + path + "\" could not be shared "
                                 + "because it does not exist or is not a directory.");
      }

      // The share file is a shell script that shareall runs, so its share line takes only
      // characters that the shell reads as they are.
      if (! (path + "," + client + "," + opts).matches("[\\p{L}\\p{N}_@/.,:=+-]*")) {
        throw new ShareException("The path \"" + path + "\" could not be shared for \"" + client
                                 + "\" because the path, client or options hold a character that the share file can't take.");
      }

      UpdateFile shareFile = new UpdateFile(nfsShareFile, undoLog);
      boolean error = false;

      try {
	String expecting = getMarkerLine(path),
               readStr = "",
               skippedLine = null;
	final int SKIP_READ = 0,
                  SKIP_SKIP = 1;
	int mode = SKIP_READ;

        undoLog.log("SolarisNfsTools ShaFileAtt " + toString() + " Exp=\""
                    + expecting.substring(0, expecting.length()) + "\" ExpFile="
                    + nfsShareFile);
	readStr = shareFile.readLine();

	while (! readStr.equals("")) {

	  switch (mode) {
	    case SKIP_READ:

	      if (readStr.equals(expecting)) {
		mode = SKIP_SKIP;
	      } else {
                shareFile.write(readStr);
              }

	      break;

	    case SKIP_SKIP:
	      skippedLine = readStr;
	      mode = SKIP_READ;
	      break;
	  }

	  readStr = shareFile.readLine();
	}

	boolean roFlag = ! containsRwOpt(opts);
	String optsStr;

	if (skippedLine != null) {
	  optsStr = StringUtils.string2array(skippedLine)[4];
        } else {
	  optsStr = removeOpt(opts, roFlag ? "ro" : "rw");
        }

	shareFile.write(expecting);
	shareFile.write(shareCmd + " -F nfs -o "
                        + addMachineToOpts(optsStr, client, roFlag) + " " + path + "\n");

        undoLog.log("SolarisNfsTools ShaFileSucc " + toString());
      } catch (Exception e) {
	error = true;
	throw e;
      } finally {

	if (error) {
	  shareFile.closeAndDiscard();
        } else {
          shareFile.close();
        }

      }

      try {
	LockFile lockFile = new LockFile("ReaderOpen", nfsShareFile, undoLog);

	try {
	  lockFile.acquire();
	} catch (FileLockFailedException fe) {
	  throw new IOException("Lock acquire timed out because " + fe);
	}

	try {
	  shareall_raw();
	} finally {

	  try {
	    lockFile.release();
	  } catch (FileLockFailedException e) {
          }

	}

      } catch (Exception e) {
	unshare(path, client, opts);
	throw e;
      }

    } catch (Exception e) {
      throw new ShareException(e.toString());
    } finally {
      undoLog.commit();
    }

  }

  /**
   * Executes OS level commands to perform the desired sharing.
   *
   * @param path    path to share
   * @param client  client which has permission to view path
   * @param opts    opts list
   * @see  #unshare_raw
   */
  private void share_raw(String path, String client, String opts)
          throws ShareException {

    try {
      Process p = Runtime.getRuntime().exec(
          StringUtils.string2array(shareCmd + " -F nfs -o " + opts + " " + path));
      p.waitFor();

      if (p.exitValue() != 0) {
	throw new ShareException("Share command returned error ("
                                 + p.exitValue() + ").");
      }

    } catch (Exception e) {
      throw new ShareException(e.toString());
    }

  }

  /**
   * Performs the 'shareall' command to sync the sharing. 
   * @see  #share_raw
   */
  private void shareall_raw() throws ShareException {

    try {
      Process p = Runtime.getRuntime().exec(shareAllCmd);
      p.waitFor();

      if (p.exitValue() != 0) {
	throw new ShareException("Sharing sync command returned error ("
                                 + p.exitValue() + ").");
      }

    } catch (Exception e) {
      throw new ShareException(e.toString());
    }

  }

  /**
   * Removes a share entry for a specified path and client.  
   *
   * @param path    path to remove sharing for
   * @param client  client to removing sharing for
   * @see  #removeShare
   * @see  #share
   */
  public void unshare(String path, String client, String opts) throws ShareException {
    LocalUndoLog undoLog = new LocalUndoLog("SolarisNfsTools");

    try {
      UpdateFile shareFile = new UpdateFile(nfsShareFile, undoLog);
      boolean error = false;

      try {
	String expecting = getMarkerLine(path),
               readStr = "",
               skippedLine = null;
	final int SKIP_READ = 0,
                  SKIP_SKIP = 1;
	int mode = SKIP_READ;

        undoLog.log("SolarisNfsTools UnshFileAtt " + toString() + " Exp=\""
                    + expecting.substring(0, expecting.length()) + "\" ExpFile="
                    + nfsShareFile);
	readStr = shareFile.readLine();

	while (! readStr.equals("")) {

	  switch (mode) {
	    case SKIP_READ:

	      if (readStr.equals(expecting)) {
		mode = SKIP_SKIP;
	      } else {
                shareFile.write(readStr);
              }

	      break;

	    case SKIP_SKIP:
	      skippedLine = readStr;
	      mode = SKIP_READ;
	      break;
	  }

	  readStr = shareFile.readLine();
	}

	if (skippedLine != null) {
	  boolean roFlag = ! containsRwOpt(opts);
	  String optsStr = deleteMachineFromOpts(StringUtils.string2array(skippedLine)[4], client, roFlag);

	  if (! containsRoOpt(optsStr) && ! containsRwOpt(optsStr)) {
	    unshare_raw(path, opts);
          } else {
	    shareFile.write(expecting);
	    shareFile.write(shareCmd + " -F nfs -o " + optsStr + " "
                            + path + "\n");
	  }

        }

        undoLog.log("SolarisNfsTools UnshFileSucc " + toString());
      } catch (Exception e) {
	error = true;
	throw e;
      } finally {

	if (error) {
	  shareFile.closeAndDiscard();
        } else {
          shareFile.close();
        }

      }

      LockFile lockFile = new LockFile("ReaderOpen", nfsShareFile, undoLog);

      try {
	lockFile.acquire();
      } catch (FileLockFailedException fe) {
	throw new IOException("Lock acquire timed out because " + fe);
      }

      try {
	shareall_raw();
      } finally {

	try {
	  lockFile.release();
	} catch (FileLockFailedException e) {
        }

      }

    } catch (Exception e) {
      throw new ShareException(e.toString());
    } finally {
      undoLog.commit();
    }

  }

  /**
   * Executes OS level commands to remove the desired sharing.
   *
   * @param path    path to unshare
   * @param opts    opts list
   * @see  #share_raw
   */
  private void unshare_raw(String path, String opts)
          throws ShareException {

    try {
      Process p = Runtime.getRuntime().exec(StringUtils.string2array(unshareCmd + " -F nfs " + path));
      p.waitFor();

      if (p.exitValue() != 0) {
	throw new ShareException("Unshare command returned error ("
                                 + p.exitValue() + ").");
      }

    } catch (Exception e) {
      throw new ShareException(e.toString());
    }

  }

}
