package telvabex.plugins.shared.rest.serialization;

/**
 * JSONDeserializer.java
 * 
 * deserialize json into a nested JSONObject structure
 * 
 */
public class JSONDeserializer
{
	private JSONTokenizer tokeniser;
	private JSONTokenizer.JSONToken token;
	private boolean eot;

	private JSONDeserializer(String json)
	{
		tokeniser = new JSONTokenizer(json);
	}

	/**
	 * Reads only the first value; text after it is not checked. Empty input gives null.
	 */
	public static Object deserialise(String json) throws Exception
	{
		JSONDeserializer jsonDeserializer = new JSONDeserializer(json);
		jsonDeserializer.next();
		return jsonDeserializer.readValue();
	}

	private Object readValue() throws Exception
	{
		if (eot)
			return null;

		JSONTokenizer.JSONToken savedToken = token;

		// Token type codes come from JSONTokenizer and must match its numbering.
		switch (token.type)
		{
			case 2:		// string
				next();
				return savedToken.value;

			case 3:		// number
				next();
				// Numbers with a decimal point or an exponent become Double, others Long.
				if (savedToken.value.contains(".") || savedToken.value.toLowerCase().contains("e"))
					return Double.parseDouble(savedToken.value);
				return Long.parseLong(savedToken.value);

			case 4:		// '{'
				return readObject();

			case 6:		// '['
				return readArray();

			case 10:	// true
				next();
				return true;

			case 11:	// false
				next();
				return false;

			case 12:	// null
				next();
				return null;

			default:
			{
				// handle the problem of an extra spurious 'r' inserted into json
				if (token.getContext().contains("},r{"))
				{
					System.out.println("Skipping spurious 'r' in json...");
					next();
					return readValue();
				}
				
				throw new Exception("Unexpected token '" + JSONTokenizer.getTokenName(token.type) + "'\n" + token.getContext());
			}
		}
	}

	private JSONArray readArray() throws Exception
	{
		JSONArray jsonArray = new JSONArray();

		next();

		// 7 is ']', 8 is ','
		while (!eot && token.type != 7)
		{
			jsonArray.add(readValue());

			// A trailing comma before ']' is accepted.
			if (!eot && token.type == 8)
				next();

			else if (!eot && token.type != 7)
				throw new Exception("Expected ']'");
		}

		if (eot)
			throw new Exception("Unterminated array");

		next();

		return jsonArray;
	}

	private JSONObject readObject() throws Exception
	{
		JSONObject jsonObject = new JSONObject();

		next();

		// 5 is '}', 1 is an identifier, 2 a string, 9 is ':', 8 is ','
		while (!eot && token.type != 5)
		{
			if (token.type != 1 && token.type != 2)
				throw new Exception("Expected identifier");

			String memberName = token.value;
			next();

			if (!eot && token.type == 9)
			{
				next();
				Object memberValue = readValue();
				jsonObject.put(memberName, memberValue);

				if (!eot && token.type == 8)
					next();

				else if (!eot && token.type != 5)
					throw new Exception("Expected '}'");
			}
			else
			{
				// handle the problem of an extra spurious 'r' inserted into json
				if (memberName.equals("r"))
				{
					System.out.println("Skipping spurious 'r' in json...");
					continue;
				}

				throw new Exception("Expected '}'");
			}
		}

		if (eot)
			throw new Exception("Unterminated object");

		next();

		return jsonObject;
	}

	private void next() throws Exception
	{
		token = tokeniser.readToken();
		// A null token marks end of input; token keeps its null value, so later reads of
		// token.type must check eot first.
		if (token == null)
			eot = true;
	}
}
