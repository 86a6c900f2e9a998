/*
 * Tracks Windows network connections with reference counts, so repeated mount requests for the
 * same directory and resource share one connection. Every mount overload funnels into the
 * six-argument version. Under the lock on the shared mounts map, that version checks whether the
 * key is tracked and whether the directory is already connected. It then drops an untracked
 * connection, connects through the MountUtil when needed, and either records a new item or bumps
 * the existing one.
 */
package com.dallenix.util.io.mounttool;

import com.dallenix.util.archdep.UtilArchDep;
import com.dallenix.util.archdep.WindowsErrCodeArchDepException;
import com.dallenix.util.io.filetool.FileUtil;

import java.io.IOException;

public class WinMountTracker extends MountTracker {

  /**
   * Item lifetime in milliseconds: 7200000 ms is two hours, and it is handed to each new tracker
   * item.
   */
  private static final long timeoutDuration = 7200000L;
  private static final int maxMountCreationAttempts = 64;

  public WinMountTracker (MountUtil mountUtil) {
    super (mountUtil);
  }

  public void cleanupMountBase () throws IOException { }
  public boolean doRemoveMountDir () { return false; }
  public FileUtil getFileUtil () { return null; }

  public String mount (String mountDir, 
                       String resource,
                       String postfix) throws IOException {
    return mount (mountDir, resource, null, null, postfix);
  }

  public String mount (String mountDir, 
                       String resource,
                       String user, 
                       String password, 
                       String postfix) throws IOException {
    return mount (mountDir, resource, user, password, postfix, false);
  }

  public String mount (String mountDir, 
                       String resource,
                       String user, 
                       String password, 
                       String postfix,
                       boolean throwNotFound) throws IOException {
    try {
      // The key is built from both mountDir and resource, and every map lookup below uses only
      // this key.
      String k = mangleKeyName (mountDir, resource);

      // Holding the map lock across the check, connect and put stops two threads from both seeing
      // the key as absent and both connecting.
      synchronized (mounts) {

        boolean alreadyMounted = mounts.containsKey (k);
        boolean connected = UtilArchDep.windowsIsNetUseConnected (mountDir);

        if (!alreadyMounted && connected) {
          // A connection exists that is not tracked here; drop it first.
          try {
            // mountDir goes in the first slot, which WinMountUtil passes to the disconnect call as
            // the connection name.
            mountUtil.unmount (mountDir, false, null);
          }
          catch (Exception ee) {
            // Failures while dropping the stray connection are ignored.
          }
          connected = false;
        }

        if (!connected) { 
          // Really mount the drive.
          try {
            mountUtil.mount (null, mountDir, resource, user, password, false, postfix);
          }
          catch (WindowsErrCodeArchDepException nee1) {
            if (throwNotFound)
              throw new MountToolException (nee1);
            else {
              // Only error code 1219 is tolerated.
              int errorCodeOfInterest = nee1.getErrorCode ();
              // A tolerated conflict falls through to the tracking step, so the entry is recorded
              // even though this connect call threw.
              if (errorCodeOfInterest != WindowsErrCodeArchDepException.ERROR_SESSION_CREDENTIAL_CONFLICT)
                throw new MountToolException (nee1);
            }
          }
          catch (IOException e) {
            throw e;
          }
        }

        if (!alreadyMounted) {
          long stamp = System.currentTimeMillis ();

          // New entries start with a reference count of one and the current time as their
          // timestamp.
          MountTrackerItem item = new MountTrackerItem (
              mountDir, 1, stamp, timeoutDuration, false);

          mounts.put (k, item);
          return mountDir;
        }
        else {
          MountTrackerItem item = (MountTrackerItem)mounts.get (k);

          // Locking the item as well keeps the timestamp reset and the count increment together
          // for any other code that holds the item's lock.
          synchronized (item) {
            item.resetTimeStamp ();
            item.incRef ();
            return item.getMountDir ();
          }
        }
      }
    }
    catch (IOException ee) {
      throw ee;
    }
    catch (Exception ee) {
      // Non-IO exceptions become an IOException that carries only the original's toString text,
      // not its cause or stack.
      throw new IOException (ee.toString ());
    }
  }

}
