/*
 * Scans the unlock bytes in SaveManager.fileBuffer and sets an entry to 1 once its condition on
 * the save data holds. Each condition is a threshold on a counter getter, a count of set flags, or
 * checkTriple on one entry. load and unload only set and clear the three static arrays, which
 * checkAchievements does not read. Unlocks are written only as 1 and are never cleared here.
 */
package com.Game.battle;

import com.Game.asset.AchievementIds;
import com.Game.asset.ItemCatalog;

public final class AchievementChecker implements AchievementIds, ItemCatalog
{
	static byte[] scratch;
	static int[] counters;
	static String[] labels;

	public static void load() {
		// counters and labels become references to the AchievementIds arrays, so no copy is made,
		// while scratch gets a fresh 100-byte array on every call.
		AchievementChecker.scratch = new byte[100];
		AchievementChecker.counters = AchievementIds.ACHIEVEMENT_COUNTERS;
		AchievementChecker.labels = AchievementIds.ACHIEVEMENT_IDS;
	}

	// true when all three parts of the given entry are set in the save data
	private static boolean checkTriple(final int idx) {
		int part;
		// The loop stops at the first unset part, so part reaches 3 only when parts 0, 1 and 2 are
		// all set; with part 1 unset it ends at 1 and the result is false.
		for (part = 0; part < 3 && SaveManager.hasBit(idx, part, SaveManager.saveData); ++part) {}
		return part == 3;
	}

	public static void unload() {
		AchievementChecker.scratch = null;
		AchievementChecker.counters = null;
		AchievementChecker.labels = null;
	}

	// the save buffer holds one unlock byte per achievement, starting at offset 147
	public static void checkAchievements() {
		for (int i = 0; i < 100; ++i) {
			// Entries already unlocked are skipped, so a condition that later turns false does not
			// relock them.
			if (SaveManager.fileBuffer[i + 147] != 1) {
				boolean unlocked = false;
				switch (i) {
					case 0:
					case 1:
					case 2: {
						int count = 0;
						for (int j = 0; j < SaveManager.stationIds[0]; ++j) {
							if (SaveManager.hasFlag(j, 0, 1)) {
								++count;
							}
						}
						// Counts entries 0 to stationIds[0]-1 with flag 1 set at slot 0; a count
						// of 4 unlocks indices 0 and 1 but not 2.
						unlocked = ((i == 2 && count >= 5) ? true : ((i == 1 && count >= 4) || (i == 0 && count >= 3)));
						break;
					}
					case 3:
					case 4:
					case 5:
					case 6: {
						// Indices 3 to 6 map to groups 0 to 3, and index 7 checks group 5; each
						// needs flag 16 at all four slots.
						final int group = i - 3;
						unlocked = true;
						for (int k = 0; k < 4; ++k) {
							if (!SaveManager.hasFlag(group, k, 16)) {
								unlocked = false;
								break;
							}
						}
						break;
					}
					case 7: {
						unlocked = true;
						for (int l = 0; l < 4; ++l) {
							if (!SaveManager.hasFlag(5, l, 16)) {
								unlocked = false;
								break;
							}
						}
						break;
					}
					case 8: {
						// Cases 8 to 10 share one catch count with rising thresholds, so a count
						// of 2500 unlocks 8 and 9 in the same scan.
						unlocked = (SaveManager.getCatchCount(SaveManager.saveData) >= 500L);
						break;
					}
					case 9: {
						unlocked = (SaveManager.getCatchCount(SaveManager.saveData) >= 2000L);
						break;
					}
					case 10: {
						unlocked = (SaveManager.getCatchCount(SaveManager.saveData) >= 5000L);
						break;
					}
					case 11: {
						unlocked = (SaveManager.getCounter6032(SaveManager.saveData) >= 100);
						break;
					}
					case 12: {
						unlocked = (SaveManager.getPickupCount(SaveManager.saveData) >= 1000L);
						break;
					}
					case 13: {
						unlocked = (SaveManager.getPickupCount(SaveManager.saveData) >= 5000L);
						break;
					}
					case 14: {
						unlocked = (SaveManager.getPickupCount(SaveManager.saveData) >= 10000L);
						break;
					}
					case 15: {
						unlocked = (SaveManager.getCounter6036(SaveManager.saveData) >= 200);
						break;
					}
					case 16: {
						// Indices 16 to 32 map to checkTriple entries 0 to 2 and 4 to 17.
						unlocked = checkTriple(0);
						break;
					}
					case 17: {
						unlocked = checkTriple(1);
						break;
					}
					case 18: {
						unlocked = checkTriple(2);
						break;
					}
					case 19: {
						unlocked = checkTriple(4);
						break;
					}
					case 20: {
						unlocked = checkTriple(5);
						break;
					}
					case 21: {
						unlocked = checkTriple(6);
						break;
					}
					case 22: {
						unlocked = checkTriple(7);
						break;
					}
					case 23: {
						unlocked = checkTriple(8);
						break;
					}
					case 24: {
						unlocked = checkTriple(9);
						break;
					}
					case 25: {
						unlocked = checkTriple(10);
						break;
					}
					case 26: {
						unlocked = checkTriple(11);
						break;
					}
					case 27: {
						unlocked = checkTriple(12);
						break;
					}
					case 28: {
						unlocked = checkTriple(13);
						break;
					}
					case 29: {
						unlocked = checkTriple(14);
						break;
					}
					case 30: {
						unlocked = checkTriple(15);
						break;
					}
					case 31: {
						unlocked = checkTriple(16);
						break;
					}
					case 32: {
						unlocked = checkTriple(17);
						break;
					}
					case 33: {
						unlocked = (SaveManager.getLong1268(SaveManager.saveData) >= 50L);
						break;
					}
					case 34: {
						unlocked = (SaveManager.getLong1268(SaveManager.saveData) >= 200L);
						break;
					}
					default: {
						// Returning here ends the whole scan at the first still-locked index above
						// 34, so entries 35 to 99 are never unlocked by this method.
						return;
					}
				}
				if (unlocked) {
					SaveManager.fileBuffer[i + 147] = 1;
				}
			}
		}
	}
}
