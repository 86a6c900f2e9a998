/*
 * Covers the string helpers: the Key={value};... format read and written by KeyParser and
 * HwInfoTools, Hashtable encoding, IPv4 conversion between string and number, path joining,
 * backslash escaping and quoted token parsing.
 */
package com.dallenix.util.string;

import static org.junit.Assert.*;

import com.dallenix.util.machine.HwInfoTools;
import com.dallenix.util.string.qparser.Backslashizer;
import com.dallenix.util.string.qparser.QuotedTokenParser;
import com.dallenix.util.string.qparser.SimpleQuotedTokenParser;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import org.junit.Test;

public class StringToolsTest {

    @Test
    public void keyListsGetAndSet() {
	String s = "Type=HwInfo;CN={count={2};0={eth0};1={eth1}};HD={count={1};0={sda 10GB}}";
	// A braced value comes back without its outer braces, with nested braces kept.
	assertEquals("count={2};0={eth0};1={eth1}", KeyParser.get(s, "CN"));
	assertEquals("HwInfo", KeyParser.get(s, "Type"));
	assertNull(KeyParser.get(s, "OS"));
	// Set replaces only the CN value and leaves the rest of the string in place.
	assertEquals("Type=HwInfo;CN={x={1}};HD={count={1};0={sda 10GB}}", KeyParser.set(s, "CN", "x={1}"));

	HwInfoTools hw = new HwInfoTools(s);
	// HwInfoTools reads the count and the indexed entries inside CN and HD.
	assertEquals(2, hw.getConnectionDescCount());
	assertEquals("eth1", hw.getConnectionDesc(1));
	assertArrayEquals(new String[] { "sda 10GB" }, hw.getAllDiskDescs());
	hw.setDefaultOS("Linux");
	// The default OS survives being written out with toString and parsed again.
	assertEquals("Linux", new HwInfoTools(hw.toString()).getDefaultOS());
	assertNull(new HwInfoTools().getAllDiskDescs());
    }

    @Test
    public void encodesHashtablesPathsAndAddresses() {
	Hashtable h = new Hashtable();
	h.put("a:b", "x;y");
	h.put("k", "");
	assertEquals(h, StringUtils.decodeHashtable(StringUtils.encodeHashtable(h)));
	// A malformed encoding decodes to null rather than throwing.
	assertNull(StringUtils.decodeHashtable("3:abc:5:x;"));

	assertEquals(0x7f000001L, StringUtils.strIpAddr2intIpAddr("127.0.0.1"));
	assertEquals("10.20.30.40", StringUtils.intIpAddr2strIpAddr(StringUtils.strIpAddr2intIpAddr("10.20.30.40")));
	// Three parts is not an address and gives 0.
	assertEquals(0, StringUtils.strIpAddr2intIpAddr("1.2.3"));
	assertEquals("/a/b/c", StringUtils.fconcat("/a/b/", "c"));
	// fconcat adds a slash only when the first part lacks one, so both calls give /a/b/c.
	assertEquals("/a/b/c", StringUtils.fconcat("/a/b", "c"));
    }

    @Test
    public void escapesAndTokenizes() throws Exception {
	String s = "tab\there \"quoted\" back\\slash \u00e9\n";
	String escaped = Backslashizer.addEscapeBackslashes(s, new char[] { '"' }, true);
	// No raw newline or tab is left after escaping, and removing the escapes gives the input back
	// unchanged.
	assertFalse(escaped.contains("\n") || escaped.contains("\t"));
	assertEquals(s, Backslashizer.removeEscapeBackslashes(escaped, true));

	// Single and double quotes group words and are dropped, and runs of spaces separate tokens.
	assertEquals(List.of("a b", "c", "d"), tokens(new SimpleQuotedTokenParser(" 'a b'  c \"d\" ")));
	// With a comma as the separator, spaces around tokens are trimmed.
	assertEquals(List.of("a", "b c", "d"), tokens(new SimpleQuotedTokenParser("a,'b c' , d", ",")));
    }

    /**
     * Collects tokens until nextToken returns null.
     */
    private static List<String> tokens(QuotedTokenParser p) throws Exception {
	List<String> out = new ArrayList<>();
	for (String t; (t = p.nextToken()) != null;)
	    out.add(t);
	return out;
    }
}
