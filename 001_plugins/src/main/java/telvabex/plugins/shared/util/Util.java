/*
 * Holds static helpers for durations, integer parsing, paths, file sizes and hex text. The two
 * duration tables are parallel: unit i is worth DURATION_UNIT_MILLIS[i] milliseconds.
 * formatDuration and parseDuration both rely on that pairing.
 */
package telvabex.plugins.shared.util;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Util
{
	/**
	 * Ordered from largest unit to smallest, which formatDuration's repeated division depends on.
	 */
	private static final String[] DURATION_UNITS = { "h", "m", "s", "ms" };
	private static final int[] DURATION_UNIT_MILLIS = { 3600000, 60000, 1000, 1 };
	/**
	 * "ms" comes before "m" in the alternation, so "5ms" is read as 5 milliseconds and not as 5
	 * minutes followed by a stray "s".
	 */
	private static final Pattern DURATION_PART = Pattern.compile("(\\d+)\\s*(ms|h|m|s)?", Pattern.CASE_INSENSITIVE);

	public static int countChar(String string, char c)
	{
		int count = 0;
		for (int i = 0; i < string.length(); i++)
			if (string.charAt(i) == c)
				count++;
		return count;
	}

	/**
	 * Milliseconds as text such as "1h 30m 5s", read back by parseDuration.
	 */
	public static String formatDuration(int millis)
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < DURATION_UNITS.length; i++)
		{
			// Trace for 5405000: 1h leaves 1805000, 30m leaves 5000, then 5s, then 0ms, giving "1h
			// 30m 5s".
			int amount = millis / DURATION_UNIT_MILLIS[i];
			millis %= DURATION_UNIT_MILLIS[i];
			if (amount > 0)
				sb.append(sb.length() > 0 ? " " : "").append(amount).append(DURATION_UNITS[i]);
		}
		// Zero or a negative amount leaves every unit at 0 or below, so the method returns "0s".
		return sb.length() > 0 ? sb.toString() : "0s";
	}

	/**
	 * Reads the text formatDuration writes; a number without a unit is milliseconds.
	 */
	public static int parseDuration(String duration)
	{
		int millis = 0;
		Matcher matcher = DURATION_PART.matcher(duration != null ? duration.trim() : "");
		while (matcher.find())
		{
			// A number without a unit counts as milliseconds. "1h 30m" gives 5400000, "90" gives
			// 90, and text without digits gives 0.
			String unit = matcher.group(2) != null ? matcher.group(2).toLowerCase() : "ms";
			for (int i = 0; i < DURATION_UNITS.length; i++)
				if (DURATION_UNITS[i].equals(unit))
					millis += Integer.parseInt(matcher.group(1)) * DURATION_UNIT_MILLIS[i];
		}
		return millis;
	}

	public static int getValueAsInt(String value, int fallback)
	{
		try
		{
			return value != null ? Integer.parseInt(value.trim()) : fallback;
		}
		catch (NumberFormatException e)
		{
			return fallback;
		}
	}

	public static String generateBatchId(Date date)
	{
		return new SimpleDateFormat("yyyyMMdd-HHmmss-SSS").format(date);
	}

	public static String getPathSeparator()
	{
		return File.separator;
	}

	public static boolean isPathSeparator(char c)
	{
		return c == '/' || c == '\\';
	}

	public static boolean pathIsWritable(Path path)
	{
		// A path that is not a directory counts as writable when its parent folder is, so a file
		// not yet created qualifies; a path with no parent gives false.
		return Files.isDirectory(path) ? Files.isWritable(path) : path.getParent() != null && Files.isWritable(path.getParent());
	}

	public static boolean pathIsWritable(String path)
	{
		return pathIsWritable(Paths.get(path));
	}

	public static String readableFileSize(long size)
	{
		String[] units = { "bytes", "KB", "MB", "GB", "TB" };
		int unit = 0;
		double value = size;
		// Division stops at TB. For example, 1536 gives "1.5 KB" and 1023 stays "1023 bytes"; the
		// decimal sign follows the default locale.
		while (value >= 1024 && unit < units.length - 1)
		{
			value /= 1024;
			unit++;
		}
		return unit == 0 ? size + " bytes" : String.format("%.1f %s", value, units[unit]);
	}

	/**
	 * Replaces the leading oldRoot of path by newRoot, e.g. ("/a/b/c.mov", "/a", "/x") gives "/x/b/c.mov".
	 */
	public static String replacePathRoot(String path, String oldRoot, String newRoot)
	{
		// The prefix match ignores case, and the rest of the path is cut at oldRoot's length.
		return path.toLowerCase().startsWith(oldRoot.toLowerCase()) ? newRoot + path.substring(oldRoot.length()) : path;
	}

	public static String toHexString(int value, int digits)
	{
		StringBuilder hex = new StringBuilder(Integer.toHexString(value));
		// Pads with leading zeros but never truncates: (255, 4) gives "00ff", and a negative value
		// gives its eight-digit two's-complement form.
		while (hex.length() < digits)
			hex.insert(0, '0');
		return hex.toString();
	}
}
