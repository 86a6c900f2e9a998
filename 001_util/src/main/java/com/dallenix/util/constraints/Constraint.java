package com.dallenix.util.constraints;

import java.io.PrintStream;
import java.util.Hashtable;

/**
 * This class represents a constraint providing functionality for constraint unification and simplification
 */
public abstract class Constraint {
	/**
	 * Holds one of the codes below; replaceVariable may overwrite it with ANYVALUE.
	 */
	protected int op;
	protected int typeVal;
	protected String name;
	protected String description;


	protected static final int EQ=1;
	protected static final int NEQ=2;
	protected static final int LESS=3;
	protected static final int GREAT=4;
	protected static final int LEQ=5;
	protected static final int GEQ=6;
	protected static final int ANYVALUE=7;

	public Constraint(String name, int type, int op)  {
		this.name = name;
		this.typeVal = type;
		this.op = op;
	}

	public String getDescription() {
		return description;
	}

	public String getName() {
		return name;
	}

	public int getOp() {
		return op;
	}

	protected String getOpString()  {
		switch (op) {
			case EQ: return "=";
			case NEQ: return "!=";
			case LESS: return "<";
			case GREAT: return ">";
			case LEQ: return "<=";
			case GEQ: return ">=";
			case ANYVALUE: return "=%*%";
			// Unknown codes print as "=".
			default: return "=";
		}
	}

	public int getType() {
		return typeVal;
	}


	/**
	* Unifies this constraint with other constraint
	* @return the result of the unification
	*/
	public abstract Unifier unify(Constraint otherConstraint, String modelName);
	public abstract void print(PrintStream out);

	/**
	 * @return Returns true if the constraint has the same name as given as parameter
	 */
	public boolean hasSameName(Constraint constr) {
		return name.equals(constr.getName());
	}

	/**
	 * Perform possible template variable replace operations
	 * @return the actual value of the string
	 */
	protected String replaceVariable(String val, Hashtable vars, boolean ignoreUnknown)
		throws ConstraintTypeMisMatchException {
		// Only a value of at least two characters wrapped in '%' counts as a template variable,
		// and only when vars is given. "%x%" looks up the key "x".
		if (vars != null && val.length() >= 2 && val.charAt(0) == '%' && val.charAt(val.length()-1) == '%') {
			if (val.equals("%*%")) {
				op = ANYVALUE;
				return val;
			}
			String origVal = val;
			val = (String)vars.get(val.substring(1, val.length()-1));
			if (val==null) {
				if (!ignoreUnknown) {
					throw new ConstraintTypeMisMatchException("Constraint semantic error: Unknown constraint template variable "+
							"\""+origVal+
						"\" in constraint string");
				}
				else {
					// Under ignoreUnknown an unknown variable turns the constraint into a wildcard
					// instead of failing.
					val = "%*%";
					op = ANYVALUE;
				}
			}
		}
		// A literal "%*%" is a wildcard even when vars is null.
		if (val!=null && val.equals("%*%")) {
			op = ANYVALUE;
		}
		return val;
	}

	public void setDescription(String description) {
		this.description = description;
	}

    /**
     * Parse the constraint from the string representation (change internal parameters)
     */
	public void setValue(String str) throws ConstraintTypeMisMatchException {
		setValue(str, (Hashtable)null);
	}

	public void setValue(String str, Hashtable vars) throws ConstraintTypeMisMatchException {
		// The short forms default to ignoring unknown variables.
		setValue(str, vars, true);
	}

	public abstract void setValue(String str, Hashtable vars, boolean ignoreUnknown) throws ConstraintTypeMisMatchException;

}
