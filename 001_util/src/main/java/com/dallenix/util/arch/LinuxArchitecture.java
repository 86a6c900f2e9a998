/*
 * Linux implementation of Architecture, returned by Architecture.factory when the detected or
 * given arch is "Linux". Each getter builds a new Linux-specific helper on every call, with
 * nothing cached or shared between calls. createSocket opens a plain socket with no probe or wait.
 */
package com.dallenix.util.arch;

import com.dallenix.util.io.filetool.FileUtil;
import com.dallenix.util.io.filetool.LinuxFileUtil;
import com.dallenix.util.io.filetool.UnixFileUtil;
import com.dallenix.util.io.fstool.FsUtil;
import com.dallenix.util.io.fstool.R1SystemFsUtil;
import com.dallenix.util.io.mounttool.LinuxMountUtil;
import com.dallenix.util.io.mounttool.MountUtil;
import com.dallenix.util.io.nfs.LinuxNfsTools;
import com.dallenix.util.io.nfs.NfsTools;
import com.dallenix.util.net.interfaces.LinuxNetInterfaces;
import com.dallenix.util.net.interfaces.NetInterfaces;

import java.io.IOException;
import java.net.Socket;

public class LinuxArchitecture extends Architecture {
	
	public LinuxArchitecture() {}

	/**
	 * Both checkConnect and delay are ignored here; the connect blocks, and any failure surfaces
	 * as the Socket constructor's IOException.
	 */
	public Socket createSocket(String host, int port,
		boolean checkConnect, long delay) throws IOException {
		return (new Socket(host, port));
	}

	public FileUtil getFileUtil() {
		return (new LinuxFileUtil());
	}

	public MountUtil getMountUtil() {
		return (new LinuxMountUtil());
	}

	public NetInterfaces getNetInterfaces() {
		return (new LinuxNetInterfaces());
	}
	
	public NfsTools getNfsTools() {
		return (new LinuxNfsTools());
	}

	public FsUtil getSystemFsUtil() {
		return (new R1SystemFsUtil());
	}
	
	/**
	 * Returns the same class as getFileUtil, as a separate new instance.
	 */
	public UnixFileUtil getUnixFileUtil() {
		return (new LinuxFileUtil());
	}
	
	public boolean supportsParallelFileRW() {
		return (true);
	}

	public boolean supportsStorageEncap() {
		return (true);
	}

	public String toString() { return("Linux"); }

}
