/*
 * A constraint that holds one string value and can be unified with another string constraint of
 * the same name by finding a string that meets both operators. unify hands both operators and
 * values to unifyString and wraps a non-null answer in a new EQ constraint inside a fresh
 * ConstraintSet; all comparisons ignore case.
 */
package com.dallenix.util.constraints;

import java.io.PrintStream;
import java.util.Hashtable;

public class StringConstraint extends Constraint
{
  private String value;

  public StringConstraint(String n,int op)
  {
    super(n,ConstraintTypes.STRING_TYPE_VAL,op);
  }
  
  public StringConstraint(String n,int op,String val)
  {
    super(n,ConstraintTypes.STRING_TYPE_VAL,op);
    // Strips at most one single quote from each end, so 'abc' becomes abc, and a lone quote
    // becomes the empty string.
    if(val.startsWith("'"))
    {
      val = val.substring(1,val.length());
    }
    if(val.endsWith("'"))
    {
      val = val.substring(0,val.length()-1);
    }
    value = val;
  }
  
  public String getValue()
  {
    return value;
  }

  public void print(PrintStream stream)
  {
    stream.println(name+"\t"+this.getOpString()+"\t"+ ((op == ANYVALUE)? "":value));
  }
  
  public void setValue(String tValue,Hashtable domains,boolean substThruHash) throws ConstraintTypeMisMatchException
  {
    // Unlike the constructor, this strips no quotes; a null input or a null result from
    // replaceVariable becomes the empty string.
    if(tValue == null)
    {
      tValue = "";
    }
    
    // Replace variable
    String temp = replaceVariable(tValue, domains, substThruHash);
    if(temp == null)
    {
      temp = "";
    }
    value = temp;
  }
  
  public String toString()
  {
    // Prefixes "[description]" when a description is set, and omits the value for ANYVALUE.
    return ( (description != null)? ("["+description+"]"):"" ) + name + this.getOpString()+ ((op == ANYVALUE)? "":value);
  }

  public Unifier unify(Constraint aConstraint,String setName)
  {
    int op;
    Unifier result;
    StringConstraint strConstraint;
    
    if(aConstraint instanceof StringConstraint)
    {
      strConstraint = (StringConstraint) aConstraint;
      op = strConstraint.getOp();
      // A different name or a non-string constraint gives a Unifier built from null, Score 0 and
      // true; a null answer gives a Unifier built from the other constraint, a set holding this
      // one, and -1.
      if(this.name.equalsIgnoreCase(aConstraint.getName()))
      {
        String resultValue = StringConstraint.unifyString(this.op, this.value, op,strConstraint.getValue());
        if(resultValue != null)
        {
          StringConstraint resultConstraint = new StringConstraint(aConstraint.getName(),EQ,resultValue);
          ConstraintSet resultSet = new ConstraintSet(setName);
          resultSet.addConstraint(resultConstraint);
          result = new Unifier(resultSet,new Score(1),true);
        }
        else
        {
          ConstraintSet resultSet = new ConstraintSet(setName);
          resultSet.addConstraint(this); 

          result = new Unifier(strConstraint,resultSet,-1);
        }
      }
      else
      {
        result = new Unifier(null,new Score(0),true);        
      }
    }
    else // aConstraint is not of type StringConstraint cannot unify
    {
      result = new Unifier(null,new Score(0),true);
    }
    
    return result;
  }
  
  // Operator codes: 1 equal, 2 not equal, 7 anything
  private static String unifyString(int op1,String v1,int op2,String v2)
  {
    // Operators other than EQ, NEQ and ANYVALUE on either side give null, which unify reports as a conflict.
    String result;
    if(op1 == EQ)
    {
      //op1=equals
      if(op2 == EQ)
      {
        // Keeps v1's own casing, so EQ Red with EQ red gives Red.
        result = (v1.equalsIgnoreCase(v2))? v1:null;
      }
      else if(op2 == NEQ)
      {
        result = (!v1.equalsIgnoreCase(v2))? v1:null;
      }
      else if(op2 == ANYVALUE)
      {
        result = v1;
      }
      else result = null;
    }
    else if(op1 == NEQ)
    {
      //op1=not equal
      if(op2 == EQ)
      {
        result = (!v1.equalsIgnoreCase(v2))? v2:null;
      }
      else if(op2 == NEQ)
      {
        // Two exclusions are not combined, so this pair gives null.
        result = null;
      }
      else if(op2 == ANYVALUE)
      {
        // Appending "0" makes a longer string, which can never equal v1 even when case is ignored;
        // NEQ abc gives abc0.
        result = v1+"0";
      }
      else result = null;      
    }
    else if(op1 == ANYVALUE)
    {
      //op1= anything
      if(op2 == EQ)
      {
        result = v2;
      }
      else if(op2 == NEQ)
      {
        result = v2+"0";
      }
      else if(op2 == ANYVALUE)
      {
        // A constraint built without a value holds null; any value then does.
        result = (v1 != null)? v1:"";
      }
      else result = null;
    }
    else result = null;
    
    return result;
  }
}
