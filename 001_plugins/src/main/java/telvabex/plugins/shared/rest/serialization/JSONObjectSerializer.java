package telvabex.plugins.shared.rest.serialization;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

public class JSONObjectSerializer
{
	/**
	 * Serialise object to JSON
	 * @param obj object to serialise
	 * @return either a literal value (i.e. Integer, String, etc), a JSONArray or a JSONObject
	 */
	public static Object serialise(Object obj)
	{
		return serialiseValue(obj);
	}
	
	/**
	 * Serialise object to JSON
	 * @param obj object to serialise
	 * @return a JSONObject 
	 */
	public static JSONObject serialiseAsJSONObject(Object obj)
	{
		return (JSONObject)serialiseValue(obj);
	}
	
	/**
	 * Serialise object to JSON
	 * @param obj object to serialise (must be a collection or an array)
	 * @return a JSONArray
	 */
	public static JSONArray serialiseAsJSONArray(Object obj)
	{
		return (JSONArray)serialiseValue(obj);
	}
	
	/**
	 * Check order matters: maps and collections come before the java.lang pass-through, and
	 * JSONSerializable comes before reflective field capture.
	 */
	private static Object serialiseValue(Object value)
	{
		if (value == null)
			return null;
		
		Class<? extends Object> valueType = value.getClass();

		if (value instanceof Map<?,?>) {

			return serialiseMap((Map<?,?>)value);
			
		} else if (value instanceof Collection<?>) {

			return serialiseArray(((Collection<?>)value).toArray());
						
		} else if (valueType.isArray()) {

			return serialiseArray(value);

		} else if (value instanceof Date) {
			
			return value;
			
		} else if (value instanceof JSONSerializable) {

			return ((JSONSerializable)value).serializeToJSON();

		} else if (valueType.getName().startsWith("java.lang.")) {

			return value;
			
		} else {
			
			return serialiseObject(value); 
		}
	}

	private static JSONObject serialiseMap(Map<?, ?> map)
	{
		JSONObject jsonObject = new JSONObject();

		Iterator<?> memberIterator;
		
		// Iterating by member names keeps a JSONObject's insertion order in the output.
		if (map instanceof JSONObject) {
			memberIterator = ((JSONObject)map).getMemberNameIterator();
		} else {
			memberIterator = map.keySet().iterator();
		}
		
		while (memberIterator.hasNext()) {
			// Keys become strings; the value is looked up by the key itself.
			Object key = memberIterator.next();
			jsonObject.put(key.toString(), serialiseValue(map.get(key)));
		}
		
		return jsonObject;
	}
	
	private static JSONObject serialiseObject(Object object)
	{
		JSONObject jsonObject = new JSONObject();
		
		Class<? extends Object> c = object.getClass();
		
		Field[] fields = c.getFields();
		
		for (Field field : fields) {
			
			// Static fields are skipped.
			if (!(Modifier.isStatic(field.getModifiers()))) {
				try {
					
					String fieldName = field.getName();
					
					Object value = field.get(object);				
	
					DoNotSerializeIfNull ignoreIfNull = field.getAnnotation(DoNotSerializeIfNull.class);
					DoNotSerialize ignoreAlways = field.getAnnotation(DoNotSerialize.class);
						
					// DoNotSerialize always drops the field; DoNotSerializeIfNull drops it only
					// when it is null.
					if (ignoreAlways == null && (ignoreIfNull == null || value != null)) 
					{
						// On the other hand, if object is not set, we really need to do nothing.
						// The following forces us to check then serialise
						if (!(NotSet.isTrue(value))) 
							jsonObject.put(fieldName, serialiseValue(value));
					}
						
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
			}
		}
		
		return jsonObject;
	}
	
	private static JSONArray serialiseArray(Object array)
	{
		JSONArray jsonArray = new JSONArray();

		int len = Array.getLength(array);
		
		for (int i=0; i<len; ++i) {
			Object value = Array.get(array, i);
			jsonArray.add(serialiseValue(value));
		}

		return jsonArray;
	}
}
