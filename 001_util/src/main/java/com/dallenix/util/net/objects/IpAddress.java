/*
 * Holds an IPv4 address as four ints from 0 to 255, parsed from dotted text or given as four
 * numbers, plus a HostName and port that are set only through setters. Octets are stored in
 * reverse, and toString prints octet[3] first, so the dotted text round-trips. equals compares
 * only the four octets and ignores the host name and port.
 */
package com.dallenix.util.net.objects;

import com.dallenix.util.strutil.strutil.SplitString;

public class IpAddress {
	int     octet[] = new int[4];
	HostName hostName;
	int port;
	public IpAddress(int oct4, int oct3, int oct2, int oct1)
		throws IpAddressException
		{
			if (!((oct4 >= 0) && (oct4 < 256 ) && 
				(oct3 >= 0) && (oct3 < 256 ) && 
				(oct2 >= 0) && (oct2 < 256 ) && 
				(oct1 >= 0) && (oct1 < 256 )) )
				throw new IpAddressException(IpAddressException.BAD_IP_OCTET_OUT_OF_RANGE_SPECIFIED +
						   "Specified Ip is:" + oct4 + "." + oct3 + "." +
						                        oct2 + "." + oct1);
			
			octet[0] = oct1;
			octet[1] = oct2;
			octet[2] = oct3;
			octet[3] = oct4;
		}
	
	public IpAddress (String sIpAddress) throws IpAddressException, Exception 
	{
		
		if ( sIpAddress == null )
			throw new IpAddressException(IpAddressException.BAD_IP_NULL_INPUT_TO_CTOR +
					                " Specified IP is:" + sIpAddress );
		
			SplitString ss = new SplitString(sIpAddress, '.');
			
			// Text such as "10.0.0" or "1.2.3.4.5" fails here, before any number is parsed.
			if (ss.getNumberOfTokens() != 4)
				throw new IpAddressException(IpAddressException.BAD_IPADDRESS_SPECIFIED + 
						" Specified IP is:" + sIpAddress );
	
			try
			{
			    octet[3] = new Integer(ss.getToken(0)).intValue();
				octet[2] = new Integer(ss.getToken(1)).intValue();
				octet[1] = new Integer(ss.getToken(2)).intValue();
				octet[0] = new Integer(ss.getToken(3)).intValue();
			
				if (! ((octet[3] >= 0) && ( octet[3] < 256 ) &&
					   (octet[2] >= 0) && ( octet[2] < 256 ) &&
					   (octet[1] >= 0) && ( octet[1] < 256 ) &&
					   (octet[0] >= 0) && ( octet[0] < 256 ) ) )
		
					throw new IpAddressException(IpAddressException.BAD_IP_OCTET_OUT_OF_RANGE_SPECIFIED + 
								" Specified IP is:" + sIpAddress );
			}
			catch (NumberFormatException nfe)
			{
				throw new IpAddressException(IpAddressException.BAD_IP_INVALID_NUMBER_SPECIFIED + 
									                " Specified IP is:" + sIpAddress );
					
			}
	}
	/**
	 * Overloads rather than overrides Object.equals.
	 */
	public boolean equals(IpAddress val)
	{
		boolean status = false;
		if (( getOctet(1) == val.getOctet(1)) &&
		 	( getOctet(2) == val.getOctet(2)) &&
		     ( getOctet(3) == val.getOctet(3)) &&
		     ( getOctet(4) == val.getOctet(4)) )
			status = true;
		return status;
	}
	
	public HostName getHostName()
	{
		return hostName;
	}
	/**
	 * octetNum 1 to 4 maps to octet[0] to octet[3], so getOctet(1) is the last dotted number; 0 or
	 * 5 throws ArrayIndexOutOfBoundsException.
	 */
	public int getOctet(int octetNum)
	{
		return octet[octetNum-1];
	}
	public int getPort()
	{
		return port;
	}

	/**
	 * Both constructors already enforce this range, so this fails only if the octet array is
	 * changed directly.
	 */
	public boolean isValid()
	{
		boolean status = false;
		
		if((octet[3] >= 0) && (octet[3] < 256) && 
	       (octet[2] >= 0) && (octet[2] < 256) &&
		   (octet[1] >= 0) && (octet[1] < 256) &&
		   (octet[0] >= 0) && (octet[0] < 256) )
		   
		   status = true;
		   
		return status;
	}
	public String ping()
	{
	    //TBD
		return new String("Not Available");
	}
	public void setHostName(HostName name)
	{
		hostName = name;
	}
	public void setPort(int port)
	{
		this.port= port;
	}
	public String toString()
	{
		return   new Integer(octet[3]).toString() 
				+ "." + new Integer(octet[2]).toString()
				+ "." + new Integer(octet[1]).toString()
				+ "." + new Integer(octet[0]).toString();
	}
}
