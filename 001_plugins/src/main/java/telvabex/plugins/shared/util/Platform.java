/*
 * Detects Windows by checking whether the os.name system property starts with "windows", ignoring
 * case.
 */
package telvabex.plugins.shared.util;

public class Platform
{
	public static boolean isWindows()
	{
		return System.getProperty("os.name", "").toLowerCase().startsWith("windows");
	}
}
