package com.dallenix.util.constraints;

import java.io.PrintStream;
import java.util.Hashtable;

/**
 * Constraint on one int value. Unifying two constraints of the same name yields an equality
 * constraint whose value satisfies both, or a conflict when the helpers return -1.
 */
public class IntegerConstraint extends Constraint
{
  private int value;

  public IntegerConstraint(String name,int op)
  {
    super(name,1,op);
  }
  
  public IntegerConstraint(String name,int op,int val)
  {
    super(name,1,op);
    value = val;
  }
  
  public IntegerConstraint(String name,int op,String val,Hashtable domains) throws ConstraintTypeMisMatchException
  {
    super(name,1,op);
    setValue(val,domains);
  }

  public int getValue()
  {
    return value;
  }

  public void print(PrintStream stream)
  {
    // Operator 7 accepts any value, so no value is printed.
    stream.println(name+"\t"+this.getOpString()+"\t"+ ((op == 7)? "":String.valueOf(value)));
  }
  
  public void setValue(String val,Hashtable domains,boolean substThruHash) throws ConstraintTypeMisMatchException
  {
    if(val == null)
    {
      // A missing value counts as 0, and so does a null result from variable replacement below.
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
        value = 7;
      }
      else
      {
        value = Integer.parseInt(val);
      }
    }
    catch(NumberFormatException e)
    {
      // Text left after replacement that is neither an int nor "%*%" ends up here, with that text
      // in the message.
      throw new ConstraintTypeMisMatchException(val+" is not a valid value for integer constraint named "+name);
    }
  }

  public String toString()
  {
    return (   (description != null)? ("["+description+"]"):""  ) + name + this.getOpString()+ ((op == 7)? "":String.valueOf(value));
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
      if(this.name.equalsIgnoreCase(aConstraint.getName()))
      {
        int resultValue = IntegerConstraint.unifyInt(this.op, this.value, op,intConstraint.getValue());
        // -1 is the failure sentinel, so a combined value of exactly -1 is reported as a conflict.
        if(resultValue != -1)
        {
          IntegerConstraint resultConstraint = new IntegerConstraint(aConstraint.getName(),1,resultValue);
          ConstraintSet resultSet = new ConstraintSet(setName);
          resultSet.addConstraint(resultConstraint);
          result = new Unifier(resultSet,new Score(1),true);
        }
        else
        {
          ConstraintSet resultSet = new ConstraintSet(setName);
          resultSet.addConstraint((IntegerConstraint)this); 

          // On conflict the set holds this constraint, and the other one goes to the Unifier with
          // -1.
          result = new Unifier(intConstraint,resultSet,-1);
        }
      }
      else
      {
        // Constraints on other names, like those of other types below, don't conflict: they give
        // no set and score 0.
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
    // Picks a witness for a single constraint: greater than 5 gives 6, less than 5 gives 4,
    // anything gives 0.
    switch(aOp)
    {
    case 1: return aValue;
    case 2: return aValue+1;
    case 3: return aValue-1;
    case 4: return aValue+1;
    case 5 : return aValue;
    case 6 : return aValue;
    case 7 : return 0;
    }
    return -1;
  }
  private static int unifyInt(int op1,int v1,int op2,int v2)
  {
    // Unknown op1 values leave the result at -1.
    int result =-1;
    switch(op1)
    {
    case 1: result = unifyIntEq(v1,op2,v2);
    break;
    case 2: result = unifyIntNeq(v1,op2,v2);
    break;
    case 3: result =unifyIntLess(v1,op2,v2);
    break;
    case 4: result = unifyIntGreat(v1,op2,v2);
    break;
    case 5 : result = unifyIntLeq(v1,op2,v2);
    break;
    case 6 : result = unifyIntGeq(v1,op2,v2);
    break;
    case 7 : result =  unifyAnyValue(op2,v2);
    break;
    }
    return result;
  }

  /**
   * Each helper fixes the left operator and returns a value meeting both sides, or -1. Here x = 4
   * with x < 5 returns 4.
   */
  private static int unifyIntEq(int v1,int op2,int v2)
  {
    switch(op2)
    {
    case 1: return (v1 == v2)? v1:-1;
    case 2: return (v1 != v2)? v1:-1;
    case 3: return (v1 < v2)? v1:-1;
    case 4: return (v1 > v2)? v1:-1;
    case 5 : return (v1 <= v2)?v1:-1;
    case 6 : return (v1 >= v2)?v1:-1;
    case 7 : return v1;
    }
    return -1;
  }

  private static int unifyIntNeq(int v1,int op2,int v2)
  {
    switch(op2)
    {
    case 1: return (v1 != v2)? v2:-1;
    case 2: return Math.max(v1,v2)+1;
    // The bound's nearest allowed value, or the next one when that is the excluded value.
    case 3: return (v1 <=0 && v2 <= 1)? -1:(v2-1 != v1)? v2-1:v2-2;
    case 4: return (v2+1 != v1)? v2+1:v2+2;
    case 5 : return (v1 <= 0 && v2 <= 0)?-1:(v2 != v1)? v2:v2-1;
    case 6 : return (v2 != v1)? v2:v2+1;
    case 7 : return v1-1;
    }
    return -1;
  }
  
  /**
   * x < 3 with x < 6 returns min(3,6)-1 = 2.
   */
  private static int unifyIntLess(int v1,int op2,int v2)
  {
    switch(op2)
    {
    case 1: return (v1 > v2)? v2:-1;
    case 2: return (v2 <= 0 && v1 <= 1)? -1:(v1-1 != v2)? v1-1:v1-2;
    case 3: return Math.min(v1, v2)-1;
    case 4: return (v1 > v2+1)? v2+1:-1;
    case 5 : return Math.min(v1-1, v2);
    case 6 : return (v1 > v2)? v2:-1;
    case 7 : return v1-1;
    }
    return -1;
  }

  /**
   * x > 3 with x < 6 returns 4, since 3+1 < 6.
   */
  private static int unifyIntGreat(int v1,int op2,int v2)
  {
    switch(op2)
    {
    case 1: return (v1 < v2)? v2:-1;
    case 2: return Math.max(v1,v2)+1;
    case 3: return (v1+1 < v2)?v1+1:-1;
    case 4: return Math.max(v1,v2)+1;
    case 5 : return (v1 < v2)?v2:-1;
    case 6 : return Math.max(v1+1,v2);
    case 7 : return v1+1;
    }
    return -1;
  }
  
  private static int unifyIntGeq(int v1,int op2,int v2)
  {
    switch(op2)
    {
    case 1: return (v1 <= v2)? v2:-1;
    case 2: return Math.max(v1,v2)+1;
    case 3: return (v1 < v2)? v1:-1;
    case 4: return Math.max(v1,v2)+1;
    case 5 : return (v1 <= v2)?v1:-1;
    case 6 : return Math.max(v1,v2);
    case 7 : return v1;
    }
    return -1;
  }
  
  private static int unifyIntLeq(int v1,int op2,int v2)
  {
    switch(op2)
    {
    case 1: return (v1 >= v2)? v2:-1;
    case 2: return (v2 <=0 && v1 <=0)? -1:Math.min(v1, v2)-1;
    case 3: return Math.min(v1,v2)-1;
    case 4: return (v1 > v2)? v1:-1;
    case 5 : return Math.min(v1,v2);
    case 6 : return (v1 >= v2)?v1:-1;
    case 7 : return v1;
    }
    return -1;
  }
}
