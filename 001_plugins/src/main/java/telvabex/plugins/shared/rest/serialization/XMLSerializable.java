package telvabex.plugins.shared.rest.serialization;

/**
 * An object that can be serialised to XML must implement this interface
 */
public interface XMLSerializable
{
	/**
	 * Writes this object through the given writer; failures propagate to the caller.
	 */
	void serializeToXML(XMLWriter xmlWriter) throws Exception;
}
