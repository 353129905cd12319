package com.VelmeTec.graphics.texture;

import com.VelmeTec.draw.tiles.TileLayer;

/**
 * Prepares a freshly loaded tile layer's textures for drawing.
 */
public final class TextureBinder
{
	public static void bind(TileLayer layer)
	{
		if (layer != null) TileLayer.bindSheets(layer);
	}
}
