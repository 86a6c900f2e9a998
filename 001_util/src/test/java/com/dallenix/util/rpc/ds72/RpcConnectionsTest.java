/*
 * Parses a settings string for two power-controller connections, reads fields back, and checks
 * that writing and reparsing keep the text the same.
 */
package com.dallenix.util.rpc.ds72;

import static org.junit.Assert.*;

import org.junit.Test;

public class RpcConnectionsTest {

    @Test
    public void parsesAndWritesBack() throws Exception {
	String data = "RPCConnections=2;"
	    + "Connection0={Company={Baytech};Controller={DS72};IP={127.0.0.1};Port={2101};User={root};Password={pw};Module={1};MPort={2};Outlet={8}};"
	    + "Connection1={Company={Baytech};Controller={DS72};IP={127.0.0.2};Port={2102};User={admin};Password={pw2};Module={3};MPort={4};Outlet={5}}";
	RpcConnections rc = new RpcConnections(data);
	assertEquals(2, rc.getTotalConnections());
	// Connections are numbered from 1 here, so 2 is the second entry, Connection1 in the text.
	RpcConnection c = rc.getConnection(2);
	assertEquals("127.0.0.2", c.getStrIp());
	assertEquals(5, c.getOutlet());
	String db = rc.toDbString();
	// Parsing the written text and writing it again gives the same string.
	assertEquals(db, new RpcConnections(db).toDbString());
	assertTrue(db, db.startsWith("RPCConnections=2;Connection0={"));
	try {
	    // 0 is below the 1-based range and throws RpcConnectionException.
	    rc.getConnection(0);
	    fail();
	} catch (RpcConnectionException e) {
	}
    }
}
