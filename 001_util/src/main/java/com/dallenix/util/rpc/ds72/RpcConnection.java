/*
 * Describes one connection to an outlet on a controller reached over IP: address and TCP port,
 * user and password, and module, module-port and outlet numbers, plus fixed company and controller
 * labels. It is built from values or parsed by index from a key={value} record, and toDbString
 * writes the same record back. The parser and the writer share the token names below, so changing
 * one of them changes both formats. RpcConnections builds a list of these from one combined
 * string.
 */
package com.dallenix.util.rpc.ds72;

import com.dallenix.util.net.objects.IpAddress;
import com.dallenix.util.net.objects.IpAddressException;
import com.dallenix.util.string.KeyParser;

public class RpcConnection {
    /**
     * Key names shared by the parsing constructor and toDbString; "Connection" gets the index
     * appended, as in Connection0.
     */
    public final static String tokConnection 		= "Connection";
    public final static String tokCompany 		= "Company";
    public final static String tokController 		= "Controller";
    public final static String tokIP 				= "IP";
    public final static String tokPort 			= "Port";
    public final static String tokUser 			= "User";
    public final static String tokPassword 		= "Password";
    public final static String tokModule 			= "Module";
    public final static String tokMPort 			= "MPort";
    public final static String tokOutlet 			= "Outlet";
    
    String AssetId;  
    /**
     * No constructor reads company or controller from input, so these defaults are what toDbString
     * always writes.
     */
    String company = "Baytech";
    String controller = "DS72";
    IpAddress ipAddress;
    int ipPort;
    String user;
    String password;
    int 	module;
    int 	modulePort;
    int 	outlet;
    
    public RpcConnection(IpAddress ipAddress, 
            				int port,
            				String user,
            				String password,
            				int module,
            				int modulePort,
            				int outlet)
    {
        this.ipAddress = ipAddress;
        this.ipPort    = port;
        this.user      = user;
        this.password  = password;
        this.module    = module;
        this.modulePort = modulePort;
        this.outlet    = outlet;
    }
    
    // Data RPCConnections=1;
    // Connection0={Company={Baytech};Controller={DS72};IP={172.16.1.10};Port={2101};
    // User={root};Password={<password>};Module={1};MPort={2};Outlet={8}};
    // Connection1={Company={Baytech};Controller={DS72};
    // IP={172.16.1.10};Port={2101};
    // User={root};Password={<password>};Module={1};MPort={2};Outlet={8}};
    public RpcConnection(String data, int cnIndex) throws IpAddressException, Exception
    {
       // With cnIndex 1 the looked-up key is "Connection1".
       String strConnection = KeyParser.get(data,
                                             new StringBuffer(tokConnection).append(new Integer(cnIndex).toString()).toString());

       String strIpAddress = KeyParser.get(strConnection, tokIP);
       // IpAddress parses and range-checks the text, and throws IpAddressException before any
       // later field is read.
       ipAddress           = new IpAddress(strIpAddress);
       user                = KeyParser.get(strConnection, tokUser);
       password            = KeyParser.get(strConnection, tokPassword);
       module              = Integer.parseInt(KeyParser.get(strConnection, tokModule));
       modulePort          = Integer.parseInt(KeyParser.get(strConnection, tokMPort));
       outlet              = Integer.parseInt(KeyParser.get(strConnection, tokOutlet));
       ipPort              = Integer.parseInt(KeyParser.get(strConnection, tokPort));
 	}
    
    /**
     * Same as the value constructor, except that the address is parsed from dotted text and can
     * throw IpAddressException.
     */
    public RpcConnection(String strIp,
            				int port,
            				String user,
            				String password,
            				int module,
            				int modulePort,
            				int outlet) throws IpAddressException, Exception
    {
        this.ipAddress     = new IpAddress(strIp);
        this.ipPort        = port;
        this.user          = user;
        this.password      = password;
        this.module        = module;
        this.modulePort    = modulePort;
        this.outlet        = outlet;
    }
    public String getCompany()
	{
	return company;
	}	
	public String getController()
	{
	return controller;
	}
	public int getModule()
	{
	return module;
	}
	public int getModulePort()
	{
	return modulePort;
	}
	public int getOutlet()
	{
	return outlet;
	}
	public String getPassword()
	{
	return password;
	}
	
	public int getPort()
	{
	return ipPort;
	}
	/**
	 * Rebuilds the dotted text from the stored octets rather than keeping the input string.
	 */
	public String getStrIp()
	{
	return ipAddress.toString();
	}
	public String getUser()
	{
	return user;
	} 

	/**
	 * The caller supplies the index, and RpcConnections passes the list position. The output, such
	 * as Connection2={Company={...};...;Outlet={8}}, has no trailing separator, so the caller adds
	 * the semicolons.
	 */
	public String toDbString(int cnIndex)
	{
		// Connection0={Company={Baytech};Controller={DS72};IP={172.16.1.10};
		// Port={2101};User={root};Password={<password>};Module={1};MPort={2};Outlet={8}}
	  return new String(tokConnection + cnIndex + "={" +
          					     tokCompany + "={" + company + "};" +
          					     tokController + "={" + controller + "};" +
          					     tokIP + "={" + ipAddress.toString() + "};" +
          					     tokPort + "={" + ipPort + "};" +
          					     tokUser + "={" + user + "};" +
          					     tokPassword + "={" + password + "};" +	
          					     tokModule + "={" + module + "};" +
          					     tokMPort + "={" + modulePort + "};" +
          					     tokOutlet + "={" + outlet + "}" +
			  "}");		
    }
}
