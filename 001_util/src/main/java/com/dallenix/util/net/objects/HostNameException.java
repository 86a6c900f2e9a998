/*
 * Checked exception thrown by HostName for null, malformed or failing names, carrying one of the
 * messages below, often with the rejected input appended.
 */
package com.dallenix.util.net.objects;

public class HostNameException extends Exception
{
    public static final String INTERNAL_ERROR = "Error: HostName Internal";
    public static final String BAD_HOSTNAME_SPECIFIED = "Error: Bad Hostname specified.";
    public static final String NULL_HOSTNAME_SPECIFIED = "Error: Null Hostname specified.";
    /**
     * Thrown when the three-part constructor gets one part empty and the other non-empty.
     */
    public static final String NULL_DOMAIN_OR_ROOT_SPECIFIED = "Error: Null Domain/RootDomain name specified.";
    
    public HostNameException(String str)
    {
        super(str);
    }
    public HostNameException()
    {
        super();
    }
}
