/*
 * Checked exception for connection lookups; RpcConnections.getConnection throws it with the
 * out-of-bounds message and the bad index appended.
 */
package com.dallenix.util.rpc.ds72;

public class RpcConnectionException extends Exception
{
    public static final String INTERNAL_ERROR         = "Error: RpcConnection Internal";
    public static final String BAD_RPC_CONNECTION_STR_SPECIFIED = "Error: Bad Rpc Connection string specified.";
    public static final String OUT_OF_BOUNDS_CONNECTION_OBJECT_INDEX = "Error: Connection Object index out of bounds.";
    
    public RpcConnectionException(String str)
    {
        super(str);
    }
    public RpcConnectionException()
    {
        super();
    }
}
