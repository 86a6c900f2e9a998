package com.dallenix.util.net.interfaces;

import java.io.IOException;

/**Mechanism for network interface information acquirement.**/
public interface NetInterfaces {
	
	/**Returns the String array which contains default routes.
	 *@return String array containing IP addresses of default routes. If none, <code>null</code> is returned.
	 *@throws IOException The exception which represents an exceptional condition, such as an error while running the related external command, etc.
	 **/
	public String[] getDefaultRoutes() throws IOException;
	/**@throws IOException Including the cases in which the <code>NetInterface</code> having specified name is not found, or when an error has occurred while detecting the interface(s).**/
	public NetInterface getInterface(String name) throws IOException;
	/**@param loopback <code>true</code> if the loopback interfaces are to be treated as a valid interface. Otherwise <code>false</code>.
	 *@throws IOException Caused if any error has occurred while detecting the interface(s).
	 *@return <code>NetInterface</code> instances which are found in the system. <code>null</code> if no interfaces.
	 *@see NetInterface**/
	public NetInterface[] getInterfaces(boolean loopback) throws IOException;
	
}
