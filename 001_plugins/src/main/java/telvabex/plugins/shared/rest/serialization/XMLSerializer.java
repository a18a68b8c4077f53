/*
 * Turns an object graph into XML text by recursive dispatch on each value's runtime type, writing
 * through an XMLWriter over a shared StringBuilder. serialise starts the document and calls
 * serialiseValue. That method routes each value to custom XMLSerializable output, map entries,
 * collection or array elements, escaped text for java.lang values, or public-field reflection.
 * Each branch wraps children in tags named after keys, fields or singularised array names. The
 * isDocumentRoot flag is true only for the top value, so only that call adds an outer element such
 * as "object" or "arrayOfString".
 */
package telvabex.plugins.shared.rest.serialization;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

//-----------------------------------------------------------------------------

public class XMLSerializer
{
  public static String serialise(Object dataContract) throws Exception
  {
    StringBuilder sb = new StringBuilder();
    XMLWriter writer = new XMLWriter(sb);
    writer.writeStartDocument();
    // A null root writes nothing after the declaration; flush then closes any tag a custom
    // serializeToXML left open.
    serialiseValue(writer, null, dataContract, true);
    writer.flush();
    return sb.toString();
  }

  //---------------------------------------------------------------------------

  @SuppressWarnings("unchecked")
  private static void serialiseValue(XMLWriter writer, String valueName, Object value, boolean isDocumentRoot) throws Exception
  {
    if (value == null) return;

    Class<? extends Object> valueType = value.getClass();

    // Branch order matters: custom serialization wins over Map or Collection, and both are tested
    // before the java.lang name check.
    if (value instanceof XMLSerializable) {
      ((XMLSerializable)value).serializeToXML(writer);
    }

    else if (value instanceof Map) {
      serialisePropertyMap(writer, (Map<?,?>)value, isDocumentRoot);
    }

    else if (value instanceof Collection) {
      // toArray yields an Object[], so a root collection becomes "arrayOfObject" and its null
      // elements fall back to the tag "object".
      serialiseArray(writer, valueName, ((Collection<?>)value).toArray(), isDocumentRoot);
    }

    else if (valueType.isArray())
    {
      serialiseArray(writer, valueName, value, isDocumentRoot);
    }

    else if (valueType.getName().startsWith("java.lang."))
    {
      // Strings, boxed numbers and other java.lang types become escaped text inside the tag the
      // caller already opened; at the root there is no enclosing element.
      writer.write(value.toString());
    }

    else {
      serialiseObject(writer, value, isDocumentRoot);
    }
  }

  //---------------------------------------------------------------------------

  private static void serialisePropertyMap(XMLWriter writer, Map<?, ?> object, boolean isDocumentRoot) throws Exception
  {
    if (isDocumentRoot) {
      writer.writeStartTag("object");
    }

    Iterator<?> memberIterator;
    if (object instanceof JSONObject) {
      memberIterator = ((JSONObject)object).getMemberNameIterator();
    } else {
      memberIterator = object.keySet().iterator();
    }

    while (memberIterator.hasNext()) {
      Object key = memberIterator.next();
      String memberName = key.toString();
      Object value = object.get(key);

      // A null value writes nothing between the tags, so the writer collapses them into a
      // self-closing element such as <name/>.
      writer.writeStartTag(memberName);
      serialiseValue(writer, memberName, value, false);
      writer.writeEndTag();
    }

    if (isDocumentRoot) {
      writer.writeEndTag();
    }
  }

  //---------------------------------------------------------------------------

  private static void serialiseObject(XMLWriter writer, Object object, boolean isDocumentRoot) throws Exception
  {
    if (isDocumentRoot) {
      writer.writeStartTag(getClassName(object));
    }

    Class<? extends Object> c = object.getClass();

    // Only public fields are seen, since getFields is used; static ones are skipped below.
    Field[] fields = getFields(c);
    for (Field field : fields) {
      if (!Modifier.isStatic(field.getModifiers())) {
        String fieldName = field.getName();
        Object value = field.get(object);

        DoNotSerialize ignore = field.getAnnotation(DoNotSerialize.class);
        DoNotSerializeIfNull ignoreIfNull = field.getAnnotation(DoNotSerializeIfNull.class);

        // DoNotSerialize always drops the field; DoNotSerializeIfNull drops it only when null,
        // otherwise a null field becomes an empty element.
        if (ignore == null && (value != null || ignoreIfNull == null)) {
          writer.writeStartTag(fieldName);
          serialiseValue(writer, fieldName, value, false);
          writer.writeEndTag();
        }
      }
    }

    if (isDocumentRoot) {
      writer.writeEndTag();
    }
  }

  //---------------------------------------------------------------------------

  private static Field[] getFields(Class<? extends Object> c)
  {
    // Returns an array the length of c.getFields(), with the direct superclass's public fields
    // first and the leading entries of c.getFields() filling the remaining slots.
    Class<?> superClass = c.getSuperclass();
    if (superClass != Object.class) {
      Field[] superClassFields = superClass.getFields();
      Field[] allFields = c.getFields();

      Field[] fields = new Field[allFields.length];
      System.arraycopy(superClassFields, 0, fields, 0, superClassFields.length);
      System.arraycopy(allFields, 0, fields, superClassFields.length, fields.length - superClassFields.length);

      return fields;
    }

    return c.getFields();
  }

  //---------------------------------------------------------------------------

  private static void serialiseArray(XMLWriter writer, String arrayName, Object array, boolean isDocumentRoot) throws Exception
  {
    if (isDocumentRoot) {
      writer.writeStartTag("arrayOf" + stripPrefix(array.getClass().getComponentType().getSimpleName()));
    }

    int len = Array.getLength(array);
    for (int i = 0; i < len; i++) {
      Object value = Array.get(array, i);

      // Example: a field named "categories" holding two items gives two <category> elements; with
      // no name, each element is named from its own class, or from the component type when null.
      writer.writeStartTag(getSingular(arrayName, value != null ? getClassName(value) : initialToLower(stripPrefix(array.getClass().getComponentType().getSimpleName()))));
      // Passing null as the name means nested arrays name their elements by class rather than by
      // singularising.
      serialiseValue(writer, null, value, false);
      writer.writeEndTag();
    }

    if (isDocumentRoot) {
      writer.writeEndTag();
    }
  }

  //---------------------------------------------------------------------------

  private static String getClassName(Object object)
  {
    return initialToLower(stripPrefix(object.getClass().getSimpleName()));
  }

  //---------------------------------------------------------------------------

  private static String getSingular(String arrayName, String defaultName)
  {
    if (arrayName == null) {
      return defaultName;
    }

    // Checked before the plain "s" rule so "categories" becomes "category" rather than
    // "categorie"; "addresses" becomes "address" through the "ses" rule.
    if (arrayName.endsWith("ies")) {
      return arrayName.substring(0, arrayName.length() - 3) + "y";
    }

    if (arrayName.endsWith("ses")) {
      return arrayName.substring(0, arrayName.length() - 2);
    }

    if (arrayName.endsWith("s")) {
      return arrayName.substring(0, arrayName.length() - 1);
    }

    // Names without a trailing "s", such as "data", use the class-derived default.
    return defaultName;
  }

  //---------------------------------------------------------------------------

  private static String initialToLower(String str)
  {
    // Expects at least one character; "String" becomes "string".
    return str.substring(0, 1).toLowerCase() + (str.length() > 1 ? str.substring(1) : "");
  }

  //---------------------------------------------------------------------------

  private static String stripPrefix(String className)
  {
    // Drops a leading "S" only when the next letter is upper case: "SUser" becomes "User", while
    // "String" and "S" stay as they are.
    if (className.startsWith("S") && (className.length() > 1) && Character.isUpperCase(className.charAt(1))) {
      className = className.substring(1);
    }
    return className;
  }
}
