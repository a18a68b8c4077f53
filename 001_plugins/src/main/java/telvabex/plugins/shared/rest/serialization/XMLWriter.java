/*
 * Streams XML into a StringBuilder while tracking a stack of open element names and whether the
 * latest start tag still lacks its closing '>'. Callers open an element, may add attributes only
 * while that start tag is incomplete, then write text or children, and close it. Any later write
 * completes the pending '>' first. An element closed with nothing written after its start becomes
 * self-closing, and flush or getXMLString closes every element still open.
 */
package telvabex.plugins.shared.rest.serialization;

import java.util.Stack;

//-----------------------------------------------------------------------------

public class XMLWriter
{
  private StringBuilder sb;
  /**
   * Names of elements opened but not yet closed; writeEndTag uses the top one to build the closing
   * tag.
   */
  private Stack<String> openTags = new Stack<String>();
  /**
   * Set by writeStartTag and cleared by the next write, child tag or end tag; attributes are
   * accepted only while it is set.
   */
  private boolean startTagIsIncomplete = false;

  public XMLWriter()
  {
    this.sb = new StringBuilder();
  }

  //---------------------------------------------------------------------------

  public XMLWriter(StringBuilder sb)
  {
    // Appends into the caller's builder, so written text is visible there without calling
    // getXMLString.
    this.sb = sb;
  }

  //---------------------------------------------------------------------------

  public void flush()
  {
    while (openTags.size() > 0) {
      writeEndTag();
    }
  }

  //---------------------------------------------------------------------------

  public String getXMLString()
  {
    flush();
    return sb.toString();
  }

  //---------------------------------------------------------------------------

  public void writeStartDocument()
  {
    sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
  }

  //---------------------------------------------------------------------------

  public void writeStartTag(String tag)
  {
    completeStartTag();
    openTags.push(tag);
    // Tag names are written as given, without escaping.
    sb.append("<" + tag);
    startTagIsIncomplete = true;
  }

  //---------------------------------------------------------------------------

  public void writeEndTag()
  {
    // Popping with no open element throws EmptyStackException.
    String tag = openTags.pop();

    if (startTagIsIncomplete) {
      // Example: writeStartTag("a") then writeEndTag() gives "<a/>" and a newline.
      sb.append("/>\n");
      startTagIsIncomplete = false;
    }
    else {
      sb.append("</" + tag + ">\n");
    }
  }

  //---------------------------------------------------------------------------

  public void writeCompleteTag(String tag, String content)
  {
    completeStartTag();
    // Writes a whole element without touching the open-tag stack.
    sb.append("<" + tag + ">" + xmlEncode(content) + "</" + tag + ">\n");
  }

  //---------------------------------------------------------------------------

  private void completeStartTag()
  {
    if (startTagIsIncomplete) {
      sb.append(">");
      startTagIsIncomplete = false;
    }
  }

  //---------------------------------------------------------------------------

  public void writeAttribute(String attribute) throws Exception
  {
    if (!startTagIsIncomplete) {
      throw new Exception("Can't write attibute - start tag has been written");
    }

    // Written verbatim, so the caller supplies any value and escaping.
    sb.append(" " + attribute);
  }

  //---------------------------------------------------------------------------

  public void writeAttribute(String attribute, String value) throws Exception
  {
    if (!startTagIsIncomplete) {
      throw new Exception("Can't write attibute - start tag has been written");
    }

    sb.append(" " + attribute + "=\"" + xmlEncode(value) + "\"");
  }

  //---------------------------------------------------------------------------

  public void write(String content)
  {
    completeStartTag();
    sb.append(xmlEncode(content));
  }

  //---------------------------------------------------------------------------

  private Object xmlEncode(String content)
  {
    // Strict escaping with whitespace encoded, so tabs and newlines in text and attribute values
    // become numeric references.
    return XMLUtils.xmlEncode(content, true);
  }
}
