/*
 * Checked exception for failed unification that carries the two conflicting constraint strings in
 * public final fields; constructors without constraint arguments set both to empty strings.
 */
package com.dallenix.util.machine;

public class UnificationFailedException extends Exception {
   public final String constraint1;
   public final String constraint2;

   public UnificationFailedException() {
      super();
      constraint1 = "";
      constraint2 = "";
   }

   public UnificationFailedException(String mesg) {
      super(mesg);
      constraint1 = "";
      constraint2 = "";
   }

   public UnificationFailedException(String c1, String c2) {
      super("");
      constraint1 = c1;
      constraint2 = c2;
   }

   public UnificationFailedException(String c1, String c2, String mesg) {
      super(mesg);
      constraint1 = c1;
      constraint2 = c2;
   }
}
