/*
 * An integer-valued constraint holds a name, an operator and one number, and can be unified with
 * another constraint of the same name to find one integer that meets both. unify dispatches
 * through unifyInt to one helper per operator of this constraint, and each helper switches on the
 * other constraint's operator. Throughout, -1 is the no-solution result. A successful unify wraps
 * the chosen value in a new EQ constraint inside a fresh ConstraintSet.
 */
package com.dallenix.util.constraints;

import java.io.PrintStream;
import java.util.Hashtable;

public class IntegerConstraint extends Constraint
{
  /**
   * The parsed number; setValue stores the ANYVALUE code here when given %*%.
   */
  private int value;

  public IntegerConstraint(String name,int op)
  {
    super(name,ConstraintTypes.INT_TYPE_VAL,op);
  }
  
  public IntegerConstraint(String name,int op,int val)
  {
    super(name,ConstraintTypes.INT_TYPE_VAL,op);
    value = val;
  }
  
  public IntegerConstraint(String name,int op,String val,Hashtable domains) throws ConstraintTypeMisMatchException
  {
    super(name,ConstraintTypes.INT_TYPE_VAL,op);
    setValue(val,domains);
  }

  public int getValue()
  {
    return value;
  }

  public void print(PrintStream stream)
  {
    // ANYVALUE accepts any value, so no value is printed.
    stream.println(name+"\t"+this.getOpString()+"\t"+ ((op == ANYVALUE)? "":String.valueOf(value)));
  }
  
  /**
   * A null value, or a null result from replaceVariable, becomes "0"; the text %*% stores
   * ANYVALUE, and any other text must parse as an int or a ConstraintTypeMisMatchException naming
   * this constraint is thrown.
   */
  public void setValue(String val,Hashtable domains,boolean substThruHash) throws ConstraintTypeMisMatchException
  {
    if(val == null)
    {
      val = "0";
    }
    
    try
    {
      val = replaceVariable(val, domains, substThruHash);
      
      if(val == null)
      {
        val = "0";
      }
        
      if(val.equals("%*%"))
      {
        value = ANYVALUE;
      }
      else
      {
        value = Integer.parseInt(val);
      }
    }
    catch(NumberFormatException e)
    {
      throw new ConstraintTypeMisMatchException(val+" is not a valid value for integer constraint named "+name);
    }
  }

  public String toString()
  {
    // Prefixes "[description]" when a description is set, and leaves the value off for ANYVALUE.
    return (   (description != null)? ("["+description+"]"):""  ) + name + this.getOpString()+ ((op == ANYVALUE)? "":String.valueOf(value));
  }

  public Unifier unify(Constraint aConstraint,String setName)
  {
    int op;
    Unifier result = null;
    IntegerConstraint intConstraint;
    
    if(aConstraint instanceof IntegerConstraint)
    {
      intConstraint = (IntegerConstraint) aConstraint;
      op = intConstraint.getOp();
      // Names are compared ignoring case; a different name or a non-integer constraint gives a
      // Unifier built from null, Score 0 and true.
      if(this.name.equalsIgnoreCase(aConstraint.getName()))
      {
        int resultValue = IntegerConstraint.unifyInt(this.op, this.value, op,intConstraint.getValue());
        // When the helper returns -1, the failure branch builds a Unifier from the other
        // constraint, a set holding this one, and -1.
        if(resultValue != -1)
        {
          IntegerConstraint resultConstraint = new IntegerConstraint(aConstraint.getName(),EQ,resultValue);
          ConstraintSet resultSet = new ConstraintSet(setName);
          resultSet.addConstraint(resultConstraint);
          result = new Unifier(resultSet,new Score(1),true);
        }
        else
        {
          ConstraintSet resultSet = new ConstraintSet(setName);
          resultSet.addConstraint(this); 

          result = new Unifier(intConstraint,resultSet,-1);
        }
      }
      else
      {
        result = new Unifier(null,new Score(0),true);        
      }
    }
    else // aConstraint is not of type IntegerConstraint cannot unify
    {
      result = new Unifier(null,new Score(0),true);
    }
    
    return result;
  }
  
  
  // Operator codes: 1 equal, 2 not equal, 3 less, 4 greater, 5 less or equal, 6 greater or equal, 7 anything
  private static int unifyAnyValue(int aOp,int aValue)
  {
    // Picks a value that meets the other constraint alone, e.g. LESS 5 gives 4 and GREAT 5 gives
    // 6.
    switch(aOp)
    {
    case EQ: return aValue;
    case NEQ: return aValue+1;
    case LESS: return aValue-1;
    case GREAT: return aValue+1;
    case LEQ : return aValue;
    case GEQ : return aValue;
    case ANYVALUE : return 0;
    }
    return -1;
  }
  private static int unifyInt(int op1,int v1,int op2,int v2)
  {
    int result =-1;
    // An operator outside the seven codes leaves the result at -1.
    switch(op1)
    {
    case EQ: result = unifyIntEq(v1,op2,v2);
    break;
    case NEQ: result = unifyIntNeq(v1,op2,v2);
    break;
    case LESS: result =unifyIntLess(v1,op2,v2);
    break;
    case GREAT: result = unifyIntGreat(v1,op2,v2);
    break;
    case LEQ : result = unifyIntLeq(v1,op2,v2);
    break;
    case GEQ : result = unifyIntGeq(v1,op2,v2);
    break;
    case ANYVALUE : result =  unifyAnyValue(op2,v2);
    break;
    }
    return result;
  }

  private static int unifyIntEq(int v1,int op2,int v2)
  {
    // Returns v1 only when v1 itself satisfies op2 against v2, e.g. EQ 3 with LESS 5 gives 3.
    switch(op2)
    {
    case EQ: return (v1 == v2)? v1:-1;
    case NEQ: return (v1 != v2)? v1:-1;
    case LESS: return (v1 < v2)? v1:-1;
    case GREAT: return (v1 > v2)? v1:-1;
    case LEQ : return (v1 <= v2)?v1:-1;
    case GEQ : return (v1 >= v2)?v1:-1;
    case ANYVALUE : return v1;
    }
    return -1;
  }

  private static int unifyIntNeq(int v1,int op2,int v2)
  {
    switch(op2)
    {
    case EQ: return (v1 != v2)? v2:-1;
    // One above the larger value differs from both.
    case NEQ: return Math.max(v1,v2)+1;
    // The bound's nearest allowed value, or the next one when that is the excluded value.
    case LESS: return (v1 <=0 && v2 <= 1)? -1:(v2-1 != v1)? v2-1:v2-2;
    // With v1 = 4 and v2 = 3, v2+1 is the excluded 4, so 5 is returned.
    case GREAT: return (v2+1 != v1)? v2+1:v2+2;
    case LEQ : return (v1 <= 0 && v2 <= 0)?-1:(v2 != v1)? v2:v2-1;
    case GEQ : return (v2 != v1)? v2:v2+1;
    case ANYVALUE : return v1-1;
    }
    return -1;
  }
  
  private static int unifyIntLess(int v1,int op2,int v2)
  {
    switch(op2)
    {
    case EQ: return (v1 > v2)? v2:-1;
    // With v1 = 5 and v2 = 4, v1-1 is the excluded 4, so 3 is returned.
    case NEQ: return (v2 <= 0 && v1 <= 1)? -1:(v1-1 != v2)? v1-1:v1-2;
    case LESS: return Math.min(v1, v2)-1;
    case GREAT: return (v1 > v2+1)? v2+1:-1;
    // The largest value below v1 that is also at most v2; LESS 5 with LEQ 7 gives 4.
    case LEQ : return Math.min(v1-1, v2);
    case GEQ : return (v1 > v2)? v2:-1;
    case ANYVALUE : return v1-1;
    }
    return -1;
  }

  private static int unifyIntGreat(int v1,int op2,int v2)
  {
    switch(op2)
    {
    case EQ: return (v1 < v2)? v2:-1;
    case NEQ: return Math.max(v1,v2)+1;
    case LESS: return (v1+1 < v2)?v1+1:-1;
    case GREAT: return Math.max(v1,v2)+1;
    case LEQ : return (v1 < v2)?v2:-1;
    // GREAT 3 with GEQ 7 gives 7, and with GEQ 2 gives 4.
    case GEQ : return Math.max(v1+1,v2);
    case ANYVALUE : return v1+1;
    }
    return -1;
  }
  
  private static int unifyIntGeq(int v1,int op2,int v2)
  {
    switch(op2)
    {
    case EQ: return (v1 <= v2)? v2:-1;
    case NEQ: return Math.max(v1,v2)+1;
    case LESS: return (v1 < v2)? v1:-1;
    case GREAT: return Math.max(v1,v2)+1;
    case LEQ : return (v1 <= v2)?v1:-1;
    case GEQ : return Math.max(v1,v2);
    case ANYVALUE : return v1;
    }
    return -1;
  }
  
  private static int unifyIntLeq(int v1,int op2,int v2)
  {
    switch(op2)
    {
    case EQ: return (v1 >= v2)? v2:-1;
    // LEQ 5 with NEQ 2 gives min(5,2)-1 = 1, which is below both values and so differs from v2.
    case NEQ: return (v2 <=0 && v1 <=0)? -1:Math.min(v1, v2)-1;
    case LESS: return Math.min(v1,v2)-1;
    case GREAT: return (v1 > v2)? v1:-1;
    case LEQ : return Math.min(v1,v2);
    case GEQ : return (v1 >= v2)?v1:-1;
    case ANYVALUE : return v1;
    }
    return -1;
  }
}
