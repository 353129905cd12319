package com.bravotix.text;

/**
 * A value bound to the next "~N" marker of a text: a string, a number or a character code.
 */
public final class Token
{
	private String	key;
	private String	value;
	private int		code;
	private boolean	isChar;

	public void reset()
	{
		key = null;
		value = null;
		code = 0;
		isChar = false;
	}

	/**
	 * Binds a number (kind 0), or a character code when kind is not 0 or asChar is set.
	 */
	public void set(String key, int code, int kind, boolean asChar)
	{
		this.key = key;
		this.value = null;
		this.code = code;
		this.isChar = asChar || kind != 0;
	}

	public void setPair(String key, String value)
	{
		this.key = key;
		this.value = value;
		this.code = 0;
		this.isChar = false;
	}

	public boolean isString()
	{
		return value != null;
	}

	public boolean isChar()
	{
		return value == null && isChar;
	}

	public int getCode()
	{
		return code;
	}

	public String getString()
	{
		return value;
	}
}
