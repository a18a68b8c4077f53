package telvabex.plugins.shared.rest.serialization;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Writes JSON text, which JSON.parse reads back. Objects are first turned into JSONObject and
 * JSONArray trees by JSONObjectSerializer, which honours DoNotSerialize and NotSet.
 */
public class JSONSerializer
{
	public static String serialise(Object obj)
	{
		return serialise(obj, false);
	}

	/**
	 * @param formatted	put each member and element on a line of its own, indented by a tab a level
	 */
	public static String serialise(Object obj, boolean formatted)
	{
		StringBuilder sb = new StringBuilder();
		// A null newline means compact output. Formatted output starts from "\n", and each level
		// adds a tab.
		writeValue(sb, JSONObjectSerializer.serialise(obj), formatted ? "\n" : null);
		return sb.toString();
	}

	private static void writeValue(StringBuilder sb, Object value, String newline)
	{
		if (value == null)
			sb.append("null");
		else if (value instanceof Map<?, ?>)
			writeObject(sb, value instanceof JSONObject ? (JSONObject) value : JSONObjectSerializer.serialiseAsJSONObject(value), newline);
		else if (value instanceof List<?>)
			writeArray(sb, (List<?>) value, newline);
		else if (value instanceof Date)
			sb.append(((Date) value).getTime());
		else if (value instanceof Number || value instanceof Boolean)
			sb.append(value);
		else
			writeString(sb, value.toString());
	}

	private static void writeObject(StringBuilder sb, JSONObject jsonObject, String newline)
	{
		String inner = newline != null ? newline + "\t" : null;
		sb.append('{');
		String[] names = jsonObject.getMemberNames();
		for (int i = 0; i < names.length; i++)
		{
			sb.append(i > 0 ? "," : "").append(inner != null ? inner : "");
			writeString(sb, names[i]);
			sb.append(inner != null ? ": " : ":");
			writeValue(sb, jsonObject.get(names[i]), inner);
		}
		// An empty object stays "{}" even when formatted. writeArray does the same for "[]".
		sb.append(newline != null && names.length > 0 ? newline : "").append('}');
	}

	private static void writeArray(StringBuilder sb, List<?> list, String newline)
	{
		String inner = newline != null ? newline + "\t" : null;
		sb.append('[');
		for (int i = 0; i < list.size(); i++)
		{
			sb.append(i > 0 ? "," : "").append(inner != null ? inner : "");
			writeValue(sb, list.get(i), inner);
		}
		sb.append(newline != null && !list.isEmpty() ? newline : "").append(']');
	}

	/**
	 * Escapes what JSONTokenizer reads back: quote, backslash, newline and tab.
	 */
	private static void writeString(StringBuilder sb, String s)
	{
		sb.append('"');
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			// Other control characters, such as \r, \b and \f, are written as they are.
			switch (c)
			{
			case '"':
			case '\\':
				sb.append('\\').append(c);
				break;
			case '\n':
				sb.append("\\n");
				break;
			case '\t':
				sb.append("\\t");
				break;
			default:
				sb.append(c);
			}
		}
		sb.append('"');
	}
}
