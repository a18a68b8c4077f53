/*
 * Copies values from a JSONObject onto the public fields of target, matching each key to a field
 * name exactly, and returns that same target. Keys that are absent leave their fields untouched,
 * and an explicit null is written as null. Other values are assigned directly when the type fits,
 * or converted according to the field's type.
 */
package telvabex.plugins.shared.rest.serialization;

import java.lang.reflect.Field;
import java.util.Date;

import telvabex.plugins.shared.util.Timecode;

/**
 * Populates the public fields of an object from a JSONObject
 */
public class JSONObjectDeserializer
{
	public static <T> T deserialize(JSONObject jsonObject, T target) throws Exception
	{
		// getFields returns only public fields, inherited ones included, so non-public fields are
		// never set.
		Field[] targetFields = target.getClass().getFields();
		
		for (int i=0; i<targetFields.length; ++i) {
			Field field = targetFields[i];
			
			String fieldName = field.getName();
			
			if (jsonObject.containsKey(fieldName)) {
				Object value = jsonObject.get(fieldName);

				if (value != null) {
					Class<?> fieldType = field.getType();
					
					// Assignable values are stored as they are, so a nested JSONObject can go
					// straight into a field typed JSONObject or Map.
					if (fieldType.isAssignableFrom(value.getClass())) {
						
						field.set(target, value);
						
					} else if (fieldType.equals(Integer.class) || fieldType.equals(int.class)) {
						
						// A Long is narrowed with intValue; any other value is parsed from its
						// text, so text with a decimal point throws NumberFormatException.
						if (value instanceof Long)
							field.set(target, ((Long)value).intValue());
						else
							field.set(target, Integer.parseInt(value.toString()));

					} else if (fieldType.equals(Long.class) || fieldType.equals(long.class)) {
						
						field.set(target, Long.parseLong(value.toString()));

					} else if (fieldType.equals(Double.class) || fieldType.equals(double.class)) {
						
						field.set(target, Double.parseDouble(value.toString()));

					} else if (fieldType.equals(Float.class) || fieldType.equals(float.class)) {
						
						field.set(target, Float.parseFloat(value.toString()));

					} else if (fieldType.equals(Boolean.class)) {
						
						field.set(target, Boolean.parseBoolean(value.toString()));

					} else if (fieldType.equals(Date.class)) {
						
						// The value's text is read as milliseconds since the epoch.
						field.set(target, new Date(Long.parseLong(value.toString())));

					} else if (fieldType.equals(Timecode.class)) {
						
						// The value must be a JSONObject. secs is used before frm, fmt is unboxed
						// in either case, and when neither is present the field is left unchanged.
						JSONObject jsonTimecode = (JSONObject)value;
						Integer fmt = jsonTimecode.getInteger("fmt");
						Integer frm = jsonTimecode.getInteger("frm");
						Double secs = jsonTimecode.getDouble("secs");

						if (secs != null)
							field.set(target, Timecode.fromRemote(secs.doubleValue(), fmt.shortValue()));
						else if (frm != null)
							field.set(target, Timecode.fromRemote(frm.intValue(), fmt.shortValue()));
						
					} else {
						
						// When all else fails, just assign the value...
						field.set(target, value);
					}
				} else
					// JSON contains an explicit null value
					field.set(target, null);
			}
		}
		
		return target;
	}

}
