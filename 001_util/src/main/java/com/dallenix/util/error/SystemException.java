package com.dallenix.util.error;

/* ---------------------------------------------------------------------- 
 *	Project:	Dallenix
 *	Class:		com.dallenix.util.error.SystemException
 * ---------------------------------------------------------------------- */
/** The SystemException class.
 * <br />&nbsp;<br />
 *  This class is used to distinguish internal system exceptions from other
 *  exceptions.
 *<br />&nbsp;<br />
 * 
 * <p>Parameterization of the exception is facilitated through the use of exception
 *    types and parameters.  The proper techniques to use are exemplified in the
 *    following code snippet:
 * <pre>
 * <br />&nbsp;<br />
 *    static final int FOO_EX5 = -431;
 *    ...
 *    
 *    String param  = strColl.car();
 *
 *    ...
 * 
 *    throw new SystemException(FOO_EX5,param,"{need new stamp}","","","","");
 * <br />&nbsp;<br />
 * </pre>
 * In the handler of this exception, look for the message number FOO_EX5.  The "{need new stamp}"
 * parameter will have the value of processed string.  The remaining param5
 * will have an empty string.
 * <br />&nbsp;<br />
 * 
 * <p>Note that the parameters are not interpreted in any way.  They are simply
 * for passing info to the users of this class.
 * <br />&nbsp;<br />
 * 
 * 
 **/


public class SystemException extends Exception
{
	
	/* type of exception */
	protected int type;
	protected String param1;
	protected String param2;
	protected String param3;
	protected String param4;
	protected String param5;

	/**
	 * Type stored by the no-argument and message-only constructors, which take no type.
	 */
	public static final int NO_TYPE_SPECIFIED = -1;

	/**
	 * Creates a new SystemException.
	 */
	public SystemException()
	{
		super();
		this.type = NO_TYPE_SPECIFIED;
		this.param1 = "";
		this.param2 = "";
		this.param3 = "";
		this.param4 = "";
		this.param5 = "";
	}

	/**
	 * This constructor should be used internally. The type field should
	 * be set to a static final int value.
	 * This value will be used to lookup the appropriate standard message.
	 *
	 * @param type the static final int representing this exception type
	 */
	public SystemException(int type)
	{
		// The message is "type=" followed by the number. For example, type -431 gives "type=-431".
		super("type="+type);
		this.type = type;
		this.param1 = "";
		this.param2 = "";
		this.param3 = "";
		this.param4 = "";
		this.param5 = "";
	}

	/**
	 * This constructor should be used internally. The type field should
	 * be set to a static final int value.
	 * This value will be used to lookup the appropriate standard message.
	 * <br />&nbsp;<br />
	 * The message passed to this constructor will be the full message text.
	 *
	 * @param type the static final int representing this exception type
	 * @param message the message text for this exception.
	 */
	public SystemException(int type, String message)
	{
		// The text follows a colon. For example, type -431 and "disk full" give "type=-431:disk
		// full". A null message is appended as the word "null".
		super("type="+type+":"+message);
		this.type = type;
		this.param1 = "";
		this.param2 = "";
		this.param3 = "";
		this.param4 = "";
		this.param5 = "";
	}

	/**
	 * This constructor should be used internally. The type field should
	 * be set to a static final int value;
	 * This value will be used to lookup the appropriate standard message
	 * and cannot have a formatted message.
	 * <br />&nbsp;<br />
	 * <p>The original params are the params used in the original exception.  These are generally used for
	 * nesting exceptions.  The constructors that aren't defined with original exception are for the cases 
	 * when we don't have an orig exception.
	 * <br />&nbsp;<br />
	 * <p>The params that aren't defined with an orig exception, but only with parameters
	 * can be used by the developer to set the actual exception parameters.  The developer 
	 * can use these params when defining an error message and adding on actual params to be substituted
	 * in or to note to which "parent" exception, the orig exception belongs to.
	 * 
	 * <br />&nbsp;<br />
	 * The message passed to this constructor will be the full message text.
	 *
	 * @param type the static final int representing this exception type
	 * @param origParam1 the param1 parameter from the orig exception being passed in
	 * @param origParam2 the param2 parameter from the orig exception being passed in
	 * @param origParam3 the param3 parameter from the orig exception being passed in
	 * @param origParam4 the param4 parameter from the orig exception being passed in
	 * @param origParam5 the param5 parameter from the orig exception being passed in
	 */
	public SystemException(int type, String origParam1, String origParam2, String origParam3,
						   String origParam4, String origParam5)
	{
		// Only params that are non-null and non-empty appear, and each keeps its own position
		// number. For example, type -431 with params "", "b", "", "", "" gives
		// "type=-431;param2={b}".
		super("type="+type+
			  ((origParam1 != null && origParam1.length() > 0) ? (";param1={"+origParam1+"}"):"") +
			  ((origParam2 != null && origParam2.length() > 0) ? (";param2={"+origParam2+"}"):"") +
			  ((origParam3 != null && origParam3.length() > 0) ? (";param3={"+origParam3+"}"):"") +
			  ((origParam4 != null && origParam4.length() > 0) ? (";param4={"+origParam4+"}"):"") +
			  ((origParam5 != null && origParam5.length() > 0) ? (";param5={"+origParam5+"}"):"") 
			  );
		this.type = type;
		// Params are stored exactly as passed, null included, whereas the other constructors store
		// "". The getters can therefore return null here; getParamObjArray does not.
		this.param1 = origParam1;
		this.param2 = origParam2;
		this.param3 = origParam3;
		this.param4 = origParam4;
		this.param5 = origParam5;
	}


	/**
	 * This constructor should be used internally. The type field should
	 * be set to a static final int value;
	 * This value will be used to lookup the appropriate standard message
	 * and cannot have a formatted message.
	 * <br />&nbsp;<br />
	 * <p>The original params are the params used in the original exception.  These are generally used for
	 * nesting exceptions.  The constructors that aren't defined with original exception are for the cases 
	 * when we don't have an orig exception.
	 * <br />&nbsp;<br />
	 * <p>The params that aren't defined with an orig exception, but only with parameters
	 * can be used by the developer to set the actual exception parameters.  The developer 
	 * can use these params when defining an error message and adding on actual params to be substituted
	 * in or to note to which "parent" exception, the orig exception belongs to.
	 * <br />&nbsp;<br />
	 * The message passed to this constructor will be the full message text.
	 *
	 * @param type the static final int representing this exception type
	 * @param origParam1 the param1 parameter from the orig exception being passed in
	 * @param origParam2 the param2 parameter from the orig exception being passed in
	 * @param origParam3 the param3 parameter from the orig exception being passed in
	 * @param origParam4 the param4 parameter from the orig exception being passed in
	 * @param origParam5 the param5 parameter from the orig exception being passed in
	 * @param message the message text for this exception.
	 */
	public SystemException(int type, String origParam1, String origParam2, String origParam3,
								String origParam4, String origParam5, String message)
	{
		// Same format as the five-param constructor, with ":" and the message appended. For
		// example, type -431, param1 "a" and message "x" give "type=-431;param1={a}:x".
		super("type="+type+
			  ((origParam1 != null && origParam1.length() > 0) ? (";param1={"+origParam1+"}"):"") +
			  ((origParam2 != null && origParam2.length() > 0) ? (";param2={"+origParam2+"}"):"") +
			  ((origParam3 != null && origParam3.length() > 0) ? (";param3={"+origParam3+"}"):"") +
			  ((origParam4 != null && origParam4.length() > 0) ? (";param4={"+origParam4+"}"):"") +
			  ((origParam5 != null && origParam5.length() > 0) ? (";param5={"+origParam5+"}"):"") 
			  + ":" + message
			  );
		this.type = type;
		this.param1 = origParam1;
		this.param2 = origParam2;
		this.param3 = origParam3;
		this.param4 = origParam4;
		this.param5 = origParam5;
	}


	/**
	 * This constructor is here just to keep the class happy.
	 * It has no meaning since a type is necessary for all
	 * internal exceptions.
	 *
	 * @param message the message for this exception.
	 */
	public SystemException(String message)
	{
		// The message is used as given, without the "type=" prefix, and the type stays
		// NO_TYPE_SPECIFIED.
		super(message);
		this.type = NO_TYPE_SPECIFIED;
		this.param1 = "";
		this.param2 = "";
		this.param3 = "";
		this.param4 = "";
		this.param5 = "";
	}

	/**
	 * Returns the same field as getType().
	 */
	public int getExceptType() { return type; }
	public String getParam1() { return param1; }
	public String getParam2() { return param2; }
	public String getParam3() { return param3; }
	public String getParam4() { return param4; }
	public String getParam5() { return param5; }

	/**
	 * Get the parameters in a handy Object[] array:
	 * <br />&nbsp;<br />
	 * { param1, param2, param3, param4, param5 }
	 **/
	public Object[] getParamObjArray()
	{
		// Always holds five entries, in the order param1 to param5, and replaces any null param
		// with "". Callers therefore never see a null entry.
		Object ret[] = new Object[5];

		ret[0] = param1 != null ? param1 : ""; 
		ret[1] = param2 != null ? param2 : ""; 
		ret[2] = param3 != null ? param3 : ""; 
		ret[3] = param4 != null ? param4 : ""; 
		ret[4] = param5 != null ? param5 : ""; 

		return ret;
	}

	/**
	 * Same value as getExceptType().
	 */
	public int getType() { return type; }

}
