/*
 * Recursive-descent parser over JSONTokenizer tokens, with one lookahead token held in token and
 * an eot flag. Each read method starts on the first token of its value and leaves token on the one
 * after it. deserialise reads a single value and ignores anything that follows. If the tokenizer
 * yields no token, the result is null.
 */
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

		// Kept because next() replaces token before the scalar's text is used.
		JSONTokenizer.JSONToken savedToken = token;

		switch (token.type)
		{
			case JSONTokenizer.TOKEN_STRING:
				next();
				return savedToken.value;

			case JSONTokenizer.TOKEN_NUMBER:
				next();
				// Numbers with a decimal point or an exponent become Double, others Long.
				if (savedToken.value.contains(".") || savedToken.value.toLowerCase().contains("e"))
					return Double.parseDouble(savedToken.value);
				return Long.parseLong(savedToken.value);

			case JSONTokenizer.TOKEN_L_BRACE:
				return readObject();

			case JSONTokenizer.TOKEN_L_SQUARE:
				return readArray();

			case JSONTokenizer.TOKEN_TRUE:
				next();
				return true;

			case JSONTokenizer.TOKEN_FALSE:
				next();
				return false;

			case JSONTokenizer.TOKEN_NULL:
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

		while (!eot && token.type != JSONTokenizer.TOKEN_R_SQUARE)
		{
			jsonArray.add(readValue());

			// A comma followed directly by ']' ends the loop, so a trailing comma as in "[1,]" is
			// accepted.
			if (!eot && token.type == JSONTokenizer.TOKEN_COMMA)
				next();

			else if (!eot && token.type != JSONTokenizer.TOKEN_R_SQUARE)
				throw new Exception("Expected ']'");
		}

		// Running out of tokens inside the brackets, as with "[1,", ends here rather than
		// returning a partial array.
		if (eot)
			throw new Exception("Unterminated array");

		next();

		return jsonArray;
	}

	private JSONObject readObject() throws Exception
	{
		JSONObject jsonObject = new JSONObject();

		next();

		while (!eot && token.type != JSONTokenizer.TOKEN_R_BRACE)
		{
			// Member names may be bare identifiers as well as quoted strings.
			if (token.type != JSONTokenizer.TOKEN_IDENTIFIER && token.type != JSONTokenizer.TOKEN_STRING)
				throw new Exception("Expected identifier");

			String memberName = token.value;
			next();

			if (!eot && token.type == JSONTokenizer.TOKEN_COLON)
			{
				next();
				Object memberValue = readValue();
				jsonObject.put(memberName, memberValue);

				if (!eot && token.type == JSONTokenizer.TOKEN_COMMA)
					next();

				else if (!eot && token.type != JSONTokenizer.TOKEN_R_BRACE)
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

	/**
	 * Once the tokenizer returns null, token stays null, which is why every check tests eot before
	 * reading token.type.
	 */
	private void next() throws Exception
	{
		token = tokeniser.readToken();
		if (token == null)
			eot = true;
	}
}
