package com.dallenix.util.io.fstool;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Checks a metadevice being initialized by running metastat once per getStatus call. isDone
 * becomes true after a call sees any State other than Initializing, and it never turns false
 * again.
 */
public class S1DiskSuiteFsPendingOp implements FsPendingOp
{
    private boolean opDone = false;
    private String resource;

    private static final String stateLine = "    State: ";
    private static final String stateInitMarker = "Initializing";
    private static final String stateDoneMarker = "Okay";
    private static final String statusLine = "    Initialization in progress: ";
    private static final String metaStatusCmd = "/usr/opt/SUNWmd/sbin/metastat";

    public S1DiskSuiteFsPendingOp(String r)
    {
      resource=r;
    }
    
    public Object close()
    {
      // --- Do nothing; we don't need to close
      return null;
    }
    
    public String getStatus() throws Exception
    {
      // Stays empty if the resource header or its State line is not found. It also stays empty
      // while initializing if no progress line appears.
      String status = "";
      Process p = Runtime.getRuntime().exec(new String[] { metaStatusCmd, resource } );
      InputStream is = p.getInputStream();
      BufferedReader ais = new BufferedReader(new InputStreamReader(is));

      // ------- METASTAT PARSE ---------
      // metastat will return a lot of information.  We are only
      // interested in lines that match something like:
      //     <sameAsResource>:
      // ... and then a "State:" line after.  And then, we look
      // for an "Initialization in progress:" line.  All others are for other ops,
      // and should be ignored.
      
      int state = 0;
      // Only the first section headed by the resource is examined. Later sections with the same
      // header are ignored.
      boolean landmarkFound = false;

      String line = ais.readLine();
      while( line!=null )
      {
	// --- any line that doesn't start with a space should cause the state to be 0
	if(!line.startsWith(" ")) state = 0;

	// Any line not starting with a space has already reset the state to 0, which ends the current
	// section.
	switch(state)
	{
	case 0:
	   // look for a line that starts with the header that matches the resource
	   if(line.startsWith(resource + ":") && !landmarkFound)
	   {
	     state = 1;
	     landmarkFound = true;
	   }
	   break;
	case 1:
	  // --- if we reach here, we are inside the section for the resource.
	  // Any state other than initializing counts as done.
	  if(line.startsWith(stateLine))
	  {
	    // The value is compared exactly after trimming. Any value other than "Initializing" counts
	    // as done.
	    String stateval = line.substring(stateLine.length()).trim();
	    //            State: Okay
	    if(stateval.equals(stateInitMarker))
	    {
	      state = 2;
	    }
	    else if (stateval.equals(stateDoneMarker))
	    {
	      state = 2;
	      status = "Done";
	      opDone = true;
	    }
	    else
	    {
	      state = 2;
	      status = "Done";
	      opDone = true;
	    }
	  }
	  break;
	case 2:
	   // --- we've found the resource and its state.
	   // If there is a progress line, report the progress.
	   if(line.startsWith(statusLine))
	   {
	     // Example: "    Initialization in progress: 42%" becomes "Initializing 42%".
	     String val = line.substring(statusLine.length()).trim();
	     status = "Initializing " + val;
	   }
	   break;
	}
	  line = ais.readLine();
	  }
	// The output is fully read before waiting, so metastat cannot block on a full pipe.
	p.waitFor();
	if( p.exitValue()!=0 )
	{
	  throw new IOException("Unable to get the status of the resource \"" + 
				resource + "\" because a non-zero error code (" + p.exitValue()
				+ ") was returned.");
	}	  
	return status;
      }

  public boolean isDone()
  {
    return opDone;
  }
}
