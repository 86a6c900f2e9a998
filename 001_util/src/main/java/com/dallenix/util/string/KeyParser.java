/*
 * Parses and edits semicolon-separated key=value lists in which a value may be wrapped in nested
 * braces. The helpers readProperty, readValue and readSeparator move a cursor through one entry:
 * key, then value, then one ';'. readValue returns -1 on malformed input, and readSeparator
 * returns -1 when no ';' follows. get and set repeat that three-step walk entry by entry, car and
 * cdr split off the first entry, and typecheck compares one looked-up value against an expected
 * string.
 */
package com.dallenix.util.string;

/**
 * This class provides methods for parsing strings which are 
 * lists of key=value pairs separated by semicolons.
 * Values may be enclosed in (nested) braces.
 * E.g. <tt>xxx={{nested;list}};yyy={73}</tt>
 *
 * @see           KeyTypecheckFailedException
 * @see           StringSplitter
 * @see           StringUtils
 */
public class KeyParser {

    public static String car(String keyList) {
	int pos, realPos;
	int len;

	if (keyList == null)
	    return null;
	len = keyList.length();
	realPos = pos = 0;
	pos = readProperty(keyList, len, pos);
	if (pos == -1) 
	    return null;
	if (pos == realPos)
	    return "";
	return keyList.substring(realPos, pos);
    }

    /**
     * For "a=1;b=2" the walk ends at 4, just past the first ';', so the result is "b=2". When
     * nothing follows the first value, or the first value ends with a trailing ';', the result is
     * null.
     */
    public static String cdr(String keyList) {
	int pos, realPos;
	int len;

	if (keyList == null)
	    return null;
	len = keyList.length();
	realPos = pos = 0;
	if ((pos = readProperty(keyList, len, pos)) == -1) 
	    return null; 
	int [] valBounds = new int[2];
	if ((pos = readValue(keyList, len, pos, valBounds)) == -1) 
	    return null; 
	if ((pos = readSeparator(keyList, len, pos)) == -1) {
	    if (pos < len) {
	        return null;
	    } 
	}
	if (pos == len)
	    return null;
	return keyList.substring(pos);
    }

    public static String cleanString(String str, char sub) {
	// A delimiter used as the substitute would still be in the result, so it is refused. For
	// example, cleanString("a;{b}", '_') gives "a__b_".
	if (str == null || sub == ';' || sub == '{' || sub == '}')
	    return null;
	str = str.replace(';', sub);
	str = str.replace('{', sub);
	str = str.replace('}', sub);
	return str;
    }

    /**
     * The first entry whose key equals key wins, so later duplicates are ignored. The value comes
     * back without its outer braces. For "x={{n;l}};y={73}", x gives "{n;l}" and y gives "73". A
     * non-matching entry with no ';' after it ends the search with null.
     */
    public static String get(String keyList, String key) {
	if (keyList == null || key == null)
	    return null;
	int len = keyList.length();
	int pos = 0;
	while (pos < len) {
	    int realKeyPos = pos;
	    if ((pos = readProperty(keyList, len, pos)) == -1) 
		return null; 
	    String foundkey;
	    if (pos == realKeyPos) {
		foundkey = "";
	    }
	    else {
		foundkey = keyList.substring(realKeyPos, pos);
	    }
	    int realValPos = pos;
	    int [] valBounds = new int[2];
	    if ((pos = readValue(keyList, len, pos, valBounds)) == -1) 
		return null; 
	    String foundval;
	    if (pos == realValPos)
		foundval = "";
	    else if (valBounds[1] < valBounds[0])
		foundval = "";
	    else
		foundval = keyList.substring(valBounds[0], valBounds[1]);

	    if (foundkey.equals(key)) {
		return foundval;
	    }
	    if ((pos = readSeparator(keyList, len, pos)) == -1) {
		if (pos < len) {
	            return null;
		} 
	    }
	}
	return null;
    }

    public static String getKeyProperty(String str, String prop) {
	return get(str, prop);
    }

    /**
     * Arguments come in triples of list, key and value, where "-" means null.
     */
    public static void main(String[] args) {
	for (int i = 0; i < args.length; i += 3) {
	    String str = args[i];
	    String prop = args[i+1];
	    String value = args[i+2];
	    if (str.equals("-"))
		str = null;
	    if (prop.equals("-"))
		prop = null;
	    if (value.equals("-"))
		value = null;

	    System.out.println("Key = \""+str+"\": ");
	    System.out.println(" get("+prop+")=\""+get(str, prop)+"\"");
	    System.out.println(" car=\""+car(str)+"\"");
	    System.out.println(" cdr=\""+cdr(str)+"\"");
	    System.out.println(" set("+prop+", "+value+")=\""+set(str, prop, value)+"\"");
	    System.out.println(" cleanString("+value+")=\""+cleanString(value, '?')+"\"");
	}
    }

    /**
     * Stops at the first '=' or ';', or at len if neither occurs, so the key is the range from
     * startPos up to the returned position.
     */
    private static int readProperty(String keyList, int len, int startPos) {
	int pos;

	for (pos = startPos; pos < len; pos++) { // read property
	    if (keyList.charAt(pos) == '=' ||
		keyList.charAt(pos) == ';') {
		return pos;
	    }
	}
	return pos;
    }

    private static int readSeparator(String keyList, int len, int startPos) {
	if (startPos < len && keyList.charAt(startPos) == ';') {
	    return startPos+1;
	}
	else {
	    return -1;
	}
    }

    /**
     * Returns the index of the ';' that ends the value at brace depth 0, or len, or -1 for an
     * unmatched '}', an unclosed '{', or a second top-level brace group. valBounds gets the
     * value's start and end; for a braced value this is the inside of the outer braces.
     */
    private static int readValue(String keyList, int len, int startPos, int[]valBounds) {
	boolean sawNonBrace = false;
	int braceDepth = 0, pos;

	valBounds[0] = startPos;
	valBounds[1] = -1;
	pos = startPos;
	if (pos < len && keyList.charAt(pos) == '=') {
	    pos++;
	    valBounds[0] = pos;
	}
	for (; pos < len; pos++) { // read value
	    switch (keyList.charAt(pos)) {
	    // A ';' inside braces belongs to the value.
	    case ';': // key1={key2={}key3=x;}
		if (braceDepth == 0) {
		    if (valBounds[1] == -1)
			valBounds[1] = pos;
		    return pos;
		}
		break;
	    case '{':
		if (braceDepth == 0 && sawNonBrace) {
		    return -1;
		}
		braceDepth++;
		if (! sawNonBrace)
		    valBounds[0] = pos+1;
		sawNonBrace = true;
		break;
	    case '}':
		if (braceDepth > 0) {
		    --braceDepth;
		    if (braceDepth == 0) {
			valBounds[1] = pos;
		    }
		}
		else { // unmatched close brace
		    return -1;
		}
		break;
	    }
	}
	if (braceDepth != 0) {
	    // unbalanced braces
	    return -1;
	}

	if (valBounds[1] == -1)
	    valBounds[1] = pos;

	return pos;
    }

    /**
     * Replaces the first matching entry from its key through its value, keeping what follows.
     * set("a=1;b=2","b","9") gives "a=1;b={9}". With no match the entry is appended, so
     * set("a=1","c","2") gives "a=1;c={2}". A null list gives a new one-entry list, and a
     * malformed list gives null.
     */
    public static String set(String keyList, String findProp, String newVal) {
	if (findProp == null ||
	    newVal == null)
	    return null;
	if (keyList == null)
	    return findProp+"={"+newVal+"}"; 
	int len = keyList.length();
	int pos = 0;
	while (pos < len) {
	    int realKeyPos = pos;
	    if ((pos = readProperty(keyList, len, pos)) == -1) {
		return null; 
	    }
	    String foundkey;
	    if (pos == realKeyPos) {
		foundkey = "";
	    }
	    else {
		foundkey = keyList.substring(realKeyPos, pos);
	    }
	    int [] valBounds = new int[2];
	    if ((pos = readValue(keyList, len, pos, valBounds)) == -1) {
		return null; 
	    }

	    if (foundkey.equals(findProp)) {
		String retval = (keyList.substring(0, realKeyPos) + 
		    findProp + "={" + newVal + "}" + keyList.substring(pos));
		return retval;
	    }
	    int sepPos = readSeparator(keyList, len, pos);
	    if (sepPos == -1) {
		if (pos < len) {
	            return null;
		} 
	    }
	    else {
		// Stepping past ';' lets the next pass start at the next key. When no ';' remains, pos is
		// already len and the loop ends.
		pos = sepPos;
	    }
	}
	String retVal = keyList + ((keyList.equals("")) ? "" : ";") +
	    findProp + "={"+newVal+"}";
	return retVal;
    }

    public static void typecheck(String keyList, String type)
    throws KeyTypecheckFailedException {
	typecheck(keyList, type, "Type");
    }

    /**
     * A null type skips the check. The check throws both when key is absent and when its value
     * differs from type.
     */
    public static void typecheck(String keyList, String type, String key)
    throws KeyTypecheckFailedException {
	String keyListType;
	if (type == null)
	    return;
	keyListType = get(keyList, key);
	if (keyListType == null)
	    throw new KeyTypecheckFailedException();
	if (! keyListType.equals(type)) 
	    throw new KeyTypecheckFailedException();
    }


}
