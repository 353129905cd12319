package com.VelmeTec.math.fast;

/**
 * Lookup tables for FastMath (256 angle units per turn):
 * SIN_TABLE[i] = round(65536*cos(2*PI*i/256)), the cosine that sinScaled and cosScaled read with
 * their absolute-value indexing; ATAN_TABLE[i] = round(atan(i/64) in degrees * 256), i = 0..64;
 * SQRT_TABLE[i] = floor(16*sqrt(i)).
 */
public interface MathOps
{
	int[] SIN_TABLE = Builder.SIN;
	int[] ATAN_TABLE = Builder.ATAN;
	int[] SQRT_TABLE = Builder.SQRT;

	final class Builder
	{
		static final int[] SIN = new int[256];
		static final int[] ATAN = new int[65];
		static final int[] SQRT = new int[256];

		static
		{
			for (int i = 0; i < 256; i++)
			{
				SIN[i] = (int) Math.round(65536 * Math.cos(2 * Math.PI * i / 256));
				SQRT[i] = (int) Math.floor(16 * Math.sqrt(i));
			}
			for (int i = 0; i <= 64; i++)
				ATAN[i] = (int) Math.round(Math.atan(i / 64.0) * 180 / Math.PI * 256);
		}
	}
}
