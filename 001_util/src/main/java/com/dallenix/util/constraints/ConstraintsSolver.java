/*
 * Parses two constraint strings into ConstraintMultiSets using a shared ConstraintTypes table and
 * operator string, optionally trims both to a named context from a ContextTable, and unifies them.
 * unify(mSet1, mSet2) tries each set of the first multiset in turn. unify(cSet, mSet) narrows the
 * second multiset with find for every constraint of that set, then unifies the surviving first set
 * with it through ConstraintSet.unify. The string overloads differ only in the variables tables,
 * annotations and parse flags they pass, and main runs sample unifications and prints each
 * outcome.
 */
package com.dallenix.util.constraints;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

public class ConstraintsSolver {

    private ContextTable ctxTable;
    private ConstraintTypes cTypes;
    /**
     * Its second character becomes the separator of the empty set returned when both multisets are
     * empty; with the default "+&" that is "&".
     */
    private String opsStr;

    public static final String DEFAULT_OPS_STR  = "+&";

    public ConstraintsSolver(String cTypeStr, String ctxTableStr){
	this(cTypeStr, ctxTableStr, null, null, null);
    }

    /**
     * A null or empty delimiter or operator string selects the default format. A non-empty
     * cTypesDelimiter needs at least two characters, because ConstraintTypes reads both.
     */
    public ConstraintsSolver(String cTypeStr, 
			     String ctxTableStr, 
			     String cTypesDelimiter, 
			     String ctxTableDelimiter,
			     String opsStr){
	if ((cTypesDelimiter==null) || ("".equals(cTypesDelimiter))){
	    cTypes = new ConstraintTypes(cTypeStr);
	}
	else {
	    cTypes = new ConstraintTypes(cTypeStr, cTypesDelimiter);
	}
	if ((ctxTableDelimiter==null) || ("".equals(ctxTableDelimiter))){
	    ctxTable = new ContextTable(ctxTableStr);
	}
	else {
	    ctxTable = new ContextTable(ctxTableStr, ctxTableDelimiter);
	}
	if ((opsStr==null) || ("".equals(opsStr))){
	    this.opsStr = DEFAULT_OPS_STR;
	}
	else {
	    this.opsStr = opsStr;
	}
    }

    protected Context getContext(String ctxName){
	return(ctxTable.getContext(ctxName));
    }

    /**
     * The first solver reads its type spec with the default ':' and ';', and the second with ','
     * and ';'. The %NAME% operands refer to keys put into varsTable. The cases cover context
     * trimming, set operators, a trailing "&", and empty strings on either or both sides.
     */
    public static void main(String[] args){
	ConstraintsSolver cSolver1 = 
		    new ConstraintsSolver("MBcpucount:"+ConstraintTypes.INT_TYPE_VAL+";"+
					  "MBarch:"+ConstraintTypes.STRING_TYPE_VAL+";"+
					  "Pool:"+ConstraintTypes.STRING_TYPE_VAL+";"+
					  "CNcount:"+ConstraintTypes.INT_TYPE_VAL+";"+
					  "HDcount:"+ConstraintTypes.INT_TYPE_VAL,
					  "contextA:MBcpucount,MBarch,Pool;"+
					  "contextB:HDcount,CNcount,Pool");
	Hashtable varsTable = new Hashtable();
	varsTable.put("ONE","1");
	varsTable.put("TWO","2");
	varsTable.put("SET1","{a,b,c}");
	varsTable.put("SET2","{a,b,c,d}");
	varsTable.put("SET3","{e,f}");
	varsTable.put("MOM", "Hi_mom");
	varsTable.put("MOM2", "Hi mom");
	test(cSolver1, "contextA", "MBcpucount=1&Pool!=Linux&CNcount>1", "MBcpucount<2&Pool=windows&");
	test(cSolver1, "contextA", "MBcpucount<=2&Pool=Linux&CNcount!=5", "MBcpucount!=1&MBarch=pentium&CNCount=5");

	ConstraintsSolver cSolver = new ConstraintsSolver("MBcpucount,"+ConstraintTypes.INT_TYPE_VAL+";"+
							  "MBarch,"+ConstraintTypes.STRING_TYPE_VAL+";"+
							  "Pool,"+ConstraintTypes.STRING_TYPE_VAL+";"+
							  "CNcount,"+ConstraintTypes.INT_TYPE_VAL+";"+
							  "HDcount,"+ConstraintTypes.INT_TYPE_VAL,
							  "contextA:MBcpucount,MBarch,Pool;"+
							  "contextB:HDcount,CNcount,Pool", ";,", ";,:", "|&");
	
	test(cSolver, "contextB", "MBcpucount=2&Pool=Linux|Pool=windows&CNcount>=2",
		"Pool=Linux&MBarch=pentium|Pool!=Linux&CNcount<2");
	test(cSolver, "contextB", "MBcpucount=1&Pool!=Linux+Pool=windows&CNcount>2",
		"Pool=Linux&MBarch=pentium&CNcount=1");

	
	ConstraintsSolver cSolver2 = 
	    new ConstraintsSolver("Licenses:"+ConstraintTypes.STRINGSET_TYPE_VAL+";"+
				  "MBcpucount:"+ConstraintTypes.INT_TYPE_VAL+";"+
				  "StrCon:"+ConstraintTypes.STRING_TYPE_VAL, 
				  "");
	test(cSolver2, "", "Licenses={Linux,Apache}", "Licenses>{Linux}");

	test(cSolver2, "", "Licenses={Linux,Apache}&MBcpucount=1+Licenses<={Linux,Tomcat}&MBcpucount>1",
	     "Licenses<={Linux,Apache,MySQL}&MBcpucount>=1");

	test(cSolver2, "", "Licenses<={Windows95,IIS,MSOffice}&MBcpucount=2", "Licenses>{Windows95,Apache}");
	test(cSolver2, "", "MBcpucount=%TWO%","MBcpucount=%TWO%",varsTable);
	test(cSolver2, "", "MBcpucount=%ONE%","MBcpucount=%ONE%",varsTable);
	test(cSolver2, "", "MBcpucount=%ONE%","MBcpucount=%TWO%",varsTable);
	test(cSolver2, "", "Licenses=%SET1%","Licenses=%SET1%",varsTable);
	test(cSolver2, "", "Licenses=%SET1%","Licenses<=%SET2%",varsTable);
	test(cSolver2, "", "Licenses=%SET1%","Licenses=%SET3%",varsTable);
	test(cSolver2, "", "StrCon=%MOM%","StrCon=%MOM%",varsTable);
	test(cSolver2, "", "StrCon=%MOM%","StrCon=%MOM2%",varsTable);
	test(cSolver2, "", "StrCon=%MOM2%","StrCon=%MOM2%",varsTable);
	test(cSolver2, "", "MBcpucount<=%TWO%&Licenses=%SET1%","MBcpucount=%ONE%&Licenses<=%SET2%",varsTable);
	test(cSolver2, "", "", "MBcpucount=1",varsTable);
	test(cSolver2, "", "MBcpucount=1","",varsTable);
	test(cSolver2, "", "MBcpucount=1","MBcpucount=1&Licenses=%TWO%",varsTable);
	test(cSolver2, "", "MBcpucount=1&Licenses=%TWO%","MBcpucount=1",varsTable);

	test(cSolver2, "", "MBcpucount=1", "MBcpucount>=0", null);	
	test(cSolver2, "", "MBcpucount=1", "MBcpucount>=0", null);	

	test(cSolver2, "", "", "", null);	
    }

    private static void test(ConstraintsSolver cSolver, String ctxName, String str1, String str2) {
	test(cSolver, ctxName, str1, str2, null);
    }

    /**
     * A null or empty context name runs the six-argument unify without context, which also turns
     * on macro processing and nofilter; otherwise the context overload is used. Any exception is
     * printed, so one bad case does not stop the rest.
     */
    private static void test(ConstraintsSolver cSolver, String ctxName, String str1, String str2, Hashtable varsTable) {
	try {
	    Unifier unif = null;
	    
	    if ((ctxName == null) || "".equals(ctxName)){
		System.out.println("Unifying \n "+str1+" \n"+str2+"\n");
		unif = cSolver.unify(str1, varsTable, null, str2, varsTable, null);
	    }
	    else {
		System.out.println("Unifying \n "+str1+" \n"+str2+"\n"+"in the context ==> "+ctxName);
		unif = cSolver.unify(ctxName, str1, varsTable, str2, varsTable); // unify in the context 
	    }
	    if (unif.wasSuccessFul()){
		System.out.println("unified successfully! The unifier is ==> "+unif.toString());
	    }
	    else {
		System.out.println("unification failed!");
	    }
	    System.out.println("-------------------------------------------------------");
	} 
	catch(Exception e){
	    System.out.println("Exception "+e.toString());
	}
    }
    

    /**
     * Empty multisets short-circuit with score 1: both empty gives an empty set, and one empty
     * gives the other's first set. Otherwise every set of mSet1 is tried against all of mSet2, and
     * the first success is returned, or else the last failure.
     */
    public Unifier unify(ConstraintMultiSet mSet1, ConstraintMultiSet mSet2){
	// try each set of mSet1 against mSet2 until one unifies.

	if (mSet2.isEmpty()){
	    if (mSet1.isEmpty()){
		return(new Unifier(new ConstraintSet(String.valueOf(opsStr.charAt(1))),1,true));
	    }
	    else {
		return(new Unifier(mSet1.first(),1,true));
	    }
	}
	if (mSet1.isEmpty()){
	    return(new Unifier(mSet2.first(),1,true));
	}

	Unifier  unfr = null;
	
	for(Enumeration ce = mSet1.sets(); ce.hasMoreElements();){
	    ConstraintSet cSet = (ConstraintSet)ce.nextElement();
	    unfr = unify(cSet, mSet2);
	    if (unfr.wasSuccessFul()) {
		return unfr;
	    }
	}
	return unfr;
    }

    /**
     * Each find runs on the result of the previous one, so later constraints only search what
     * earlier ones left, and each constraint gets a fresh residual set. If a find leaves nothing,
     * the failing constraint and its residual set are returned with score -1. Otherwise the first
     * surviving set is unified with cSet, the surviving set acting as this.
     */
    protected Unifier unify(ConstraintSet cSet, ConstraintMultiSet mSet){
	ConstraintMultiSet mOutSet = mSet;
	for(Iterator cset = cSet.elements(); cset.hasNext();){
	    Constraint c = (Constraint)cset.next();
	    ConstraintSet cresidualSet = new ConstraintSet("&");
	    mOutSet = mOutSet.find(c, cresidualSet);
	    if (mOutSet.isEmpty()){
		Unifier matchc = new Unifier(c, cresidualSet, -1);
		return(matchc);
	    }
	}
	return(mOutSet.first().unify(cSet));
    }
    
    /**
     * The trimming is applied to the passed multisets themselves before the context-free unify
     * runs.
     */
    public Unifier unify(Context ctx, ConstraintMultiSet mSet1, ConstraintMultiSet mSet2){
	mSet1.trimByContext(ctx);
	mSet2.trimByContext(ctx);
	return unify(mSet1, mSet2);
    }
    
    public Unifier unify(String str1, String str2) 
	throws ConstraintTypeMisMatchException, ConstraintParseException
    {
	Unifier rslt = unify(new ConstraintMultiSet(str1, cTypes, opsStr, null), 
			     new ConstraintMultiSet(str2, cTypes, opsStr, null));
	return rslt;
    }

    public Unifier unify(String ctxStr, String str1, String str2) 
	throws ConstraintTypeMisMatchException, ConstraintParseException
    {
	Unifier rslt =    unify(getContext(ctxStr),
			  new ConstraintMultiSet(str1,cTypes, opsStr, null),
			  new ConstraintMultiSet(str2,cTypes, opsStr, null));
	return rslt;
    }

    public Unifier unify(String ctxStr, 
			 String str1,
			 Hashtable varsTable1,
			 String annotation1,
			 String str2, 
			 Hashtable varsTable2,
			 String annotation2)
	throws ConstraintTypeMisMatchException, ConstraintParseException
    {
	return(unify(getContext(ctxStr), 
		     new ConstraintMultiSet(str1,cTypes, opsStr, varsTable1, annotation1),
		     new ConstraintMultiSet(str2,cTypes, opsStr, varsTable2, annotation2)));
    }
	
    public Unifier unify(String ctxStr, String str1, Hashtable varsTable1,
			 String str2, Hashtable varsTable2) 
	throws ConstraintTypeMisMatchException, ConstraintParseException
    {
	return(unify(getContext(ctxStr),
		     new ConstraintMultiSet(str1,cTypes, opsStr, varsTable1),
		     new ConstraintMultiSet(str2,cTypes, opsStr, varsTable2)));
    }
        

    public Unifier unify(String str1, 
			 Hashtable varsTable1,
			 String annotation1,
			 String str2, 
			 Hashtable varsTable2,
			 String annotation2)
	throws 
	ConstraintTypeMisMatchException, ConstraintParseException 
    {
	return unify(str1, 
		     varsTable1,
		     annotation1,
		     str2,
		     varsTable2,
		     annotation2,
		     true,
		     true);
    }

    /**
     * Both strings are parsed with the same flags. nofilter is passed on to parsing, where
     * mkConstraint consults it for names absent from the type table.
     */
    public Unifier unify(String str1, 
			 Hashtable varsTable1,
			 String annotation1,
			 String str2, 
			 Hashtable varsTable2,
			 String annotation2,
			 boolean processMacros,
			 boolean nofilter)
	throws 
	ConstraintTypeMisMatchException, ConstraintParseException 
    {
	Unifier rslt = 
	    unify(new ConstraintMultiSet(str1,cTypes, opsStr, varsTable1, annotation1, processMacros, nofilter),
		  new ConstraintMultiSet(str2,cTypes, opsStr, varsTable2, annotation2, processMacros, nofilter));
	return rslt;
    }

    

    /**
     * Builds and discards a multiset only for the exceptions it may raise. Macros are processed
     * and the annotation is empty. nofilter is false, the value for which mkConstraint rejects
     * unknown string keys.
     */
    public void validateConstraintString(String cstr, Hashtable varsTable)
	throws ConstraintTypeMisMatchException, ConstraintParseException
    {
	new ConstraintMultiSet(cstr, cTypes, opsStr, varsTable, "", true, false);
    }


}
