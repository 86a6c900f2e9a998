/*
 * Drives ConstraintsSolver.unify over pairs of constraint strings and checks the printed Unifier.
 * Integer bounds narrow to one value, while strings, sets and arrays unify by their operators. A
 * '+' separates alternatives that are tried in turn, a named context keeps only its listed
 * constraints, and %NAME% macros expand from a table. A conflict reports score -1 and the first
 * string's constraint. The property tests accept any value that meets both inputs rather than one
 * fixed answer.
 */
package com.dallenix.util.constraints;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

import org.junit.Test;

public class ConstraintsSolverTest {

    private final ConstraintsSolver solver = new ConstraintsSolver(
	"MBcpucount:1;Pool:2;CNcount:1;Licenses:32;Sizes:41;Disks:31",
	"contextA:MBcpucount,Pool");

    /**
     * Asserts success before printing, so a failed unification shows as "unification failed"
     * instead of a string mismatch.
     */
    private static String unified(Unifier u) {
	assertTrue("unification failed", u.wasSuccessFul());
	return u.toString();
    }

    @Test
    public void unifiesEachConstraintType() throws Exception {
	assertEquals("MBcpucount=2", unified(solver.unify("MBcpucount<=2", "MBcpucount>=2")));
	assertEquals("Pool=Linux", unified(solver.unify("Pool=Linux", "Pool!=windows")));
	String set = unified(solver.unify("Licenses={Linux, Apache}", "Licenses>{Linux}"));
	// A set's print order is not fixed, so both orders are accepted.
	assertTrue(set, set.equals("Licenses={Linux,Apache}") || set.equals("Licenses={Apache,Linux}"));
	assertEquals("Disks={7}", unified(solver.unify("Disks<={7,8}", "Disks={7}")));
	// Each of 10, 20 and 30 lies below 15, 25 and 35 respectively, so the left set already
	// satisfies the bound and comes back unchanged.
	assertEquals("Sizes={10,20,30}", unified(solver.unify("Sizes={10,20,30}", "Sizes<{15,25,35}")));
	// the printed form parses again
	assertEquals("Sizes={10,20,30}", unified(solver.unify("Sizes={10,20,30}", "Sizes={10,20,30}")));
    }

    @Test
    public void triesEachAlternativeAndTrimsByContext() throws Exception {
	// The first alternative, 5, fails against <2, and the second, 1, succeeds.
	assertEquals("MBcpucount=1", unified(solver.unify("MBcpucount=5+MBcpucount=1", "MBcpucount<2")));
	assertEquals("MBcpucount=1", unified(solver.unify("contextA", "MBcpucount=1&CNcount=5", "CNcount=2")));
	// Without the context the CNcount values 5 and 2 clash, so the same strings fail.
	assertFalse(solver.unify("MBcpucount=1&CNcount=5", "CNcount=2").wasSuccessFul());
    }

    @Test
    public void expandsMacros() throws Exception {
	Hashtable vars = new Hashtable();
	vars.put("TWO", "2");
	vars.put("SET1", "{a,b}");
	assertEquals("MBcpucount=2", unified(solver.unify("MBcpucount=%TWO%", vars, null, "MBcpucount>1", vars, null)));
	String set = unified(solver.unify("Licenses=%SET1%", vars, null, "Licenses<={a,b,c}", vars, null));
	assertTrue(set, set.equals("Licenses={a,b}") || set.equals("Licenses={b,a}"));
	// "%*%" leaves the left side open, so the right side's {a} decides the result.
	assertEquals("Licenses={a}", unified(solver.unify("Licenses=%*%", vars, null, "Licenses={a}", vars, null)));
	// The empty set is accepted as a subset of {a} and prints as "{}".
	assertEquals("Licenses={}", unified(solver.unify("Licenses={}", "Licenses<={a}")));
    }

    @Test
    public void reportsTheConflictingConstraint() throws Exception {
	Unifier u = solver.unify("MBcpucount=1", "MBcpucount=2");
	assertFalse(u.wasSuccessFul());
	assertEquals(-1, u.getScore().getIntScore());
	assertEquals("MBcpucount=1", u.getNonUnifiedConstraint().toString());
	assertFalse(solver.unify("Licenses={a}", "Licenses={b}").wasSuccessFul());
    }

    /** The items of a unified one-constraint set such as "Licenses={a,b}". */
    private static Set<String> items(Unifier u) {
	String s = unified(u);
	s = s.substring(s.indexOf('{') + 1, s.indexOf('}'));
	// "".split(",") gives one empty token, so empty braces are mapped to an empty set explicitly.
	return new HashSet<String>(s.isEmpty() ? Arrays.<String>asList() : Arrays.asList(s.split(",")));
    }

    private static Set<String> set(String... items) {
	return new HashSet<String>(Arrays.asList(items));
    }

    private int intValue(String a, String b) throws Exception {
	String s = unified(solver.unify(a, b));
	// Reads the number after '=' in a one-constraint result such as "MBcpucount=2".
	return Integer.parseInt(s.substring(s.indexOf('=') + 1));
    }

    @Test
    public void integerResultsMeetBothConstraints() throws Exception {
	for (String[] p : new String[][] { { "!=2", "<5" }, { "!=5", "<=5" }, { "!=6", ">5" }, { "!=5", ">=5" },
		{ "<3", "!=10" }, { ">5", ">=3" }, { "<3", "<=6" } }) {
	    // Each pair is unified in both orders, so the result must hold whichever side comes first.
	    for (int turn = 0; turn < 2; turn++) {
		int v = intValue("MBcpucount" + p[turn], "MBcpucount" + p[1 - turn]);
		for (String c : p) {
		    // Splits a constraint such as "!=2" into bound 2 and operator "!=".
		    int bound = Integer.parseInt(c.replaceAll("[^0-9]", ""));
		    String op = c.replaceAll("[0-9]", "");
		    boolean ok = op.equals("!=") ? v != bound : op.equals("<") ? v < bound : op.equals("<=") ? v <= bound
			    : op.equals(">") ? v > bound : v >= bound;
		    assertTrue(Arrays.toString(p) + " gave " + v, ok);
		}
	    }
	}
    }

    @Test
    public void arrayBoundsThatAreEqualStillUnify() throws Exception {
	// The expected results differ from the bound only in the first element: 5-1=4 for < and 5+1=6
	// for >. When a strict and a non-strict bound are equal, the strict one decides.
	assertEquals("Sizes={4,3}", unified(solver.unify("Sizes<{5,3}", "Sizes<{5,3}")));
	assertEquals("Sizes={4,3}", unified(solver.unify("Sizes<{5,3}", "Sizes<={5,3}")));
	assertEquals("Sizes={6,3}", unified(solver.unify("Sizes>{5,3}", "Sizes>={5,3}")));
	// The pairs "!={}" and "!={0}" give {1} whichever side holds which.
	assertEquals("Sizes={1}", unified(solver.unify("Sizes!={}", "Sizes!={0}")));
	assertEquals("Sizes={1}", unified(solver.unify("Sizes!={0}", "Sizes!={}")));
	assertEquals("Sizes={1}", unified(solver.unify("Sizes!={}", "Sizes!={}")));
    }

    @Test
    public void setResultsMeetBothConstraints() throws Exception {
	// {a,b} is within {a,b} and differs from {a,x}.
	assertEquals(set("a", "b"), items(solver.unify("Licenses!={a,x}", "Licenses<={a,b}")));
	Set<String> s = items(solver.unify("Licenses!={a,b,c}", "Licenses<{c,d}"));
	// The result must be a proper subset of {c,d} that differs from {a,b,c}; only {c} or {d} is
	// accepted, so the empty set is not.
	assertTrue(s.toString(), s.equals(set("c")) || s.equals(set("d")));
	assertEquals(set("b"), items(solver.unify("Licenses<{a,b}", "Licenses<{b,c}")));
	String[][] supersets = { { "Licenses>{a,b}", "Licenses>={a}" }, { "Licenses>{a}", "Licenses>{a,b}" },
		{ "Licenses!={a,b}", "Licenses>={a,b}" } };
	for (String[] p : supersets) {
	    s = items(solver.unify(p[0], p[1]));
	    // Each pair asks for a superset of {a,b}, and the check expects exactly one added item.
	    assertTrue(p[0] + " " + p[1] + " gave " + s, s.size() == 3 && s.containsAll(set("a", "b")));
	}
	s = items(solver.unify("Licenses!={}", "Licenses!={a}"));
	assertFalse(s.toString(), s.isEmpty() || s.equals(set("a")));
    }

    @Test
    public void keepsEachSetsSeparatorAndUnifiesAnyWithAny() throws Exception {
	// The last argument lists "&" and "+" as separators. The expected result keeps the '+' it was
	// written with, in either order.
	ConstraintsSolver plusJoins = new ConstraintsSolver("MBcpucount:1;Pool:2", "", null, null, "&+");
	String s = unified(plusJoins.unify("MBcpucount=1+Pool=x", "MBcpucount=1"));
	assertTrue(s, s.equals("MBcpucount=1+Pool=x") || s.equals("Pool=x+MBcpucount=1"));
	// Two StringConstraints with the same name and operator code 7 unify directly through
	// unify(Constraint, String).
	assertTrue(new StringConstraint("Pool", 7).unify(new StringConstraint("Pool", 7), "&").wasSuccessFul());
    }

    @Test
    public void refusesBadValues() throws Exception {
	try {
	    solver.validateConstraintString("Unknown=1", null);
	    fail();
	} catch (ConstraintParseException e) {
	    assertTrue(e.getMessage().contains("Unknown"));
	}
	try {
	    // The message comes from VectorConstraint.setValue when an item of an integer set does not
	    // parse.
	    solver.validateConstraintString("Disks={1,x}", null);
	    fail();
	} catch (ConstraintTypeMisMatchException e) {
	    assertTrue(e.getMessage().contains("x is not a valid value"));
	}
    }
}
