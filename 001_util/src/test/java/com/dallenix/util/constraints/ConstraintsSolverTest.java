package com.dallenix.util.constraints;

import static org.junit.Assert.*;

import java.util.Hashtable;

import org.junit.Test;

public class ConstraintsSolverTest {

    private final ConstraintsSolver solver = new ConstraintsSolver(
	"MBcpucount:1;Pool:2;CNcount:1;Licenses:32;Sizes:41;Disks:31",
	"contextA:MBcpucount,Pool");

    private static String unified(Unifier u) {
	assertTrue("unification failed", u.wasSuccessFul());
	return u.toString();
    }

    @Test
    public void unifiesEachConstraintType() throws Exception {
	assertEquals("MBcpucount=2", unified(solver.unify("MBcpucount<=2", "MBcpucount>=2")));
	assertEquals("Pool=Linux", unified(solver.unify("Pool=Linux", "Pool!=windows")));
	String set = unified(solver.unify("Licenses={Linux, Apache}", "Licenses>{Linux}"));
	assertTrue(set, set.equals("Licenses={Linux,Apache}") || set.equals("Licenses={Apache,Linux}"));
	assertEquals("Disks={7}", unified(solver.unify("Disks<={7,8}", "Disks={7}")));
	assertEquals("Sizes={10,20,30}", unified(solver.unify("Sizes={10,20,30}", "Sizes<{15,25,35}")));
	// the printed form parses again
	assertEquals("Sizes={10,20,30}", unified(solver.unify("Sizes={10,20,30}", "Sizes={10,20,30}")));
    }

    @Test
    public void triesEachAlternativeAndTrimsByContext() throws Exception {
	assertEquals("MBcpucount=1", unified(solver.unify("MBcpucount=5+MBcpucount=1", "MBcpucount<2")));
	assertEquals("MBcpucount=1", unified(solver.unify("contextA", "MBcpucount=1&CNcount=5", "CNcount=2")));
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
	assertEquals("Licenses={a}", unified(solver.unify("Licenses=%*%", vars, null, "Licenses={a}", vars, null)));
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

    @Test
    public void refusesBadValues() throws Exception {
	try {
	    solver.validateConstraintString("Unknown=1", null);
	    fail();
	} catch (ConstraintParseException e) {
	    assertTrue(e.getMessage().contains("Unknown"));
	}
	try {
	    solver.validateConstraintString("Disks={1,x}", null);
	    fail();
	} catch (ConstraintTypeMisMatchException e) {
	    assertTrue(e.getMessage().contains("x is not a valid value"));
	}
    }
}
