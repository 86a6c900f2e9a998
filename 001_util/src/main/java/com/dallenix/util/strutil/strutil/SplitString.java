package com.dallenix.util.strutil.strutil;

import com.dallenix.util.string.StringSplitter;

import java.util.Vector;

/**
 * Splits a string at every occurrence of one separator character, keeping empty tokens, so
 * "a..b" has the three tokens "a", "" and "b".
 */
public class SplitString
{
	private Vector tokens = new Vector();

	public SplitString(String str, char sep)
	{
		StringSplitter splitter = new StringSplitter(str, String.valueOf(sep));
		while (!splitter.isDone())
			tokens.add(splitter.nextToken());
	}

	public int getNumberOfTokens()
	{
		return tokens.size();
	}

	/**
	 * @return the token at index, counted from 0
	 */
	public String getToken(int index)
	{
		return (String)tokens.get(index);
	}
}
