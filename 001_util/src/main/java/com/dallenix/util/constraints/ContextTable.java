/*
 * Parses text such as "size:1,2;color:red" into a table from lower-cased names to Context objects
 * that hold each name's set of values, and looks them up by name. Parsing runs from the
 * four-argument constructor through addContext, which splits off the name, to addContextOfName,
 * which splits the value list.
 */
package com.dallenix.util.constraints;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class ContextTable 
{
  private Hashtable cTable;
  private String separator;
  private String listItemSeparator;
  private String nameListDelimiter;

  private static String DEFAULT_LIST_ITEM_SEPARATOR = ",";
  private static String DEFAULT_NAME_LIST_DELIMITER = ":";
  private static String DEFAULT_SEPARATOR = ";";
  
  public ContextTable(String contextTableStr)
  {
    this(contextTableStr,DEFAULT_SEPARATOR,DEFAULT_LIST_ITEM_SEPARATOR,DEFAULT_NAME_LIST_DELIMITER);
  }
  
  public ContextTable(String contextTableStr,String delimArray)
  {
    // The string must have at least three characters: entry separator, then list-item separator,
    // then name-list delimiter.
    this(contextTableStr,String.valueOf(delimArray.charAt(0)),String.valueOf(delimArray.charAt(1)),String.valueOf(delimArray.charAt(2)));
  }

  public ContextTable(String contextTableStr, String separator, String listItemSeparator,String nameListDelimiter)
  {
    this.separator = separator;
    this.listItemSeparator = listItemSeparator;
    this.nameListDelimiter = nameListDelimiter;
    cTable = new Hashtable();
    
    StringTokenizer contexts = new StringTokenizer(contextTableStr,this.separator);
    while(contexts.hasMoreTokens())
    {
      // Lower-casing the whole entry changes the values as well as the names.
      addContext(cTable,contexts.nextToken().toLowerCase(),this.nameListDelimiter,this.listItemSeparator);
    }
  }

  protected static void addContext(Hashtable cTable,String context,String nameListDelimiter,String listItemSeparator)
  {
    StringTokenizer tokenizer = new StringTokenizer(context,nameListDelimiter);
    
    // An entry without the name-list delimiter throws NoSuchElementException; text after a second
    // delimiter is ignored.
    addContextOfName(cTable,tokenizer.nextToken(),tokenizer.nextToken(),listItemSeparator);
  }

  protected static void addContextOfName(Hashtable cTable,String key,String valueList,String listItemSeparator)
  {
    HashSet values = new HashSet();
    StringTokenizer tokenizer = new StringTokenizer(valueList,listItemSeparator);
    while(tokenizer.hasMoreTokens())
    {
      values.add(tokenizer.nextToken());
    }
    // A repeated name replaces the earlier entry.
    cTable.put(key,new Context(key,values));
  }
  
  public Context getContext(String key)
  {
    // Unknown names give null.
    return (Context)cTable.get(key.toLowerCase());
  }
}
