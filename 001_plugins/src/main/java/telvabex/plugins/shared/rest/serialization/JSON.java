/*
 * Static facade over JSONSerializer and JSONDeserializer, plus lookups that walk nested
 * JSONObjects along a dotted path. The typed getters all delegate to get, return null when get
 * finds nothing, and convert whatever value it does find.
 */
package telvabex.plugins.shared.rest.serialization;

public class JSON
{
	public static String stringify(Object obj)
	{
		return JSONSerializer.serialise(obj);
	}
	
	public static Object parse(String json) throws Exception
	{
		return JSONDeserializer.deserialise(json);
	}

	/**
	 * Splits the path at dots and brackets; bracketed keys may contain dots. For example,
	 * "a.b[c.d].e" looks up "a", then "b", then "c.d", then "e". An empty path returns null.
	 */
	public static Object get(JSONObject jsonObject, String dottedPath)
	{
		JSONObject container = jsonObject;
		Object value = null;
		
		for (int index = 0; index < dottedPath.length(); )
		{
			String identifier;
			
			if (dottedPath.charAt(index) == '[')			// handle explicity indexing using "foo[bar.baz]"
			{
				int closeBracketIndex = dottedPath.indexOf(']', index);		// allow . for these keys
				if (closeBracketIndex == -1)
					throw new RuntimeException("Expected ']'");
				
				identifier = dottedPath.substring(index + 1, closeBracketIndex);
				
				index = closeBracketIndex + 1;
			}
			else
			{
				int dotIndex = dottedPath.indexOf('.', index);
				int openBracketIndex = dottedPath.indexOf('[', index);
				
				int nextSeparatorIndex = Math.min(dotIndex != -1 ? dotIndex : dottedPath.length(),  
												  openBracketIndex != -1 ? openBracketIndex : dottedPath.length());

				identifier = dottedPath.substring(index, nextSeparatorIndex);
				
				index = nextSeparatorIndex;
			}
			
			if (index < dottedPath.length() && dottedPath.charAt(index) == '.')
				index++;
			
			value = container.get(identifier);
			
			// Only the last segment may be a non-object value. A missing key, or an array or
			// scalar met while path remains, ends the walk with null.
			if (value == null || (index < dottedPath.length() && !(value instanceof JSONObject)))
				return null;
			
			if (value instanceof JSONObject)
				container = (JSONObject) value;
		}
		
		return value;
	}

	public static String getAsString(JSONObject jsonObject, String dottedPath)
	{
		Object value = get(jsonObject, dottedPath);
		return value != null ? value.toString() : null;
	}
	
	public static JSONObject getAsJSONObject(JSONObject jsonObject, String dottedPath)
	{
		Object value = get(jsonObject, dottedPath);
		return value != null ? 
						(value instanceof JSONObject ? (JSONObject) value : null ) 
						: 
						null;
	}
	
	public static Integer getAsInteger(JSONObject jsonObject, String dottedPath)
	{
		Object value = get(jsonObject, dottedPath);
		// Non-Integer values are parsed from their text, so a Long 42 becomes "42" and then 42,
		// while a Double such as 3.5 gives "3.5" and throws NumberFormatException.
		return value != null ? (value instanceof Integer) ? (Integer) value : Integer.parseInt(value.toString()) : null;
	}
}
