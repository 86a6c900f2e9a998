/*
 * Connects and disconnects Windows SMB network shares through UtilArchDep, and hands out one
 * WinMountTracker shared by every caller. Mounting accepts only the types smb and smbfs. It turns
 * missing credentials and postfix into empty strings, then passes resource, user, password and
 * postfix to the connect call. Unmounting disconnects by postfix.
 */
package com.dallenix.util.io.mounttool;

import com.dallenix.util.archdep.UtilArchDep;
import com.dallenix.util.io.filetool.FileUtil;

import java.io.IOException;

public class WinMountUtil implements MountUtil {

  /**
   * Built once when the class loads, and returned by getMountTracker whatever file utility or base
   * URL is given.
   */
  private static final WinMountTracker mountTrackerSingleton;
  static {
    mountTrackerSingleton = new WinMountTracker (new WinMountUtil ());
  }

  public MountTracker getMountTracker (FileUtil fileUtil, String baseURL) { 
    return mountTrackerSingleton;
  }

  public String[] getProtocols () throws IOException {
    return new String[] { "smbfs" };
  }

  public void mount (String postfix,
                     String resource,
                     String type,
                     String protocol) throws IOException {

    // Delegates with no user or password and with throwNotFound false.
    mount (postfix, resource, type, null, null, false, protocol);
  }

  public void mount (String postfix,
                     String resource,
                     String type,
                     String user,
                     String password,
                     boolean throwNotFound,
                     String protocol) throws IOException {

    // A null type makes type.equals throw NullPointerException, which the catch below turns into
    // an IOException.
    try {
      // Only samba is handled.
      if (type.equals ("smb") || type.equals ("smbfs")) {
        if (user != null && user.equals ("")) {
          // Translate empty user name to null.
          user = null;
        }

        if (user == null && password != null && password.equals ("")) {
          // If password is empty and the user name is not specified, 
          // then just set the password to null.
          password = null;
        }

        // Translate null to empty.
        if (user == null) user = "";
        // From here on, user, password and postfix are never null, so the connect call always
        // receives strings.
        if (password == null) password = "";
        if (postfix == null) postfix = "";

        UtilArchDep.windowsNetUseConnect (resource, user, password, postfix);
        // XXX: This class doesn't keep record of which postfix is for
        // which resource.
      }
      else {
        throw new IOException ("Unknown resource type \"" + type + "\"" +
                               " for resource \"" + resource + "\".");
      }
    }
    catch (IOException ee) {
      throw ee;
    }
    catch (Exception ee) {
      throw new IOException (ee.toString ());
    }
  }


  public void unmount (String postfix,
                       boolean throwNotFound,
                       String protocol) throws IOException {

    try {
      // Disconnects the connection named by postfix; WinMountTracker passes its mountDir in this
      // slot.
      UtilArchDep.windowsNetUseDisconnect (postfix);
    }
    catch (IOException ee) {
      throw ee;
    }
    catch (Exception ee) {
      throw new IOException (ee.toString ());
    }
  }

}
