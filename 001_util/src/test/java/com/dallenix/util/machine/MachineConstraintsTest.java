/*
 * Tests MachineConstraints: unifying two &-joined constraint strings, with and without a [context]
 * prefix, and validating keys and integer values.
 */
package com.dallenix.util.machine;

import static org.junit.Assert.*;

import com.dallenix.util.constraints.ConstraintParseException;
import com.dallenix.util.constraints.ConstraintTypeMisMatchException;
import org.junit.Test;

public class MachineConstraintsTest {

    private final MachineConstraints mc = new MachineConstraints();

    @Test
    public void unifiesWithAndWithoutContext() throws Exception {
	String r = mc.unify("HDcount>=1&MBArch=i686", "HDcount=1");
	// The order of the merged terms is not fixed, so both orders are accepted. HDcount>=1 and
	// HDcount=1 narrow to HDcount=1.
	assertTrue(r, r.equals("HDcount=1&MBArch=i686") || r.equals("MBArch=i686&HDcount=1"));
	// imageMgr leaves MBmem out, so its conflict does not count there
	assertEquals("HDcount=1", mc.unify("[imageMgr]HDcount=1&MBmem=128", "HDcount>=1&MBmem=256"));
	try {
	    // With no context, MBmem=128 and MBmem=256 cannot both hold, so unify throws.
	    mc.unify("HDcount=1&MBmem=128", "HDcount>=1&MBmem=256");
	    fail();
	} catch (UnificationFailedException e) {
	    // The exception names the conflicting term from each side. The second side is only checked
	    // to contain it.
	    assertEquals("MBmem=128", e.constraint1);
	    assertTrue(e.constraint2, e.constraint2.contains("MBmem=256"));
	}
    }

    @Test(expected = ConstraintParseException.class)
    public void refusesAnUnknownKey() throws Exception {
	mc.validateConstraintString("NoSuchKey=1", null);
    }

    @Test(expected = ConstraintTypeMisMatchException.class)
    public void refusesANonIntegerValue() throws Exception {
	mc.validateConstraintString("HDcount=many", null);
    }
}
