package com.dallenix.util.string;

import java.util.NoSuchElementException;

/**
 * This class provides a string parser similar to 
 * <code>StringTokenizer</code>, that parses by
 * generating a series of substrings each terminated by
 * a single separator character. 
 * <code>StringSplitter</code> can also be used for
 * parsing integers and long integers each separated
 * by an arbitrary set of separator characters.
 *
 * @see           KeyParser
 * @see           StringUtils
 */
public class StringSplitter {
    private String s;
    private final String seps;
    private boolean finishedParsing;

    /**
     * Creates a parser that allows each occurrence of any
     * separator character to terminate a token.  An empty String
     * will be returned as a token if two or more separators occur
     * in a row (e.g. with seps=<tt>"/"</tt> and <tt>"a/b//c"</tt>,
     * there is an empty token between the 2 separators).
     * This differs from <code>StringTokenizer</code>,
     * which would yield the same tokens for the strings <code>"a/b"</code>
     * and <code>"a/////b"</code>
     * with seps=<code>"/"</code>.
     *
     * @param input the string to be parsed.
     * @param seps the separator characters for splitting out tokens.
     */
    public StringSplitter(String input, String seps) {
	// cdr() returns this remainder, so it shrinks with each token and is "" after the last one.
	s = input;
	this.seps = seps;
	finishedParsing = false;
    }

    /**
     * Returns the as-yet-unparsed part of the input string, i.e. the input
     * string without the tokens extracted by prior calls to
     * <code>nextToken()</code> and their separators.
     * @return a substring of the input string.
     */
    public String cdr() {
	return s;
    }
   
    /**
     * Returns a boolean indicating whether the object has parsed its last token.
     */
    public boolean isDone() {
	return finishedParsing;
    }

    /**
     * Prints "", "hi", "", "a", "bb", "c", "dd", "". Leading, doubled and trailing spaces each
     * yield an empty token.
     */
    public static void main(String[] args) {
	StringSplitter stok =
	    new StringSplitter(" hi  a bb c dd ", " ");
	int i =0;
	while (! stok.isDone()) {
	    String k = stok.nextToken();
	    System.out.println("\""+k+"\"");
	}
    }

    /**
     * Returns the next token from this StringSplitter, or null
     * if the parsing is finished.
     * @return the next token from this string parser.
     */
    public String next() {
	// Maps exhaustion to null. Tokens themselves are never null, so null always means parsing is
	// done.
	try {
	    return nextToken();
	}
	catch (NoSuchElementException e) {
	    return null;
	}
    }

    /**
     * Returns the next 4-byte signed int field from this StringSplitter.

     * @exception NumberFormatException if the next token is not a signed decimal
     * integer instance.
     * @exception NoSuchElementException if parsing is finished
     * @return the next token's value parsed as a signed decimal integer.
     */
    public int nextInteger() throws NoSuchElementException {
	// An empty token, as between two adjacent separators, throws NumberFormatException.
	return Integer.parseInt(nextToken());
    }

    /**
     * Returns the next 8-byte signed longint field from this StringSplitter.

     * @exception NumberFormatException if the next token is not a signed decimal
     * long integer instance.
     * @exception NoSuchElementException if parsing is finished
     * @return the next token's value parsed as a signed decimal long integer.
     */
    public long nextLong() throws NoSuchElementException {
	return Long.parseLong(nextToken());
    }

    /**
     * Returns the next token from this StringSplitter.

     * @exception NoSuchElementException if parsing is finished.
     * @return the next token from this string parser.
     */
    public String nextToken() throws NoSuchElementException {
	// Cuts at the first separator and drops only that one character, so "a/b/" gives "a", "b" and
	// then "". The text after the last separator is always returned as a final token, even when
	// empty, so an empty input still yields one "".
	if (finishedParsing)
	    throw new NoSuchElementException();
	else {
	    for (int i = 0; i < s.length(); i++) {
		if (seps.indexOf(s.charAt(i)) != -1) {
		    String tok = s.substring(0, i);
		    s = s.substring(i+1);
		    return tok;
		}
	    }
	    String tok = s;
	    s = "";
	    finishedParsing = true;
	    return tok;
	}
    }


}
