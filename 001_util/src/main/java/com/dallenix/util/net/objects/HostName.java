/*
 * Holds a host name as a first label, a middle domain label and a final root label, built either
 * by splitting a dotted string or from the three parts. The dotted constructor accepts one or
 * three tokens and stores empty strings for missing parts. The three-part constructor accepts both
 * parts set or both empty, and leaves both null if either argument is null. isValid applies the
 * same pairing rules and gates equals, getFullHostName and getHostName, which throw
 * HostNameException on a failing state. The setters write fields with no checks, so validity is
 * rechecked on each later call.
 */
package com.dallenix.util.net.objects;

import com.dallenix.util.strutil.strutil.SplitString;

public class HostName
{
	/**
	 * name is the first label; domain and rootDomain are the second and third, both empty for a
	 * one-token name, or null when the three-part constructor got a null part.
	 */
	String      name;
	String      domain;
	String      rootDomain;
	
	Boolean  domainNull;     
	Boolean  rootDomainNull; 
	Boolean  domainEmpty;    
	Boolean  rootDomainEmpty;
	
	public HostName(String fullName) throws HostNameException, Exception
	{
		if ( fullName == null )
			throw new HostNameException(HostNameException.NULL_HOSTNAME_SPECIFIED);

		SplitString ss = new SplitString(fullName, '.');
		
		int num = ss.getNumberOfTokens();
		// Only one or three tokens pass, so "web" and "web.corp.com" are accepted while "web.com"
		// (two tokens) and "a.b.c.d" (four) throw.
		if ((num!= 1) && (num!=3))
			throw new HostNameException(HostNameException.BAD_HOSTNAME_SPECIFIED + " Specified Host:" + fullName);
		
		name    = ss.getToken(0);
		if ( num == 3 )
		{
			domain  = ss.getToken(1);
			rootDomain  = ss.getToken(2);
		}
		else
		{
			// A one-token name gets empty rather than null parts; isValid accepts this, and
			// getFullHostName renders it as the bare name.
			domain      = "";
	        rootDomain  = "";
		}
	}
    public HostName(String name, String domain, String rootDomain) throws HostNameException
    {
    	if (( name != null ) && (name.length() >  0 )) 
	    	this.name           = name;
    	else 
			throw new HostNameException(HostNameException.NULL_HOSTNAME_SPECIFIED);
    	
    	// If either part is null, neither field is assigned and both stay null, which isValid then
    	// treats as a bare name.
    	if (( domain != null ) && (rootDomain != null))
    	{
	    	// Both parts non-empty or both empty passes, so ("web", "corp", "") throws.
	    	if ( ((domain.length() > 0)     &&  (rootDomain.length() > 0 ) ) ||
	    		 ((domain.length() == 0)    &&  (rootDomain.length() == 0 )  ))
	    	{
	    		this.domain         = domain;
	    		this.rootDomain     = rootDomain;
	    	}
	    	else
				throw new HostNameException(HostNameException.NULL_DOMAIN_OR_ROOT_SPECIFIED);
    	}
    }
	/**
	 * This overloads rather than overrides Object.equals. An invalid host on either side never
	 * compares equal. A null domain on one side and an empty one on the other count as the same,
	 * so then only the names are compared.
	 */
	public boolean equals(HostName val)
	{
		boolean status = false;
		if ((isValid()) && (val.isValid()))
		{
			if ((domain == null) && (val.domain == null))
			{
				if ( name.equals(val.name) )
					status = true;				
			}
			else if (( domain != null) && (val.domain != null))
			{
				if ( name.equals(val.name) && (domain.equals(val.domain)) && 
					 rootDomain.equals(val.rootDomain) )
					 status = true;
			}
			else if (( domain != null) && ( domain.length() == 0))
				 status = name.equals(val.name);
		    else if (( val.domain != null) && ( val.domain.length() == 0))
				 status = name.equals(val.name);
		}
		return status;
	}
    public String getDomain()
	{
		return domain;
	}
    /**
     * Joins the parts with dots, as "web.corp.com", and throws instead of returning when isValid
     * fails.
     */
    public String getFullHostName() throws HostNameException
	{
		String fullName = null;
	   if ( isValid() )
	   {
	   	fullName = name;

	   	// Empty parts, as a one-token name has, add nothing.
	   	if ((domain != null) && (rootDomain != null) && (domain.length() > 0))
		   {
		       fullName = fullName + "." + domain;
		       fullName = fullName + "." + rootDomain;
		   }
	   }
	   else
	   	throw new HostNameException(HostNameException.BAD_HOSTNAME_SPECIFIED + 
	   			                              " HostName:" + name +
			                                  " Domain:"   + domain +
			                                  " RootDomain:" + rootDomain);
		return fullName;
	}
    public String getHostName() throws HostNameException
	{
		if( isValid() )
		return name;
		 else
		 	throw new HostNameException(HostNameException.BAD_HOSTNAME_SPECIFIED + 
							                           " HostName:" + name +
													   " Domain:"   + domain +
													   " RootDomain:" + rootDomain);
	}
    public String getName()
	{
		return name;
	}
	public String getRootDomain()
	{
		return rootDomain;
	}
    public boolean isValid()
    {
		boolean status = true;
		
		if( name == null)
			status = false;
		// domain and rootDomain must be both null or both set
		else if ( ! ( (name == null) || (((domain != null) || (rootDomain == null)) &&
			     ((domain == null)|| (rootDomain!= null)))   ))
			status = false;
		else
			if( domain != null )
			{
				// With both parts non-null, either all three parts are non-empty or the name is
				// non-empty with both parts empty, so ("web", "", "") is valid and ("web", "corp",
				// "") is not.
				if(!(( name.length() > 0 ) && ( domain.length() > 0 ) &&
					 (rootDomain.length() > 0)))
				{
				if (!(( name.length() > 0 ) && ( domain.length() == 0 ) &&
					 (rootDomain.length() ==  0)))
				 	status = false;
				 	
				else status = true;
				}
		}
		else
			status = ( name.length() > 0 );
		return status;
    }
    
	/**
	 * The setters bypass the constructor checks, so a later isValid or getter call can fail after
	 * one of them runs.
	 */
	public void setDomain(String str)
	{
		domain = str;
	}
	public void setName(String str)
	{
		name = str;
	}
	public void setRootDomain(String str)
	{
		rootDomain = str;
	}
	/**
	 * Concatenates with no checks, unlike getFullHostName, so a one-token name prints as "web.."
	 * and null parts print as "null".
	 */
	public String toString()
	{
		return name + "." + domain + "." + rootDomain;
	}    
}
