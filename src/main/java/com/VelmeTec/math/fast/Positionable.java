package com.VelmeTec.math.fast;

/**
 * Marker for objects placed on the battle board (Unit); it declares no member of its own.
 */
public interface Positionable
{
}
