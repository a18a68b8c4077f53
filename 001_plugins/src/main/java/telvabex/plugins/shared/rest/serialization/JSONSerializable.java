/*
 * Lets a type supply its own JSON value, which JSONObjectSerializer returns unchanged instead of
 * reflecting over fields.
 */
package telvabex.plugins.shared.rest.serialization;

public interface JSONSerializable 
{
	public Object serializeToJSON();
}
