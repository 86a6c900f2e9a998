package com.dallenix.util.string;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.StringTokenizer;

/**
 * This class provides static utility methods for string and 
 * file pathname manipulation.
 */
public class StringUtils {

    /**
     * Both separators are recognised whatever the platform's File.separatorChar is.
     */
    private static final String possibleFileSeps = "\\/";

    /**
     * Generates a string comprising the elements of the input array
     * separated by a particular character.
     * @param sarray the input array of strings.
     * @param sep the separator character.
     */
    public static String array2string(String[] sarray, char sep) {
	// An empty array gives "". The separator goes only between elements, so {"a","b"} with ' '
	// gives "a b".
	String retval = "";
	boolean betweenFirstAndLast = false;
	for (int i = 0; i < sarray.length; i++) {
	    if (betweenFirstAndLast)
		retval += sep;
	    retval += sarray[i];
	    betweenFirstAndLast = true;
	}
	return retval;
    }

    /**
     * Determines whether one path is the nonrelative continuation of 
     * another.  All forms of file separators 
     * (including '/', '\', and the default file separator)
     * are supported.
     * <br> <code>checkPathSubstring("/usr/bin", "bin")</code> = <code>true</code>.
     * <br> <code>checkPathSubstring("/usr/bin", "")</code> = <code>false</code>.
     * <br> <code>checkPathSubstring("/usr/bin", null)</code> = <code>true</code>.
     */
    public static boolean checkPathSubstring(String str, String sub) {
	String sep = "" + File.separatorChar;
	str = StringUtils.mangleFilePathSeps(str);
	sub = StringUtils.mangleFilePathSeps(sub);
	if (str == null)
	    return (sub == null);
	if (sub == null)
	    return true;
	// Prefixing a separator to both makes the match end at a path component boundary. "/usr/bin"
	// ends with "/bin" but not with "/in", so "in" is rejected. An empty sub becomes a bare
	// separator and only matches a str that ends in one.
	str = sep + str;
	sub = sep + sub;
	return str.endsWith(sub);
    }

    /**
     * Turns null strings into <code>""</code>.
     * @param foo string to test for nullity.
     * @return <code>""</code> if the string is <code>null</code>, 
     * else returns the value of the string passed in.
     */
    public static String chkNull(String foo) {
	if (foo == null) {
            return ("");
	}
	else {
            return (foo);
	}
    }

    /**
     * Translates a String into a <code>Hashtable</code>.
     * @param lens a length-encoded string with embedded Hashtable data.
     * @return the reconstructed Hashtable, or null if the string is malformed.
     */
    public static Hashtable decodeHashtable(String lens) {
	if (lens == null)
	    return null;
	Hashtable hash = new Hashtable();
	boolean abort = false;

	// Each entry is "<len>:<key>:<len>:<value>;", e.g. "1:a:2:bc;" gives a -> bc. The lengths let
	// keys and values contain ':' and ';'. Running past the end throws inside the try, and the
	// whole result becomes null rather than a partial table.
	try {
	    int i = 0;
	    while (i < lens.length() && ! abort) {
		int j;
		String[] kv = new String[2];
		for (j = 0; j < 2; j++) {
		    if (abort)
			continue;
		    int len = 0;
		    // Missing digits give a length of 0 rather than an error.
		    while (Character.isDigit(lens.charAt(i))) {
			len *= 10;
			len += (lens.charAt(i) - '0');
			i++;
		    }
		    i++; // skip colon
		    kv[j] = lens.substring(i, i+len);
		    i += len;
		    // Only the character after the value must be ';'. The one after the key is skipped
		    // without being checked.
		    if (! (lens.charAt(i) == ';' || (j == 0))) {
			abort = true;
		    }
		    i++; // skip colon or semicolon
		} // for j
		if (! abort)
		    hash.put(kv[0], kv[1]);
	    } // while i
	}
	catch (Exception e) {
	    e.printStackTrace();
	    abort = true;
	}
	if (abort)
	    hash = null;
	return (hash);
    } // decodeHashtable()

    /**
     * Translates a <code>Hashtable</code> into a String.
     * @param hash the Hashtable.
     * @return the length-encoded-string-serialized Hashtable.
     */
    public static String encodeHashtable(Hashtable hash) {
	if (hash == null)
	    return null;
	String lens = "";
	for (Enumeration keys = hash.keys();
	keys.hasMoreElements(); ) {
	    // Keys and values must be Strings, or the casts throw. Entries come out in Hashtable
	    // enumeration order, so equal tables may encode differently. Lengths count chars, matching
	    // the substring calls in decodeHashtable.
	    String k = (String)keys.nextElement();
	    String v = (String)hash.get(k);
	    lens += ""+k.length()+":"+k+":"+v.length()+":"+v+";";
	}
	return lens;
    }

    /**
     * Utility method for concatenating file paths with absolute path handling.
     * Cross-platform and can handle any mixtures of unix, windows, ... separators.
     * See the "mangleFilePathSeps" method for supported separators.
     */
    public static String fconcat(String a, String b) {
	return fconcat(a, b, true);
    }
    /**
     * With canonicalization off, only File.separator counts as a separator.
     */
    public static String fconcat(String a, String b, boolean allow_separator_canonicalization) {
	if (allow_separator_canonicalization) {
	    a = StringUtils.mangleFilePathSeps(a);
	    b = StringUtils.mangleFilePathSeps(b);
	}

	// A null on either side returns the other, after mangling.
	if (a == null)
	    return b;
	if (b == null)
	    return a;

	//normalization
	if (b.length() > 0 &&
	b.startsWith(File.separator)) {
	    b = b.substring(1);
	}
	boolean endsWithSeparator = false;
	if (a.length() > 0 && a.endsWith(File.separator)) {
	    endsWithSeparator = true;
	    a = a.substring(0, a.length()-1);
	}
	int a_len, b_len;
	a_len = a.length();
	b_len = b.length();
	if (a_len > 0) {
	    if (b_len > 0) {
		return (a+File.separator+b);
	    }
	    else if (a_len==2 && a.charAt(1)==':') {
		// windows root dir?
		return (a+File.separator);
	    }
	    else {
		return a;
	    }
	}
	else {
	    if (b_len > 0) {
		if (endsWithSeparator)
		    return(File.separator+b);
		else
		    return b;
	    }
	    else {
		if (endsWithSeparator)
		    return File.separator;
		else
		    return b;
	    }
	}
    }

    /**
     *
     * Generates a <code>String</code> consisting of ascii letters, digits
     * and underscores, starting with a letter.
     * @param length the length of <code>String</code> desired.
     * @return the <code>String</code>.
     */
    public static String generateRandIdent(int length) {
	Random rand = new Random();
	String retval = "";

	{ // first char
	    // The first character comes only from the 52 letters. Later ones come from 63 = 26 + 26 +
	    // 10 digits + '_'.
	    char randNum = (char) rand.nextInt(52);
	    char randChar = randNum < 26 ?
		((char) (randNum + 'A')) :
	    ((char) (randNum - 26 + 'a')); 
	    retval += randChar;
	}

	// A length of 0 or below still yields the single leading letter.
	for (int i = 0; i < length-1; i++) {
	    char randNum = (char) rand.nextInt(63);
	    char randChar;
	    if (randNum < 26)
		randChar = ((char) (randNum + 'A'));
	    else if (randNum < 26+26)
		randChar = ((char) (randNum - 26 + 'a'));
	    else if (randNum<26+26+10)
		randChar = ((char) (randNum - (26+26) + '0'));
	    else
		randChar = '_';
	    retval += randChar;
	}
	return retval;
    }

    /**
     *
     * Generates a random <code>String</code> which can be used as a random login name.
     * @return the <code>String</code> random login.
     */
    public static String generateRandLogin() {
	return (generateRandIdent(8));
    }

    /**
     * Converts from a 4-byte internet host address as a long integer 
     * to the 'dotted quad' string representation <code>"xx.xx.xx.xx"</code>.
     * <br> <code>intIpAddr2strIpAddr(0x01020304)</code> = <code>"1.2.3.4"</code>.
     * @see StringUtils.strIpAddr2intIpAddr(String)
     */
    public static String intIpAddr2strIpAddr(long intIpAddr) {
	return (""+((intIpAddr >>> 24) & 255) + "." +
	((intIpAddr >>> 16) & 255) + "." +
	((intIpAddr >>> 8) & 255) + "." +
	(intIpAddr & 255));
    }

    /**
     * Determines if string content is a form of "false".
     * Case-insensitive, whitespace-stripped.
     * 0, false, no, n, or off return true.
     * @param str string to check for falsehood.
     */
    public static boolean isFalseString(String str) {
	// A null str throws here.
	str = str.trim();
	if (str.equals("0") ||
	str.toLowerCase().equalsIgnoreCase("false") ||
	str.toLowerCase().equalsIgnoreCase("no") ||
	str.toLowerCase().equalsIgnoreCase("n") ||
	str.toLowerCase().equalsIgnoreCase("off"))
	    return true;
	else
	    return false;
    }

    /**
     * Determines if a string value represents a true one.
     * Case-insensitive, whitespace-stripped.
     * 1, true, yes, y, or on return true.
     * @param str string to check for truth.
     */
    public static boolean isTrueString(String str) {
	// A string matching neither list, such as "maybe", is false for both this and isFalseString,
	// so the two are not complements.
	str = str.trim();
	if (str.equals("1") ||
	str.toLowerCase().equalsIgnoreCase("true") ||
	str.toLowerCase().equalsIgnoreCase("yes") ||
	str.toLowerCase().equalsIgnoreCase("y") ||
	str.toLowerCase().equalsIgnoreCase("on"))
	    return true;
	else
	    return false;
    }

    static void main(String[] args) {
	String a = "00 11 22 33 44";
	String b = "22 33 44 55 66";
	String c = "";

	
	System.out.println(a + " + " + b + " = " +
	array2string(stringArrayUnion(string2array(a), string2array(b)), ' '));
	System.out.println(a + " - " + b + " = " +
	array2string(stringArraySubtract(string2array(a), string2array(b)), ' '));

	System.out.println(a + " + " + c + " = " +
	array2string(stringArrayUnion(string2array(a), string2array(c)), ' '));
	System.out.println(a + " - " + c + " = " +
	array2string(stringArraySubtract(string2array(a), string2array(c)), ' '));

	System.out.println( fconcat("/a/b/c", "d") );
	System.out.println( fconcat("/a/b/c/", "d") );
	System.out.println( fconcat("", "d") );
	System.out.println( fconcat("", "/d") );
	System.out.println( fconcat("/", "d") );
	System.out.println( fconcat("C:\\a", "d") );
	System.out.println( fconcat("C:\\a\\", "d") );
	System.out.println( fconcat("C:\\a", "\\d") );
	System.out.println( fconcat("C:/a", "/d") );
	System.out.println( fconcat("C:/a/", "/d") );
	System.out.println( fconcat("C:/a/", "/") );
	System.out.println( fconcat("", "") );
	System.out.println( fconcat("", "/") );
	System.out.println( fconcat("/", "") );
	System.out.println( fconcat("/", "/") );
	System.out.println( fconcat("", "") );
	System.out.println( fconcat("", "\\") );
	System.out.println( fconcat("C:\\", "") );
	System.out.println( fconcat("C:\\", "\\") );
    }

    /**
     * Replaces every <code>\</code> and <code>/</code> in a path
     * with <code>File.separatorChar</code>.
     */
    public static String mangleFilePathSeps(String filename) {
	if (filename == null)
	    return filename;
	// On Unix this turns '\\' into '/'. On Windows it turns '/' into '\\'.
	for (int i = 0; i < possibleFileSeps.length(); i++) {
	    filename = filename.replace(possibleFileSeps.charAt(i),
	     File.separatorChar);
	}
	return filename;
    }

    /**
     * Reformats lists of hardware address bytes separated by <tt>":"</tt> or
     * <tt>"-"</tt> into a canonical upper case form separated by <tt>":"</tt>,
     * padding single-character bytes with a leading zero.
     * <br>  For example, <tt>a:0b-c1</tt> becomes <tt>0A:0B:C1</tt>.
     */
    public static String normalizeHwAddr(String hwAddr) {
	// StringTokenizer skips empty fields, so "a::b" gives "0A:0B". Fields longer than two
	// characters are kept whole.
	StringTokenizer hwAddrTok =
	    new StringTokenizer(hwAddr, ":-");


	String hwAddrResult = "";
	while (hwAddrTok.hasMoreTokens()) {
	    String token = hwAddrTok.nextToken();
	    while (token.length() < 2) {
		    token = "0"+token;
	    }
	    if (! hwAddrResult.equals("")) {
		    hwAddrResult += ":";
	    }
	    hwAddrResult += token;
	}
	hwAddrResult=hwAddrResult.toUpperCase();
	return hwAddrResult;
    }

    /**
     * Replaces all occurrences of a substring contained in a String with new text
     *
     * @param str input String.
     * @param oldstr string to match against and replace.
     * @param newstr replacement string.
     * @return <code>String</code> which is a copy of input String <code>str</code>
     * passed in as a parameter, with all occurrences of <code>oldstr</code>
     * replaced by <code>newstr</code>.
     */
    public static String replaceStr(String str, String oldstr, String newstr) {
	if (str == null)
	    return null;
	if (oldstr == null)
	    oldstr = "";
	if (newstr == null)
	    newstr = "";
	int len = str.length();
	int oldstrlen = oldstr.length();
	if (oldstrlen > len || oldstrlen == 0)
	    return str;
	// The bound is re-read on each pass because str changes length. Stepping past newstr means
	// replacement text is never rescanned, so replaceStr("aaa", "a", "aa") gives "aaaaaa".
	for (int i = 0; i < str.length()-oldstrlen+1; i++) {
	    if (str.regionMatches(i, oldstr, 0, oldstrlen)) {
		str = str.substring(0, i) + newstr + str.substring(i + oldstrlen);
		i += (newstr.length() - 1);
	    }
	}
	return str;
    }

    /**
     * Forces pathname separators to be enforced in canonical 
     * UNIX format "/".
     * See the "mangleFilePathSeps" method for supported separators.
     */
    public static String slashizeFilePathSeps(String filename) {
        if (filename == null)
	    return filename;
        for (int i = 0; i < possibleFileSeps.length(); i++) {
	    filename = filename.replace(possibleFileSeps.charAt(i),
	    '/');
	}
	return filename;
    }

    /**
     * Converts from dotted quad string representation 
     * "xx.xx.xx.xx" IP address to a 4-byte internet host address 
     * as a long integer.
     * <br> <code>strIpAddr2intIpAddr("1.2.3.4")</code> = <code>0x01020304</code>.
     * @see StringUtils.intIpAddr2strIpAddr(long)
     */
    public static long strIpAddr2intIpAddr(String strIpAddr) {
	long intIpAddr = 0;
	try {
	    StringTokenizer strtok = new StringTokenizer(strIpAddr, ".");
	    
	    if (strtok.countTokens() != 4) {
		return 0;
	    }
	    for (int i = 0; i < 4; i++) {
		long x = Long.parseLong(strtok.nextToken());
		intIpAddr = (intIpAddr * 256) + (x);
	    }
	    return intIpAddr;
	}
	catch (Exception e) {
	    return 0;
	}
    }


    /**
     * Converts from a space-separated String into a <code>String</code>
     * array of the separated pieces
     * @param s the input string.
     * @return the constructed array of Strings.
     * @see StringUtils.array2string(String[], char)
     */
    public static String[] string2array(String s) {
	// The default delimiters are whitespace and runs of them collapse, unlike StringSplitter, so
	// "a  b" gives two elements.
	StringTokenizer st = new StringTokenizer(s);
	String[] sarray = new String[st.countTokens()];
	int i = 0;
	while (st.hasMoreTokens()) {
	    sarray[i++] = st.nextToken();
 	}
	return sarray;
    }

    /**
     * Converts from a separated String into a <code>String</code>
     * array of the separated pieces
     * @param s the input string.
     * @return the constructed array of Strings.
     * @see StringUtils.array2string(String[], char)
     * @see java.util.StringTokenizer
     */
    public static String[] string2array(String s, String seps) {
	StringTokenizer st = new StringTokenizer(s, seps);
	String[] sarray = new String[st.countTokens()];
	int i = 0;
	while (st.hasMoreTokens()) {
	    sarray[i++] = st.nextToken();
 	}
	return sarray;
    }
      
    /**
     * If only one array is null, that same array is returned without deduplication. Otherwise the
     * result follows sa's order and holds each common string once.
     */
    public static String[] stringArrayIntersect(String[] sa, String[] sb) {
        ArrayList hits = new ArrayList();
        if (sa == null &&
        sb == null) {
            return new String[0];
        }
        else if (sa == null) {
            return sb;
        }
        else if (sb == null) {
            return sa;
        }
        for (int i = 0; i < sa.length; i++) {
            boolean hit = false;
            for (int j = 0; j < sb.length && hit == false; j++) {
                if (sa[i].equals(sb[j])) {
                    hit = true;
                    if (! hits.contains(sa[i]))
                        hits.add(sa[i]);
                }
            }
        }
        return (String[])hits.toArray(new String[0]);
    }

    /**
     * Computes the set-theoretic difference between two string arrays.  
     * <ul><li><code> return[] = sa[] - sb[] </code></ul>
     * The result may not contain any strings present in sb[],
     * and contains all the elements of sa[] which aren't in sb[].
     * @see StringUtils.stringArrayUnion(String[], String[])
     */
    public static String[] stringArraySubtract(
        String[] sa, 
        String[] sb) {
        
        // Duplicates in sa are kept. sres is sized for the case where nothing is removed and is
        // then trimmed to k.
        String[] sres = new String[sa.length];
        int k = 0;
        for (int i = 0; i < sa.length; i++) {
            boolean hit = false;
            for (int j = 0; j < sb.length && hit == false; j++) {
                if (sa[i].equals(sb[j])) {
                    hit = true;
                 }
            }
            if (! hit) {
                sres[k++] = sa[i];
            }
        }
        String[] sretval = new String[k];
        for (int i = 0; i < k; i++) {
            sretval[i] = sres[i];
        }
        return sretval;
    }

    /**
     * Computes the set-theoretic union between two string arrays.
     * The result will contain all the elements of sa[] followed by
     * the elements of sb[] which aren't in sa[].
     * @see StringUtils.stringArraySubtract(String[], String[])
     */
    public static String[] stringArrayUnion(String[] sa, String[] sb) {
        
        // Duplicates inside sb are not collapsed, because each is compared only with sa. {"a"} and
        // {"b","b"} give {"a","b","b"}.
        String[] sres = new String[sa.length + sb.length];
        int k = 0;
        for (int i = 0; i < sa.length; i++) {
            sres[k++] = sa[i];
        }
        for (int i = 0; i < sb.length; i++) {
            boolean hit = false;
            for (int j = 0; j < sa.length && hit == false; j++) {
                if (sb[i].equals(sa[j])) {
                    hit = true;
                 }
            }
            if (! hit) {
                sres[k++] = sb[i];
            }
        }
        String[] sretval = new String[k];
        for (int i = 0; i < k; i++) {
            sretval[i] = sres[i];
        }
        return sretval;
    }

}
