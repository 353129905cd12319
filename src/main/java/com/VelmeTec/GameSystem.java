package com.VelmeTec;

/**
 * Bit reader/writer over a byte buffer. Positions are in bits; bits are taken from the most
 * significant end of each byte first, and multi-bit values are stored most significant bit first.
 */
public final class GameSystem
{
	private static byte[] buffer;
	private static int bitPos;

	public static void setBuffer(byte[] data)
	{
		buffer = data;
		bitPos = 0;
	}

	/**
	 * Source for readBits; null releases it.
	 */
	public static void setBitSource(byte[] data)
	{
		setBuffer(data);
	}

	public static void seek(int bitPosition)
	{
		bitPos = bitPosition;
	}

	public static int readBits(int nbits)
	{
		int value = 0;
		for (int i = 0; i < nbits; i++, bitPos++)
		{
			value = (value << 1) | ((buffer[bitPos >> 3] >> (7 - (bitPos & 7))) & 1);
		}
		return value;
	}

	public static void writeBits(int value, int nbits)
	{
		for (int i = nbits - 1; i >= 0; i--, bitPos++)
		{
			int mask = 0x80 >> (bitPos & 7);
			if (((value >> i) & 1) != 0)
				buffer[bitPos >> 3] |= mask;
			else
				buffer[bitPos >> 3] &= ~mask;
		}
	}

	public static void reset()
	{
		buffer = null;
		bitPos = 0;
	}
}
