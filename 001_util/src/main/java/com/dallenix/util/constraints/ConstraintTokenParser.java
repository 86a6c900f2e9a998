/*
 * Splits a constraint string into identifiers, the operators =, <, <=, >, >=, ! and !=, and the
 * one-character separators & and +, using a small state machine over the inherited rawStr from
 * anchor. The starting state looks at a character without consuming it and picks the state that
 * then consumes it. The superclass is given the double and single quote characters.
 */
package com.dallenix.util.constraints;

import com.dallenix.util.string.qparser.QuotedTokenParser;
import com.dallenix.util.string.qparser.TokenParseException;
import com.dallenix.util.string.qparser.TokenRetryException;

public class ConstraintTokenParser extends QuotedTokenParser {

    public ConstraintTokenParser(String str){
	super(str, true, new char[] { '\"', '\'' });
    }
    
    /**
     * Only these six characters end an identifier. Spaces, digits, braces, commas and '|' all
     * count as identifier characters.
     */
    public static boolean isIdentifierChar(char c){
	return (c!='&')&&(c!='+')&&(c!='=')&&(c!='>')&&(c!='<')&&(c!='!');
    }
    
    protected String tokenize() throws TokenParseException, TokenRetryException { 
	String str = "";
	boolean tokenized = false;
	final int MARSHALL = 0;
	final int IDENTIFIER = 10;
	final int EQUALS = 20;
	final int LESS_THAN = 30;
	final int LESS_THAN_EQUALS = 31;
	final int GREATER_THAN = 40;
	final int GREATER_THAN_EQUALS = 41;
	final int NOT_EQUALS = 50;
	final int NOT_EQUALS_EQUALS = 51;


	int state = MARSHALL;

	// Works on a local copy of the position, which the finally block writes back so the next call
	// resumes there.
	int lanchor = anchor;
	try {
	    while (!(lanchor >= rawStr.length()) && !tokenized){
		char c = rawStr.charAt(lanchor); 
		switch(state){
		case MARSHALL:
		    if (isIdentifierChar(c)){
			state = IDENTIFIER;
		    }
		    else if (c == '='){
			state = EQUALS;
		    }
		    else if (c == '<') {
			state = LESS_THAN;
		    }
		    else if (c == '>') {
			state = GREATER_THAN;
		    }	
		    else if (c == '!') {
			state = NOT_EQUALS;
		    }	
		    else {
			++lanchor;
			str = rawStr.substring(anchor, lanchor);
			tokenized = true;
		    }
		    break;
		case IDENTIFIER:
		    if (isIdentifierChar(c)){
			++lanchor;
		    }
		    else {
			str = rawStr.substring(anchor, lanchor);
			tokenized = true;
		    }
		    break;
		case EQUALS:
		    ++lanchor;
		    str = rawStr.substring(anchor, lanchor);
		    tokenized = true;
		    break;
		// Each operator state consumes its first character, then takes a following '=' if present:
		// "a<=3" yields "a", "<=", "3", while "a<3" yields "a", "<", "3".
		case LESS_THAN:
		    state = LESS_THAN_EQUALS;
		    ++lanchor;
		    break;
		case LESS_THAN_EQUALS:
		    if (c == '='){
			++lanchor;
		    }
		    str = rawStr.substring(anchor, lanchor);
		    tokenized = true;
		    break;
		case GREATER_THAN:
		    state = GREATER_THAN_EQUALS;
		    ++lanchor;
		    break;
		case GREATER_THAN_EQUALS:
		    if (c == '='){
			++lanchor;
		    }
		    str = rawStr.substring(anchor, lanchor);
		    tokenized = true;
		    break;
		case NOT_EQUALS:
		    state = NOT_EQUALS_EQUALS;
		    ++lanchor;
		    break;
		case NOT_EQUALS_EQUALS:
		    if (c == '='){
			++lanchor;
		    }
		    str = rawStr.substring(anchor, lanchor);
		    tokenized = true;
		    break;
		default:
		    ++lanchor;
		    str = rawStr.substring(anchor, lanchor);
		    tokenized = true;
		    break;
		}
		
	    }
	    // The input ran out inside a token, so the rest of the string becomes the token, like the
	    // final "Linux" of "Pool=Linux". At the very end of the string this gives "".
	    if (!tokenized){
		lanchor = rawStr.length();
		str = rawStr.substring(anchor, lanchor);
	    }
	    return str;
	} 
	finally {
	    anchor = lanchor;
	}
    }
  
    
    /**
     * Prints each token of the first argument between arrows until nextToken returns null.
     */
    public static void main(String args[]){
        try {
            QuotedTokenParser tokenizer = new ConstraintTokenParser(args[0]); 
            String token;
            do  {
                token = tokenizer.nextToken();
                if (token != null){
                    System.out.println("token = ->"+token+"<-");
                }
            } while (token != null);
        }
        catch (Exception e){
            System.out.println("Exception "+e);
            e.printStackTrace();
        }
    }

}
