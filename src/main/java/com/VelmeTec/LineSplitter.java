package com.VelmeTec;

import java.util.Vector;

/**
 * Splits text on a literal delimiter (not a regular expression), keeping empty fields: "a;;b"
 * gives {"a", "", "b"} and text without the delimiter gives one element.
 */
public final class LineSplitter
{
	/**
	 * Shared work buffer, allocated by GameSurfaceView.init and dropped by shutdown.
	 */
	public static StringBuffer buffer;

	public static String[] split(String text, String delim)
	{
		Vector<String> fields = new Vector<String>();
		int start = 0;
		int end;
		while ((end = text.indexOf(delim, start)) != -1)
		{
			fields.addElement(text.substring(start, end));
			start = end + delim.length();
		}
		fields.addElement(text.substring(start));
		String[] result = new String[fields.size()];
		fields.copyInto(result);
		return result;
	}
}
