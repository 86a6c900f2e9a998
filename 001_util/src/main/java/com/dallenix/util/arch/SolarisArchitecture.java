/*
 * Solaris implementation of Architecture, chosen for the arch string "SunOS". Socket creation can
 * first run a native timed connect probe through UtilArchDep, then pause, then open the real
 * socket. The other getters each return a new Solaris-specific helper.
 */
package com.dallenix.util.arch;

import com.dallenix.util.archdep.UtilArchDep;
import com.dallenix.util.io.filetool.FileUtil;
import com.dallenix.util.io.filetool.SolarisFileUtil;
import com.dallenix.util.io.filetool.UnixFileUtil;
import com.dallenix.util.io.fstool.FsUtil;
import com.dallenix.util.io.fstool.S1SystemFsUtil;
import com.dallenix.util.io.mounttool.MountUtil;
import com.dallenix.util.io.mounttool.SolarisMountUtil;
import com.dallenix.util.io.nfs.NfsTools;
import com.dallenix.util.io.nfs.SolarisNfsTools;
import com.dallenix.util.net.interfaces.NetInterfaces;
import com.dallenix.util.net.interfaces.SolarisNetInterfaces;

import java.io.IOException;
import java.net.Socket;

public class SolarisArchitecture extends Architecture {
	
	/**
	 * The default number of milliseconds to wait after a check connect
	 * before the socket is created.
	 */
	private static final long defaultSocketServerCleanupMillis = 1000;
	
	public SolarisArchitecture() {}

	/**
	 * Overrides the base three-argument form, which would pass a delay of 0, so callers holding an
	 * Architecture reference get a 1000 ms pause here.
	 */
	public Socket createSocket(String host, int port,
		boolean checkConnect) throws IOException {
		return (createSocket(host, port, 
			checkConnect, SolarisArchitecture.defaultSocketServerCleanupMillis));
	}

	public Socket createSocket(String host, int port,
		boolean checkConnect, long delay) throws IOException {
		if (checkConnect) {
			final int connectTimeoutSecs = UtilArchDep.solarisConnectTimeoutSecsDefault;
			// A probe timeout throws IOException before any socket is opened; with checkConnect
			// false the delay is never used.
			UtilArchDep.solarisCheckSocketConnect(host, port, connectTimeoutSecs);
			
			try {
				// An interrupt or a negative delay makes sleep throw; that exception is swallowed
				// and the socket is still created.
				Thread.sleep(delay);
			} catch (Exception e) { }
		}
		
		return (new Socket(host, port));
	}

	public FileUtil getFileUtil() {
		return (new SolarisFileUtil());
	}

	public MountUtil getMountUtil() {
		return (new SolarisMountUtil());
	}

	public NetInterfaces getNetInterfaces() {
		return (new SolarisNetInterfaces());
	}
	
	public NfsTools getNfsTools() {
		return (new SolarisNfsTools());
	}

	public FsUtil getSystemFsUtil() {
		return (new S1SystemFsUtil());
	}

	public UnixFileUtil getUnixFileUtil() {
		return (new SolarisFileUtil());
	}
	
	public boolean supportsParallelFileRW() {
		return (true);
	}
	
	public boolean supportsStorageEncap() {
		return (true);
	}

	public String toString() { return("SunOS"); }

}
