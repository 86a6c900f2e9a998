package com.dallenix.util.string.qparser;

/**
**
* Quoted token parser class that splits non-quoted tokens at delimiter characters.
*
* <p>A quick introduction to the usage of this class:
*
<pre>
String testString = "'The' aquick \"brown\" 'Fox' jumped 'ove\"\t\\r\"r'";
SimpleQuotedTokenParser st = new SimpleQuotedTokenParser(testString);
try {
    String tok;
    while ((tok = st.nextToken()) != null)
        System.out.println(tok);
} catch (TokenParseException te) {
    System.out.println("Bad token Parse.");
}
</pre>
 * In the above example, can be replaced with extensions of QuotedTokenParser.
 *
 **/
public class SimpleQuotedTokenParser extends QuotedTokenParser {

	/** Should we skip the white space. */
	private boolean skipWhiteSpace;

	/** Array quote characters to use. */
	private char[] quotedChars;

	/**
    * String of characters used as delimiters for non-quoetd tokens;
    * default is " \t\n\r\f".
    */
	private String delims;

	/**
	 * Constructor.
	 *
	 * @param rawStr The raw string to parse.
	 */
	public SimpleQuotedTokenParser(String rawStr) {
		// Defaults: skip whitespace, ' and " as quotes, and whitespace as the only delimiters.
		this(rawStr, true, new char[]{'\'', '\"'}, " \t\n\r\f");
    }

	/**
	 * Constructor.
	 *
	 * @param rawStr The raw string to parse.
	 * @param delims A list of characters that are to be treated as delimiters if present
    *            in non-quoted tokens.
	 */
	public SimpleQuotedTokenParser(String rawStr, String delims) {
		// Whitespace still delimits here, because skipWhiteSpace is true and isDelim also checks
		// Character.isWhitespace.
		this(rawStr, true, new char[]{'\'', '\"'}, delims);
    }

	/**
	 * Constructor.
	 *
	 * @param rawStr The raw string to parse.
	 * @param skipWhiteSpace Boolean skip white space not surrounded by quotes.
	 * @param quotChars The quote characters.
	 * @param delims A list of characters that are to be treated as delimiters if present
    *            in non-quoted tokens. Must include \n and \r if this is not taken care of
    *            by {@code skipWhiteSpace}.
	 */
	public SimpleQuotedTokenParser(String rawStr, boolean skipWhiteSpace, char[] quotChars, String delims) {
        super(rawStr, skipWhiteSpace, quotChars);
		this.skipWhiteSpace = skipWhiteSpace;
		// tokenize scans this array linearly to decide whether to hand the token back to the
		// quoted path in nextToken.
		this.quotedChars = quotChars;
		this.delims = delims;
    }

	/**
	 * Constructor.
	 *
	 * @param rawStr The raw string to parse.
	 * @param quotChars The quote characters.
	 */
	public SimpleQuotedTokenParser(String rawStr, char[] quotChars) {
		this(rawStr, true, quotChars, " \t\n\r\f");
    }

	/**
 	 * Returns true if the character is a delimiter, or if it is whitespace
 	 * and whitespace is skipped.
	 */
	private boolean isDelim(char ch) {
        // With skipWhiteSpace, every Character.isWhitespace character delimits, not just those
        // listed in delims.
        return (delims.indexOf(ch) != -1) || (skipWhiteSpace && Character.isWhitespace(ch));
    }

	/**
	 * Called by the parent token parser to parse the next non-quoted token,
	 * up to the next delimiter.
	 */
	protected String tokenize() throws TokenParseException, TokenRetryException {
		// First skip any delimeters.
		while ((anchor < rawStr.length()) && isDelim(rawStr.charAt(anchor)))
			anchor++;

		// If we are at the end of the string, there are no more tokens to parse, so return null.
		if (anchor >= rawStr.length())
			return null;

		// If the first character is a quote character, QuotedTokenParser will handle it.
		for (int qchIdx = 0; qchIdx < quotedChars.length; qchIdx++)
			if (quotedChars[qchIdx] == rawStr.charAt(anchor))
				throw new TokenRetryException();

		// not quoted now...add until a delim or the string expires
		int idx = anchor;
		// Quote characters inside an unquoted token are kept literally. Example: ab'c is one
		// token.
		while (idx < rawStr.length() && !isDelim(rawStr.charAt(idx)))
			idx++;

		// idx holds the end of the token
		String returnToken = rawStr.substring(anchor, idx);
		// Trailing delimiters are consumed too. Example: " a , b " with "," yields [a][b].
		anchor = idx;

		// skip any delimiters
		while ((anchor < rawStr.length()) && isDelim(rawStr.charAt(anchor)))
			anchor++;
		return returnToken;
	}

	public static void main(String args[]) {
		test("", null);
		test(" ", null);
		test("abc", null);
		test("a b c", null);
		test(" a  b  c ", null);
		test("'abc'", null);
		test("'a b c'", null);
		test("'a''b''c'", null);
		test("'a' 'b' 'c'", null);
		test(" 'a'  'b'  'c' ", null);

		test("", ",");
		test(" ", ",");
		test("abc", ",");
		test("a b c", ",");
		test("a,b,c", ",");
		test(" a , b , c ", ",");
		test(" , a , b , c , ", ",");
		test("'abc'", ",");
		test("'a','b','c'", ",");
		test("'a' , 'b' , 'c'", ",");
	}

	/**
	 * Prints each token in brackets on one line. Empty or whitespace-only input prints an empty
	 * line, and exceptions are printed, not rethrown.
	 */
	private static void test(String str, String delim) {
		try {
			QuotedTokenParser st = (delim == null) ? new SimpleQuotedTokenParser(str) : new SimpleQuotedTokenParser(str, delim);
			String tok;
			while ((tok = st.nextToken()) != null)
				System.out.print("[" + tok + "]");
			System.out.println("");
		} catch (Exception e) {
            e.printStackTrace();
		}
	}
}
