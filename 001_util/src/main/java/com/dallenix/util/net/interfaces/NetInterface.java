package com.dallenix.util.net.interfaces;

/**Simple data container for storing network interface information (such as it's name, IP address, etc).**/
public class NetInterface {
	/**
	 * Fields are public and mutable; null means the value was not found.
	 */
	public String name;
	public String hwaddr;
	public String ipaddr;
	public String bcast;
	public String mask;

	public NetInterface(){
		name=null;
		hwaddr=null;
		ipaddr=null;
		bcast=null;
		mask=null;
	}
	
	public NetInterface(String name1, String hwaddr1, String ipaddr1, String bcast1, String mask1){
		this.name=name1;
		this.hwaddr=hwaddr1;
		this.ipaddr=ipaddr1;
		this.bcast=bcast1;
		this.mask=mask1;
	}
	
	/**Returns the string representation of this object in the form of <pre>name=XXX;hwaddr=YYY;ipaddr=ZZZ;bcast=WWW;mask=VVV</pre>, omitting fields that are <code>null</code>.**/
	public String toString(){
		String result="";
		
		if(this.name!=null){
			result+="name="+this.name;
		}
		if(this.hwaddr!=null){
			if(!result.equals(""))
				result+=";";
			result+="hwaddr="+this.hwaddr;
		}
		if(this.ipaddr!=null){
			if(!result.equals(""))
				result+=";";
			result+="ipaddr="+this.ipaddr;
		}
		if(this.bcast!=null){
			if(!result.equals(""))
				result+=";";
			result+="bcast="+this.bcast;
		}
		if(this.mask!=null){
			if(!result.equals(""))
				result+=";";
			result+="mask="+this.mask;
		}
		
		return result;
	}
	
}
