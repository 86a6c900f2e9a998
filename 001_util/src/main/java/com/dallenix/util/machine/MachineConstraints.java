/*
 * Unifies two machine constraint strings through ConstraintsSolver after working out which context
 * each one applies in. A string may start with a bracketed context name such as "[imageMgr]";
 * parseContext splits it off, or assigns "all" when there is none. When both strings share a
 * context, the solver gets the full context list; when they differ, intersectContexts keeps only
 * the items both contexts list, and the solver runs under a single "custom" context. Constraint
 * types and the context list are fixed at construction, and unify and validateConstraintString
 * build a new solver from them on each call.
 */
package com.dallenix.util.machine;

import com.dallenix.util.constraints.ConstraintParseException;
import com.dallenix.util.constraints.ConstraintTypeMisMatchException;
import com.dallenix.util.constraints.ConstraintsSolver;
import com.dallenix.util.constraints.Unifier;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class MachineConstraints {

   private static final String CTX_IMAGE_MGR_STM_STR = "imageMgrStm";
   private static final String CTX_IMAGE_MGR_STR = "imageMgr";
   private static final String CTX_ALL_STR = "all";
   private static final String CTX_CUSTOM_STR = "custom";
   private static final String CTX_PRE_MARKER = "[";
   private static final String CTX_POST_MARKER = "]";

   /**
    * Semicolon-separated "name:code" pairs handed unchanged to ConstraintsSolver as the type
    * table; the codes are never read in this class.
    */
   private static final String defaultConstrTypes = new StringBuffer("MBcpuCount:1;")
      .append("MBavgCpuMhz:1;")
      .append("MBArch:2;")
      .append("MBcset:2;")
      .append("MBmem:1;")
      .append("MBbiosInfo:2;")
      .append("MBraidInfo:2;")
      .append("MBbiosVer:2;")
      .append("SNsig:32;")
      .append("SNlocal:32;")
      .append("SNglobal:32;")
      .append("SNdomain:32;")
      .append("CNcount:1;")
      .append("HDcount:1;")
      .append("HDtype:42;")
      .append("HDdev:42;")
      .append("HDimagable:41;")
      .append("HDsize:41;")
      .append("HDraidLevel:42;")
      .append("HDIcount:1;")
      .append("HDItype:42;")
      .append("HDIdev:42;")
      .append("HDIimagable:41;")
      .append("HDIsize:41;")
      .append("HDIraidLevel:42;")
      .append("OSBase:32;")
      .append("OSFamily:2;")
      .append("OSVendor:2;")
      .append("OSMajorVer:1;")
      .append("OSMinorVer:1;")
      .append("OSVerType:2;")
      .append("OSVerSubType:2;")
      .append("OSKrnMajorVer:1;")
      .append("OSKrnMinorVer:1;")
      .append("OSKrnMicroVer:2;")
      .append("SYslot:2;")
      .append("SYlocation:2;")
      .append("SYmanufacturer:2;")
      .append("SYmodel:2;")
      .append("SYmodelNo:1;")
      .append("SYserialNo:2;")
      .append("SYlicenses:32;")
      .append("IMlicenses:32;")
      .append("EXmisc:32;")
      .append("EXpool:32;")
      .append("EXchassisId:2")
      .toString();
   
   /**
    * Comma-separated item list for the "all" context, naming the same keys in the same order as
    * defaultConstrTypes; the order matters because intersectContexts returns items in the second
    * context's order.
    */
   private static final String defaultContextList = new StringBuffer("MBcpuCount,")
      .append("MBavgCpuMhz,")
      .append("MBArch,")
      .append("MBcset,")
      .append("MBmem,")
      .append("MBbiosInfo,")
      .append("MBraidInfo,")
      .append("MBbiosVer,")
      .append("SNsig,")
      .append("SNlocal,")
      .append("SNglobal,")
      .append("SNdomain,")
      .append("CNcount,")
      .append("HDcount,")
      .append("HDtype,")
      .append("HDdev,")
      .append("HDimagable,")
      .append("HDsize,")
      .append("HDraidLevel,")
      .append("HDIcount,")
      .append("HDItype,")
      .append("HDIdev,")
      .append("HDIimagable,")
      .append("HDIsize,")
      .append("HDIraidLevel,")
      .append("OSBase,")
      .append("OSFamily,")
      .append("OSVendor,")
      .append("OSMajorVer,")
      .append("OSMinorVer,")
      .append("OSVerType,")
      .append("OSVerSubType,")
      .append("OSKrnMajorVer,")
      .append("OSKrnMinorVer,")
      .append("OSKrnMicroVer,")
      .append("SYslot,")
      .append("SYlocation,")
      .append("SYmanufacturer,")
      .append("SYmodel,")
      .append("SYmodelNo,")
      .append("SYserialNo,")
      .append("SYlicenses,")
      .append("IMlicenses,")
      .append("EXmisc,")
      .append("EXpool,")
      .append("EXchassisId")
      .toString();

   // CTX_IMAGE_MGR_STM_STR, CTX_IMAGE_MGR_STR should always be at the last
   private static final String contextList_head = new StringBuffer(CTX_ALL_STR)
      .append(":")
      .toString();

   /**
    * Appended after whatever list follows "all:", so every instance has the imageMgrStm and
    * imageMgr contexts, each limited to MBArch, MBcset and HDcount.
    */
   private static final String contextList_tail = new StringBuffer()
      .append(";")
      .append(CTX_IMAGE_MGR_STM_STR)
      .append(":MBArch,MBcset,HDcount;")
      .append(CTX_IMAGE_MGR_STR)
      .append(":MBArch,MBcset,HDcount")
      .toString();

   private String constrTypes;
   /**
    * Uses the format "name:item,item;name:item,...", always starting with the "all" entry;
    * intersectContexts searches it and each solver receives it.
    */
   private String contextList;

   public MachineConstraints() {
      constrTypes = defaultConstrTypes;
      contextList = new StringBuffer(contextList_head)
         	.append(defaultContextList)
         	.append(contextList_tail)
          .toString();
   }

   public MachineConstraints(String constraintTypes, String contexts) {
      if ( (constraintTypes == null) || constraintTypes.equals("") ) {
         this.constrTypes = defaultConstrTypes;
      } else {
         this.constrTypes = constraintTypes;
      }
      if ( (contexts == null) || contexts.equals("") ) {
         this.contextList = new StringBuffer(contextList_head)
            .append(defaultContextList)
           .append(contextList_tail)
            .toString();
      } else {
         // A caller-supplied contexts string becomes the item list of "all", so it should be
         // comma-separated keys; the two image manager contexts are still appended after it.
         this.contextList = new StringBuffer(contextList_head).append(contexts)
            .append(contextList_tail)
            .toString();
      }
   }

   /**
    * Returns the items of c2's list that also occur in c1's list, comma-joined in c2's order, or
    * null when none are shared. For example, c1 = "imageMgrStm" and c2 = "all" with the default
    * list give "MBArch,MBcset,HDcount". Throws when either name has no usable entry in
    * contextList.
    */
   private String intersectContexts(String c1, String c2) throws UnificationFailedException {
      String c1_str, c2_str, cStr;
      String tString;
      StringTokenizer ctx, items1, items2;
      HashSet hset;

      c1_str = null;
      c2_str = null;
      ctx = new StringTokenizer(this.contextList, ";");
      while (ctx.hasMoreTokens()) {
         tString = ctx.nextToken();
         items1 = new StringTokenizer(tString, ":");
         // Entries that don't split into exactly a name and a list are skipped, including one with
         // an empty list such as "custom:", because StringTokenizer drops empty tokens.
         if (items1.countTokens() != 2) {
            continue;
         }
         tString = items1.nextToken();
         cStr = items1.nextToken();
         // If a name has more than one entry, the last one wins; both checks run so that c1 and c2
         // may name the same context.
         if (c1.equals(tString)) {
            c1_str = cStr;
         }
         if (c2.equals(tString)) {
            c2_str = cStr;
         }
      }
      if ( (c1_str == null) || (c2_str == null)) {
         throw new UnificationFailedException("Unable to intersect the constraint context " + c1 + " and " + c2 + ".");
      }
      tString = "";
      hset = new HashSet();
      items1 = new StringTokenizer(c1_str, ",");
      while (items1.hasMoreTokens()) {
         hset.add(items1.nextToken());
      }
      // An item list made only of commas yields no items, and the result is then null.
      if (!hset.isEmpty()) {
         items2 = new StringTokenizer(c2_str, ",");
         while (items2.hasMoreTokens()) {
            cStr = items2.nextToken();   
            if (hset.contains(cStr)) {
               if (!tString.equals("")) {
                  tString += ",";
               }
               tString += cStr;
            }
         }
      }
      return (tString.equals("") ? null: tString) ;
   }

   /**
    * Prefixes ccstr with "[imageMgr]" so parseContext later reads imageMgr as its context, e.g.
    * "MBArch=i686" becomes "[imageMgr]MBArch=i686"; ccstr itself is not checked.
    */
   public static String getImageMgrContextStr(String ccstr) {
      return new StringBuffer(CTX_PRE_MARKER)
         .append(CTX_IMAGE_MGR_STR)
         .append(CTX_POST_MARKER)
         .append(ccstr)
         .toString();
   }

   /**
    * Same as getImageMgrContextStr but with the imageMgrStm context, e.g. "HDcount=1" becomes
    * "[imageMgrStm]HDcount=1".
    */
   public static String getImageMgrStmContextStr(String ccstr) {
      return new StringBuffer(CTX_PRE_MARKER)
         .append(CTX_IMAGE_MGR_STM_STR)
         .append(CTX_POST_MARKER)
         .append(ccstr)
         .toString();
   }

   /**
    * Demo that prints unify results for sample pairs; each call has its own try block, so a failed
    * unification is printed to standard error and the next case still runs.
    */
   public static void main(String[] args) {

      MachineConstraints mc = new MachineConstraints();

      String c1, c2;

      // c1 already carries the imageMgrStm prefix and c2 has none, so the first call unifies
      // contexts imageMgrStm and all under a custom context.
      c1 = "[imageMgrStm]MBcpuCount=1&MBavgCpuMhz=500&MBArch=i686&MBcset=i686&MBmem=128&HDcount=1&CNcount=1&SNsig=Devel_Cisco_6506&SNlocal=Devel_Cisco_6506&SNglobal=Devel_Cisco_6506&SNdomain=Devel_Cisco_6506&CNcount=1";
      c2 = "MBcpuCount=1&MBavgCpuMhz=500&MBArch=i686&MBcset=i686&MBmem=128&HDcount=1&CNcount=2&isSubnetRouter=true&SNsig=Devel_Cisco_6506&SNlocal=Devel_Cisco_6506&SNglobal=Devel_Cisco_6506&SNdomain=Devel_Cisco_6506&CNcount=2";

      System.out.println(new StringBuffer("c1 = ").append(c1).toString());
      System.out.println(new StringBuffer("c2 = ").append(c2).toString());

      System.out.println(new StringBuffer("getImageMgrStmContextStr(c1) = ").append(getImageMgrStmContextStr(c1)).toString());

      try {
         System.out.println(new StringBuffer("unify(c1, c2) = ").append(mc.unify( c1, c2)).toString());
      } catch (Exception e) {
         e.printStackTrace(System.err);
         System.err.println(new StringBuffer("Exception: ").append(e.toString()).toString());
      }

      try {
         System.out.println(new StringBuffer("unify([IM]c1, c2) = ").append(mc.unify( getImageMgrStmContextStr(c1), c2)).toString());
      } catch (Exception e) {
         e.printStackTrace(System.err);
         System.err.println(new StringBuffer("Exception: ").append(e.toString()).toString());
      }

      try {
         System.out.println(new StringBuffer("unify(c1, [IM]c2) = ").append(mc.unify( c1, getImageMgrStmContextStr(c2))).toString());
      } catch (Exception e) {
         e.printStackTrace(System.err);
         System.err.println(new StringBuffer("Exception: ").append(e.toString()).toString());
      }

      try {
         System.out.println(new StringBuffer("unify([IM]c1, [IM]c2) = ").append(
            mc.unify(getImageMgrStmContextStr(c1), getImageMgrStmContextStr(c2))).toString());
      } catch (Exception e) {
         e.printStackTrace(System.err);
         System.err.println(new StringBuffer("Exception: ").append(e.toString()).toString());
      }


      // Set-valued HDsize pairs; the second pair differs only in sharing the value 20.
      c1 = "HDsize={10,20,30}";
      c2 = "HDsize<{15,25,35}";

      System.out.println(new StringBuffer("c1 = ").append(c1).toString());
      System.out.println(new StringBuffer("c2 = ").append(c2).toString());

      try {
         System.out.println(new StringBuffer("unify(c1, c2) = ").append(mc.unify( c1, c2)).toString());
      } catch (Exception e) {
         e.printStackTrace(System.err);
         System.err.println(new StringBuffer("Exception: ").append(e.toString()).toString());
      }

      c1 = "HDsize={10,20,30}";
      c2 = "HDsize<{15,20,35}";

      System.out.println(new StringBuffer("c1 = ").append(c1).toString());
      System.out.println(new StringBuffer("c2 = ").append(c2).toString());

      try {
         System.out.println(new StringBuffer("unify(c1, c2) = ").append(mc.unify( c1, c2)).toString());
      } catch (Exception e) {
         e.printStackTrace(System.err);
         System.err.println(new StringBuffer("Exception: ").append(e.toString()).toString());
      }

      c1 = "MBArch=i686&MBcset=1166.0008&HDcount>=1&HDsize>={33}&HDtype={SCSI}&MBbiosVer=A05&EXchassisId=%*%";
      c2 = "MBArch=i686&MBcset=1166.0008&HDcount=1&HDsize={33}&HDtype={SCSI}&MBbiosVer=A05&EXchassisId=%*%";

      System.out.println(new StringBuffer("c1 = ").append(c1).toString());
      System.out.println(new StringBuffer("c2 = ").append(c2).toString());

      try {
         System.out.println(new StringBuffer("unify(c1, c2) = ").append(mc.unify( c1, c2)).toString());
      } catch (Exception e) {
         e.printStackTrace(System.err);
         System.err.println(new StringBuffer("Exception: ").append(e.toString()).toString());
      }
   }

   /**
    * Returns {context, constraint}. For "[imageMgr]MBArch=i686" the first token is "[imageMgr", so
    * the context is "imageMgr" and the constraint starts at index 8 + 2 = 10, giving
    * "MBArch=i686".
    */
   private String[] parseContext(String cStr) {
      String[] strArr;
      String context, rest_of_constraint;
      StringTokenizer st;

      // falls back to the "all" context when the string:
      // - doesn't start with '['
      // - is too short to hold a context
      // - has no constraint after ']'
      if ( (cStr.length() <= 2) || (!cStr.startsWith(CTX_PRE_MARKER)) ) {
         return new String[] {CTX_ALL_STR, cStr};
      }
      // Splits on ']' characters; fewer than two tokens means nothing follows the first ']', as in
      // "[imageMgr]".
      st = new StringTokenizer(cStr, CTX_POST_MARKER);
      if (st.countTokens() < 2) {
         return new String[] {CTX_ALL_STR, cStr};
      }
      context = st.nextToken().substring(1);
      // Skips the context name and both brackets; taking the rest from cStr instead of the next
      // token keeps any later ']' in the constraint intact.
      rest_of_constraint = cStr.substring(context.length() + 2);
      strArr = new String[] {context, rest_of_constraint};
      return strArr;
   }

   /**
    * This unifies two strings that represent constraints, and then computes the
    * unified results.
    */
   public String unify(String str1, String str2) throws UnificationFailedException, ConstraintTypeMisMatchException, ConstraintParseException {
      // Same as the four-argument form with no tables.
      return unify (str1, (Hashtable) null, str2, (Hashtable) null);
   }

   public String unify(String str1, Hashtable table1, String str2, Hashtable table2) throws UnificationFailedException, ConstraintTypeMisMatchException, ConstraintParseException {
      // Same as the six-argument form with no suffixes.
      return unify (str1, table1, null, str2, table2, null);
   }

   /**
    * Tables and suffixes pass unchanged to ConstraintsSolver.unify. Returns the unifier's string
    * on success; otherwise throws with the non-unified constraint as constraint1 and the
    * non-unifying set joined by "|" as constraint2.
    */
   public String unify( String str1, Hashtable table1, String str1suffix, String str2, Hashtable table2, String str2suffix) throws UnificationFailedException, ConstraintTypeMisMatchException, ConstraintParseException {

      String context, c1, c2;
      ConstraintsSolver cs;
      Unifier unifier;
      String contextList_str, c1_ctx, c2_ctx;

      String [] strArr;

      strArr = parseContext(str1);


      c1_ctx = strArr[0];
      c1 = strArr[1];

      strArr = parseContext(str2);
      c2_ctx = strArr[0];
      c2 = strArr[1];

      // set contextList variable
      contextList_str = this.contextList;
      // Equal contexts, including two unmarked strings that both default to "all", run with the
      // full list under that name.
      if(c1_ctx.equals(c2_ctx)){
         context = c1_ctx;
      }else{
         // With different contexts, "[imageMgrStm]..." and an unmarked string give
         // "custom:MBArch,MBcset,HDcount", and with no shared items the list is just "custom:". An
         // unknown context name raises UnificationFailedException here before any solver is built.
         context = CTX_CUSTOM_STR;
         String intersectedContextStr = intersectContexts( c1_ctx, c2_ctx);
         contextList_str = (intersectedContextStr == null) ?
            CTX_CUSTOM_STR + ":"	:
            new StringBuffer(CTX_CUSTOM_STR + ":").append(intersectedContextStr).toString();
      }
      // The custom list is used only for this solver; this.contextList is never modified, so later
      // calls start from the full list again.
      cs = new ConstraintsSolver(this.constrTypes, contextList_str);
      unifier = cs.unify(context, c1, table1, str1suffix, c2, table2, str2suffix);
      if (unifier.wasSuccessFul()) {
         return unifier.toString();
      } else {
	 throw new UnificationFailedException (unifier.getNonUnifiedConstraint().toString(), unifier.getNonUnifyingSet().toStringWithOpStr("|"));
      }
   }

   /**
    * This validates the 'free format' constraint specified within str and table.
    */
   public void validateConstraintString(String str, Hashtable table) throws ConstraintTypeMisMatchException, ConstraintParseException {
      ConstraintsSolver cs;
      // Validation uses the full context list without parsing a context prefix, so any "[ctx]" at
      // the start of str reaches the solver unchanged.
      cs = new ConstraintsSolver(this.constrTypes, contextList);
      cs.validateConstraintString(str, table);
   }
}
