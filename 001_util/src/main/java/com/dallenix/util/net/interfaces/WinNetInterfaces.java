package com.dallenix.util.net.interfaces;

import com.dallenix.util.archdep.UtilArchDep;
import com.dallenix.util.string.StringUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**<code>NetInterfaces</code> class for Windows implementation.**/
public class WinNetInterfaces implements NetInterfaces {

	private static final String ipconfigExec="ipconfig";
	
	/**Returns the String array which contains default routes on Windows. The returned Strings have the gateway IP interfaces as they are.
	 *@return String array containing IP addresses of default routes. If none, <code>null</code> is returned.
	 *@throws IOException The exception including any error which has occurred while detecting the default routes.
	 **/
	public String[] getDefaultRoutes() throws IOException{
		String[] result=null;
		ArrayList list1=new ArrayList();
		
		try{
			result=null;
			
			Runtime runtime=Runtime.getRuntime();
			Process process=null;
			// ipconfig is looked up on PATH. Each Default Gateway line contributes the text after
			// its first colon; an adapter with no gateway adds nothing.
			process=runtime.exec(WinNetInterfaces.ipconfigExec+" /all");
			
			// parse result
			{
				String line=null;
				BufferedReader br=new BufferedReader(new InputStreamReader(process.getInputStream()));
				line=br.readLine();
				while(line!=null){
					// parse a line
					{
						if(line.trim().startsWith("Default Gateway")){
							int index1=line.indexOf(":");
							if(index1!=-1&&line.substring(index1+1).trim().length()>0){
								list1.add(line.substring(index1+1).trim());
							}
						}
					}
					line=br.readLine();
				}
			}
			// Waited on only after stdout is drained.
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
			throw new IOException(e.toString());
		}
		
		return result;
		
	}

	/**@throws IOException Caused if the <code>NetInterface</code> having specified name is not found, or when an error has occurred while detecting the data.**/
	public NetInterface getInterface(String name) throws IOException{
		NetInterface result=null;
		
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
	
	private NetInterface[] getInterfaceInfo(String name1, boolean flagIncludeLoopback1) throws IOException{
		NetInterface[] result=null;
		ArrayList list1=new ArrayList();
		
		try{
			// The native lookup is tried first. Like the parsing below, it keeps only the interface
			// named name1 when a name is given, and ignores the loopback flag. Only an IOException
			// from it falls back to parsing.
			NetInterface[] all=UtilArchDep.windowsGetNetInterfaces();
			for(int i=0;name1!=null&&i<all.length;i++){
				if(name1.equals(all[i].name)){
					list1.add(all[i]);
				}
			}
			return name1==null?all:(NetInterface[])list1.toArray(new NetInterface[0]);
		}
		catch(IOException ioe){ // Fall back to parsing ipconfig /all output.
		}
		
		try{
			result=null;
			
			Runtime runtime=Runtime.getRuntime();
			Process process=null;
			process=runtime.exec(WinNetInterfaces.ipconfigExec+" /all");
			
			// parse interface data
			{
				// Modes: 0 skips indented and empty lines, 1 reads an Ethernet adapter header, 2
				// skips blank lines after it, 3 reads key: value lines until the next header of any
				// adapter kind. Headers of other adapter kinds send mode 1 back to 0.
				int mode=0;
				NetInterface ni=new NetInterface();
				int retval1=0;
				
				String line=null;
				BufferedReader br=new BufferedReader(new InputStreamReader(process.getInputStream()));
				line=br.readLine();
				while(line!=null){
					boolean skip=false;
					try{
						String prefix1="Ethernet adapter ";
						
						// parse line
						switch(mode){
							case 0:		if(line.startsWith(" ")||line.equals("")){
											// skip line
										}
										else{
											mode=1;
											skip=true;
										}
										break;
							case 1:		// parsing interface name
										{
											if(line.startsWith(prefix1)){
												boolean skipInterface=false;
												
												// The name is the text between the prefix and the
												// last colon. A header without a colon throws and
												// fails the call. name1 is matched exactly, without
												// trimming.
												String name2=line.substring(
												prefix1.length(),
												line.lastIndexOf(":")
												);
												if(name1==null||name1.equals(name2)){
													skipInterface=false;
												}
												else{ // name specified, and doesn't match
													skipInterface=true;
												}
												
												if(!skipInterface){
													ni.name=name2;
													mode=2;
												}
												else{
													mode=0;
												}
											} // if(line.startsWith(prefix1))
											else{
												mode=0;
											}
										} // case 1:
										break;
							case 2:		if(line.trim().equals("")){ // read until empty line
										}
										else{
											mode=3;
											skip=true;
										}
										break;
							case 3:		if(!line.startsWith(" ")&&!line.trim().equals("")){ // got next interface
											if(!"0.0.0.0".equals(ni.ipaddr)){
												list1.add(ni);
											}
											ni=new NetInterface();
											mode=1;
											skip=true;
										}
										else{
											String line1=line.trim();
											int index1=line1.indexOf(":");
											if(index1!=-1){
												if(line1.startsWith("Physical Address")){
													String elem1=line1.substring(index1+1).trim();
													// Dashes become colons, e.g. 00-0C-29-AB-CD-EF
													// becomes 00:0C:29:AB:CD:EF.
													elem1=elem1.replace('-',':');
													ni.hwaddr=elem1;
												}
												else if(line1.startsWith("IP Address")||line1.startsWith("Autoconfiguration IP Address")){
													String elem1=line1.substring(
													index1+1
													).trim();
													ni.ipaddr=elem1;
												}
												else if(line1.startsWith("Subnet Mask")){
													String elem1=line1.substring(index1+1).trim();
													ni.mask=elem1;
												}
												
												// set bcast
												if(ni.bcast==null&&ni.ipaddr!=null&&ni.mask!=null){
													
													ni.bcast=intIp2strIp(
													strIp2intIp(ni.ipaddr)
													| (~strIp2intIp(ni.mask))
													);
													
												} // if(ni.bcast==null&&ni.ipaddr!=null&&ni.mask!=null)
												
											} // if(index1!=-1)
										} // else of if(line.startsWith(prefix1))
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
				} // while(line!=null)
				
				// Flushes the last adapter at EOF. One still in mode 2, with no data lines, is
				// dropped.
				if(mode==3){
					if(!"0.0.0.0".equals(ni.ipaddr)){
						list1.add(ni);
					}
				}
				
				process.waitFor();
				
				retval1=process.exitValue();
				// A non-zero exit discards everything parsed.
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
			} // parse interface data
			
			if(!list1.isEmpty()){
				result=(NetInterface[])list1.toArray(new NetInterface[1]);
			}
			
		} // try
		catch(Exception e){
			// All failures surface as IOException with the message text only.
			throw new IOException(e.toString());
		}
		
		return result;
	}
	
	/**@throws IOException Caused in error cases.**/
	public NetInterface[] getInterfaces(boolean flagIncludeLoopback1) throws IOException{
		return getInterfaceInfo(null,flagIncludeLoopback1);
	}
	
	private String intIp2strIp(long intIp1){
		return StringUtils.intIpAddr2strIpAddr(intIp1);
	}
	
	public static void main(String[] args){
		
		try{
			WinNetInterfaces wnis=new WinNetInterfaces();
			NetInterface[] ni1=wnis.getInterfaces(true);
			if(ni1!=null){
				System.out.println("All interfaces:");
				for(int i=0;i<ni1.length;i++){
					System.out.println("\t"+ni1[i].toString());
				}
			}
			else{
				System.out.println("No interfaces.");
			}
			
			NetInterface ni2=wnis.getInterface("eth0");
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
	
	private long strIp2intIp(String strIp1){
		return StringUtils.strIpAddr2intIpAddr(strIp1);
	}
	
}
