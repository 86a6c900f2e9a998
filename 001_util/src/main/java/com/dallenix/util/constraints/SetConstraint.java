/*
 * A constraint whose value is a set of Integers or Strings, with operators that compare sets by
 * inclusion: LESS means proper subset, GREAT proper superset, and LEQ and GEQ subset and superset,
 * as unifySetEq shows. unifyCollection passes both operators and sets to unifySet, which
 * dispatches on the first operator to a unifySetX method. That method switches on the second
 * operator and either decides directly or calls a two-operator helper. The chosen set, or null
 * when none is found, becomes an EQ SetConstraint.
 */
package com.dallenix.util.constraints;

import java.util.Collection;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;

public class SetConstraint extends VectorConstraint
{
  
  public SetConstraint(String n,int op,int type)
  {
    super(n,op,type);
  }
  
  /**
   * Takes the type code before the operator, the reverse of the other constructor.
   */
  public SetConstraint(String n,int type,int op,HashSet vals)
  {
    super(n,type,op, vals);
  }
  
  /**
   * The elements of aSet1 that are missing from aSet2, returned in a new set.
   */
  private static HashSet diffSet(HashSet aSet1,HashSet aSet2)
  {
    HashSet result = new HashSet();
    
    Iterator it = aSet1.iterator();
    while(it.hasNext())
    {
      Object obj = it.next();
      if(!aSet2.contains(obj))
      {
        result.add(obj);
      }
    }
    return result;
  }
  
  /**
   * Equal size plus inclusion means the two sets hold the same elements.
   */
  private static boolean equalsSet(HashSet aSet1,HashSet aSet2)
  {
    return (aSet1.size() == aSet2.size()) && SetConstraint.isSubSet(aSet1,aSet2);    
  }
  
  public void setValue(String aVal,Hashtable domains,boolean substThruHash) throws ConstraintTypeMisMatchException
  {
    // Replaces any earlier set before delegating to the superclass.
    value = new HashSet();
    super.setValue(aVal, domains, ConstraintTypes.INTSET_TYPE_VAL, ConstraintTypes.STRINGSET_TYPE_VAL, substThruHash);
  }

  // Element type INTSET_TYPE_VAL holds Integer elements, STRINGSET_TYPE_VAL holds String elements
  private static HashSet getSuperSet(HashSet aSet)
  {
    // An empty set, or one whose first element is not a String, is treated as an Integer set.
    int type = ConstraintTypes.INTSET_TYPE_VAL;
    Iterator it = aSet.iterator();
    if(it.hasNext())
    {
      Object obj = it.next();
      
      if(obj instanceof String)
      {
        type = ConstraintTypes.STRINGSET_TYPE_VAL;
      }
    }
 
    HashSet result = new HashSet(aSet);
    
    // Adds the first number, counting up from Integer.MIN_VALUE, that is not already present, as
    // an Integer or as its decimal text, so the result is a copy with one more element; {} gives
    // {Integer.MIN_VALUE}.
    int i = Integer.MIN_VALUE;
    while(i <= Integer.MAX_VALUE)
    {
      Object obj = null;
      if(type == ConstraintTypes.INTSET_TYPE_VAL)
      {
        obj = new Integer(i);
      }
      else
      {
        obj = Integer.toString(i);
      }

      if(!result.contains(obj))
      {
        result.add(obj);
        
        return result;
      }
      i++;
    }
    
    return null;
  }

  private static HashSet intersectionSet(HashSet aSet1,HashSet aSet2)
  {
    HashSet result = new HashSet();
    
    Iterator it = aSet1.iterator();
    while(it.hasNext())
    {
      Object obj = it.next();
      if(aSet2.contains(obj))
      {
        result.add(obj);
      }
    }
    return result;
  }
  
  private static boolean isProperSubSet(HashSet aSet1,HashSet aSet2)
  {    
    return (aSet1.size() < aSet2.size()) && SetConstraint.isSubSet(aSet1,aSet2);
  }
  
  private static boolean isSubSet(HashSet aSet1,HashSet aSet2)
  {
    // An empty aSet1 is a subset of any set; the loop stops at the first missing element.
    boolean result = true;
    Iterator it = aSet1.iterator();
    while(it.hasNext() && result)
    {
      Object obj = it.next();
      if(!aSet2.contains(obj))
      {
        result = false;
      }
    }
    return result;
  }
  
  private static Object pickElement(HashSet aSet)
  {
    // The first element in the set's iteration order, or null for an empty set.
    Iterator it = aSet.iterator();
    if(it.hasNext())
    {
      return it.next();
    }
    return null;
  }
  
  private static HashSet pickProperNESubSet(HashSet aSet)
  {
    // A copy with one element removed: a one-element set gives the empty set and an empty set
    // stays empty, so callers that need a non-empty result first check for at least two elements.
    HashSet result = new HashSet(aSet);
    result.remove(SetConstraint.pickElement(aSet));
    return result;
  }

  protected VectorConstraint unifyCollection(int aOp1,Collection aSet1,int aOp2,Collection aSet2)
  {
    VectorConstraint result = null;
    // The casts require both collections to be HashSets.
    HashSet resultSet = SetConstraint.unifySet(aOp1,(HashSet)aSet1,aOp2,(HashSet)aSet2);
    if(resultSet != null)
    {
      result = new SetConstraint(this.getName(),this.typeVal,EQ,resultSet);
    }
    else // cannot unify
    {
      result = null;
    }
    
    return result;
  }
  
  // Operator codes: 1 equal, 2 not equal, 3 less, 4 greater, 5 less or equal, 6 greater or equal, 7 anything
  private static HashSet unifyAnyValue(int aOp,HashSet aSet)
  {
    HashSet result;
    // Picks a set that meets the other constraint alone: EQ, LEQ and GEQ return aSet itself, NEQ
    // and LESS drop one element, GREAT adds one, and ANYVALUE gives an empty set.
    switch(aOp)
    {
    case EQ: result = aSet;
    break;
    case NEQ: result = SetConstraint.pickProperNESubSet(aSet);
    break;
    case LESS: result = SetConstraint.pickProperNESubSet(aSet);
    break;

    case GREAT: result = SetConstraint.getSuperSet(aSet);
    break;
    
    case LEQ : result = aSet;
    break;
    case GEQ : result = aSet;
    break;
    case ANYVALUE : result = new HashSet();
    break;
    default: result = null;
    }
    return result;    
  }

  private static HashSet unifySet(int aOp1,HashSet aSet1,int aOp2,HashSet aSet2)
  {
    HashSet result = null;
    
    // An unknown operator code gives null.
    switch(aOp1)
    {
    case EQ: result = SetConstraint.unifySetEq(aSet1,aOp2,aSet2);
    break;
    case NEQ: result = SetConstraint.unifySetNeq(aSet1,aOp2,aSet2);
    break;
    case LESS: result = SetConstraint.unifySetLess(aSet1,aOp2,aSet2);
    break;
    case GREAT: result = SetConstraint.unifySetGreat(aSet1,aOp2,aSet2);
    break;
    
    case LEQ : result = SetConstraint.unifySetLeq(aSet1,aOp2,aSet2);
    break;
    case GEQ : result = SetConstraint.unifySetGeq(aSet1,aOp2,aSet2);
    break;
    
    case ANYVALUE : result = SetConstraint.unifyAnyValue(aOp2,aSet2);
    break;
    default: result = null;
    }
    
    return result;
  }

  private static HashSet unifySetEq(HashSet aSet1,int aOp2,HashSet aSet2)
  {
    HashSet result;
    // When aSet1 meets the other operator against aSet2, aSet1 itself is returned, not a copy;
    // e.g. {1} LESS {1,2} holds, so {1} is the answer.
    switch(aOp2)
    {
    case EQ: result = (SetConstraint.equalsSet(aSet1,aSet2))? aSet1:null;
    break;
    case NEQ: result = (!SetConstraint.equalsSet(aSet1,aSet2))? aSet1:null;
    break;
    case LESS: result = (SetConstraint.isProperSubSet(aSet1,aSet2))? aSet1:null;
    break;
    case GREAT: result = (SetConstraint.isProperSubSet(aSet2,aSet1))? aSet1:null;
    break;
    case LEQ : result = (SetConstraint.isSubSet(aSet1,aSet2))? aSet1:null;
    break;
    case GEQ : result = (SetConstraint.isSubSet(aSet2,aSet1))? aSet1:null;
    break;
    
    case ANYVALUE : result = aSet1;
    break;
    default: result = null;
    }
    return result;
  }
  
  private static HashSet unifySetGeq(HashSet aSet1,int aOp2,HashSet aSet2)
  {
    HashSet result;
    // aSet1 is a lower bound here: EQ accepts aSet2 when it contains aSet1, and GEQ with GEQ takes
    // the union, the smallest set that contains both.
    switch(aOp2)
    {
    case EQ: result = (SetConstraint.isSubSet(aSet1,aSet2))? aSet2:null;
    break;
    // Each two-operator helper takes the set of its first-named operator first, so the arguments
    // are swapped where GEQ is the second name.
    case NEQ: result = SetConstraint.unifySetNeqGeq(aSet2,aSet1);
    break;
    case LESS: result = SetConstraint.unifySetLessGeq(aSet2,aSet1);
    break;
    case GREAT: result = SetConstraint.unifySetGreatGeq(aSet2,aSet1);
    break;
    
    case LEQ : result = SetConstraint.unifySetLeqGeq(aSet2,aSet1);
    break;
    case GEQ : result = SetConstraint.unionSet(aSet1,aSet2);
    break;
    
    case ANYVALUE : result = aSet1;
    break;
    default: result = null;
    }
    return result;
  }
  
  private static HashSet unifySetLeq(HashSet aSet1,int aOp2,HashSet aSet2)
  {
    HashSet result;
    // aSet1 is an upper bound here: EQ accepts aSet2 when it lies inside aSet1, and LEQ with LEQ
    // takes the intersection, the largest set inside both.
    switch(aOp2)
    {
    case EQ: result = (SetConstraint.isSubSet(aSet2,aSet1))? aSet2:null;
    break;
    case NEQ: result = SetConstraint.unifySetNeqLeq(aSet2,aSet1);
    break;
    case LESS: result = SetConstraint.unifySetLessLeq(aSet2,aSet1);
    break;
    
    case GREAT: result = SetConstraint.unifySetLeqGreat(aSet1,aSet2);
    break;
    
    case LEQ : result = SetConstraint.intersectionSet(aSet1,aSet2);
    break;
    case GEQ : result = SetConstraint.unifySetLeqGeq(aSet1,aSet2);
    break;
    
    case ANYVALUE : result = aSet1;
    break;
    default: result = null;
    }
    
    return result;
  }

  private static HashSet unifySetNeq(HashSet aSet1,int aOp2,HashSet aSet2)
  {
    HashSet result;
    switch(aOp2)
    {
    case EQ: result = (!SetConstraint.equalsSet(aSet1,aSet2))? aSet2:null;
    break;
    case NEQ: result = SetConstraint.unifySetNeqNeq(aSet1,aSet2);
    break;
    case LESS: result = SetConstraint.unifySetNeqLess(aSet1,aSet2);
    break;
    case GREAT: result = SetConstraint.unifySetNeqGreat(aSet1,aSet2);
    break;
    
    case LEQ : result = SetConstraint.unifySetNeqLeq(aSet1,aSet2);
    break;
    case GEQ : result = SetConstraint.unifySetNeqGeq(aSet1,aSet2);
    break;
    
    // Adding one element gives a set that differs from aSet1.
    case ANYVALUE : result = SetConstraint.getSuperSet(aSet1);
    break;
    default: result = null;
    }
    return result;
  }
  
  private static HashSet unifySetGreat(HashSet aSet1,int aOp2,HashSet aSet2)
  {
    HashSet result;
    switch(aOp2)
    {
    case EQ: result = (SetConstraint.isProperSubSet(aSet1,aSet2))? aSet2:null;
    break;
    case NEQ: result = SetConstraint.unifySetNeqGreat(aSet2,aSet1);
    break;
    case LESS: result = SetConstraint.unifySetLessGreat(aSet2,aSet1);
    break;
    case GREAT: result = SetConstraint.unifySetGreatGreat(aSet1,aSet2);
    break;
    
    case LEQ : result = SetConstraint.unifySetLeqGreat(aSet2,aSet1);
    break;
    case GEQ : result = SetConstraint.unifySetGreatGeq(aSet1,aSet2);
    break;
    
    // One extra element makes a proper superset of aSet1.
    case ANYVALUE : result = SetConstraint.getSuperSet(aSet1);
    break;
    default: result = null;
    }
    return result;
  }
  
  private static HashSet unifySetLess(HashSet aSet1,int aOp2,HashSet aSet2)
  {
    HashSet result;
    switch(aOp2)
    {
    case EQ: result = (SetConstraint.isProperSubSet(aSet2,aSet1))? aSet2:null;
    break;
    case NEQ: result = SetConstraint.unifySetNeqLess(aSet2,aSet1);
    break;
    case LESS: result = SetConstraint.unifySetLessLess(aSet1,aSet2);
    break;
    case GREAT: result = SetConstraint.unifySetLessGreat(aSet1,aSet2);
    break;
    
    case LEQ : result = SetConstraint.unifySetLessLeq(aSet1,aSet2);
    break;
    case GEQ : result = SetConstraint.unifySetLessGeq(aSet1,aSet2);
    break;
    
    // Dropping one element gives a proper subset; a one-element aSet1 gives the empty set.
    case ANYVALUE : result = SetConstraint.pickProperNESubSet(aSet1);
    break;
    default: result = null;
    }
    return result;
  }
  
  /**
   * With a = {1,2} and b = {2,3}, each set has an element the other lacks, so the union {1,2,3}
   * differs from both. With a = {1,2} and b = {1}, only a−b = {2} is non-empty, and the result is
   * the empty set. When that would equal the other, empty set, a proper superset is taken instead.
   * Equal sets give null.
   */
  private static HashSet unifySetNeqNeq(HashSet a,HashSet b)
  {
    HashSet result = null;
    HashSet a1,b1;
    a1 = SetConstraint.diffSet(a,b);
    b1 = SetConstraint.diffSet(b,a);
    if(a1.size() > 0 && b1.size() > 0)
    {
      result = SetConstraint.unionSet(a,b); 
    }
    else if(a1.size() > 0) // a1 = a - b ; b1 = b - a
    {
      result = (a1.size() > 1 || b.size() > 0)? SetConstraint.pickProperNESubSet(a1):SetConstraint.getSuperSet(a);
    }
    else if(b1.size() > 0)
    {
      result = (b1.size() > 1 || a.size() > 0)? SetConstraint.pickProperNESubSet(b1):SetConstraint.getSuperSet(b);
    }
    return result;
  }      

  private static HashSet unifySetNeqLess(HashSet a,HashSet b)
  {
    HashSet result = null;
    // The result must differ from a and be a proper subset of b; with a = {1,2} and b = {1,2,3},
    // dropping one element of a gives a one-element set inside b.
    if(SetConstraint.isSubSet(a,b) && a.size() > 1)
    {
      result = SetConstraint.pickProperNESubSet(a);
    }
    else if(SetConstraint.isProperSubSet(b,a) && b.size() > 1) // b is proper subset of a
    {
      // With b = {1,2} inside a = {1,2,3}, dropping one element of b gives a set smaller than
      // both.
      result = SetConstraint.pickProperNESubSet(b);
    }
    else
    {
      HashSet diff;
      diff = SetConstraint.diffSet(a,b); 
      // a is not inside b, so any proper subset of b differs from it
      if(diff.size() > 0 && b.size() > 0)
      {
        result = SetConstraint.pickProperNESubSet(b);
      }
    }
    return result;
  }  

  private static HashSet unifySetNeqGreat(HashSet a,HashSet b)
  {
    HashSet result = null;
    HashSet diff = SetConstraint.diffSet(a,b);
    // The result must contain more than b and differ from a, so it is b plus all but one element
    // of a−b; a = {1,2,3} and b = {1} give {1,2} or {1,3}, and fewer than two extra elements give
    // null.
    if(diff.size() > 1)
    {
      result = SetConstraint.unionSet(b,SetConstraint.pickProperNESubSet(diff));
    }
    return result;
  }  

  private static HashSet unifySetNeqLeq(HashSet a,HashSet b)
  {
    HashSet result = null;
    // The result must differ from a and lie inside b; with a = {1,2} inside b = {1,2,3}, a loses
    // one element.
    if(SetConstraint.isSubSet(a,b) && a.size() > 1)
    {
      result = SetConstraint.pickProperNESubSet(a);
    }
    else if(SetConstraint.isProperSubSet(b,a)  && b.size() > 0)
    {
      // b is smaller than a, so it differs from a.
      result = b;
    }
    else
    {
      HashSet diff;
      diff = SetConstraint.diffSet(a,b); 
      // a is not inside b, so b itself differs from it
      if(diff.size() > 0)
      {
        result = b;
      }
    }
    return result;
  }  
  
  private static HashSet unifySetNeqGeq(HashSet a,HashSet b)
  {
    HashSet result = null;
    // The result must differ from a and contain b; when a is a proper subset of b, b itself
    // already qualifies.
    if(SetConstraint.isProperSubSet(a,b))
    {
      result = b;
    }
    else
    {
      HashSet diff = SetConstraint.diffSet(a,b);
      // Keeping all but one element of a−b gives a set that contains b and lacks an element of a;
      // a = {1,2,3} and b = {1} give {1,2} or {1,3}.
      if(diff.size() > 1)
      {
        diff = SetConstraint.pickProperNESubSet(diff);
        result = SetConstraint.unionSet(b,diff);
      }
      else if(diff.size() == 1)
      {
        // b lacks the single element of a−b, so it differs from a.
        result = b;
      }
      else // a equals b
      {
        result = SetConstraint.getSuperSet(b);
      }
    }
    return result;
  }  
  
  private static HashSet unifySetLessLess(HashSet a,HashSet b)
  {
    HashSet result = null;
    // With a = {1,2,3} and b = {2,3,4}, the intersection {2,3} loses one element, giving {2} or
    // {3}. A one-element intersection is itself the result when both sets are larger; otherwise
    // fewer than two elements give null, so the result is never empty.
    HashSet interSet = SetConstraint.intersectionSet(a,b);
    if(interSet.size() > 1)
    {
      result = SetConstraint.pickProperNESubSet(interSet);
    }
    else if(interSet.size() == 1 && a.size() > 1 && b.size() > 1)
    {
      result = interSet;
    }
    return result;
  }
  
  private static HashSet unifySetLessGreat(HashSet a,HashSet b)
  {
    HashSet result = null;
    HashSet diff = SetConstraint.diffSet(a,b);
    // The result must lie strictly between b and a: a = {1,2,3} and b = {1} give {1,2} or {1,3},
    // while a one-element a−b leaves no set between them, so the result is null.
    if(SetConstraint.isProperSubSet(b,a) && diff.size() > 1)
    {
      // result = b + a proper subset of (a - b)
      diff = SetConstraint.pickProperNESubSet(diff);
      diff = SetConstraint.unionSet(b,diff);
      result = diff;
    }
    return result;
  }  

  private static HashSet unifySetGreatGreat(HashSet a,HashSet b)
  {
    HashSet result = null;
    // The union is a proper superset of both only when each set has an element the other lacks;
    // {1} and {2} give {1,2}. Otherwise one set holds the other, and the larger one gains an element.
    if(SetConstraint.diffSet(a,b).size() > 0 && SetConstraint.diffSet(b,a).size() > 0)
    {
      result = SetConstraint.unionSet(a,b);
    }
    else
    {
      result = SetConstraint.getSuperSet(SetConstraint.unionSet(a,b));
    }
    return result;
  }
  
  private static HashSet unifySetLessLeq(HashSet a,HashSet b)
  {
    HashSet result = null;
    // The result must be a proper subset of a and a subset of b; b itself works when it is
    // strictly inside a, otherwise a proper subset of the intersection is sought.
    if(SetConstraint.isProperSubSet(b,a))
    {
      result = b;
    }
    else
    {
      result = SetConstraint.unifySetLessLess(a,b);
    }
    return result;
  }
  
  private static HashSet unifySetLeqGeq(HashSet a,HashSet b)
  {
    HashSet result = null;
    // The result must lie inside a and contain b, so b is the smallest choice.
    if(SetConstraint.isSubSet(b,a)) // b might be equal to a
    {
      result = b;
    }
    return result;
  }
  
  private static HashSet unifySetLeqGreat(HashSet a,HashSet b)
  {
    HashSet result = null;
    // result = b + (a -b)
    HashSet diff = SetConstraint.diffSet(a,b);
    // When b is a proper subset of a, b plus a−b is a itself, which lies inside a and strictly
    // contains b; {1,2} and {1} give {1,2}.
    if(SetConstraint.isProperSubSet(b,a) && diff.size() > 0)
    {
      result = SetConstraint.unionSet(b,diff);
    }
    return result;
  }
  
  private static HashSet unifySetLessGeq(HashSet a,HashSet b)
  {
    HashSet result = null;
    // b is the smallest set that contains b, so it fits only when it lies strictly inside a.
    if(SetConstraint.isProperSubSet(b,a))
    {
      result = b;
    }
    return result;
  }  
  
  private static HashSet unifySetGreatGeq(HashSet a,HashSet b)
  {
    HashSet result = null;
    
    // An element of b outside a makes the union a proper superset of a that still contains b; {1}
    // and {2} give {1,2}.
    HashSet diff = SetConstraint.diffSet(b,a);
    if(diff.size() > 0)
    {
      result = SetConstraint.unionSet(a,b);
    }
    else // b is inside a
    {
      result = SetConstraint.getSuperSet(a);
    }
    return result;
  }  
  
  private static HashSet unionSet(HashSet aSet1,HashSet aSet2)
  {
    // Builds a new set and leaves both inputs unchanged.
    HashSet result = new HashSet(aSet1);
    
    Iterator it = aSet2.iterator();
    while(it.hasNext())
    {
      Object obj = it.next();
      result.add(obj);
    }
    
    return result;
  }  

}
