/*
 * Joins SpriteTable and Resources into one interface without adding members.
 */
package com.Game.common;

import com.Game.asset.SpriteTable;
import com.bravotix.Resources;

public interface GameCallbacks extends SpriteTable, Resources {

}
