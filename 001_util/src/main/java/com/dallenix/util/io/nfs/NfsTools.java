/*
 * Adds, withdraws, or removes all exports of a path; LinuxNfsTools does each by editing the
 * exports file.
 */
package com.dallenix.util.io.nfs;

public interface NfsTools {

  void removeShare (String path, String resource) throws ShareException;
  void share (String path, String resource, String privilege) throws ShareException;
  void unshare (String path, String resource, String privilege) throws ShareException;

}
