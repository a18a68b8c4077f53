/*
 * List of JSON values with constructors that build from arrays and with converters to typed
 * arrays; toString renders the list as JSON through JSONSerializer.
 */
package telvabex.plugins.shared.rest.serialization;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

/**
 * JSONArray.java
 *
 * extend the ArrayList class to provide some useful methods of working with JSON
 *
 */
public class JSONArray extends ArrayList<Object>
{
	private static final long serialVersionUID = 1L;

	public JSONArray()
	{
	}
	
	public JSONArray(String[] stringValues)
	{
		for (String stringValue: stringValues)
			add(stringValue);
	}
	
	/**
	 * Nested maps, collections and arrays are converted recursively; a null element stays null.
	 */
	public JSONArray(Object[] values)
	{
		for (Object value : values)
		{
			if (value instanceof Map<?, ?>)
				value = new JSONObject( (Map<?, ?>) value);
			else if (value instanceof Collection<?>)
				value = new JSONArray( ((Collection<?>) value).toArray() );
			else if (value != null && value.getClass().isArray())
				value = new JSONArray( (Object[]) value );
			
			add(value);
		}
	}

	public String[] toStringArray()
	{
		// Throws ArrayStoreException if any element is not a String; null elements stay null.
		return toArray(new String[size()]);
	}
	
	public int[] toIntArray()
	{
		int[] intArray = new int[size()];
		for (int i = 0; i < size(); i++)
			intArray[i] = Integer.parseInt(get(i).toString());
		return intArray;
	}

	public JSONObject[] toJSONObjectArray()
	{
		JSONObject[] jsonObjectArray = new JSONObject[size()];
		// A non-null element that is not a JSONObject fails the cast with ClassCastException.
		for (int i = 0; i < size(); i++)
			jsonObjectArray[i] = (JSONObject) get(i);
		return jsonObjectArray;
	}

	public JSONObject getJsonObject(int i)
	{
		return (JSONObject) get(i);
	}

	@Override
	public String toString()
	{
		return JSONSerializer.serialise(this, true);
	}
}
