/*
 * Parses a brace-delimited, comma-separated value into the subclass's collection, unifies two
 * constraints through the subclass's unifyCollection, and prints the collection back in the same
 * brace form. unify handles three cases. If the other constraint has exactly this class and the
 * same name (ignoring case) and unifyCollection returns a constraint, the result is a success with
 * score 1 holding that one constraint. If unifyCollection returns null, the result is a conflict
 * with score -1. If the class or name differs, the result is a success with score 0 and no set.
 */
package com.dallenix.util.constraints;

import java.io.PrintStream;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;

/**
 * Base of the constraints whose value is a collection of Integer or String items, written as
 * {a,b,c}. Subclasses choose the collection and how two collections unify.
 */
public abstract class VectorConstraint extends Constraint
{
  /**
   * The three-argument constructor leaves this null, and setValue, unify and getValueString all
   * use it, so a subclass must assign a collection first.
   */
  protected Collection value;

  /**
   * Takes op before type, unlike the four-argument constructor, and hands them to the superclass
   * as type then op.
   */
  public VectorConstraint(String name,int op,int type)
  {
    super(name,type,op);
  }

  public VectorConstraint(String name,int type,int op,Collection value)
  {
    super(name,type,op);
    this.value = value;
  }

  /**
   * Fills value, which the subclass has set to an empty collection, from "{a,b,c}". Items are
   * Integers when the type is intType and Strings when it is stringType.
   */
  protected void setValue(String str,Hashtable vars,int intType,int stringType,boolean ignoreUnknown) throws ConstraintTypeMisMatchException
  {
    if(str == null)
    {
      return;
    }
    str = replaceVariable(str.trim(), vars, ignoreUnknown);
    // When variable replacement yields null, or the operator is ANYVALUE, no items are added and
    // the collection stays as the subclass left it.
    if(str == null || op == ANYVALUE)
    {
      return;
    }
    str = str.trim();
    // Only one brace is stripped at each end, and both are optional, so "{1,2}" and "1,2" give the
    // same items.
    if(str.startsWith("{"))
    {
      str = str.substring(1);
    }
    if(str.endsWith("}"))
    {
      str = str.substring(0,str.length()-1);
    }
    // StringTokenizer skips empty tokens, so "{}" adds no items and "{a,,b}" adds two.
    StringTokenizer tok = new StringTokenizer(str, ",");
    while(tok.hasMoreTokens())
    {
      String item = tok.nextToken().trim();
      // A type that matches neither intType nor stringType adds nothing for any item.
      if(typeVal == intType)
      {
        try
        {
          value.add(new Integer(Integer.parseInt(item)));
        }
        catch(NumberFormatException e)
        {
          throw new ConstraintTypeMisMatchException(item+" is not a valid value for integer constraint named "+name);
        }
      }
      else if(typeVal == stringType)
      {
        value.add(item);
      }
    }
  }

  protected abstract VectorConstraint unifyCollection(int op1,Collection val1,int op2,Collection val2);

  public Unifier unify(Constraint aConstraint,String setName)
  {
    // The class must match exactly, so a subclass of this constraint's class does not unify with
    // it.
    if(aConstraint.getClass() == this.getClass() && this.name.equalsIgnoreCase(aConstraint.getName()))
    {
      VectorConstraint other = (VectorConstraint) aConstraint;
      VectorConstraint resultConstraint = unifyCollection(this.op, this.value, other.getOp(), other.value);
      ConstraintSet resultSet = new ConstraintSet(setName);
      if(resultConstraint != null)
      {
        resultSet.addConstraint(resultConstraint);
        return new Unifier(resultSet,new Score(1),true);
      }
      // In the conflict result the set holds this constraint, while the reported non-unified
      // constraint is the other one.
      resultSet.addConstraint(this);
      return new Unifier(other,resultSet,-1);
    }
    // A different constraint gives success with a null set, so the Unifier prints as "".
    return new Unifier(null,new Score(0),true);
  }

  protected String getValueString()
  {
    StringBuffer sBuf = new StringBuffer("{");
    for(Iterator it = value.iterator(); it.hasNext();)
    {
      sBuf.append(it.next());
      if(it.hasNext())
      {
        sBuf.append(",");
      }
    }
    return sBuf.append("}").toString();
  }

  public void print(PrintStream stream)
  {
    stream.println(name+"\t"+this.getOpString()+"\t"+ ((op == ANYVALUE)? "":getValueString()));
  }

  public String toString()
  {
    return ( (description != null)? ("["+description+"]"):"" ) + name + this.getOpString()+ ((op == ANYVALUE)? "":getValueString());
  }
}
