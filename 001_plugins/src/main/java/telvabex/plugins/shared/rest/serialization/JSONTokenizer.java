/*
 * Splits JSON text into tokens one at a time. Each readToken call skips whitespace, records where
 * the token starts, and reads punctuation, a quoted string, a number or a bare word. The cursor is
 * pos, and c is the character at it; next advances the cursor and sets eot once there is no
 * character left to move to. Each token copies tokenStart when it is built, and getContext uses it
 * to show the surrounding text with a caret for error messages.
 */
package telvabex.plugins.shared.rest.serialization;

public class JSONTokenizer
{
	final static int TOKEN_IDENTIFIER = 1;
	final static int TOKEN_STRING = 2;
	final static int TOKEN_NUMBER = 3;
	final static int TOKEN_L_BRACE = 4;
	final static int TOKEN_R_BRACE = 5;
	final static int TOKEN_L_SQUARE = 6;
	final static int TOKEN_R_SQUARE = 7;
	final static int TOKEN_COMMA = 8;
	final static int TOKEN_COLON = 9;
	final static int TOKEN_TRUE = 10;
	final static int TOKEN_FALSE = 11;
	final static int TOKEN_NULL = 12;
	
	String json;
	int pos;
	/**
	 * Character at pos; it is not cleared at end of text, so eot must be checked before c is used.
	 */
	char c;
	boolean eot;
	/** Where the token being read starts. */
	int tokenStart;
	
	class JSONToken
	{
		public int type;
		public String value;
		int tokenPos;
		
		public JSONToken(int type)
		{
			this.type = type;
			tokenPos = tokenStart;
		}
		public JSONToken(int type, String value)
		{
			this.type = type;
			this.value = value;
			tokenPos = tokenStart;
		}
		
		public String getContext()
		{
			// Takes up to 10 characters on each side of the token. The caret line is cut from 10
			// spaces plus ^, so the spaces before the caret equal the token's offset in the slice.
			// For tokenPos 3 the slice starts at 0 and the caret follows 3 spaces; from tokenPos
			// 10 on it follows 10.
			int startPos = Math.max(tokenPos - 10, 0);
			String context = json.substring(startPos, Math.min(tokenPos + 10, json.length()));
			
			context += "\n" + "          ^"
					.substring(10-(tokenPos - startPos));
			
			return context;
		}
	}

	
	public JSONTokenizer(String json)
	{
		this.json = json;
		// Starting at -1 lets the first next() load the character at index 0.
		pos = -1;

		eot = false;

		next();
	}
	
	private void next()
	{
		if (pos < json.length() - 1)
			c = json.charAt(++pos);
		else
			eot = true;
	}
	
	public JSONToken readToken() throws Exception
	{
		// swallow whitespace
		while (!eot && Character.isWhitespace(c))
			next();
		
		// End of text is signalled by null, not by a token.
		if (eot)
			return null;
		
		tokenStart = pos;
		switch (c) {
	
		case '{':
			next();
			return new JSONToken(TOKEN_L_BRACE);
		case '}':
			next();
			return new JSONToken(TOKEN_R_BRACE);
		case '[':
			next();
			return new JSONToken(TOKEN_L_SQUARE);
		case ']':
			next();
			return new JSONToken(TOKEN_R_SQUARE);
		case ',':
			next();
			return new JSONToken(TOKEN_COMMA);
		case ':':
			next();
			return new JSONToken(TOKEN_COLON);
		case '\'':
		case '"':
			// Read string
			return readString();

		default:
			// A digit or a leading minus starts a number; any Java identifier start begins a word,
			// including unquoted member names.
			if (Character.isDigit(c) || c == '-')
				return readNumber();
			else if (Character.isJavaIdentifierStart(c))
				return readIdentifier();
			else
				throw new Exception("Unexpected character - '" + c + "'");
		}	
	}
	
	public static String getTokenName(int tokenType) throws Exception
	{
		// Only punctuation, identifier, string and number have names here; the true, false and
		// null types reach the default and throw.
		switch (tokenType) {
		
		case TOKEN_L_BRACE:
			return "{";
		case TOKEN_R_BRACE:
			return "}";
		case TOKEN_L_SQUARE:
			return "[";
		case TOKEN_R_SQUARE:
			return "]";
		case TOKEN_COMMA:
			return ",";
		case TOKEN_COLON:
			return ":";
		case TOKEN_IDENTIFIER:
			return "identifier";
		case TOKEN_STRING:
			return "string";
		case TOKEN_NUMBER:
			return "number";
		default:
			throw new Exception("Unknown token type");
		}
	
	}
	
	private JSONToken readIdentifier()
	{
		StringBuffer sb = new StringBuffer();
		
		while (!eot && Character.isJavaIdentifierPart(c)) {
			sb.append(c);
			next();
		}
		
		String identifier = sb.toString();
		
		// Keywords match in any case, so TRUE and Null also become literal tokens.
		if (identifier.equalsIgnoreCase("true"))
			return new JSONToken(TOKEN_TRUE);
		else if (identifier.equalsIgnoreCase("false"))
			return new JSONToken(TOKEN_FALSE);
		else if (identifier.equalsIgnoreCase("null"))
			return new JSONToken(TOKEN_NULL);
		else
			return new JSONToken(TOKEN_IDENTIFIER, identifier);
	}
	
	private JSONToken readNumber()
	{
		// For example, -12.5E-3 is read whole: the minus first, then digits and the dot, then E
		// after other text, then the minus right after E. Scanning stops at the first character
		// outside these rules.
		StringBuffer sb = new StringBuffer();
		
		// Loose scan: '-' is accepted first, a sign right after the 'e', and 'e' only after
		// something; the text is not validated here.
		while (!eot && (Character.isDigit(c) 
				|| c == '.' 
				|| (sb.length() == 0 && c == '-') 
				|| ((c == '-' || c == '+') && sb.length() > 0 && Character.toLowerCase(sb.charAt(sb.length() - 1)) == 'e')
				|| (sb.length() > 0 && (c == 'e' || c == 'E'))))
		{
			sb.append(c);
			next(); 
		}
		
		return new JSONToken(TOKEN_NUMBER, sb.toString());
	}
	
	private JSONToken readString() throws Exception
	{
		char quoteCharacter = c;
		next();
		
		StringBuffer sb = new StringBuffer();

		while (!eot && c != quoteCharacter) {
			
			if (c == '\\') {
				next();
				
				if (eot)
					throw new Exception("Unterminated escape sequence");
				
				else
					switch (c) {
					
					case 't':
						sb.append('\t');
						break;
					case 'n':
						sb.append('\n');
						break;
					case 'r':
						sb.append('\r');
						break;
					case 'b':
						sb.append('\b');
						break;
					case 'f':
						sb.append('\f');
						break;
					case 'u':
						// Four hex digits must follow the u. They are parsed in base 16 into one
						// char, and pos is moved onto the last digit so that the shared next()
						// below steps past it.
						if (pos + 4 >= json.length())
							throw new Exception("Unterminated escape sequence");
						sb.append((char) Integer.parseInt(json.substring(pos + 1, pos + 5), 16));
						pos += 4;
						c = json.charAt(pos);
						break;
					default:
						// Any other escaped character, such as a quote or a backslash, is kept as
						// itself.
						sb.append(c);
						break;
					}
				
				next();
			} else {
				sb.append(c);
				next();
			}
		}
		
		// Reaching the end before the matching quote means the string was never closed.
		if (eot || c != quoteCharacter)
			throw new Exception("Unterminated string");

		next();
		
		return new JSONToken(TOKEN_STRING, sb.toString());	
	}
	
}
