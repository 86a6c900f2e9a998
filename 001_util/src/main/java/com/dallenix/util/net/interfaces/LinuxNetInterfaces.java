package com.dallenix.util.net.interfaces;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.StringTokenizer;

/**<code>NetInterfaces</code> class for Linux implementation.**/
public class LinuxNetInterfaces implements NetInterfaces {
	
	/**
	 * Absolute paths, so the commands do not depend on PATH.
	 */
	private static final String ifconfigExec="/sbin/ifconfig";
	private static final String netstatExec="/bin/netstat";
	
	/**Returns the String array which contains default routes on Linux. The returned Strings have the gateway IP interfaces as they are.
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
			// Rows of the numeric routing table are expected as destination, gateway, genmask,
			// flags, so the second token is the gateway and the fourth the flags.
			process=runtime.exec(LinuxNetInterfaces.netstatExec+" -rn");
			
			// parse result
			{
				String line=null;
				// Output is read to EOF before waitFor, so the child cannot block on a full pipe
				// while this thread waits.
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
						// Rows with fewer than four tokens (headers, blank lines) are skipped.
						// Only flags exactly equal to UG count; UGH or U do not.
						if(count>=4){
							st.nextToken();

							gateway=st.nextToken();
							
							st.nextToken();
							
							elem=st.nextToken();
							if(elem.equals("UG")){ // UP && GATEWAY
								list1.add(gateway);
							}
						}
					}
					line=br.readLine();
				}
			}
			process.waitFor();
			
			{
				int retval1=0;
				
				retval1=process.exitValue();
				// A non-zero exit discards the routes already parsed.
				if(retval1!=0){ // error
					throw new Exception(
					"An error ("+retval1+") occurred while detecting"
					+" default routes."
					);
				}
			}
			
			// An empty list yields null, never a zero-length array.
			if(!list1.isEmpty()){
				result=(String[])list1.toArray(new String[1]);
			}
			
			
		}
		catch(Exception e){
			// Every failure, including exit codes and parse exceptions, surfaces as IOException
			// carrying only the message text.
			throw new IOException(e.toString());
		}
		
		return result;
	}
	/**@throws IOException Caused if the <code>NetInterface</code> having specified name is not found, or when an error has occurred while detecting the data.**/
	public NetInterface getInterface(String name) throws IOException{
		NetInterface result=null;
		
		// Loopback is always included here. A null name lists all interfaces and a blank name runs
		// ifconfig without arguments; either way the first interface listed is returned.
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
	 * Parses ifconfig output with a state machine. Mode 0 skips indented lines until a header,
	 * mode 1 reads the header (name, HWaddr), mode 2 reads indented address lines until a blank or
	 * non-indented line. skip=true keeps the current line so the next mode sees it again.
	 */
	private NetInterface[] getInterfaceInfo(String name1, boolean flagIncludeLoopback1) throws IOException{
		NetInterface[] result=null;
		ArrayList list1=new ArrayList();
		
		try{
			result=null;
			Runtime runtime=Runtime.getRuntime();
			Process process=null;
			if(name1==null)
				process=runtime.exec(LinuxNetInterfaces.ifconfigExec+" -a");
			else if(name1.trim().equals("")) process=runtime.exec(LinuxNetInterfaces.ifconfigExec);
			// the name is passed as a single argument so it cannot add further ifconfig arguments
			else process=runtime.exec(new String[]{LinuxNetInterfaces.ifconfigExec,name1.trim()});
			
			// parse result
			{
				int mode=0;
				NetInterface ni=new NetInterface();
				int retval1=0;
				
				String line=null;
				BufferedReader br=new BufferedReader(new InputStreamReader(process.getInputStream()));
				line=br.readLine();
				// mode==2 keeps the loop alive for one pass after EOF, so the last interface is
				// still added.
				while(line!=null||mode==2){
					boolean skip=false;
					try{
						// parse line
						switch(mode){
							case 0:		if(!line.startsWith(" ")){
												mode=1;
												skip=true;
											}
											break;
							case 1:		// parsing interface name and h/wa
										{
											StringTokenizer st=new StringTokenizer(line);
											String elem=null;
											
											// A header with at most one token, such as an empty
											// line, is dropped without creating an interface.
											if(st.countTokens()<=1){
												mode=0;
												break;
											}
											
											ni.name=st.nextToken();
											// net-tools 2 writes "eth0:" and "ether" on a line below
											if(ni.name.endsWith(":"))
												ni.name=ni.name.substring(0,ni.name.length()-1);
											
											
											mode=2;
											while(st.hasMoreTokens()){
												elem=st.nextToken();
												if(elem.equals("HWaddr")&&st.hasMoreTokens()){
													ni.hwaddr=st.nextToken();
												}
											} // while(st.hasMoreTokens())
										} // case 1:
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
											if(line.startsWith(" ")){
												StringTokenizer st1=new StringTokenizer(line);
												String prev="";
												// old layout "inet addr:A Bcast:B Mask:M", new layout "inet A  netmask M  broadcast B";
												// an inet6 line keeps the IPv4 address
												while(st1.hasMoreTokens()&&!prev.equals("inet6")){
													String elem1=st1.nextToken();
													String prev1=prev;
													prev=elem1;
													if(prev1.equals("inet")&&!elem1.startsWith("addr:")) ni.ipaddr=elem1;
													else if(prev1.equals("netmask")) ni.mask=elem1;
													else if(prev1.equals("broadcast")) ni.bcast=elem1;
													else if(prev1.equals("ether")) ni.hwaddr=elem1;
													else if(elem1.startsWith("addr:")){
														ni.ipaddr=elem1.substring("addr:".length());
													}
													else if(elem1.startsWith("Bcast:")){
														ni.bcast=elem1.substring("Bcast:".length());
													}
													else if(elem1.startsWith("Mask:")){
														ni.mask=elem1.substring("Mask:".length());
													}
												} // while(st1.hasMoreTokens())
											} // if(line.startsWith(" "))
											else{ // new interface info
												mode=1;
												skip=true;
											}
										}
										finally{
											// Runs on every exit from mode 2, including EOF and a
											// new header, so each interface is added exactly once.
											// Names starting with lo count as loopback.
											if(mode!=2){ // end of an interface info
												if(!((!flagIncludeLoopback1)&&ni.name.startsWith("lo"))) // skip loopback interfaces unless requested
													list1.add(ni);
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
	
	public static void main(String[] args){
		
		try{
			LinuxNetInterfaces lnis=new LinuxNetInterfaces();
			NetInterface[] ni1=lnis.getInterfaces(true);
			if(ni1!=null){
				System.out.println("All interfaces:");
				for(int i=0;i<ni1.length;i++){
					System.out.println("\t"+ni1[i].toString());
				}
			}
			else{
				System.out.println("No interfaces.");
			}
			
			NetInterface ni2=lnis.getInterface("eth0");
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
