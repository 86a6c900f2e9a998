package com.dallenix.util.io.mounttool;

import com.dallenix.util.io.LocalUndoLog;
import com.dallenix.util.io.UpdateFile;
import com.dallenix.util.string.StringUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Concrete UnixMountUtil implementation for Solaris, using the
 * /etc/vfstab file as startup mount file.
 *
 */
public class SolarisMountUtil extends UnixMountUtil {

	//----------------------------------------------------------------------
	// Constants

	private static int MOUNT_TIMEOUT_MILLISECONDS=10000;
	/**
	 * Path of the file that controls the auto-mount behavior at startup. 
	 */
	private static final String mountFile="/etc/vfstab";

	//----------------------------------------------------------------------
	// UnixMountUtil support

	/**
	 * @see com.dallenix.util.io.mounttool.UnixMountUtil#addToMountFile(java.lang.String, java.lang.String, java.lang.String, java.lang.String)
	 */
	public void addToMountFile(
		String mountDir,
		String sourceDir,
		String protocol,
		String options)
		throws IOException {

		// Each entry must fit on one line of /etc/vfstab.
		if (hasLineBreak(mountDir) || hasLineBreak(sourceDir) || hasLineBreak(protocol) || hasLineBreak(options))
			throw new IOException("Invalid mount file entry for \""+mountDir+"\"");

		LocalUndoLog log=new LocalUndoLog("SolarisMountUtil");
		try {
			UpdateFile mountFileUpd=
				new UpdateFile(mountFile,log);
			boolean discard=false;
				
			try {
					
				// Pass1: Create a list of new content
				String line=mountFileUpd.readLine();
				while (!line.equals("")) {
					// Lines whose mount point (third field) is mountDir are left out of the rewritten
					// file. All other lines are copied unchanged.
					String[] parts=StringUtils.string2array(line);
					if (!(parts.length>=3 && parts[2].equals(mountDir))) {
						mountFileUpd.write(line);
					}
					line=mountFileUpd.readLine();
				}


				// vfstab fields: device to mount, device to fsck, mount point, type, fsck pass,
				// mount at boot, options. An nfs entry has no fsck device or pass, so both are
				// "-". The options are what follows "-o " in the mount options, else "-".
				int optionsStart=(options==null) ? -1 : options.indexOf("-o ");
				String vfsOptions=(optionsStart==-1) ? "-" : options.substring(optionsStart+3).trim();
				if (protocol.equals("nfs"))
					mountFileUpd.write(sourceDir+" "+"-"+" "+mountDir+" "+
						protocol+" "+"-"+" "+"yes"+" "+vfsOptions+"\n");
				else
				{
					// Raw device to fsck: the "dsk" path component becomes "rdsk"
					String rawPath="";
					try
					{
						// Example: "/dev/dsk/c0t0d0s0" becomes "/dev/rdsk/c0t0d0s0". The result
						// always starts with "/", and empty components are dropped.
						StringTokenizer tokens = new StringTokenizer(sourceDir, "/");
						while (tokens.hasMoreTokens())
						{
							String item = tokens.nextToken();
							if (item.equals("dsk"))
								item = "rdsk";
							rawPath += "/"+item;
						}
					}
					catch (Exception e) 
					{
						// On any failure, sourceDir itself is used as the fsck device.
						rawPath = sourceDir;
					}

					mountFileUpd.write(sourceDir+" "+rawPath+" "+mountDir+" "+
						protocol+" "+"2"+" "+"yes"+" "+vfsOptions+"\n");
				}
			}
			catch (Exception e) {
				// A rewrite that failed part way is not swapped in.
				discard=true;
				throw e;
			}
			finally {
				if (discard)
					mountFileUpd.closeAndDiscard();
				else
					mountFileUpd.close();
			}
		}
		finally {
			log.commit();
		}

	}

	/**
	 * @see com.dallenix.util.io.mounttool.UnixMountUtil#getMountCommand()
	 */
	public String getMountCommand() {
		return "/usr/sbin/mount";
	}

	/**
	 * @see com.dallenix.util.io.mounttool.UnixMountUtil#getMountOptions(java.lang.String, java.lang.String, java.lang.String, java.lang.String)
	 */
	public String getMountOptions(
		String protocol,
		String user,
		String password,
		String options) {

		// Example: protocol "nfs" with options "ro" gives "-F nfs -o ro".
		String optionsString="-F "+protocol;

		// User and password are not passed to the Solaris mount command.
		if (options!=null && options.equals("")==false)
			optionsString=optionsString+" -o "+options;

		return optionsString;
	}

	/**
	 * @see com.dallenix.util.io.mounttool.UnixMountUtil#getProtocols()
	 */
	public String[] getProtocols() throws IOException {
		String[] protocols=new String[1];
		protocols[0]="nfs";
		return protocols;
	}

	/**
	 * @see com.dallenix.util.io.mounttool.UnixMountUtil#getUmountCommand()
	 */
	public String getUmountCommand() {
		return "/usr/sbin/umount";
	}

	/**
	 * @see com.dallenix.util.io.mounttool.UnixMountUtil#getUmountOptions(java.lang.String)
	 */
	public String getUmountOptions(String options) {
		if (options!=null && options.equals("")==false)
			return "-o "+options;
		else
			return "";
	}

	/**
	 * @see com.dallenix.util.io.mounttool.UnixMountUtil#hasStartupMountFile()
	 */
	public boolean hasStartupMountFile() {
		return true;
	}

	/**-------------------------------------------------------------------------
	 * @see com.dallenix.util.io.mounttool.MountUtil#mount(java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, boolean, java.lang.String)
	 */
	public void mount(
		String sourceDir,
		String mountDir,
		String protocol,
		String user,
		String password,
		boolean makePermanent,
		String options)
		throws IOException {
		try {

			Runtime runtime=Runtime.getRuntime();
			String mountOptions = getMountOptions(protocol,user,password,options);

			Process process=runtime.exec(
				mountCommandLine(mountOptions,sourceDir,mountDir));

			// Create a Thread running towards returning the error code of 
			// the process. Let it finish before timeout limit.
			Thread t = new WaitForProcess(process);
			t.start();
			// Waits at most MOUNT_TIMEOUT_MILLISECONDS (10000) for the mount process to end.
			t.join(MOUNT_TIMEOUT_MILLISECONDS);
			if (t.isAlive()) {
				// Timeout limit exceeded. Destroy mount process 
				// and finish user thread of control.
				process.destroy();
				// After destroy, the waiter thread is joined without a limit so it has ended
				// before the exception is thrown.
				t.join();
				throw new IOException(
					"Unable to mount the resource \""+sourceDir+"\" to \""+mountDir+
					"\" because operation did not succeed within timeout="+
					MOUNT_TIMEOUT_MILLISECONDS+" milliseconds");
			}

			// No timeout take place.
                
			// The process returned.  Check error code and throw up
			// if it isn't zero.
			if (process.exitValue()!=0) {
				// If the waiter ended through interruption, exitValue throws
				// IllegalThreadStateException, which the catch below turns into an IOException.
				throw new IOException(
					"Unable to mount the resource \""+sourceDir+"\" to \""+mountDir+
					"\" because a non-zero error code ("+process.exitValue()+
					") was returned.");
			}
			// The mount file is changed only after the mount has succeeded.
			if (makePermanent && hasStartupMountFile())
				addToMountFile(mountDir,sourceDir,protocol,mountOptions);

		}
		catch(IOException e){
			throw e;
		}
		catch(Exception e){
			throw new IOException(e.toString());
		}
	}

	/**
	 * Builds the mount argument list; the value following "-o" and the
	 * source and mount directories are each passed as a single argument.
	 */
	private String[] mountCommandLine(String mountOptions, String sourceDir, String mountDir) {
		List<String> args=new ArrayList<String>();
		args.add(getMountCommand());
		// Example: "-F nfs -o ro,soft" gives mount, "-F", "nfs", "-o", "ro,soft", then sourceDir
		// and mountDir. The increment skips the space so substring(optionsStart+3) starts after
		// "-o ".
		int optionsStart=mountOptions.startsWith("-o ") ? 0 : mountOptions.indexOf(" -o ");
		if (optionsStart>0)
			optionsStart++;
		String leading=(optionsStart==-1) ? mountOptions : mountOptions.substring(0,optionsStart);
		if (leading.trim().length()>0)
			args.addAll(Arrays.asList(StringUtils.string2array(leading)));
		if (optionsStart!=-1) {
			args.add("-o");
			args.add(mountOptions.substring(optionsStart+3));
		}
		args.add(sourceDir);
		args.add(mountDir);
		return args.toArray(new String[args.size()]);
	}

	private static boolean hasLineBreak(String value) {
		return value!=null && (value.indexOf('\n')!=-1 || value.indexOf('\r')!=-1);
	}

	/**
	 * @see com.dallenix.util.io.mounttool.UnixMountUtil#removeFromMountFile(java.lang.String, java.lang.String)
	 */
	public void removeFromMountFile(
		String mountDirectory,
		String options)
		throws IOException {

		LocalUndoLog log=new LocalUndoLog("SolarisMountUtil");
		try {
			UpdateFile mountFileUpd=
				new UpdateFile(mountFile,log);
			boolean discard=false;
				
			try {
					
				// Pass1: Create a list of new content
				String line=mountFileUpd.readLine();
				while (!line.equals("")) {
					String[] parts=StringUtils.string2array(line);
					// The third vfstab field is the mount point. Lines with fewer than three
					// fields, blank or comment lines among them, are written back.
					if (!(parts.length>=3 && parts[2].equals(mountDirectory))) {
						mountFileUpd.write(line);
					}
					line=mountFileUpd.readLine();
				}

			}
			catch (Exception e) {
				// A rewrite that failed part way is not swapped in.
				discard=true;
				throw e;
			}
			finally {
				if (discard)
					mountFileUpd.closeAndDiscard();
				else
					mountFileUpd.close();
			}
		}
		finally {
			log.commit();
		}
	}
}
