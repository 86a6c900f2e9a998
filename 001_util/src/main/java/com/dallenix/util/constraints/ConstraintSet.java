/*
 * Holds an unordered set of constraints sharing one separator string, builds such sets by parsing
 * "name op value" triples from a ConstraintTokenParser, and unifies them with single constraints
 * or other sets. parseCstr hands each triple to mkConstraint, which maps the operator text to a
 * Constraint code and picks the constraint class from the name's type in ConstraintTypes.
 * unify(ConstraintSet) calls unify(Constraint) once per member of the other set. It then adds back
 * this set's constraints whose names were not covered.
 */
package com.dallenix.util.constraints;

import com.dallenix.util.string.qparser.TokenParseException;

import java.io.PrintStream;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;

public class ConstraintSet {

    /**
     * A HashSet, so print, toString and the search order in unify do not follow insertion order.
     */
    private HashSet constraints;
    /**
     * The separator this set prints and unifies with.
     */
    public String andStr;

    public static String OPS_STR = "=!<>";
    
    public static final String DEFAULT_AND_STR = "&";
    public static final String DEFAULT_OR_STR  = "|";
    
    public ConstraintSet(String opStr){
	constraints = new HashSet();
	this.andStr = opStr;
    }


    public void addConstraint(Constraint cstr){
	constraints.add(cstr);
    }

    public void addConstraints(ConstraintSet cSet){
	constraints.addAll(cSet.constraints);
    }

    public Iterator elements(){
	return constraints.iterator();
    }

    /**
     * Returns a new set with the same separator and leaves this set unchanged.
     */
    public ConstraintSet filterByContext(Context ctx){
	ConstraintSet result = new ConstraintSet(andStr); 
	for(Iterator i = constraints.iterator(); i.hasNext();){
	    Constraint cstr = (Constraint)i.next();
	    if (ctx.isInContext(cstr.getName())){
		result.addConstraint(cstr);
	    }
	}
	return(result);
    }


    // True if a constraint with cstr's name (ignoring case) is in the set.
    public boolean isMemberByName(Constraint cstr){
	for(Iterator i = constraints.iterator(); i.hasNext();){
	    if (((Constraint)i.next()).getName().equalsIgnoreCase(cstr.getName())){
		return true;
	    }
	}
	return false;
    }


    /**
     * Any operator text other than the six listed, such as "!" alone, raises
     * ConstraintParseException. Names missing from the type table get the default string type and
     * reach the last branch, where they are refused unless nofilter is set. With "Licenses:32"
     * declared, Licenses becomes a SetConstraint.
     */
    private static Constraint mkConstraint(String lhs, 
				    String opStr,
				    String rhs,
				    ConstraintTypes cTypes,
				    Hashtable varsTable,
				    String annotation,
				    boolean processMacros,
				    boolean nofilter)
	throws ConstraintTypeMisMatchException, ConstraintParseException
    {
	int cTypeValue = cTypes.getTypeVal(lhs);
	Constraint cstr = null;
	
	int opVal = -1;
	
	if (opStr.equals("=")){
	    opVal = Constraint.EQ;
	}
	else if (opStr.equals("<")){
	    opVal = Constraint.LESS;
	}
	else if (opStr.equals("<=")){
	    opVal = Constraint.LEQ;
	}
	else if (opStr.equals(">")){
	    opVal = Constraint.GREAT;
	}
	else if (opStr.equals(">=")){
	    opVal = Constraint.GEQ;
	}
	else if (opStr.equals("!=")){
	    opVal = Constraint.NEQ;
	}
	else {
	    throw new ConstraintParseException("Parse error at "+opStr+". Expecting operator.");
	}
	if (cTypeValue == ConstraintTypes.INT_TYPE_VAL) {
	    cstr = new IntegerConstraint(lhs, opVal);
	    ((IntegerConstraint)cstr).setValue(rhs, varsTable, processMacros);
	    cstr.setDescription(annotation);
	}
	else if (ConstraintTypes.isSetType(cTypeValue)){
	    cstr = new SetConstraint(lhs, opVal, cTypeValue);
	    ((SetConstraint)cstr).setValue(rhs, varsTable, processMacros);
	    cstr.setDescription(annotation);

	}
	else if (ConstraintTypes.isArrayType(cTypeValue)){
	    cstr = new ArrayConstraint(lhs, opVal, cTypeValue, 
				       ArrayConstraint.defaultIsUnorderedItems(cTypeValue));
	    ((ArrayConstraint)cstr).setValue(rhs, varsTable, processMacros);
	    cstr.setDescription(annotation);
	}
	else {
	    if (!nofilter && cTypes.findName(lhs) == null){
		throw new ConstraintParseException("Constraint semantic error: Unknown constraint key \""+
						  lhs+"\" in constraint string");
	    }
	    cstr = new StringConstraint(lhs, opVal);
	    ((StringConstraint)cstr).setValue(rhs, varsTable, processMacros);
	    cstr.setDescription(annotation);
	}
	return cstr;
    }



    public static void parse(String cstr, HashSet cCollection, ConstraintTypes cTypes)
	throws ConstraintTypeMisMatchException
    {

    }

    
    /**
     * Reads triples until the input ends or the token after a triple is not andStr; that token is
     * pushed back for the caller. "a=1&b=2" gives two constraints, while a trailing "&" makes the
     * next round find no lhs and throw.
     */
    public static ConstraintSet parseCstr(ConstraintTokenParser tokParser,
			     ConstraintTypes cTypes,
			     String andStr,
			     Hashtable varsTable,
			     String annotation,
			     boolean processMacros,
			     boolean nofilter) 
	throws 
	TokenParseException,
	ConstraintTypeMisMatchException,
	ConstraintParseException
    {

	ConstraintSet cSet = new ConstraintSet(andStr);
	
	String tokStr = null;
	boolean isLastOp = false;

	do {
	    String lhs = tokParser.nextToken();
	    if (lhs == null){
		throw new ConstraintParseException("Parse error: Unexpected end of stream (lhs)"+
						  ((tokStr==null)?"":" near \""+tokStr+"\"")+
						  ".");
	    }
	    
	    String opStr = tokParser.nextToken();
	    if (opStr == null){
		throw new ConstraintParseException("Parse error: Unexpected end of stream (op) near "+
						  "\""+
						  lhs+
						  "\".");
	    }
	    
	    String rhs = tokParser.nextToken();
	    // A value token that starts with an operator or separator character means the value was
	    // empty, as in "Pool=&b=1". The token is pushed back and the constraint gets a null value.
	    if (!(rhs==null || rhs.length()<=0) && !ConstraintTokenParser.isIdentifierChar(rhs.charAt(0))){
		tokParser.pushToken(rhs);
		rhs = null;
	    }

	    Constraint cstr = mkConstraint(lhs, opStr,rhs,cTypes,varsTable,annotation,processMacros,nofilter);
	    cSet.addConstraint(cstr);
	    
	    tokStr = tokParser.nextToken();
	    if (tokStr==null || tokStr.equals(andStr)){
		;
	    }
	    else {
		isLastOp = true;
		tokParser.pushToken(tokStr);
	    }
	} while (!(tokStr==null || isLastOp)); 
	
	return(cSet);
    }


    public void print(PrintStream pStr){
	for(Iterator i = constraints.iterator(); i.hasNext();){
	    Constraint c = (Constraint)i.next();
	    c.print(pStr);
	    pStr.println(andStr);
	}
	pStr.println();
    }

    public String toString(){
	return toStringWithOpStr(andStr);
    }

    public String toStringWithOpStr(String opStr){
	Iterator itStr = constraints.iterator();
	StringBuffer sBuf = new StringBuffer("");
	while(itStr.hasNext()){
	    Constraint cstr = (Constraint)itStr.next();
	    sBuf.append(cstr.toString()).append(opStr);
	}
	// With members "a=1" and "b=2" and separator "&", the buffer holds "a=1&b=2&" and ends as
	// "a=1&b=2"; an empty set gives "".
	if (sBuf.length() >= 1){
	    // drop the trailing separator character.
	    sBuf.delete(sBuf.length()-1,sBuf.length());
	}
	return sBuf.toString();
    }


    /**
     * The first member whose unifier scores non-zero, positive or negative, decides the result,
     * and a zero score lets the search go on. If all members score zero, or the set is empty, the
     * result is a successful zero-score unifier holding only other.
     */
    public Unifier unify(Constraint other){
	Iterator i = constraints.iterator();
	Unifier unfr =  null;
	while(i.hasNext()){
	    unfr = ((Constraint)i.next()).unify(other, andStr);
	    if (unfr.getScore().getIntScore() > 0){
		return unfr;
	    }
	    if (unfr.getScore().getIntScore() < 0){
		return unfr;
	    }
	}
	ConstraintSet cSet = new ConstraintSet(andStr);
	cSet.addConstraint(other);
	return (new Unifier(cSet, new Score(0), true));
    }

    /**
     * Members of other whose unification is not successful are dropped instead of failing the
     * call. This set's constraints are then added when no constraint of the same name, ignoring
     * case, is present. Only an empty union fails, with score -1 and no set.
     */
    public Unifier unify(ConstraintSet other){

	ConstraintSet unionSet = new ConstraintSet(andStr);
	for(Iterator i = other.elements(); i.hasNext();){
	    Unifier unfr = unify((Constraint)i.next());
	    if (unfr.wasSuccessFul()){
		unionSet.addConstraint((Constraint)unfr.getUnifyingSet().elements().next());
	    }
	}
	for(Iterator i = this.elements(); i.hasNext();){
	    Constraint thisNext = (Constraint)i.next();
	    if (!unionSet.isMemberByName(thisNext)){
		unionSet.addConstraint(thisNext);
	    }
	}
	if (unionSet.elements().hasNext()){
	    return(new Unifier(unionSet, new Score(1), true));
	}
	else 
	    return(new Unifier(null, new Score(-1), false));
    }

}
