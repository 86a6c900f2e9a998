package com.dallenix.util.io.nfs;

import com.dallenix.util.io.FileLockFailedException;
import com.dallenix.util.io.LocalUndoLog;
import com.dallenix.util.io.LockFile;
import com.dallenix.util.io.UpdateFile;
import com.dallenix.util.string.StringUtils;

import java.io.File;
import java.io.IOException;

/**
 * Edits the exports file (default /etc/exports) and then runs "exportfs -ra" under that file's lock
 * so the running exports match it.
 */
public class LinuxNfsTools implements NfsTools {

  private static final String defaultNfsExportsFile = "/etc/exports";
  private String nfsExportsFile;

  public LinuxNfsTools () {
    nfsExportsFile = defaultNfsExportsFile;
  }

  public LinuxNfsTools (String nfsExportsFile) {
    this.nfsExportsFile = nfsExportsFile;
  }

  /**
   * Drops every line whose first field equals path, whatever exports it lists. Lines with fewer
   * than two fields are kept unchanged.
   */
  public void removeShare (String path, String resource)
  throws ShareException {

    LocalUndoLog undoLog = new LocalUndoLog ("LinuxNfsTools"); 
    try {
      // Go in to the export file and remove all references to this path.

      UpdateFile f = new UpdateFile (nfsExportsFile, undoLog);
      // Any exception during the pass discards the edit through closeAndDiscard. Only a pass that
      // finishes calls close.
      boolean discard = false;
      try {
        String s = f.readLine ();
        // The loop ends at the first empty string returned by readLine. Lines that are kept are
        // written back exactly as read.
        while (!s.equals ("")) {
          String[] a = StringUtils.string2array (s);

          if (a != null && a.length >= 2) {
            // Not a comment and does contain path info that we care about.
            if (!a[0].equals (path)) {
              // Path name does not match.  Preserve original.
              f.write (s);
            }
          }
          else {
            // Comment.  Preserve original.
            f.write (s);
          }

          s = f.readLine ();
        }
      }
      catch (Exception e) {
        discard = true;
        throw e;
      }
      finally {
        if (discard) {
          f.closeAndDiscard ();
        }
        else {
          f.close ();
        }
      }

      // The sync runs while the exports file lock is held. A failed release is ignored so it
      // cannot replace the result of the sync.
      LockFile export1 = new LockFile ("ReaderOpen", nfsExportsFile, undoLog);
      try { export1.acquire (); }
      catch (FileLockFailedException ee) { 
        throw new IOException ("Lock acquire timed out because " + ee);
      }
      try { syncStartupShare (); }
      finally { 
        try { export1.release (); } 
        catch (FileLockFailedException ee) { }
      }
    } 
    catch (Exception e) { 
      throw new ShareException (e.toString ()); 
    }
    finally {
      // Runs on success and on failure alike.
      undoLog.commit ();
    }
  }

  /**
   * path must be an existing directory. For example, path /data, resource host1 and privilege rw
   * give "/data host1(rw)". This entry is appended to each line for /data, or written as a new
   * line if none exists.
   */
  public void share (String path, String resource, String privilege) 
  throws ShareException {

    LocalUndoLog undoLog = new LocalUndoLog ("LinuxNfsTools"); 
    try {
      // Check for directory existence.
      File f = new File (path);
      if (!f.exists () || !f.isDirectory ()) {
        // This is caught by the outer handler and wrapped again, so the message gains the prefix
        // added by toString.
        throw new ShareException ("The path \"" + path + "\" could not be shared " 
                                + "because it does not exist or is not a directory.");
      }

      // Go in to the export file and add the privilege.
      UpdateFile f2 = new UpdateFile (nfsExportsFile, undoLog);
      boolean discard = false;
      try {
        // Whether the file already has a line for this path.
        boolean found = false;
        String finalPriv = resource + "(" + privilege + ")";
        undoLog.log ("LinuxNfsTools ExpFileAtt " + this.toString () + 
                     " Exp=\"" + finalPriv + "\" ExpFile=" + nfsExportsFile);

        String s = f2.readLine ();
        while (!s.equals ("")) {
          String[] a = StringUtils.string2array (s);

          if (a != null && a.length >= 2) {
            // Not a comment and does contain path info that we care about.
            if (a[0].equals (path)) {
              // Path name matches.  Append the new export to the line.
              f2.write (StringUtils.array2string (a, ' ') + " " + finalPriv + "\n");
              found = true;
            }
            else {
              f2.write (s);
            }
          }
          else {
            // Comment.  Preserve original.
            f2.write (s);
          }

          s = f2.readLine ();
        }

        // If not found, then write it in a new line.
        if (!found) {
          f2.write (path + " " + finalPriv + "\n");
        }
        undoLog.log ("LinuxNfsTools ExpFileSucc " + this.toString ());
      }
      catch (Exception e) {
        discard = true;
        throw e;
      }
      finally {
        if (discard) {
          f2.closeAndDiscard ();
        }
        else {
          f2.close ();
        }
      }

      try {
        LockFile export1 = new LockFile ("ReaderOpen", nfsExportsFile, undoLog);
        try { export1.acquire (); }
        catch (FileLockFailedException ee) { 
          throw new IOException ("Lock acquire timed out because " + ee);
        }
        try { syncStartupShare (); }
        finally { 
          try { export1.release (); }
          catch (FileLockFailedException ee) { }
        }
      }
      catch (Exception e) { 
        // If locking or the sync fails after the file was written, the entry just added is removed
        // with unshare and the original error is rethrown.
        unshare (path, resource, privilege); 
        throw e; 
      }
    }
    catch (Exception e) { 
      throw new ShareException (e.toString ()); 
    }
    finally {
      undoLog.commit ();
    }
  }

  private void share_raw (String path, String resource, String privilege)
  throws ShareException {

    try {
      Runtime r = Runtime.getRuntime ();
      Process p = r.exec (StringUtils.string2array (
          "/usr/sbin/exportfs " + 
          resource + ":" + path + " -o " + privilege));
      p.waitFor ();
      if (p.exitValue () != 0) {
        throw new ShareException ("Export command returned error (" +
                                  p.exitValue () + ").");
      }
    }
    catch (Exception e) {
      throw new ShareException (e.toString ());
    }
  }


  private void syncStartupShare () throws ShareException {
    try {
      Runtime r = Runtime.getRuntime ();
      Process p = r.exec (StringUtils.string2array ("/usr/sbin/exportfs -ra"));
      p.waitFor ();
      if (p.exitValue () != 0) {
        throw new ShareException ("Sharing sync command returned error (" +
                                  p.exitValue () + ").");
      }
    }
    catch (Exception e) {
      throw new ShareException (e.toString ());
    }
  }


  /**
   * On each line for path, only the first token equal to resource(privilege) is removed.
   * Duplicates after it remain.
   */
  public void unshare (String path, String resource, String privilege)
  throws ShareException {

    LocalUndoLog undoLog = new LocalUndoLog ("LinuxNfsTools"); 
    try {
      // Go in to the export file and remove the matching export.
      UpdateFile f2 = new UpdateFile (nfsExportsFile, undoLog);
      boolean discard = false;
      try {
        String s = f2.readLine ();
        while (!s.equals ("")) {
          String[] a = StringUtils.string2array (s);

          if (a != null && a.length >= 2) {
            // Not a comment and does contain path info that we care about.
            if (a[0].equals (path)) {
              // Path name matches.
              // Remove the first entry that matches the resource string.
              boolean lineHeaderEmitted = false;
              // The path prefix is emitted only when entries other than
              // the removed one remain.
              boolean hostMatchFound = false;
              // If already found and removed, then it doesn't need to be
              // removed again.

              for (int i = 1; i < a.length; i++) {
                // For example, removing a(rw) from "/data a(rw) b(ro)" leaves "/data b(ro)". If
                // the line holds only "/data a(rw)", it disappears.
                if (hostMatchFound ||
                    (!a[i].equals (resource + "(" + privilege + ")"))) {
                  // A mismatch that needs to be preserved.
                  if (!lineHeaderEmitted) {
                    f2.write (a[0]);
                    lineHeaderEmitted = true;
                  }
                  f2.write (" " + a[i]);
                }
                else {
                  hostMatchFound = true;
                }
              }

              // The newline is written only if the path was, so a line left with no entries is
              // dropped completely.
              if (lineHeaderEmitted) {
                f2.write ("\n");
              }
            }
            else {
              // Doesn't pertain to us.  Preserve original line.
              f2.write (s);
            }
          }
          else {
            // Comment.  Preserve original.
            f2.write (s);
          }

          s = f2.readLine ();
        }
      }
      catch (Exception e) {
        discard = true;
        throw e;
      }
      finally {
        if (discard) {
          f2.closeAndDiscard ();
        }
        else {
          f2.close ();
        }
      }
      LockFile export1 = new LockFile ("ReaderOpen", nfsExportsFile, undoLog);
      try { export1.acquire (); }
      catch (FileLockFailedException ee) { 
        throw new IOException ("Lock acquire timed out because " + ee);
      }
      try { syncStartupShare (); }
      finally { 
        try { export1.release (); } 
        catch (FileLockFailedException ee) { }
      }
    }
    catch (Exception e) { 
      throw new ShareException (e.toString ()); 
    }
    finally {
      undoLog.commit ();
    }
  }


  private void unshare_raw (String path, String resource, String privilege)
  throws ShareException {

    try {
      Runtime r = Runtime.getRuntime ();
      Process p = r.exec (StringUtils.string2array (
          "/usr/sbin/exportfs -u " + 
          resource + ":" + path));
      p.waitFor ();
      if (p.exitValue () != 0) {
        throw new ShareException ("Unexport command returned error (" +
                                  p.exitValue () + ").");
      }
    }
    catch (Exception e) {
      throw new ShareException (e.toString ());
    }
  }


}
