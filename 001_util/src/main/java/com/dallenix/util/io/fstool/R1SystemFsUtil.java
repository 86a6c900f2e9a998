package com.dallenix.util.io.fstool;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * This class is for the utilities that doesn't permit software raid.  They
 * just manupulate the filesystem;
 * 
 */
public class R1SystemFsUtil implements FsUtil
{
    /**
     * Tools are run by absolute path, so nothing is looked up on PATH.
     */
    private final static String newFs = "/sbin/mkfs";
    private final static String sfDisk = "/sbin/sfdisk";
    private final static String df_exec = "/bin/df -k";    // -k reports sizes in 1024-byte blocks; we work in bytes.
    /**
     * Converts the 1024-byte block counts from df and sfdisk into bytes, e.g. 689136 blocks give
     * 705675264 bytes.
     */
    private final static long sizeFactor = 1024;

    public String getDefResourceType()
    {
	return "ext2";
    }
    
    // --- get the device for a resource -----
    public String getDeviceName(String resource)
    {
	// For plain devices the resource is already the device path, so the device and raw names are
	// the same string.
	return resource;
    }

    // ---- get the raw device for a resource.  Used for newfs -----------
    public String getRawDeviceName(String resource)
    {
	return resource;
    }

    // --- Create a filesystem on the specified resource.  Note
    // that the resource could be a file, a partition or a metadevice.
    // Examples: ("/dev/md/dsk/thealias", "ufs")
    public void createFs(String resource, 
			 String resourceType, 
			 String tempFilename) throws IOException
    {
	try
	{
	    // The array form passes resource as one argument even if it contains spaces.
	    Process ap = Runtime.getRuntime().exec( new String[] { newFs, resource } );
	    ap.waitFor();
	    if( ap.exitValue()!=0 )
	    {
		throw new IOException("Unable to create a filesystem on the resource \"" + 
				  resource + "\" because a non-zero error code (" + ap.exitValue()
				      + ") was returned.");
	    }
	}
	catch (Exception e)
	{
	    // Every failure is rethrown as an IOException carrying the original toString(). This
	    // includes the non-zero-exit IOException above and an interrupted waitFor.
	    throw new IOException(e.toString());
	}
    }

    // --- Creating a resource may take some time.  We would
    // like to return immediately and come back and check later
    public FsPendingOp createResourceAsync(String resource, 
					   Vector components,
					   String resourceType, 
					   String tempFilename) throws IOException
    {
	// Always throws, because this class offers no asynchronous creation. deleteResource likewise
	// always throws.
	throw new IOException("Unsupported.");
    }
    
    // --- Delete a resource.
    public void deleteResource(String resourceName,
			       String resourceType) throws IOException
    {
	throw new IOException("Unsupported.");	
    }
    

     // -- Get the size of the resource minus any overhead because of
    // filesystem issues.
    public long getCreatableSize(String resource, 
				 String resourceType,
				 String tempFileName) throws IOException
    {
	// Returns the full sfdisk size; nothing is subtracted here.
	return getTotalSize(resource, tempFileName);
    }
    
    // --  Parses the output of df.
    // --  Returns the total, used and free space fields.  
    // -- One Example.  Output from one machine:
    // Filesystem                   kbytes    used   avail capacity  Mounted on
    // /dev/dsk/c0t0d0s0          4127663 3917850  145977    97%    /
    // /proc                            0       0       0     0%    /proc
    // fd                               0       0       0     0%    /dev/fd
    // mnttab                           0       0       0     0%    /etc/mnttab
    // swap                       1616168   76152 1540016     5%    /var/run
    // swap                       1540016       0 1540016     0%    /tmp
    // /dev/dsk/c0t6d0s7           689136   22296  577032     4%    /export/tonga
    // -- Another Example.  A second machine (linux):
    // Filesystem                 1k-blocks      Used Available Use% Mounted on
    // /dev/sda1                  1490654224 655096696 764071040  47% /
    // /dev/hda3                    35653744 13330900  20523400  40% /Root
    // none                          1549800        0   1549800   0% /proc
    private long[] getDfInfo(String resource, String mountPoint) throws IOException
    {
	try
	{
	    // Runtime.exec(String) splits df_exec on whitespace, so "-k" arrives as a separate
	    // argument.
	    Process ap = Runtime.getRuntime().exec(df_exec);
	    BufferedReader ais = new BufferedReader(new InputStreamReader(ap.getInputStream()));
	    
	    long resultSizes[] = null;      // {totalSize,usedSize,availSize}
	    
	    // All of df's output is read before waitFor, so the child cannot block on a full pipe.
	    String line = ais.readLine();
	 
	    // In state 0 a full row or a lone device name is expected. In state 1 the previous line
	    // held only the device name.
	    int state = 0;
	    String assumeRedLine = null;
	    
	    while(line!=null)
	    {
		StringTokenizer st = new StringTokenizer(line);
		int ntokens = st.countTokens();
		
		switch(state)
		{
		case 0:
		    // --- in general, this case reads a line of tokens. e.g.
		    // filesystem kbytes used avail capacity mount-point
		    // the fields never contain spaces, so they can be parsed by the tokenizer.
		    if (ntokens>=6)
			{
			    String device = st.nextToken().trim();
			    String totalSizeStr = st.nextToken().trim();
			    String usedSizeStr = st.nextToken().trim();
			    String availSizeStr = st.nextToken().trim();
			    st.nextToken().trim();    // capacity
			    String mount = st.nextToken().trim();
			    
			    // --- ok, we match if the resource and mount-point are the same.  But,
			    // we know that sometimes things are scrambled, so either one will do
			    boolean match = (resource!=null && device.equals(resource))
				|| (mountPoint!=null && mount.equals(mountPoint));
			    
			    // Only a given resource or mount point is compared. A later match replaces an
			    // earlier one, so the last matching row wins.
			    if(match)
			    {
				// Example: "/dev/hda3 35653744 13330900 20523400 40% /Root" gives a total of
				// 35653744*1024 = 36509433856 bytes.
				resultSizes = 
				    new long[] { Long.parseLong(totalSizeStr)*sizeFactor,
						 Long.parseLong(usedSizeStr)*sizeFactor,
						 Long.parseLong(availSizeStr)*sizeFactor };
			    }
			}
		    else if (ntokens==1)
		    {
			// --- DETECT multi-line reports.  A long device name is printed
			// alone on one line and the numbers follow on the next line.
			assumeRedLine = st.nextToken().trim();
			// The next line must supply the numbers and the mount point for this device.
			state = 1;
		    }
		    break;
		case 1:
		    // the device was on the previous line, so this line needs at least
		    // 5 tokens to be handled.
		    if(ntokens>=5)
		    {
			// --- the device string comes from the previous line.
			// All we need to fill in is the numbers.
			String device = assumeRedLine;
			String totalSizeStr = st.nextToken().trim();
			String usedSizeStr = st.nextToken().trim();
			String availSizeStr = st.nextToken().trim();
			st.nextToken().trim();    // capacity
			String mount = st.nextToken().trim();
			
			// --- ok, we match if the resource and mount-point are the same.  But,
			// we know that sometimes things are scrambled, so either one will do
			boolean match = (resource!=null && device.equals(resource))
			    || (mountPoint!=null && mount.equals(mountPoint));
			
			if(match)
			{
			    resultSizes = 
				new long[] { Long.parseLong(totalSizeStr)*sizeFactor,
						 Long.parseLong(usedSizeStr)*sizeFactor,
						 Long.parseLong(availSizeStr)*sizeFactor };
			}
		    }
		    // The state returns to 0 whether or not the continuation line was usable. A short line
		    // therefore drops the pending device name.
		    state = 0;
		    break;
		}
		line = ais.readLine();
	    }
	    
	    // The exit code is checked only after parsing, and a non-zero code throws even if a row
	    // matched.
	    ap.waitFor();
	    if( ap.exitValue()!=0 )
	    {
		throw new IOException("Unable to get the size of the resource \"" + 
				      resource + "\" because a non-zero error code (" + ap.exitValue()
				      + ") was returned.");
	    }	  
	    // A null result means no row matched.
	    if(resultSizes!=null)
		return resultSizes;
	    // else
	    throw new IOException("Unable to get the size of the resource \"" + 
				  resource + "\" because the information could not be located.");		
	}
	catch (Exception e)
	{
	    // A non-numeric size field causes a NumberFormatException. Like the IOExceptions above, it
	    // reaches the caller as an IOException.
	    throw new IOException(e.toString());
	}
    } 
    
    // -- Get the used size of the resource
    public long getFsUsedSize(String resource,
			      String mountPoint) throws IOException
    {
	long sizes[] = getDfInfo(resource,mountPoint);
	return sizes[1];
    }
    
    public long getFsFreeSize(String resource,
			      String mountPoint) throws IOException
    {
	long sizes[] = getDfInfo(resource,mountPoint);
	return sizes[2];
    }
    
    public long getFsTotalSize(String resource,
			       String mountPoint) throws IOException
    {
	long sizes[] = getDfInfo(resource,mountPoint);
	return sizes[0];
    }
    
    // -- Get the total size of the resource
    public long getTotalSize(String resource, 
			     String te) throws IOException
    {
	try
	{
	    // sfdisk -s prints the device size in 1024-byte blocks.
	    Process ap = Runtime.getRuntime().exec(
					  new String[] { sfDisk, "-s", resource } );
	    
	    BufferedReader ais = new BufferedReader
		(new InputStreamReader(ap.getInputStream()));
	    
	    // -1 marks that no single-token line has been seen yet.
	    long numValue = -1;
	    String line = ais.readLine();
	    while(line!=null)
	    {
		StringTokenizer st = new StringTokenizer(line);
		// Only a line with exactly one token is taken as the size. If several appear, the last one
		// wins.
		if(st.countTokens()==1)
		{
		    // if one token is here, it must be the number.
		    numValue = Long.parseLong(st.nextToken())*sizeFactor;
		}
		line = ais.readLine();
	    }
	    
	    // Stdout has already been drained, so waitFor cannot stall on a full pipe.
	    ap.waitFor();
	    if( ap.exitValue()!=0 )
	    {
		throw new IOException("Unable to get the size of the resource \"" + 
				      resource + "\" because a non-zero error code (" + ap.exitValue()
				      + ") was returned.");
	    }	  
	    if(numValue!=-1)
		return numValue;
	    // else
	    throw new IOException("Unable to get the size of the resource \"" + 
				  resource + "\" because the information could not be located.");	  
	}
	catch ( Exception e)
	{
	    throw new IOException(e.toString());
	}
	
    }
	
}
