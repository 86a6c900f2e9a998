package com.dallenix.util.io.fstool;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Works on metadevices. Callers pass the bare alias, and device paths are built from it.
 */
public class S1DiskSuiteFsUtil implements FsUtil
{
    private final static String metaPrefix = "/dev/md/dsk";
    private final static String metaRawPrefix = "/dev/md/rdsk";
    private final static String metaInit = "/usr/opt/SUNWmd/sbin/metainit";
    private final static String metaClear = "/usr/opt/SUNWmd/sbin/metaclear";
    private final static String newFs = "/usr/sbin/newfs";

    public String getDefResourceType()
    {
	return "ufs";
    }

    // --- get the device for a resource -----
    public String getDeviceName(String resource)
    {
	// Example: alias "d10" gives "/dev/md/dsk/d10". getRawDeviceName gives "/dev/md/rdsk/d10".
	return metaPrefix+"/"+resource;
    }
    
    // ---- get the raw device for a resource.  Used for newfs -----------    
    public String getRawDeviceName(String resource)
    {
	return metaRawPrefix+"/"+resource;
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
	    // newfs runs on the raw device, so resource must be the bare alias, not a /dev path. It
	    // asks for a yes to go on; its output is not used, and is discarded so that it can't fill
	    // the pipe.
	    Process ap = new ProcessBuilder( new String[]
	    { newFs, metaRawPrefix + "/" + resource } ).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
	    ap.getOutputStream().write("y\n".getBytes());
	    ap.getOutputStream().close();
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
	// Only "raid5" is accepted. A null resourceType throws NullPointerException here, not
	// IOException.
	if(!resourceType.equals("raid5"))
	{
	    throw new IOException("Attempted to create resource \"" + resource + "\" of unknown" +
				  " type \"" + resourceType + "\".");
	}
	String commonNum = "";
	int nComponents = 0;
	// Elements must be Strings. A non-String element throws ClassCastException here, outside the
	// try, so it is not wrapped.
	Enumeration e = components.elements();
	while(e.hasMoreElements())
	{
	    nComponents++;
	    String partitionNum = (String) e.nextElement();
	    commonNum += " " + partitionNum;
	}
	// At least three components are required.
	if(commonNum.equals("")||nComponents < 3)
	{
	    throw new IOException("Unable to create the resource \"" + 
				  resource + "\" because the wrong number of components were " +
				  "speicified.");
	}
	try
	{
	    // The command is metainit <resource> -r <comp>..., so three components give a six-element
	    // array.
	    String[] cmd = new String[3 + nComponents];
	    cmd[0] = metaInit;
	    cmd[1] = resource;
	    cmd[2] = "-r";
	    int idx = 3;
	    Enumeration ce = components.elements();
	    while(ce.hasMoreElements())
	    {
		cmd[idx++] = (String) ce.nextElement();
	    }
	    Process ap = Runtime.getRuntime().exec( cmd );
	    ap.waitFor();
	    if( ap.exitValue()!=0 )
	    {
		throw new IOException("Unable to create the resource \"" + 
				      resource + "\" because a non-zero error code (" + ap.exitValue()
				      + ") was returned.");
	    }
	    // --- the initialization goes on; return a pending op to check on it
	    return new S1DiskSuiteFsPendingOp(resource);
	}
	catch (Exception exc)
	{
	    throw new IOException(exc.toString());
	}
    }
    
    // --- Delete a resource.
    public void deleteResource(String resourceName,
			       String resourceType) throws IOException
    {
	// -- NOTE: the resourceName is just the alias of the resource.
	try
	{
	    // metaclear takes the alias, not a /dev path.
	    Process ap = Runtime.getRuntime().exec( new String[]
	    { metaClear, resourceName } );
	    ap.waitFor();
	    if( ap.exitValue()!=0 )
	    {
		throw new IOException("Unable to delete the resource \"" + 
				      resourceName + "\" because a non-zero error code (" + ap.exitValue()
				      + ") was returned.");
	    }
	}
	catch (Exception exc)
	{
	    throw new IOException(exc.toString());
	}
    }

    // -- Get the total size of the resource
    public long getTotalSize(String resource, 
			     String te) throws IOException
    {
	// This method and all the size queries below always throw.
	throw new IOException("Unsupported.");
    }

       // -- Get the size of the resource minus any overhead because of
    // filesystem issues.
    public long getCreatableSize(String resource, 
				 String resourceType,
				 String tempFileName) throws IOException
    {
	throw new IOException("Unsupported.");
    }
    
    // -- Get the used size of the resource
    public long getFsUsedSize(String resource,
			      String mountPoint) throws IOException
    {
	throw new IOException("Unsupported");
    }
    
    public long getFsFreeSize(String resource,
			      String mountPoint) throws IOException
    {
	throw new IOException("Unsupported");	
    }

    public long getFsTotalSize(String resource,
			       String mountPoint) throws IOException
    {
	throw new IOException("Unsupported");
    }

}
