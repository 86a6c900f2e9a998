package com.dallenix.util.io.fstool;

import java.io.IOException;
import java.util.Vector;

/**
 * Filesystem operations for one volume manager. The implementations here throw IOException for any
 * operation they do not support, so callers must be ready for it on every call.
 */
public interface FsUtil
{
    // --- get the device for a resource -----
    public String getDeviceName(String resource);
    
    // ---- get the raw device for a resource.  Used for newfs -----------
    public String getRawDeviceName(String resource);

    // --- Get the default resourceType -----------
    public String getDefResourceType();

    // --- Create a filesystem on the specified resource.  Note
    // that the resource could be a file, a partition or a metadevice.
    // Examples: ("/dev/md/dsk/thealias", "ufs")
    public void createFs(String resource, 
			 String resourceType, 
			 String tempDir) throws IOException;

    // --- Creating a resource may take some time.  We would
    // like to return immediately and come back and check later
    public FsPendingOp createResourceAsync(String resource, 
					   Vector components,
					   String resourceType, 
					   String tempDir) throws IOException;

    // --- Delete a resource.
    public void deleteResource(String resourceName,
			       String resourceType) throws IOException;

    // -- Get the total size of the resource
    public long getTotalSize(String resource, 
			     String resourceType) throws IOException;

      // -- Get the size of the resource minus any overhead because of
      // filesystem issues.
    public long getCreatableSize(String resource, 
							String resourceType,
								String tempDir) throws IOException;

    // -- Get the used, free and total size of a mounted filesystem
    public long getFsUsedSize(String rawDeviceName, 
			      String mountpoint) throws IOException;
    /**
     * Both implementations take a device name and a mount point and return one figure. The
     * df-based one reports it in bytes.
     */
    public long getFsFreeSize(String rawDeviceName, 
			      String mountpoint) throws IOException;
    public long getFsTotalSize(String rawDeviceName,
			       String mountpoint) throws IOException;
}
