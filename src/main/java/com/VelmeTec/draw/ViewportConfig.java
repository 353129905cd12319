package com.VelmeTec.draw;

/**
 * Logical screen size the game draws in, set by GameSurfaceView.init (1024x640 in fixed mode).
 */
public final class ViewportConfig
{
	public static int width;
	public static int height;
}
