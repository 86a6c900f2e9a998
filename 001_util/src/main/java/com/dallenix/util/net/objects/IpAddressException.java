/*
 * Checked exception thrown by IpAddress, carrying one of the messages below with the rejected
 * input appended.
 */
package com.dallenix.util.net.objects;

public class IpAddressException extends Exception
{
    public static final String INTERNAL_ERROR = "Error: HostName Internal";
    /**
     * Used when the text does not split into exactly four tokens.
     */
    public static final String BAD_IPADDRESS_SPECIFIED = "Error: Bad IP Address specified.";
    /**
     * Used when a token cannot be parsed as an integer.
     */
    public static final String BAD_IP_INVALID_NUMBER_SPECIFIED = "Error: Bad IP Address," +
    " invalid/missing number, valid range(0-255)";
    /**
     * Used by both constructors when a number falls outside 0 to 255.
     */
    public static final String BAD_IP_OCTET_OUT_OF_RANGE_SPECIFIED = "Error: Bad IP Address,"+  
    " number not in range(0-255).";
    public static final String BAD_IP_NULL_INPUT_TO_CTOR =   "Error: Bad IP Address, "+
    "null input to ctor, valid range(0-255).";

    
    public IpAddressException(String str)
    {
        super(str);
    }
    public IpAddressException()
    {
        super();
    }
}
