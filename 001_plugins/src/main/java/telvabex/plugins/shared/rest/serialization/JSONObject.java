/*
 * Stores JSON object members as a Map whose values are literals, nested JSONObjects or JSONArrays,
 * and keeps a separate list of the order in which names were first added. The map-building
 * constructor converts nested maps, collections and arrays, so the typed getters can later find
 * JSONObject and JSONArray values. Typed getters read the raw value and coerce it, either from a
 * Number type or by parsing its text. When a member is missing or null they return null or a
 * caller default, and each getter makes that choice its own way. Serialisation of a member or of
 * the whole object is delegated to JSONSerializer.
 */
package telvabex.plugins.shared.rest.serialization;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class JSONObject implements Map<String, Object>
{
	/**
	 * Holds the values and serves every name lookup, so keySet, values and entrySet follow HashMap
	 * order, not insertion order.
	 */
	private Map<String, Object> members = new HashMap<String, Object>();
	/**
	 * Insertion order of names, each listed once; put, remove and clear keep it in step with
	 * members, and getMemberNames, getMemberNameIterator and orderedValues read it.
	 */
	private List<String> memberNames = new ArrayList<String>();
	
	public JSONObject()
	{}

	/**
	 * Copies entries in the source map's iteration order and converts them recursively: a nested
	 * Map becomes a JSONObject, a Collection or array becomes a JSONArray, and other values, null
	 * included, are stored unchanged. Keys become names through toString.
	 */
	public JSONObject(Map<?, ?> map)
	{
		// Build map from given map
		for (Map.Entry<?, ?> entry : map.entrySet()) {
			Object value = entry.getValue();
			
			if (value instanceof Map)
				value = new JSONObject((Map<String, Object>)value);
			
			else if (value instanceof Collection)
				value = new JSONArray(((Collection<?>)value).toArray());
			
			else if (value != null && value.getClass().isArray())
				value = new JSONArray((Object[])value);
			
			put(entry.getKey().toString(), value);
		}
	}
	
	/**
	 * Copies both collections into unmodifiable wrappers, so later changes to the source are not
	 * seen. Put, remove or clear on the copy throw UnsupportedOperationException from the wrapped
	 * collections. Nested values are shared, not copied.
	 */
	public static JSONObject unmodifiable(JSONObject jsonObject)
	{
		JSONObject immutableJsonObject = new JSONObject();
		immutableJsonObject.members = Collections.unmodifiableMap(new HashMap<String, Object>(jsonObject.members));
		immutableJsonObject.memberNames = Collections.unmodifiableList(new ArrayList<String>(jsonObject.memberNames));
		return immutableJsonObject; 
	}

	@Override
	public Object put(String name, Object value)
	{
		// Only a new name is appended, so re-putting a name keeps its first position: put a, put
		// b, put a gives names [a, b].
		if (!members.containsKey(name))
			memberNames.add(name);
		
		return members.put(name, value);
	}
	
	@Override
	public Object get(Object key)
	{
		return members.get(key);
	}
	
	public String[] getMemberNames()
	{
		return memberNames.toArray(new String[memberNames.size()]);
	}
	
	public Iterator<String> getMemberNameIterator()
	{
		return memberNames.iterator();
	}

	public List<Object> orderedValues()
	{
		List<Object> orderedValues = new ArrayList<Object>();
		
		for (String memberName : memberNames)
			orderedValues.add(members.get(memberName));
		
		return orderedValues;
	}
	
	public String getString(String memberName) 
	{
		return getString(memberName, null);
	}
	
	/**
	 * A present member with a null value returns null rather than defaultValue; only an absent
	 * name falls back to the default.
	 */
	public String getString(String memberName, String defaultValue) 
	{
		if (members.containsKey(memberName)) {
			Object value = members.get(memberName);
			return value != null ? value.toString() : null;
		}

		else
			return defaultValue;
	}
	
	public String getMandatoryString(String memberName) throws Exception
	{
		String s = getString(memberName, null);
		
		// Throws both for an absent name and for a member whose value is null.
		if (s == null)
			throw new Exception("Property '" + memberName + "' - not found");
		
		return s;
	}
	/**
	 * Returns null for an absent or null member; an empty or non-numeric string makes parseInt in
	 * toInt throw NumberFormatException.
	 */
	public Integer getInteger(String memberName)
	{
		if (members.containsKey(memberName)) {
			
			Object value = members.get(memberName);

			if (value != null)
				return toInt(value);
			else
				return null;
		}
		else
			return null;
	}

	/**
	 * As with getString, defaultValue applies only to an absent name; a present null still gives
	 * null.
	 */
	public Integer getInteger(String memberName, Integer defaultValue)
	{
		if (members.containsKey(memberName)) {
			
			Object value = members.get(memberName);

			return value != null ? toInt(value) : null;
		}
		else
			return defaultValue;
	}
	
	public int getInt(String memberName, int defaultValue)
	{
		if (members.containsKey(memberName)) {
			
			Object value = members.get(memberName);

			// Unlike getInteger, a null value or one with empty text gives defaultValue instead of
			// failing to parse.
			if (value != null && value.toString().length() > 0)
				return toInt(value);
			else
				return defaultValue;
		}
		else
			return defaultValue;
	}
	
	/**
	 * Throws IllegalArgumentException for an absent or null member; otherwise the value is unboxed
	 * to int.
	 */
	public int getMandatoryInteger(String memberName) throws Exception
	{
		Integer i = getInteger(memberName);
		
		if (i == null)
			throw new IllegalArgumentException("Property '" + memberName + "' - not found");
		
		return i;
	}
	
	public int getIntKey(String memberName, int defaultValue)
	{
		// getInteger returns defaultValue for an absent name, so -1 comes back only when the
		// member is present with a null value.
		Integer i = getInteger(memberName, defaultValue);
		
		return i != null ? i : -1;
	}
	
	/**
	 * The Long getters do not tell an absent name from a null value; both give null or the
	 * default.
	 */
	public Long getLong(String memberName) 
	{
		Object value = members.get(memberName);
		
		return value != null ? toLong(value) : null;	
	}

	public long getLong(String memberName, long defaultValue) 
	{
		Object value = members.get(memberName);
		
		return value != null ? toLong(value) : defaultValue;	
	}

	public Long getLong(String memberName, Long defaultValue) 
	{
		Object value = members.get(memberName);
		
		return value != null ? toLong(value) : defaultValue;	
	}

	/**
	 * Values other than Double are parsed from their text, so an Integer 3 gives 3.0 and
	 * non-numeric text throws NumberFormatException.
	 */
	public Double getDouble(String memberName) 
	{
		Object value = members.get(memberName);
		
		return value != null ? 
				(value instanceof Double) ? (Double)value : Double.parseDouble(value.toString()) 
				: null;	
	}

	public double getDouble(String memberName, double defaultValue) 
	{
		Object value = members.get(memberName);
		
		return value != null ? 
				(value instanceof Double) ? ((Double)value).doubleValue() : Double.parseDouble(value.toString()) 
				: defaultValue;	
	}
	
	/**
	 * Non-Boolean values go through Boolean.parseBoolean, which gives true only for the text true
	 * in any case; all other text gives false.
	 */
	public Boolean getBoolean(String memberName) 
	{
		Object value = members.get(memberName);
		
		return value != null ? 
				(value instanceof Boolean) ? (Boolean)value : Boolean.parseBoolean(value.toString()) 
				: null;	
	}
	
	public boolean getBoolean(String memberName, boolean defaultValue) 
	{
		Object value = members.get(memberName);
		
		return value != null ? 
				(value instanceof Boolean) ? ((Boolean)value).booleanValue() : Boolean.parseBoolean(value.toString()) 
				: defaultValue;	
	}

	/**
	 * Returns null when the member is absent, null or not a JSONArray; each element becomes its
	 * toString text, and null elements stay null.
	 */
	public String[] getStringArray(String memberName) 
	{
		JSONArray jsonArray = getJSONArray(memberName);
		
		if (jsonArray != null) {
			String[] stringArray = new String[jsonArray.size()];
			
			for (int i=0; i<stringArray.length; i++) {
				Object value = jsonArray.get(i);
				stringArray[i] = value != null ? value.toString() : null;
			}
			
			return stringArray;
		}
		else
			return null;
	}

	public List<String> getStringArrayList(String memberName)
	{
		JSONArray jsonArrayList = getJSONArray(memberName);
		
		if (jsonArrayList != null) {
			List<String> stringArray = new ArrayList<String>(jsonArrayList.size());
			
			for (Object value : jsonArrayList)
				stringArray.add(value != null ? value.toString() : null);

			return stringArray;
		}
		else
			return null;
	}

	
	/**
	 * Null elements stay 0 in the result because a new int array starts zeroed; other elements go
	 * through toInt.
	 */
	public int[] getIntArray(String memberName) 
	{
		JSONArray jsonArray = getJSONArray(memberName);
		
		if (jsonArray != null) {
			int[] intArray = new int[jsonArray.size()];
			
			for (int i=0; i<jsonArray.size(); i++) {
				Object arrayValue = jsonArray.get(i);
				
				if (arrayValue != null)
					intArray[i] = toInt(arrayValue);
			}
			
			return intArray;
		}
		else
			return null;
	}
	
	/**
	 * A value of any other type, such as a string holding array text, yields null rather than
	 * being parsed.
	 */
	public JSONArray getJSONArray(String memberName)
	{
		Object value = members.get(memberName);
		
		return value != null ? 
				(value instanceof JSONArray ? (JSONArray)value : null) 
				: null;	
	}
	
	public JSONObject getJSONObject(String memberName)
	{
		Object value = members.get(memberName);
		
		return value != null ? 
				(value instanceof JSONObject ? (JSONObject)value : null) 
				: null;	
	}
	
	public String getJSONLiteral(String memberName, String existingJsonLiteral)
	{
		return getJSONLiteral(memberName, existingJsonLiteral, false);
	}
	
	/**
	 * A serialisation failure is printed and existingJsonLiteral is returned, the same as for an
	 * absent or null member.
	 */
	public String getJSONLiteral(String memberName, String existingJsonLiteral, boolean formatted)
	{
		Object value = members.get(memberName);
		
		if (value != null) {
			try {
				return JSONSerializer.serialise(value, formatted);
			}
			catch (Exception e) {e.printStackTrace();}
		}
		
		return existingJsonLiteral;
	}

	public String getJSONLiteral(String memberName)
	{
		return getJSONLiteral(memberName, false);
	}

	/**
	 * Returns null for an absent or null member, or when serialisation throws.
	 */
	public String getJSONLiteral(String memberName, boolean formatted)
	{
		Object value = members.get(memberName);
		
		if (value != null) {
			try {
				return JSONSerializer.serialise(value, formatted);
			}
			catch (Exception e) {e.printStackTrace();}
		}
		
		return null;
	}

	@Override
	public int size()
	{
		return members.size();
	}

	@Override
	public boolean isEmpty()
	{
		return members.isEmpty();
	}

	@Override
	public boolean containsKey(Object key)
	{
		return members.containsKey(key);
	}

	@Override
	public boolean containsValue(Object value)
	{
		return members.containsValue(value);
	}

	@Override
	public Object remove(Object key)
	{
		// List.remove(Object) drops the first name equal to key, keeping the order list in step
		// with members.
		memberNames.remove(key);
		return members.remove(key);
	}

	@Override
	public void putAll(Map<? extends String, ? extends Object> map)
	{
		for (Map.Entry<? extends String, ? extends Object> entry : map.entrySet())
			put(entry.getKey(), entry.getValue());
	}

	@Override
	public void clear()
	{
		memberNames.clear();
		members.clear();
	}

	@Override
	public Set<String> keySet()
	{
		return members.keySet();
	}

	@Override
	public Collection<Object> values()
	{
		return members.values();
	}

	@Override
	public Set<Map.Entry<String, Object>> entrySet()
	{
		return members.entrySet();
	}
	
	@Override
	public String toString()
	{
		// Produces formatted output by passing true to JSONSerializer.serialise.
		return JSONSerializer.serialise(this, true);
	}

	/**
	 * Numeric boxes are narrowed with intValue, which truncates fractions and keeps only the low
	 * 32 bits of a Long. Text is cut at the first dot before parsing, so 12.7 becomes 12 and -3.9
	 * becomes -3.
	 */
	private Integer toInt(Object value) 
	{
		if (value instanceof Integer)
			return ((Integer)value).intValue();
		else if (value instanceof Long)
			return ((Long)value).intValue();
		else if (value instanceof Double)
			return ((Double)value).intValue();
		else if (value instanceof Float)
			return ((Float)value).intValue();

		// Not a numeric type - assume a string is being converted
		String strValue = value.toString();
		
		int decimalPointIndex = strValue.indexOf(".");
		
		return Integer.parseInt(decimalPointIndex != -1 ? strValue.substring(0, decimalPointIndex) : strValue);
	}
	
	/**
	 * Follows the same rules as toInt but produces a long: text is cut at the first dot, so 42.9
	 * becomes 42.
	 */
	private Long toLong(Object value) 
	{
		if (value instanceof Long)
			return ((Long)value).longValue();
		else if (value instanceof Integer)
			return ((Integer)value).longValue();
		else if (value instanceof Double)
			return ((Double)value).longValue();
		else if (value instanceof Float)
			return ((Float)value).longValue();

		// Not a numeric type - assume a string is being converted
		String strValue = value.toString();
		
		int decimalPointIndex = strValue.indexOf(".");
		
		return Long.parseLong(decimalPointIndex != -1 ? strValue.substring(0, decimalPointIndex) : strValue);
	}
	
	
}
