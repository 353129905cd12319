package com.ui.widget;

/**
 * Marks the classes that take part in pointer and key handling (scene, registry, renderer,
 * scroll controller). It declares nothing.
 */
public interface Interactive
{
}
