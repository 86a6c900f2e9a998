package com.dallenix.util.string.qparser;

import java.util.Arrays;
import java.util.LinkedList;

/**
**
* Basic quoted token parser class.  This is a class and not an interface. Therefore,
* it declares instance variables and implements the pushback functionality of the machine.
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
 * In the above example, can be replaced with extensions of QuotedTokenParser other than
 * SimpleQuotedTokenParser.
 *
 **/
public abstract class QuotedTokenParser {

	/** Whitespace characters to skip, or null if whitespace is not skipped. */
	private final char[] whitespaceChars;

	/** Quote character(s) to use in the quoted string (e.g. "'" or {"'","\""}).
	  * Just a single character is used as a quote. */
	private final char[] quoteChars;

	/** Current index into the string. */
	protected int anchor;

	/** Character that started the last quoted token. {@code \u0000} if none found. */
	private char lastParsedQuoteChar;

	/** The entire string that we parse. */
	protected final String rawStr;

	// put a stack into the parser for pushback functionality.
	private final LinkedList tokenStack;

	/**
	 * Constructor of Super Class.
	 *
	 * @param rawStr The raw string to parse.
	 * @param skipWhiteSpace Boolean skip white space not surrounded by quotes.
	 * @param quotChars The quote characters.
	 */
	protected QuotedTokenParser(String rawStr, boolean skipWhiteSpace, char[] quotChars) {
		this.rawStr = rawStr;
		this.whitespaceChars = (skipWhiteSpace) ? new char[]{' ', '\t','\n','\r','\f'} : null;
		if (whitespaceChars != null)
			Arrays.sort(whitespaceChars);

		this.quoteChars = new char[quotChars.length];
		for (int i = 0; i < quotChars.length; i++)
			this.quoteChars[i] = quotChars[i];

		Arrays.sort(this.quoteChars);
		anchor = 0;
		lastParsedQuoteChar = '\u0000';
		tokenStack = new LinkedList();
	}

	/**
	 * Returns the character that started the quoted string sequence that returned
	 * as a result of the last nextToken() call, or
	 * {@code \u0000} if the last token was a non-quoted token.
	 */
	public char getLastParsedQuoteChar() { return lastParsedQuoteChar; }

    /**
     * Use this method to get the next token.
     *
     * @return Returns the next token, or null if none available.
     */
	public String nextToken()
	throws TokenParseException {

		// check if we have a pushed back token 1st
		if (tokenStack.size() > 0) {
			String rtn = (String)tokenStack.getFirst();
			tokenStack.removeFirst();
			return rtn;
		}

		String token = null;
		int qchIdx;

		boolean tryAgain;

		do {
			tryAgain = false;
			// reset the quote char
			lastParsedQuoteChar = '\u0000';

			// If we need to skip whitespace, do so...
			if (// ...whitespace is to be skipped...
				(whitespaceChars != null) && 
				// ...and the data left is not just whitespace..
				(anchor< rawStr.length())
		    )
			while ((anchor < rawStr.length()) && 
                  (Arrays.binarySearch(whitespaceChars, rawStr.charAt(anchor)) >= 0)
                  )
				anchor++;

			if (anchor >= rawStr.length()) {
				// if we're at the end of the string, return null
				return null;
			}

			qchIdx = Arrays.binarySearch(quoteChars, rawStr.charAt(anchor));

			// If the current character is a quote character, put the tokenized
			// string between quotes in "token"
			if (qchIdx >= 0) {
				// go ahead 1 because we already consumed 1 char
				int idx = anchor+1;
				while (idx < rawStr.length()) {
					if (rawStr.charAt(idx) == quoteChars[qchIdx])
						break;
					else if (rawStr.charAt(idx) == '\\') // skip possible escaped quote.
						idx++;
					idx++;
				}
				if (idx > rawStr.length())
					idx = rawStr.length();

                // idx holds the end of the token
                // remove the remaining backslashes from this token
				token = Backslashizer.removeEscapeBackslashes(rawStr.substring(anchor+1, idx), true);
                anchor = idx + 1;

                lastParsedQuoteChar = quoteChars[qchIdx];
			} else {
                // If not, put the tokenized string, up to the next delimiter, in "token"
                try {
                    token = tokenize();
                } catch (TokenRetryException tre) {
                    // tokenize() found a quote character: parse it as a quoted token.
                    tryAgain = true;
                }

            }
		} while (tryAgain);

		return token;
    }

	/**
	 * Parses the next non-quoted token starting at anchor. Throws a
	 * TokenRetryException if the token starts with a quote character.
	 */
	protected abstract String tokenize() throws TokenParseException, TokenRetryException;

	/**
 	 * Will push a token on the stack; it is returned by the next nextToken() call.
	 */
	public void pushToken(String str)
	throws TokenParseException {
		tokenStack.addFirst(str);
    }

} // end of class
