package telvabex.plugins.shared.rest.serialization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Arrays;

import org.junit.Test;

/**
 * Reading the JSON the REST API answers with.
 */
public class JSONTest
{
	private static String parseError(String json)
	{
		try
		{
			JSON.parse(json);
		}
		catch (Exception ex)
		{
			return ex.getMessage();
		}
		fail(json);
		return null;
	}

	@Test
	public void numbersWithExponentsAndStringEscapesAreRead() throws Exception
	{
		assertEquals(Arrays.asList(0.0015, 2000.0, -400.0, 7L), JSON.parse("[1.5e-3, 2E3, -4e+2, 7]"));
		assertEquals("a\r\b\f\u00e9\"\n", ((JSONObject) JSON.parse("{\"s\": \"a\\r\\b\\f\\u00e9\\\"\\n\"}")).getString("s"));
	}

	@Test
	public void aTruncatedOrWrongDocumentIsReportedWithWhereItWentWrong() throws Exception
	{
		assertEquals("Unterminated array", parseError("[1, 2"));
		assertEquals("Unterminated object", parseError("{\"a\": 1"));
		assertEquals("Unexpected token '}'\n[1, }\n    ^", parseError("[1, }"));
	}
}
