/*
 * Represents a constraint whose value is a vector of Integer or String items, and unifies two such
 * constraints by searching for one vector that meets both. unifyCollection casts both values to
 * Vector and passes them to unifyVector. unifyVector dispatches on the first operator to a
 * unifyVectorXxx method, and that method uses the second operator to pick a pairwise helper that
 * compares bounds item by item. Candidate values are built by shifting item 0 up or down, or by
 * adding vectors. These work on clones or new vectors, so the input vectors keep their items. A
 * ConstraintTypeMisMatchException on the way ends the unification with null, and a non-null result
 * is wrapped in a new EQ constraint.
 */
package com.dallenix.util.constraints;

import java.util.Collection;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Class for constraints on arrays with String and Integer items
 */
public class ArrayConstraint extends VectorConstraint {
	/**
	 * When true, ordering tests require equal items instead of comparing them. isLessVector then
	 * fails on any non-empty left vector, and isLessOrEqualVector becomes a prefix match.
	 */
	private final boolean isUnorderedItems;

	/**
	 * The ordering flag is stored as given here; unifyCollection uses defaultIsUnorderedItems
	 * instead for the constraints it creates.
	 */
	public ArrayConstraint(String name, int type, int op, Vector val, boolean isUnorderedItems) {
		super(name, type, op, val);
		this.isUnorderedItems = isUnorderedItems;
	}
	public ArrayConstraint(String name, int type, int op, boolean isUnorderedItems)  {
		super(name, type, op);
		this.isUnorderedItems = isUnorderedItems;
	}

	/**
	* Adds two items (integer sum or string concatenation); a null item yields the other one
	*/
	private Object addElement(Object a, Object b) throws ConstraintTypeMisMatchException{
		// A null item stands for a position past the end of the shorter vector in addVector, so
		// the other item is kept unchanged.
		if (a == null) {
			return b;
		}
		else if (b == null) {
			return a;
		}
		if (a instanceof Integer) {
			Integer ai = (Integer)a;
			// b is cast to the type of a, so both items must share a type; mixing Integer and
			// String throws ClassCastException rather than the mismatch exception.
			Integer bi = (Integer)b;
			return new Integer(ai.intValue() + bi.intValue());
		}
		else if (a instanceof String) {
			String as = (String) a;
			String bs = (String) b;
			return as + bs;
		}
		throw new ConstraintTypeMisMatchException(a.getClass().toString() + " not supported");
	}

	/**
	* Adds two vectors item by item; the result has the length of the longer vector
	*/
	private Vector addVector(Vector a, Vector b) throws ConstraintTypeMisMatchException {
		int aSize = a.size();
		int bSize = b.size();
		int newSize = Math.max(aSize, bSize);
		Vector c = new Vector(newSize);
		// Example: [2,3] plus [4] gives [6,3], because item 1 of the second vector is null and 3
		// is copied.
		for (int i = 0; i < newSize; i++) {
			Object ai = null;
			Object bi = null;
			if (i < aSize) {
				ai = a.get(i);
			}
			if (i < bSize) {
				bi = b.get(i);
			}
			Object ci = addElement(ai, bi);
			c.add(ci);
		}
		return c;
	}

	/**
	 * True only for string arrays.
	 */
	public static boolean defaultIsUnorderedItems(int type) {
		return type==ConstraintTypes.STRINGARRAY_TYPE_VAL;
	}


	/**
	 * Vector.equals needs equal sizes and equal items in the same order, whatever isUnorderedItems
	 * says.
	 */
	private boolean equalsVector (Vector a, Vector b) {
		return a.equals(b);
	}

	/**
	* Checks if a is less or equal than b, that is, (a[0] <= b[0]) and
	* (a[1] <= b[1]) and ... and (a[a.size()-1] <= b[a.size()-1])
	* Notice that the elements of vector b can still be larger than the size of a
	*/
	private boolean isLessOrEqualVector(Vector a, Vector b) {
		// A longer a is never below b, and an empty a always passes. Example: [1,2] against
		// [1,3,0] is true, since only items 0 and 1 are compared. With isUnorderedItems, ["a"]
		// against ["a","b"] is true and ["a"] against ["b"] is false.
		if (a.size() <= b.size()) {
			for (int i = 0; i < a.size(); i++) {
				Comparable e1 = (Comparable)a.get(i);
				Comparable e2 = (Comparable)b.get(i);
				if (isUnorderedItems) {
					if (!e1.equals(e2)) {
						return false;
					}
				}
				else {
					if (e1.compareTo(e2) > 0) {
						return false;
					}
				}
			}
			return true;
		}
		else {
			return false;
		}
	}


	/**
	* Checks if a is less than b, that is, (a[0] < b[0]) and
	* (a[1] < b[1]) and ... and (a[a.size()-1] < b[a.size()-1])
	* Notice that the elements of vector b can still be larger than the size of a
	*/
	private boolean isLessVector(Vector a, Vector b) {
		// An empty a is less than any b, even with unordered items, because the loop never runs.
		// Example: [1,2] against [2,3,0] is true, and [1,3] against [2,3] is false since 3 is not
		// below 3.
		if (a.size() <= b.size()) {
			for (int i = 0; i < a.size(); i++) {
				Comparable e1 = (Comparable)a.get(i);
				Comparable e2 = (Comparable)b.get(i);
				if (isUnorderedItems) {
					// Unordered items have no strict order, so any compared item makes the test
					// fail.
					return false;
				}
				else {
					if (e1.compareTo(e2) >= 0) {
						return false;
					}
				}
			}
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * Returns true at the first Integer other than 0 or String other than "". An empty vector, or
	 * one holding only zeros and empty strings, gives false.
	 */
	private boolean isVectorNonZero(Vector a) throws ConstraintTypeMisMatchException {
		int aSize = a.size();
		for (int i = 0; i < aSize; i++) {
			Object ai = a.get(i);
			if (ai instanceof Integer) {
				if (!(((Integer)ai).intValue() == 0)) {
					return true;
				}
			}
			else if (ai instanceof String) {
				if (!((String)ai).equals("")) {
					return true;
				}
			}
			else {
				// The loop stops at the first non-zero item, so an unsupported item after it is
				// never checked.
				throw new ConstraintTypeMisMatchException(ai.getClass().toString() + " not supported");
			}
		}
		return false;
	}

	/**
	 * Integer 5 becomes 6 and "ab" becomes "ab1"; a null item stays null.
	 */
	private Object makeBiggerObject(Object a) throws ConstraintTypeMisMatchException {
		if (a != null) {
			if (a instanceof Integer) {
				return new Integer(((Integer)a).intValue() + 1);
			}
			else if (a instanceof String) {
				String str = (String)a;
				return str + "1";
			}
			else {
				throw new ConstraintTypeMisMatchException(a.getClass().toString() + " not supported");
			}
		}
		else {
			return null;
		}
	}

	/**
	 * Only item 0 changes, so [3,3] gives [4,3]. The clone keeps the caller's vector as it was,
	 * and an empty vector is returned as the same instance.
	 */
	private Vector makeBiggerVector(Vector a) throws ConstraintTypeMisMatchException {
		if (a.size() > 0) {
			a = (Vector)a.clone();
			Object newVal0 = makeBiggerObject(a.get(0));
			a.set(0, newVal0);
		}
		return a;
	}

	/**
	 * Any Integer becomes 1 and any String becomes "1", whatever the old value; null stays null.
	 */
	private Object makeNonZero(Object a) throws ConstraintTypeMisMatchException {
		if (a != null) {
			if (a instanceof Integer) {
				return new Integer(1);
			}
			else if (a instanceof String) {
				return "1";
			}
			else {
				throw new ConstraintTypeMisMatchException(a.getClass().toString() + " not supported");
			}
		}
		else {
			return null;
		}
	}

	/**
	 * Only item 0 of a clone changes, so an all-zero [0,0] becomes [1,0].
	 */
	private Vector makeNonZero(Vector a) throws ConstraintTypeMisMatchException {
		if (a.size() > 0) {
			a = (Vector)a.clone();
			Object newVal0 = makeNonZero(a.get(0));
			a.set(0, newVal0);
		}
		return a;
	}

	/**
	 * Integer 5 becomes 4 and "abc" becomes "ab". An empty String cannot be shortened, so it falls
	 * through to the mismatch exception.
	 */
	private Object makeSmallerObject(Object a) throws ConstraintTypeMisMatchException {
		if (a != null) {
			if (a instanceof Integer) {
				return new Integer(((Integer)a).intValue() - 1);
			}
			else if (a instanceof String) {
				String str = (String)a;
				int l = str.length();
				if (l > 0) {
					return str.substring(0, l - 1);
				}
			}
			throw new ConstraintTypeMisMatchException(a.getClass().toString() + " not supported");
		}
		else {
			return null;
		}
	}

	/**
	 * As in makeBiggerVector, only item 0 of a clone changes: [5,2] gives [4,2].
	 */
	private Vector makeSmallerVector(Vector a) throws ConstraintTypeMisMatchException {
		if (a.size()>0) {
			a = (Vector)a.clone();
			Object a0 = makeSmallerObject(a.get(0));
			a.set(0, a0);
		}
		return a;
	}
	
	
	  /**
	   * Set value as a vector
	   */
	 public void setValue(String str, Hashtable vars, boolean ignoreUnknown) throws ConstraintTypeMisMatchException {
		// Starts from a fresh empty vector rather than the inherited one. The parent call receives
		// both the integer-array and the string-array type codes.
		this.value = new Vector();
		super.setValue(str,vars, ConstraintTypes.INTARRAY_TYPE_VAL, ConstraintTypes.STRINGARRAY_TYPE_VAL, ignoreUnknown);
	}	
	

	/**
	 * Used when this constraint accepts any value, so the result only has to meet the other
	 * operator. EQ, LEQ and GEQ take the bound itself, and NEQ and GREAT shift item 0 up. LESS
	 * shifts it down, so LESS [5,2] gives [4,2]. Two ANYVALUE constraints give an empty vector.
	 */
	private Vector unifyAnyValue(int otherOp, Vector otherVal) throws ConstraintTypeMisMatchException {
		switch (otherOp) {
			case EQ: {
				return otherVal;
			}
			case NEQ: {
				return makeBiggerVector(otherVal);
			}
			case LESS: {
				return makeSmallerVector(otherVal);
			}
			case GREAT: {
				return makeBiggerVector(otherVal);
			}
			case LEQ: {
				return otherVal;
			}
			case GEQ: {
				return otherVal;
			}
			case ANYVALUE: {
				return new Vector();
			}
			default: {
				return null;
			}
		}
	}

	/**
	 * Returns null when unifyVector finds no common value. Otherwise the found vector becomes the
	 * value of a new EQ constraint with the same name and type.
	 */
	protected VectorConstraint unifyCollection(int op1, Collection val1, int op2, Collection val2) {
		Vector unifVector = unifyVector(op1,(Vector)val1, op2, (Vector)val2);
		if (unifVector != null) {
			return new ArrayConstraint(getName(), typeVal, EQ, unifVector, defaultIsUnorderedItems(typeVal));
		}
		else {
			return null;
		}
	}


	/**
	 * Each unifyVectorXxx is named after op1 and takes val1 as its own operand.
	 */
	private Vector unifyVector(int op1, Vector val1, int op2, Vector val2) {
		try {
			switch (op1) {
				case EQ: {
					return unifyVectorEq(val1, op2, val2);
				}
				case NEQ: {
					return unifyVectorNeq(val1, op2, val2);
				}
				case LESS: {
					return unifyVectorLess(val1, op2, val2);
				}
				case GREAT: {
					return unifyVectorGreat(val1, op2, val2);
				}
				case LEQ: {
					return unifyVectorLeq(val1, op2, val2);
				}
				case GEQ: {
					return unifyVectorGeq(val1, op2, val2);
				}
				case ANYVALUE: {
					return unifyAnyValue(op2, val2);
				}
				default: {
					return null;
				}
			}
		}
		catch (ConstraintTypeMisMatchException x) {
			// A type mismatch while building a candidate gives the same null as a pair that cannot
			// be met.
			x.printStackTrace();
			return null;
		}
	}


	/**
	 * val1 is the only allowed value, so it is returned when it meets op2 against val2. Example:
	 * EQ [3] with LESS [4,0] gives [3], since 3 < 4 and the extra item is ignored.
	 */
	private Vector unifyVectorEq(Vector val1, int op2, Vector val2) {
		switch (op2) {
			case EQ: {
				if (equalsVector(val1, val2)) {
					return val1;
				}
				else {
					return null;
				}
			}
			case NEQ: {
				if (!equalsVector(val1, val2)) {
					return val1;
				}
				else {
					return null;
				}
			}
			case LESS: {
				if (isLessVector(val1, val2)) {
					return val1;
				}
				else {
					return null;
				}
			}
			case GREAT: {
				if (isLessVector(val2, val1)) {
					return val1;
				}
				else {
					return null;
				}
			}
			case LEQ: {
				if (isLessOrEqualVector(val1, val2)) {
					return val1;
				}
				else {
					return null;
				}
			}
			case GEQ: {
				if (isLessOrEqualVector(val2, val1)) {
					return val1;
				}
				else {
					return null;
				}
			}
			case ANYVALUE: {
				return val1;
			}
			default: {
				return null;
			}
		}
	}


	/**
	 * val1 is an inclusive lower bound. The pairwise helpers take their operands in the order of
	 * their name, so the arguments are swapped where the other operator comes first, as in
	 * unifyVectorLessGeq(val2, val1).
	 */
	private Vector unifyVectorGeq(Vector val1, int op2, Vector val2) throws ConstraintTypeMisMatchException {
		switch (op2) {
			case EQ: {
				// The fixed value val2 fits when it is at or above the bound val1.
				if (isLessOrEqualVector(val1, val2)) {
					return val2;
				}
				else {
					return null;
				}
			}
			case NEQ: {
				return unifyVectorNeqGeq(val2, val1);
			}
			case LESS: {
				return unifyVectorLessGeq(val2, val1);
			}
			case GREAT: {
				return unifyVectorGreatGeq(val2, val1);
			}
			case LEQ: {
				return unifyVectorLeqGeq(val2, val1);
			}
			case GEQ: {
				return unifyVectorGeqGeq(val1, val2);
			}
			case ANYVALUE: {
				return val1;
			}
			default: {
				return null;
			}
		}
	}


	/**
	 * Returns the higher of two lower bounds. It gives null when neither is at or below the other,
	 * for example [1,5] and [2,4].
	 */
	private Vector unifyVectorGeqGeq(Vector val1, Vector val2) {
		if (isLessOrEqualVector(val1, val2)) {
			return val2;
		}
		else if (isLessOrEqualVector(val2, val1)) {
			return val1;
		}
		else {
			return null;
		}
	}


	/**
	 * val1 is an exclusive lower bound.
	 */
	private Vector unifyVectorGreat(Vector val1, int op2, Vector val2) throws ConstraintTypeMisMatchException {
		switch (op2) {
			case EQ: {
				if (isLessVector(val1, val2)) {
					return val2;
				}
				else {
					return null;
				}
			}
			case NEQ: {
				return unifyVectorNeqGreat(val2, val1);
			}
			case LESS: {
				return unifyVectorLessGreat(val2, val1);
			}
			case GREAT: {
				return unifyVectorGreatGreat(val1, val2);
			}
			case LEQ: {
				// Under LEQ, the upper bound val2 is itself the witness when it lies strictly
				// above val1.
				if (isLessVector(val1, val2)) {
					return val2;
				}
				else {
					return null;
				}
			}
			case GEQ: {
				return unifyVectorGreatGeq(val1, val2);
			}
			case ANYVALUE: {
				// Example: GREAT [3] alone gives [4].
				return makeBiggerVector(val1);
			}
			default: {
				return null;
			}
		}
	}


	/**
	 * If the strict bound val1 is below the inclusive bound val2, val2 meets both. Otherwise
	 * unifyVectorGreatGreat moves one step above the higher of the two.
	 */
	private Vector unifyVectorGreatGeq(Vector val1, Vector val2) throws ConstraintTypeMisMatchException {
		if (isLessVector(val1, val2)) {
			return val2;
		}
		else {
			return unifyVectorGreatGreat(val1, val2);
		}
	}


	/**
	 * The result is above the larger bound; equal bounds give a value above both.
	 */
	private Vector unifyVectorGreatGreat(Vector val1, Vector val2) throws ConstraintTypeMisMatchException {
		// Example: [3] and [5] give [6], and [3] and [3] give [4]. [1,5] and [2,4] compare neither
		// way and give null.
		if (isLessOrEqualVector(val1, val2)) {
			return makeBiggerVector(val2);
		}
		else if (isLessVector(val2, val1)) {
			return makeBiggerVector(val1);
		}
		else {
			return null;
		}
	}


	/**
	 * val1 is an inclusive upper bound; the cases mirror unifyVectorGeq with the comparisons
	 * reversed.
	 */
	private Vector unifyVectorLeq(Vector val1, int op2, Vector val2) throws ConstraintTypeMisMatchException {
		switch (op2) {
			case EQ: {
				if (isLessOrEqualVector(val2, val1)) {
					return val2;
				}
				else {
					return null;
				}
			}
			case NEQ: {
				return unifyVectorNeqLeq(val2, val1);
			}
			case LESS: {
				return unifyVectorLessLeq(val2, val1);
			}
			case GREAT: {
				// Under GREAT, val1 itself is the witness when it lies strictly above val2.
				if (isLessVector(val2, val1)) {
					return val1;
				}
				else {
					return null;
				}
			}
			case LEQ: {
				return unifyVectorLeqLeq(val1, val2);
			}
			case GEQ: {
				return unifyVectorLeqGeq(val1, val2);
			}
			case ANYVALUE: {
				return val1;
			}
			default: {
				return null;
			}
		}
	}


	/**
	 * val1 is the upper bound and val2 the lower bound, so the lower bound is returned when the
	 * range is not empty. Example: LEQ [5] with GEQ [3] gives [3].
	 */
	private Vector unifyVectorLeqGeq(Vector val1, Vector val2) {
		if (isLessOrEqualVector(val2, val1)) {
			return val2;
		}
		else {
			return null;
		}
	}


	/**
	 * Returns the lower of two upper bounds, or null when they compare neither way.
	 */
	private Vector unifyVectorLeqLeq(Vector val1, Vector val2) {
		if (isLessOrEqualVector(val1, val2)) {
			return val1;
		}
		else if (isLessOrEqualVector(val2, val1)) {
			return val2;
		}
		else {
			return null;
		}
	}


	/**
	 * val1 is an exclusive upper bound. With ANYVALUE, item 0 is moved one step below it.
	 */
	private Vector unifyVectorLess(Vector val1, int op2, Vector val2) throws ConstraintTypeMisMatchException {
		switch (op2) {
			case EQ: {
				if (isLessVector(val2, val1)) {
					return val2;
				}
				else {
					return null;
				}
			}
			case NEQ: {
				return unifyVectorNeqLess(val2, val1);
			}
			case LESS: {
				return unifyVectorLessLess(val1, val2);
			}
			case GREAT: {
				return unifyVectorLessGreat(val1, val2);
			}
			case LEQ: {
				return unifyVectorLessLeq(val1, val2);
			}
			case GEQ: {
				return unifyVectorLessGeq(val1, val2);
			}
			case ANYVALUE: {
				return makeSmallerVector(val1);
			}
			default: {
				return null;
			}
		}
	}


	/**
	 * val1 is the exclusive upper bound and val2 the inclusive lower bound; val2 fits when it is
	 * strictly below val1.
	 */
	private Vector unifyVectorLessGeq(Vector val1, Vector val2) {
		if (isLessVector(val2, val1)) {
			return val2;
		}
		else {
			return null;
		}
	}


	/**
	 * val1 is the exclusive upper bound and val2 the exclusive lower bound. It tries one step
	 * below val1, then one step above val2, and keeps a candidate only if it is still strictly
	 * between them. Example: < [5] and > [2] give [4]. < [4] and > [3] give null, because both [3]
	 * and [4] touch a bound.
	 */
	private Vector unifyVectorLessGreat(Vector val1, Vector val2) throws ConstraintTypeMisMatchException {
		if (isLessVector(val2, val1)) {
			Vector unifVect = makeSmallerVector(val1);
			if (isLessVector(val2, unifVect)) {
				return unifVect;
			}
			unifVect = makeBiggerVector(val2);
			if (isLessVector(unifVect, val1)) {
				return unifVect;
			}
		}
		return null;
	}


	/**
	 * val1 is an exclusive and val2 an inclusive upper bound. If val2 is strictly lower, it is the
	 * answer; otherwise unifyVectorLessLess shifts one of them down.
	 */
	private Vector unifyVectorLessLeq(Vector val1, Vector val2) throws ConstraintTypeMisMatchException {
		if (isLessVector(val2, val1)) {
			return val2;
		}
		else {
			return unifyVectorLessLess(val1, val2);
		}
	}


	/**
	 * The smaller upper bound is shifted down; equal bounds give a value below both.
	 */
	private Vector unifyVectorLessLess(Vector val1, Vector val2) throws ConstraintTypeMisMatchException {
		// Example: [5] and [3] give [2], and [3] and [3] also give [2].
		if (isLessOrEqualVector(val1, val2)) {
			return makeSmallerVector(val1);
		}
		else if (isLessVector(val2, val1)) {
			return makeSmallerVector(val2);
		}
		else {
			return null;
		}
	}


	/**
	 * val1 is the excluded value. For EQ, val2 is returned when it differs from val1; with
	 * ANYVALUE, item 0 of val1 is moved up one step.
	 */
	private Vector unifyVectorNeq(Vector val1, int op2, Vector val2) throws ConstraintTypeMisMatchException {
		switch (op2) {
			case EQ: {
				if (!equalsVector(val1, val2)) {
					return val2;
				}
				else {
					return null;
				}
			}
			case NEQ: {
				return unifyVectorNeqNeq(val1, val2);
			}
			case LESS: {
				return unifyVectorNeqLess(val1, val2);
			}
			case GREAT: {
				return unifyVectorNeqGreat(val1, val2);
			}
			case LEQ: {
				return unifyVectorNeqLeq(val1, val2);
			}
			case GEQ: {
				return unifyVectorNeqGeq(val1, val2);
			}
			case ANYVALUE: {
				return makeBiggerVector(val1);
			}
			default: {
				return null;
			}
		}
	}


	/**
	 * val1 is excluded and val2 is an inclusive lower bound. The result is one step above
	 * whichever of the two is higher: NEQ [3] with GEQ [5] gives [6], and NEQ [7] with GEQ [5]
	 * gives [8]. Vectors that compare neither way but are unequal give the bound val2.
	 */
	private Vector unifyVectorNeqGeq(Vector val1, Vector val2) throws ConstraintTypeMisMatchException {
		if (isLessOrEqualVector(val1, val2)) {
			return makeBiggerVector(val2);
		}
		else if (isLessVector(val2, val1)) {
			return makeBiggerVector(val1);
		}
		else if (!val1.equals(val2)) {
			return val2;
		}
		else {
			return null;
		}
	}


	/**
	 * Makes the same choice as unifyVectorNeqGeq for a strict lower bound, but vectors that
	 * compare neither way give null.
	 */
	private Vector unifyVectorNeqGreat(Vector val1, Vector val2) throws ConstraintTypeMisMatchException {
		if (isLessOrEqualVector(val1, val2)) {
			return makeBiggerVector(val2);
		}
		else if (isLessVector(val2, val1)) {
			return makeBiggerVector(val1);
		}
		else {
			return null;
		}
	}


	/**
	 * val1 is excluded and val2 is an inclusive upper bound. The result is one step below
	 * whichever is lower, so NEQ [7] with LEQ [5] gives [4]. Unequal vectors that compare neither
	 * way give val2.
	 */
	private Vector unifyVectorNeqLeq(Vector val1, Vector val2) throws ConstraintTypeMisMatchException {
		if (isLessOrEqualVector(val2, val1)) {
			return makeSmallerVector(val2);
		}
		else if (isLessVector(val1, val2)) {
			return makeSmallerVector(val1);
		}
		else if (!val1.equals(val2)) {
			return val2;
		}
		else {
			return null;
		}
	}


	/**
	 * Works like unifyVectorNeqLeq for a strict upper bound but without the fallback, so vectors
	 * that compare neither way give null.
	 */
	private Vector unifyVectorNeqLess(Vector val1, Vector val2) throws ConstraintTypeMisMatchException {
		if (isLessOrEqualVector(val2, val1)) {
			return makeSmallerVector(val2);
		}
		else if (isLessVector(val1, val2)) {
			return makeSmallerVector(val1);
		}
		else {
			return null;
		}
	}


	private Vector unifyVectorNeqNeq(Vector val1, Vector val2) throws ConstraintTypeMisMatchException {
		int size1 = val1.size();
		int size2 = val2.size();
		// Either call throws for an item that is neither Integer nor String, and unifyVector then
		// ends the unification with null.
		boolean isVector1NonZero = isVectorNonZero(val1);
		boolean isVector2NonZero = isVectorNonZero(val2);
		// Adding vectors with a non-zero item gives a new value. For example, [2] and [3] give
		// [5], [2] and [0] give [4], and ["a"] alone gives ["aa"]. If both are all zero, item 0 of
		// the non-empty one is set to 1 or "1"; two empty vectors give [1] or ["1"].
		if (isVector1NonZero && isVector2NonZero) {
			return addVector(val1, val2);
		}
		else if (isVector1NonZero) {
			return addVector(val1, val1);
		}
		else if (isVector2NonZero) {
			return addVector(val2, val2);
		}
		else if (size1 == 0 && size2 == 0) {
			Vector one = new Vector();
			// typeVal picks the item type, so any type other than the integer-array code gets a
			// String item.
			one.add(typeVal == ConstraintTypes.INTARRAY_TYPE_VAL ? (Object)new Integer(1) : "1");
			return one;
		}
		else {
			return makeNonZero(size1 > 0 ? val1 : val2);
		}
	}


}
