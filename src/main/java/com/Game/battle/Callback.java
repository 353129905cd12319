/*
 * Extends AchievementIds and declares no members of its own.
 */
package com.Game.battle;

import com.Game.asset.AchievementIds;

public interface Callback extends AchievementIds {
}
