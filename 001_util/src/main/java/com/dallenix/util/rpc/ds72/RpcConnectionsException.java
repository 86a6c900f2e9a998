/*
 * Checked exception thrown by the parsing RpcConnections constructor when its data argument is
 * null, carrying the message below.
 */
package com.dallenix.util.rpc.ds72;

public class RpcConnectionsException extends Exception
{
    public static final String INTERNAL_ERROR  = "Error: RpcConnections Internal";
    public static final String BAD_RPC_CONNECTION_STR_SPECIFIED = "Error: Null rpc Connection string to ctor";
    
    public RpcConnectionsException(String str)
    {
        super(str);
    }
    public RpcConnectionsException()
    {
        super();
    }
}
