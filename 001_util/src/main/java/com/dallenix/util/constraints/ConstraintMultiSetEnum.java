/*
 * Enumerates the first size entries of a ConstraintSet array in index order, and nextElement
 * returns null once they are used up.
 */
package com.dallenix.util.constraints;

import java.util.Enumeration;

public class ConstraintMultiSetEnum implements Enumeration {
	private int curIndex = 0;
	private ConstraintSet sets[];
	private int size;

	public ConstraintMultiSetEnum(ConstraintSet[] sets, int size) {
		this.sets = sets;
		this.size = size;
	}

	public boolean hasMoreElements() {
		return curIndex < size;
	}

	public Object  nextElement()  {
		if (curIndex < size) {
			return sets[curIndex++];
		}
		else {
			return null;
		}
	}
}
