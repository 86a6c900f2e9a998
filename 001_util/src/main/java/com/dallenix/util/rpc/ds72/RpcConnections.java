/*
 * Holds an ordered list of RpcConnection objects and converts it to and from one text string,
 * whose RPCConnections key gives the count and whose ConnectionN keys hold the records. The
 * parsing constructor reads indexes 0 to count-1 in order, and toDbString writes the current list
 * with the same zero-based indexes. getConnection, by contrast, is one-based. totalConnections is
 * recomputed from the list size whenever getTotalConnections runs.
 */
package com.dallenix.util.rpc.ds72;

import com.dallenix.util.net.objects.IpAddressException;
import com.dallenix.util.string.KeyParser;

import java.util.ArrayList;

public class RpcConnections 
{
    /**
     * Raw list whose elements are cast to RpcConnection on every read.
     */
    ArrayList 	 		connections;
    /**
     * Cached count that add and the parser increment; getTotalConnections resets it from
     * connections.size().
     */
    int					totalConnections = 0;
    public final static String  tokRPCConnections = "RPCConnections";
    
    public RpcConnections()
    {  
        if ( connections == null )
        	  connections = new ArrayList();
          totalConnections = 0;
    }
    
    // Data RPCConnections=1;
    // Connection0={Company={Baytech};Controller={DS72};IP={172.16.1.10};Port={2101};
    // User={root};Password={<password>};Module={1};MPort={2};Outlet={8}};
    // Connection1={Company={Baytech};Controller={DS72};
    // IP={172.16.1.10};Port={2101};
    // User={root};Password={<password>};Module={1};MPort={2};Outlet={8}};
    
    public RpcConnections(String data) throws RpcConnectionsException,IpAddressException, Exception
    {
        if ( data == null )
            throw new RpcConnectionsException(RpcConnectionsException.BAD_RPC_CONNECTION_STR_SPECIFIED); 
        
        totalConnections = 0;
        if ( connections == null )
    	  		connections = new ArrayList();
        
        String sConnections = KeyParser.get(data, tokRPCConnections);
        
        // A missing or empty count leaves the list empty, and a non-numeric count throws
        // NumberFormatException.
        if ((sConnections != null) && (sConnections.length() > 0))
        {
            int nConnections = Integer.parseInt(sConnections);

            for (int count=0; count < nConnections; count++)
            {
                String connectionBuffer = new String(RpcConnection.tokConnection + count);
                
                String connectionString = KeyParser.get(data, connectionBuffer);
                // The extracted value is wrapped back as "Connection0={...}" because
                // RpcConnection's constructor looks up its own key inside the string it receives.
                connectionString = RpcConnection.tokConnection + new Integer(count).toString() + "={" + connectionString +"}";
                
                // A record that fails to parse ends the constructor with that record's exception,
                // so no object is produced.
                RpcConnection connection = new RpcConnection(connectionString, count);
                    
                connections.add(connection);
                totalConnections++;
            }
        }
        System.out.println("+RpcConnections:Total Connections:" + totalConnections); 
    } 
    	
    public void add(RpcConnection connection)
    {
        if ( connections == null )
        	connections = new ArrayList();
        
		connections.add(connection);
		totalConnections++;
    }

    /**
     * idx is one-based: 1 returns element 0, and 0 or anything above the size throws.
     */
    public RpcConnection getConnection(int idx) 
    	throws RpcConnectionException
    {
        if ((idx > 0) && (idx <= getTotalConnections()))
            return (RpcConnection)connections.get(idx - 1);
        else
            throw new RpcConnectionException(RpcConnectionException.OUT_OF_BOUNDS_CONNECTION_OBJECT_INDEX + " ->" + idx);
        
    }
	
    public int getTotalConnections()
	{
	
		totalConnections = connections.size();
		return totalConnections;
	}

    /**
     * Two connections give "RPCConnections=2;Connection0={...};Connection1={...}", and an empty
     * list gives "RPCConnections=0;".
     */
    public String toDbString()
    {
        int totalConnections = connections.size();
        // RPCConnections=1;Connection0={
       	// Company={Baytech};Controller={DS72};IP={172.16.1.10}; 
       	// Port={2101};User={root};Password={<password>};Module={1};MPort={2};Outlet={8}};        
        String strConnection = new StringBuffer(tokRPCConnections).append('=').append(totalConnections).toString();
        		
        for (int cnt=0; cnt < totalConnections; cnt++)
        {
            strConnection += ";";
            strConnection += ((RpcConnection)(connections.get(cnt))).toDbString(cnt);
        }
        if ( totalConnections == 0)
            strConnection += ";";

        return strConnection;
    }
}
