package com.dallenix.util.net.interfaces;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.StringTokenizer;

/**<code>NetInterfaces</code> class for Solaris implementation.**/
public class SolarisNetInterfaces implements NetInterfaces {
	
	/**
	 * Solaris locations of the tools, used as absolute paths.
	 */
	private static final String ifconfigExec="/usr/sbin/ifconfig";
	private static final String netstatExec="/usr/bin/netstat";
	
	/**Returns the String array which contains default routes on Solaris. The returned Strings have the gateway IP interfaces as they are.
	 *@return String array containing IP addresses of default routes. If none, <code>null</code> is returned.
	 *@throws IOException The exception which represents an exceptional condition, such as an error while running the related external command, etc.
	 **/
	public String[] getDefaultRoutes() throws IOException{
		String[] result=null;
		ArrayList list1=new ArrayList();
		
		try{
			result=null;
			
			Runtime runtime=Runtime.getRuntime();
			Process process=null;
			// Solaris rows are expected as destination, gateway, flags, so the flags are the third
			// token.
			process=runtime.exec(SolarisNetInterfaces.netstatExec+" -rn");
			
			// parse result
			{
				String line=null;
				BufferedReader br=new BufferedReader(new InputStreamReader(process.getInputStream()));
				line=br.readLine();
				while(line!=null){
					// parse a line
					{
						StringTokenizer st=new StringTokenizer(line);
						String elem=null;
						String gateway=null;

						int count=0;
						count=st.countTokens();
						// Rows with fewer than three tokens are skipped; only flags exactly equal
						// to UG are taken.
						if(count>=3){
							st.nextToken();
							gateway=st.nextToken();
							elem=st.nextToken();
							if(elem.equals("UG")){ // UP && GATEWAY
								list1.add(gateway);
							}
						}
					}
					line=br.readLine();
				}
			}
			// Called only after stdout reaches EOF, so the child cannot stall on a full pipe.
			process.waitFor();
			
			{
				int retval1=0;
				
				retval1=process.exitValue();
				if(retval1!=0){ // error
					throw new Exception(
					"An error ("+retval1+") occurred while detecting"
					+" default routes."
					);
				}
			}
			
			if(!list1.isEmpty()){
				result=(String[])list1.toArray(new String[1]);
			}
			
			
		}
		catch(Exception e){
			// All failures surface as IOException with the message text only.
			throw new IOException(e.toString());
		}
		
		return result;
		
		
	}
	
	/**@throws IOException Caused if the <code>NetInterface</code> having specified name is not found, or when an error has occurred while detecting the data.**/
	public NetInterface getInterface(String name) throws IOException{
		NetInterface result=null;
		
		// Loopback is included. A null name lists all interfaces and the first one is returned.
		NetInterface[] ni1=getInterfaceInfo(name,true);
		if(ni1!=null&&ni1.length>=1){
			result=ni1[0];
		}
		else{ // name not specified, or not found
			throw new IOException(
			"No interfaces named \""+name+"\" detected."
			);
		}
		return result;
	}
	
	/**
	 * Same state machine as the Linux parser, but continuation lines begin with a tab and each
	 * value is the token after its keyword.
	 */
	private NetInterface[] getInterfaceInfo(String name1, boolean flagIncludeLoopback1) throws IOException{
		NetInterface[] result=null;
		ArrayList list1=new ArrayList();
		
		
		try{
			result=null;
			Runtime runtime=Runtime.getRuntime();
			Process process=null;
			if(name1==null)
				process=runtime.exec(SolarisNetInterfaces.ifconfigExec+" -a");
			else if(name1.trim().equals("")) process=runtime.exec(SolarisNetInterfaces.ifconfigExec);
			// the name is passed as a single argument so it cannot add further ifconfig arguments
			else process=runtime.exec(new String[]{SolarisNetInterfaces.ifconfigExec,name1.trim()});
			
			{
				int mode=0;
				NetInterface ni=new NetInterface();
				int retval1=0;
				
				String line=null;
				BufferedReader br=new BufferedReader(new InputStreamReader(process.getInputStream()));
				line=br.readLine();
				// mode==2 keeps one more pass after EOF so the last interface is flushed.
				while(line!=null||mode==2){
					boolean skip=false;
					try{
						// parse line
						switch(mode){
							case 0:		if(!line.startsWith("\t")){
												mode=1;
												skip=true;
											}
											break;
							case 1:		// parsing interface name
										{
											StringTokenizer st=new StringTokenizer(line);

											if(st.countTokens()<=1){
												mode=0;
												break;
											}

											ni.name=st.nextToken();
											// Drops the last character of the first header token,
											// the colon in hme0:, giving hme0.
											ni.name=ni.name.substring(0,ni.name.length()-1);

											mode=2;
										}
										break;
							case 2:		try{
											if(line==null){ // EOF
												mode=0;
												skip=true;
												break;
											}
											if(line.trim().equals("")){ // end of an interface info
												mode=0;
												break;
											}
											if(line.startsWith("\t")){
												StringTokenizer st1=new StringTokenizer(line);
												while(st1.hasMoreTokens()){
													String elem1=st1.nextToken();
													// Matching is by prefix, so inet6 is read like inet.
													// A keyword that is the last token on its line makes
													// nextToken throw, which fails the whole call.
													if(elem1.startsWith("inet")){
														ni.ipaddr=st1.nextToken();
													}
													else if(elem1.startsWith("broadcast")){
														ni.bcast=st1.nextToken();
													}
													else if(elem1.startsWith("netmask")){
														String token1=st1.nextToken();
														token1=ip8ToIpAddr(token1);
														ni.mask=token1;
													}
												} // while(st1.hasMoreTokens())
											} // if(line.startsWith("\t"))
											else{ // new interface info
												mode=1;
												skip=true;
											}
										}
										finally{
											// Runs whenever mode 2 ends, including at EOF, so each
											// interface is added once. Names starting with lo
											// count as loopback.
											if(mode!=2){ // end of an interface info
												if(!((!flagIncludeLoopback1)&&ni.name.startsWith("lo"))){ // skip loopback interfaces unless requested
													list1.add(ni);
												}
												
												ni=new NetInterface();
											}
										}
										break;
							default:	throw new Exception(
										"Internal error: invalid mode."
										);
						} // switch(mode)
					} // try
					
					finally{
						// read next line
						if(!skip){
							line=br.readLine();
						}
					}
				} // while(line!=null||mode==2)
				
				process.waitFor();
				
				retval1=process.exitValue();
				if(retval1!=0){ // error
					if(name1==null){
						throw new Exception(
						"An error ("+retval1+") occurred while detecting"
						+" network interfaces."
						);
					}
					else{
						throw new Exception(
						"An error ("+retval1+") occurred while detecting"
						+" the network interface "
						+"\""+name1+"\". The network interface may be "
						+"invalid."
						);
					}
				}
			} // parse result
			
			if(!list1.isEmpty()){
				result=(NetInterface[])list1.toArray(new NetInterface[1]);
			}
			
		} // try
		catch(Exception e){
			throw new IOException(e.toString());
		}
		
		return result;
	}// getInterfaceInfo(String, boolean)
	
	/**@throws IOException Caused in error cases.**/
	public NetInterface[] getInterfaces(boolean flagIncludeLoopback1) throws IOException{
		return getInterfaceInfo(null,flagIncludeLoopback1);
	}
	
	/**Converts a hexadecimal netmask (e.g. ffffff00) to dotted notation.**/
	private String ip8ToIpAddr(String ip8){
		// Example: ffffff00 parses to 0xffffff00. Bytes are taken lowest first and prepended,
		// giving 255.255.255.0. Only the low 32 bits are used; non-hex input throws
		// NumberFormatException.
		String result="";
		
		long converted=Long.parseLong(ip8,16);
		for(int i=0;i<4;i++){
			if(i!=0)
			result="."+result;
			result=String.valueOf(converted&0xFF)+result;
			converted=converted>>8;
		}
		
		return result;
	}
	
	public static void main(String[] args){
		
		try{
			SolarisNetInterfaces snis=new SolarisNetInterfaces();
			NetInterface[] ni1=snis.getInterfaces(true);
			if(ni1!=null){
				System.out.println("All interfaces:");
				for(int i=0;i<ni1.length;i++){
					System.out.println("\t"+ni1[i].toString());
				}
			}
			else{
				System.out.println("No interfaces.");
			}
			
			NetInterface ni2=snis.getInterface("hme0");
			if(ni2!=null){
				System.out.println("Interface:");
				System.out.println("\t"+ni2.toString());
			}
			else{
				System.out.println("No interfaces.");
			}
			
		}
		catch(Exception e){
			System.err.println("Exception: "+e.toString());
		}
	}
	
}
