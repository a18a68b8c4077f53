/*
 * Checks that JSON.parse reads exponents and string escapes, and that a map with non-string keys
 * is written alike by JSONSerializer, by way of JSONObject, and by XMLSerializer.
 */
package telvabex.plugins.shared.rest.serialization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * Reading the JSON the REST API answers with, and writing what it is sent.
 */
public class JSONTest
{
	@Test
	public void numbersWithExponentsAndStringEscapesAreRead() throws Exception
	{
		// Numbers with a fraction or an exponent come back as Double and plain integers as Long,
		// which the boxed 7L in the list relies on.
		assertEquals(Arrays.asList(0.0015, -250.0, 7L), JSON.parse("[1.5e-3, -2.5E+2, 7]"));
		assertEquals("a\r\b\f\u00e9\"\n", ((JSONObject) JSON.parse("{\"s\": \"a\\r\\b\\f\\u00e9\\\"\\n\"}")).getString("s"));
	}

	@Test
	public void aMapWithKeysThatAreNotStringsIsWrittenWithItsValues() throws Exception
	{
		Map<Integer, Object> map = new HashMap<Integer, Object>();
		map.put(1, Arrays.asList("one", null));
		// The integer key 1 becomes the member name "1"; a null list element is written as null in
		// JSON and as an empty object element in XML.
		assertEquals("{\"1\":[\"one\",null]}", JSONSerializer.serialise(map));
		assertEquals("{\"1\":[\"one\",null]}", JSONSerializer.serialise(new JSONObject(map)));
		String xml = XMLSerializer.serialise(map);
		assertTrue(xml, xml.contains("<1><string>one</string>\n<object/>\n</1>"));
	}
}
