package telvabex.plugins.shared.rest.serialization;

import java.util.Date;

/**
 * NotSet gives us convenient placeholder values for fields that are not set yet.
 * Values can be tested with isTrue() to determine if they are in fact NotSet.
 */
public class NotSet
{
	/**
	 * Each constant is a distinct instance, and isTrue compares by identity, so an equal value
	 * such as another "Not Set" string is not a placeholder.
	 */
	public static final String String = new String("Not Set");
	public static final Long Long = new Long(207537);
	public static final Integer Integer = new Integer(207537);
	public static final Boolean Boolean = new Boolean(false);
	public static final Date Date = new Date(0);
	public static final byte[] Binary = { 0 };
	
	/**
	 * Fields holding one of these marker instances are left out of serialised output.
	 */
	public static boolean isTrue(Object val)
	{
		return val == String || val == Long || val == Integer || val == Boolean || val == Date || val == Binary; 
	}
}
