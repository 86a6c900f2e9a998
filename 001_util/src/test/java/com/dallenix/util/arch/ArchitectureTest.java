package com.dallenix.util.arch;

import static org.junit.Assert.*;

import com.dallenix.util.archdep.WindowsErrCodeArchDepException;
import com.dallenix.util.io.mounttool.MountToolException;
import com.dallenix.util.net.interfaces.NetInterface;
import com.dallenix.util.net.interfaces.NetInterfaces;
import java.io.IOException;
import org.junit.Test;

public class ArchitectureTest {

    @Test
    public void factoryPicksThePlatform() {
	assertTrue(Architecture.factory() instanceof LinuxArchitecture);
	assertTrue(Architecture.factory("SunOS") instanceof SolarisArchitecture);
	assertTrue(Architecture.factory("Windows") instanceof WinArchitecture);
	// An unknown OS name yields null rather than an exception.
	assertNull(Architecture.factory("Plan9"));
    }

    @Test
    public void listsNetworkInterfaces() throws Exception {
	NetInterfaces nis = Architecture.factory().getNetInterfaces();
	NetInterface lo = null;
	for (NetInterface ni : nis.getInterfaces(true))
	    if (ni.name.equals("lo"))
		lo = ni;
	assertNotNull("lo listed", lo);
	assertEquals("127.0.0.1", lo.ipaddr);
	assertEquals("255.0.0.0", lo.mask);
	NetInterface[] noLo = nis.getInterfaces(false);
	// The list without loopback may come back null, so it is only walked when present.
	if (noLo != null)
	    for (NetInterface ni : noLo)
		assertFalse(ni.name.startsWith("lo"));
	assertEquals("127.0.0.1", nis.getInterface("lo").ipaddr);
	try {
	    // An interface name the host doesn't have must throw IOException.
	    nis.getInterface("nosuchif0");
	    fail();
	} catch (IOException e) {
	}
	// Only checks that reading the default routes does not throw.
	nis.getDefaultRoutes();
    }

    @Test
    public void classifiesWindowsErrorCodes() {
	WindowsErrCodeArchDepException login = new WindowsErrCodeArchDepException(new IOException("net use failed [[1326]]"));
	WindowsErrCodeArchDepException device = new WindowsErrCodeArchDepException(new IOException("[[53]]"));
	WindowsErrCodeArchDepException other = new WindowsErrCodeArchDepException(new IOException("no code"));
	assertTrue(login.isBadLogin() && !login.isBadNetworkDevice());
	assertTrue(device.isBadNetworkDevice() && !device.isBadLogin());
	// A message with no "[[n]]" part gives code -1 and neither classification.
	assertEquals(-1, other.getErrorCode());
	assertFalse(other.isBadLogin() || other.isBadNetworkDevice());
	assertEquals(MountToolException.ERROR_LOGIN_FAILED, new MountToolException(login).getErrorCode());
	assertEquals(MountToolException.ERROR_HOST_FAILED, new MountToolException(device).getErrorCode());
	assertEquals(MountToolException.ERROR_UNKNOWN, new MountToolException(other).getErrorCode());
    }
}
