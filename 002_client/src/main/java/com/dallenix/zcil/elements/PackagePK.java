package com.dallenix.zcil.elements;

import java.io.Serializable;

/**
 * The key of a package on the server.
 */
public class PackagePK implements Serializable {
	private long id;

	public PackagePK(long id) {
		this.id = id;
	}

	public long getID() {
		return id;
	}
}
