/*
 * Shares two constants with implementers: a null string and a flat table of label-category pairs.
 */
package com.Game.events;

/**
 * Event labels, each followed by its category.
 */
public interface ModeNames
{
	String unset = null;

	/**
	 * Pairs are flattened, so label k sits at index 2k and its category at 2k+1; "PER_ITEM"
	 * appears four times.
	 */
	String[] MODE_NAMES =
	{
		"GAME_MODE",    "PLAY",
		"SOLO",         "PLAY",
		"DUO",          "PLAY",
		"KITCHEN",      "PLAY",
		"PER_CATEGORY", "SHOP",
		"PER_ITEM",     "SHOP",
		"PER_ITEM",     "SHOP",
		"PER_ITEM",     "SHOP",
		"PER_ITEM",     "SHOP",
		"CASH",         "SHOP",
		"INGREDIENT",   "SHOP",
		"CUTTER",       "SHOP",
		"RECIPE",       "SHOP",
		"FREE_OFFER",   "SHOP",
		"BUTTON",       "CLICK",
		"COMIC",        "LIBRARY",
		"AVATAR",       "CLICK"
	};
}
