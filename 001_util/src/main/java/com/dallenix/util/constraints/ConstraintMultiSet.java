/*
 * Holds a list of ConstraintSet alternatives joined by an or-operator, either parsed from a string
 * or filled one set at a time. The string constructor takes the or and and symbols from the first
 * two characters of boolOp. parseCmStr then reads one ConstraintSet after another from a shared
 * ConstraintTokenParser. find unifies a constraint with each set and collects the sets that
 * succeed into a new multiset. trimByContext replaces each set with its context-filtered form in
 * place, and sets() walks only the first size entries of the array.
 */
package com.dallenix.util.constraints;

import com.dallenix.util.string.qparser.TokenParseException;

import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This class represents a set of ConstraintSets connected by OR-operator
 */
public class ConstraintMultiSet {
	private String orStr;
	private String andStr;
	private static final int DEFAULT_MAX_LENGTH = 25;
	private ConstraintSet sets[];
	private int maxLength;
	/**
	 * Count of filled entries in sets; entries at or past size are unused.
	 */
	private int size;

	/**
	 * Creates an empty multiset whose array holds maxLength sets; addSet fills it from index 0.
	 */
	public ConstraintMultiSet(int maxLength) throws MultiSetSizeException {
		this.maxLength = maxLength;
		this.size = 0;
		sets = new ConstraintSet[maxLength];
	}


	 /**
	 * @param cMultiSetStr A String representation that contains sets connected by or-operators
	 * (for example C1 = 10 v C2 = 10)
	 */
	public ConstraintMultiSet(String cMultiSetStr, ConstraintTypes types, String boolOp, Hashtable vars)
			throws ConstraintTypeMisMatchException, ConstraintParseException {
		this(cMultiSetStr, types, boolOp, vars, null);
	}

	/**
	 * @param cMultiSetStr A String representation that contains sets connected by or-operators
	 * (for example C1 = 10 v C2 = 10)
	 */
	public ConstraintMultiSet(String cMultiSetStr, ConstraintTypes types, String boolOp, Hashtable vars, String modelName)
			throws ConstraintTypeMisMatchException, ConstraintParseException {
		this(cMultiSetStr, types, boolOp, vars, modelName, true, true);
	}
	/**
	 * @param cMultiSetStr A String representation that contains sets connected by or-operators
	 * (for example C1 = 10 v C2 = 10)
	 * @param boolOp the or-operator followed by the and-operator
	 */
	public ConstraintMultiSet(String cMultiSetStr, ConstraintTypes types, String boolOp,
			Hashtable vars, String modelName, boolean noModelsMandatory, boolean ignoreUnknown)
			throws ConstraintTypeMisMatchException, ConstraintParseException {
		// boolOp must hold at least two characters, with the or symbol first and the and symbol
		// second.
		this.orStr = String.valueOf(boolOp.charAt(0));
		this.andStr = String.valueOf(boolOp.charAt(1));
		Vector v = null;
		try {
			// An empty string gives a multiset with no sets, so isEmpty is true.
			if (cMultiSetStr.equals("")) {
				v = new Vector();
			}
			else {
				v = parseCmStr(cMultiSetStr, types, this.andStr, this.orStr,
					vars, modelName, noModelsMandatory,ignoreUnknown);
			}
		}
		catch (ConstraintTypeMisMatchException x) {
			throw x;
		}
		catch (ConstraintParseException x) {
			throw x;
		}
		catch (Exception x) {
			x.printStackTrace();
			throw new ConstraintParseException(x.toString());
		}
		// The array is sized exactly to the parsed sets, so size equals maxLength and no free slot
		// is left for addSet.
		sets = new ConstraintSet[v.size()];
		maxLength = sets.length;
		size = sets.length;
		v.copyInto(sets);
	}


	public void addSet(ConstraintSet set) throws MultiSetSizeException {
		// The set is stored before the check, so the call that fills the last slot keeps its set
		// and then throws MultiSetSizeException.
		this.sets[size++] = set;
		if (size == maxLength) {
			throw new MultiSetSizeException();
		}
	}


	public ConstraintSet first() {
		// Reads index 0 with no size check. An empty multiset with spare capacity returns null,
		// and one with a zero-length array throws.
		return sets[0];
	}


	public boolean isEmpty() {
		return size == 0;
	}

	/**
	* Parses a string like
	* C1 = 1 ^ C2 = "hello" v ...
	*/
	public static Vector parseCmStr(String cSetStr, ConstraintTypes types, String andStr, String orStr,
			Hashtable vars, String modelName, boolean noModelsMandatory, boolean ignoreUnknown)
			throws TokenParseException, ConstraintTypeMisMatchException, ConstraintParseException {
		Vector sets = new Vector();
		ConstraintTokenParser tokParser = new ConstraintTokenParser(cSetStr);
		boolean endVal = false;
		String token;
		do {
			sets.addElement(ConstraintSet.parseCstr(tokParser,types,andStr, vars, modelName, noModelsMandatory, ignoreUnknown));
			token = tokParser.nextToken();
			// After each set, the next token must be the or symbol or null for end of input;
			// anything else is a parse error.
			if (token != null && !token.equals(orStr)) {
				throw new ConstraintParseException("Parse error at token "+token);
			}
		} while (token != null);
		return sets;
	}






	/**
	* Prints this constraint to given output stream
	*/
	public void print(PrintStream out) {
		for (int i = 0; i < size; i++) {
			sets[i].print(out);
			// orStr is printed after every set, including the last.
			out.println(orStr);
		}
		out.println(" // end of multiset!");
	}

	public Enumeration sets() {
		return new ConstraintMultiSetEnum(sets,size);
	}


	public void trimByContext(Context context) {
		for (int i = 0; i < size; i++) {
			sets[i] = sets[i].filterByContext(context);
		}
	}

	/**
	 * Returns the sets that unify with cst. When nonUnifiedSet is given, each failing set adds its
	 * non-unifying constraints to it.
	 */
	public ConstraintMultiSet find(Constraint cst, ConstraintSet nonUnifiedSet) {
		ConstraintMultiSet unifiedMultiSets = null;
		try {
			// Capacity equals size. If every set unifies, the last addSet throws after storing its
			// set, which can only happen on the final pass, so the empty catch still returns the
			// full result.
			unifiedMultiSets = new ConstraintMultiSet(size);
			for (int i = 0; i < size; i++) {
				Unifier unifResult = sets[i].unify(cst);
				if (unifResult.wasSuccessFul()) {
					unifiedMultiSets.addSet(sets[i]);
				}
				else if (nonUnifiedSet != null) {
					nonUnifiedSet.addConstraints(unifResult.getNonUnifyingSet());
				}
			}
		}
		catch (MultiSetSizeException x) {
		}
		return unifiedMultiSets;
	}
}
