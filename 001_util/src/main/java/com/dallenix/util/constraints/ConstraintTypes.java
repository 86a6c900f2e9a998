/*
 * Parses a type specification such as "MBcpucount:1;Pool:2" into a table from constraint name to
 * type code and answers lookups against it. Codes 1 and 2 are scalar integer and string types, 31
 * and 32 are sets, and 41 and 42 are arrays. isSetType and isArrayType let callers choose the
 * constraint class.
 */
package com.dallenix.util.constraints;

import java.util.Hashtable;
import java.util.StringTokenizer;

public class ConstraintTypes {

    private Hashtable typeVals;
    private String sepChars;
    private String delimiterStr;

    public static final int INT_TYPE_VAL         = 1;
    public static final int STRING_TYPE_VAL      = 2;
    public static final int INTSET_TYPE_VAL      = 31;
    public static final int STRINGSET_TYPE_VAL   = 32;
    public static final int INTARRAY_TYPE_VAL    = 41;
    public static final int STRINGARRAY_TYPE_VAL = 42;

    public static int DEFAULT_TYPE_VAL = STRING_TYPE_VAL;

    private static String DEFAULT_ANNOTATION_SEPARATOR = ";";
    private static String DEFAULT_DELIMITER            = ":";

    public ConstraintTypes(String str){
	this(str, DEFAULT_ANNOTATION_SEPARATOR, DEFAULT_DELIMITER);
    }
    
    /**
     * The first character becomes the entry separator and the second the name/type delimiter, so
     * ";," reads "MBcpucount,1;Pool,2".
     */
    public ConstraintTypes(String str, String delimiter){
	this(str, String.valueOf(delimiter.charAt(0)), String.valueOf(delimiter.charAt(1)));
    }

    /**
     * Every character of seps separates entries. Each entry splits at its first delimiter and must
     * contain one, since otherwise indexOf gives -1 and substring throws. A non-numeric type, as
     * in "X:abc", falls back to DEFAULT_TYPE_VAL, and a repeated name keeps its last entry.
     */
    public ConstraintTypes(String str, String seps, String delimiter){
	typeVals = new Hashtable();
	String sep = seps;
	String del = delimiter;
	StringTokenizer strTok = new StringTokenizer(str, sep);
	while (strTok.hasMoreTokens()){
	    String key = strTok.nextToken();
	    int i = key.indexOf(del);
	    String name = key.substring(0,i);
	    try {
		Integer intVal = new Integer(Integer.parseInt(key.substring(i+1)));
		typeVals.put(name, intVal);
	    }
	    catch(NumberFormatException e){
		typeVals.put(name, new Integer(DEFAULT_TYPE_VAL));
	    }
	}
    }

    public Object findName(String name){
	return typeVals.get(name);
    }
    
    /**
     * Unknown names get DEFAULT_TYPE_VAL here, while findName returns null for them.
     */
    public int getTypeVal(String name){
	Object val = typeVals.get(name);
	if (val != null) {
	    return ((Integer)val).intValue();
	}
	else {
	    return DEFAULT_TYPE_VAL;
	}
    }    

    public static boolean isArrayType(int type){
	return ((type == ConstraintTypes.INTARRAY_TYPE_VAL) ||
		(type == ConstraintTypes.STRINGARRAY_TYPE_VAL));
    }

    public static boolean isSetType(int type){
	return ((type == ConstraintTypes.INTSET_TYPE_VAL) ||
		(type == ConstraintTypes.STRINGSET_TYPE_VAL));
    }

}
