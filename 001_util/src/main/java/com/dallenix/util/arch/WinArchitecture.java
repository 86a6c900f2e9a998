/*
 * Windows implementation of Architecture, chosen for any os.name starting with "Windows". It has
 * no NFS or Unix file helpers, so those getters return null, and both capability checks report
 * false. createSocket ignores checkConnect and delay.
 */
package com.dallenix.util.arch;

import com.dallenix.util.io.filetool.FileUtil;
import com.dallenix.util.io.filetool.UnixFileUtil;
import com.dallenix.util.io.filetool.WinFileUtil;
import com.dallenix.util.io.fstool.FsUtil;
import com.dallenix.util.io.fstool.WinSystemFsUtil;
import com.dallenix.util.io.mounttool.MountUtil;
import com.dallenix.util.io.mounttool.WinMountUtil;
import com.dallenix.util.io.nfs.NfsTools;
import com.dallenix.util.net.interfaces.NetInterfaces;
import com.dallenix.util.net.interfaces.WinNetInterfaces;

import java.io.IOException;
import java.net.Socket;

public class WinArchitecture extends Architecture {

	public WinArchitecture() {}

	public Socket createSocket(String host, int port,
		boolean checkConnect, long delay) throws IOException {
		return (new Socket(host, port));
	}
		
	public FileUtil getFileUtil() {
		return (new WinFileUtil());
	}

	public MountUtil getMountUtil() {
		return (new WinMountUtil());
	}

	public NetInterfaces getNetInterfaces() {
		return (new WinNetInterfaces());
	}
	
	/**
	 * Returns null, not an empty helper, so callers reaching this through Architecture must check
	 * before use.
	 */
	public NfsTools getNfsTools() {
		return (null);
	}

	public FsUtil getSystemFsUtil() {
		return (new WinSystemFsUtil());
	}
	
	/**
	 * Also returns null, so code expecting a UnixFileUtil must check the result first.
	 */
	public UnixFileUtil getUnixFileUtil() {
		return (null);
	}

	public boolean supportsParallelFileRW() {
		return (false);
	}
	
	public boolean supportsStorageEncap() {
		return (false);
	}

	public String toString() { return("Windows"); }

}
