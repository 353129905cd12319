package com.VelmeTec.math.fast;

/**
 * Marker for the renderer (SpriteRenderer); it declares no constant of its own.
 */
public interface RenderConstants
{
}
