/*
 * Pairs a context name with a set of constraint names and answers membership queries.
 */
package com.dallenix.util.constraints;

import java.util.HashSet;

public class Context {

    private String name;
    private HashSet constraintNames;
    
    public Context(String ctxName, HashSet cNames){
	name            = ctxName;
	constraintNames = cNames;
    }

    public String getName(){
	return(name);
    }
    
    /**
     * The query is lowercased, so only lowercase entries in the set can match.
     */
    public boolean isInContext(String cName){
	return(constraintNames.contains(cName.toLowerCase()));
    }
    
}
