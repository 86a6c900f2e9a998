/*
 * A checked exception that carries nothing beyond an optional message.
 */
package com.dallenix.util.constraints;

public class ConstraintTypeMisMatchException extends Exception {

    public ConstraintTypeMisMatchException(){
	super();
    }

    public ConstraintTypeMisMatchException(String msg){
	super(msg);
    }

}
