package com.dallenix.util.io.mounttool;

import com.dallenix.util.io.LocalUndoLog;
import com.dallenix.util.io.UpdateFile;
import com.dallenix.util.string.StringUtils;

import java.io.IOException;

/**
 * Concrete UnixMountUtil implementation for Linux.
 *
 */
public class LinuxMountUtil extends UnixMountUtil {

	//----------------------------------------------------------------------
	// Constants

	/**
	 * Path of the file that controls the auto-mount behavior at startup. 
	 */
	private static final String mountFile="/etc/fstab";

	//----------------------------------------------------------------------
	// UnixMountUtil support

	@Override
	public void addToMountFile(
		String mountDirectory,
		String sourceDirectory,
		String protocol,
		String options)
		throws IOException {

		// Each entry is written as one line of the mount file, so a line break in any of these
		// fields would split it into extra entries.
		if (hasLineBreak(mountDirectory) || hasLineBreak(sourceDirectory) || hasLineBreak(protocol))
			throw new IOException("Invalid mount file entry for \""+mountDirectory+"\"");

		// The log is committed in the outer finally, after the update file has been closed, so
		// this also happens when the rewrite throws.
		LocalUndoLog log=new LocalUndoLog("LinuxMountUtil");
		try {
			UpdateFile mountFileUpd=
				new UpdateFile(mountFile,log);
			boolean discard=false;
				
			try {
					
				// Pass1: Create a list of new content
				String line=mountFileUpd.readLine();
				// The loop ends at the first empty string returned by readLine.
				while (!line.equals("")) {
					// Lines whose mount point (second field) is mountDirectory are left out of the
					// rewritten file. All other lines are copied unchanged.
					String[] parts=StringUtils.string2array(line);
					if (!(parts.length>=2 && parts[1].equals(mountDirectory))) {
						mountFileUpd.write(line);
					}
					line=mountFileUpd.readLine();
				}
				// nfs entries get dump 0 and fsck pass 0. Any other type gets dump 1 and pass 2,
				// so it is checked at boot after the root filesystem.
				if (protocol.equals("nfs"))
					mountFileUpd.write(sourceDirectory+" "+
						mountDirectory+" "+protocol+" "+"defaults"+" "+
						"0"+" "+"0"+"\n");
				else
					mountFileUpd.write(sourceDirectory+" "+
						mountDirectory+" "+protocol+" "+"defaults"+" "+
						"1"+" "+"2"+"\n");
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
	 * A null value counts as having no line break.
	 */
	private static boolean hasLineBreak(String value) {
		return value!=null && (value.indexOf('\n')!=-1 || value.indexOf('\r')!=-1);
	}

	@Override
	public String getMountCommand() {
		return "/bin/mount";
	}

	@Override
	public String getMountOptions(
		String protocol,
		String user,
		String password,
		String options) {

		// Example: protocol "smbfs", user "DOM\bob", password "pw" and options "ro" give "-t smbfs
		// -o workgroup=DOM,username=bob,password=pw,ro".
		String optionsString="-t "+protocol;
		// Becomes true once " -o " has been written. Each later group is then joined with a comma
		// instead.
		boolean firstOption=false;

		// SMB credentials are turned into -o options.
		// We process these before the general options.
		if (protocol.equals("smbfs") || protocol.equals("smb")) {
			if (user!=null) {
				StringBuffer optionsBuf=new StringBuffer(optionsString);
				if (!firstOption){
					optionsBuf.append(" ");
					optionsBuf.append("-o ");
					firstOption=true;
				}
				else
					optionsBuf.append(",");
				String domain=null;
				String username=null;
				// A backslash takes precedence over '@'. Both "DOM\bob" and "bob@DOM" give
				// workgroup DOM and username bob. An empty domain, as in "\bob", omits workgroup.
				int bslash=user.indexOf('\\');
				int atsign=user.indexOf('@');
				if (bslash!=-1) {
					domain=user.substring(0,bslash);
					username=user.substring(bslash+1);
				}
				else if (atsign!=-1) {
					domain=user.substring(atsign+1);
					username=user.substring(0,atsign);
				}	
				else
					username=user;
				if (domain!=null && domain.equals("")==false){
					optionsBuf.append("workgroup=");
					optionsBuf.append(domain);
					optionsBuf.append(",");
				}
				optionsBuf.append("username=");
				optionsBuf.append(username);
				optionsString=optionsBuf.toString();
			}
			if (password!=null) {
				StringBuffer optionsBuf=new StringBuffer(optionsString);
				if (!firstOption) {
					optionsBuf.append(" ");
					optionsBuf.append("-o ");
					firstOption=true;
				}
				else
					optionsBuf.append(",");
				optionsBuf.append("password=");
				optionsBuf.append(password);
				optionsString=optionsBuf.toString();
			}
		}

		// Process the general options.
		if (options!=null && options.equals("")==false){
			StringBuffer optionsBuf=new StringBuffer(optionsString);
			if (!firstOption) {
				optionsBuf.append(" ");
				optionsBuf.append("-o ");
				firstOption=true;
			}
			else
				optionsBuf.append(",");
			optionsBuf.append(options);
			optionsString=optionsBuf.toString();
		}

		return optionsString;
	}

	@Override
	public String[] getProtocols() throws IOException {
		// Only nfs and smbfs are listed, although getMountOptions also accepts "smb".
		String[] protocols=new String[2];
		protocols[0]="nfs";
		protocols[1]="smbfs";
		return protocols;
	}

	@Override
	public String getUmountCommand() {
		return "/bin/umount";
	}

	/**
	 * Returns an empty string, not null, when there are no options.
	 */
	@Override
	public String getUmountOptions(String options) {

		// Only the general options apply on Linux.
		if (options!=null && options.equals("")==false)
			return "-o "+options;
		else
			return "";
	}

	@Override
	public boolean hasStartupMountFile() {
		return true;
	}

	@Override
	public void removeFromMountFile(
		String mountDirectory,
		String options)
		throws IOException {

		LocalUndoLog log=new LocalUndoLog("LinuxMountUtil");
		try {
			UpdateFile mountFileUpd=
				new UpdateFile(mountFile,log);
			boolean discard=false;
				
			try {
					
				// Pass1: Create a list of new content
				String line=mountFileUpd.readLine();
				while (!line.equals("")) {
					// The second field of an fstab line is the mount point, and it is compared
					// exactly. Lines with fewer than two fields, blank or comment lines among them,
					// are written back.
					String[] parts=StringUtils.string2array(line);
					if (!(parts.length>=2 && parts[1].equals(mountDirectory))) {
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
