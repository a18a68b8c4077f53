/*
 * Escapes text for XML and rewrites decimal character references to control characters into a "\x"
 * form. xmlEncode returns its input unchanged when nothing needs escaping; xmlLint post-processes
 * text that was already encoded.
 */
package telvabex.plugins.shared.rest.serialization;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import telvabex.plugins.shared.util.Util;

//-----------------------------------------------------------------------------

public class XMLUtils
{
  public static String xmlEncode(String s, boolean strict)
  {
    // Tab, LF and CR are encoded as numeric references by default.
    return xmlEncode(s, strict, true);
  }

  //---------------------------------------------------------------------------

  public static String xmlEncode(String s, boolean strict, boolean encodeWhiteSpace)
  {
    if (s == null) return null;

    // Calculate the buffer size
    int badCount = 0;
    int len = s.length();
    for (int i = 0; i < len; i++)
    {
      char c = s.charAt(i);
      if ((c == '&') || (c == '<') || (c == '>') || (c == '\"') || (c == '\'') || (c < 0x20) || (c >= 0x7F))
        badCount++;
    }

    // Plain text skips building a copy and comes back as the same instance; null input returns
    // null.
    if (badCount == 0) return s;

    // Five extra characters per flagged char covers "&quot;" replacing one character; longer
    // numeric references just grow the builder.
    StringBuilder buff = new StringBuilder(len + (badCount * 5));
    for (int i = 0; i < len; i++)
    {
      char c = s.charAt(i);
      switch (c)
      {
        case '&':
          buff.append("&amp;");
          break;
        case '<':
          buff.append("&lt;");
          break;
        case '>':
          buff.append("&gt;");
          break;
        case '\"':
          buff.append("&quot;");
          break;
        case '\'':
          buff.append("&apos;");
          break;
        default:
        {
          // In strict mode, control characters other than tab, LF and CR, plus DEL, become '?'
          // instead of a numeric reference.
          if (strict && ((c < 0x20 && c != 0x09 && c != 0x0A && c != 0x0D) || (c == 0x7F)))
          {
            buff.append('?');
          }
          else
          {
            if ((c >= 0x7F) || ((c < 0x20) && (encodeWhiteSpace || ((c != 0x09) && (c != 0x0A) && (c != 0x0D)))))
            {
              // Example: 'é' (233) becomes "&#233;", and with encodeWhiteSpace a tab becomes
              // "&#9;".
              buff.append("&#" + (0 + c) + ";");
            }
            else
            {
              buff.append(c);
            }
          }
          break;
        }
      }
    }

    return buff.toString();
  }

  //---------------------------------------------------------------------------

  public static String xmlLint(String xml)
  {
    StringBuffer sb = new StringBuffer();
    Pattern pattern = Pattern.compile("(&#[0-9]+;)");
    Matcher matcher = pattern.matcher(xml);
    int index = 0;

    while (matcher.find())
    {
      int start = matcher.start();
      int end = matcher.end();

      // Parses the digits between "&#" and ";"; a run too long for an int throws
      // NumberFormatException.
      int entity = Integer.parseInt(xml.substring(start + 2, end - 1));
      if ((entity < 0x20) && (entity != 0x9) && (entity != 0xa) && (entity != 0xd))
      {
        sb.append(xml.substring(index, start));
        // Example: "&#1;" is replaced by "\x" followed by Util.toHexString(1, 2); the text since
        // the previous match is copied first.
        sb.append("\\x").append(Util.toHexString(entity, 2));
      }
      else
      {
        sb.append(xml.substring(index, end));
      }

      index = end;
    }

    // Copies whatever follows the last reference.
    sb.append(xml.substring(index));

    return sb.toString();
  }
}
