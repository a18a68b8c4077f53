/*
 * Holds raw JSON text. asJSONObject parses it on every call and wraps any non-object result under
 * "value", so "[1,2]" gives {"value":[1,2]}.
 */
package telvabex.plugins.shared.rest.serialization;

public class JSONLiteral
{
	public String jsonString;
	
	public JSONLiteral(String jsonString)
	{
		this.jsonString = jsonString;
	}
	
	public JSONObject asJSONObject() throws Exception
	{
		Object value = JSONDeserializer.deserialise(jsonString);
		if (!(value instanceof JSONObject))
		{
			JSONObject jsonValueWrapper = new JSONObject();
			jsonValueWrapper.put("value", value);
			return jsonValueWrapper;
		}

		return (JSONObject) value;
	}}
