/*
 * drawPlayerPanels draws everything from Battle and SaveManager state in one pass: two mirrored
 * side panels, then the round timer with the stage name from drawCenteredIcon, then each team's
 * alive and total counts. Panels, frames and count icons come from the resource at
 * SpriteManager.soundHandles[19], portraits from handle 25 or 30. Text widths come from calling
 * the font routines with a null drawer and using the returned value to centre or space the real
 * draw. prepare and the start, stop and resume hooks have empty bodies.
 */
package com.Game.battle;

import com.VelmeTec.Sprite;
import com.VelmeTec.draw.GlDrawer;
import com.Game.asset.Effects;
import com.Game.events.SpriteManager;
import com.Game.common.GameCallbacks;
import com.bravotix.SpriteRenderer;
import com.bravotix.assets.Assets;
import com.calnodor.font.FontRenderer;

/**
 * Draws the battle HUD: an hp bar and portrait per side, the round timer, the stage name and
 * the alive counts.
 */
public final class HudRenderer implements Effects, GameCallbacks
{
	static void prepare() {}

	static void drawPlayerPanels(final GlDrawer drawer) {
		// i == 0 draws the ally panel on the left, i == 1 the enemy panel on the right
		for (int i = 0; i < 2; ++i) {
			int portraitSheet;
			int portraitSet;
			int characterId;
			// The ally in mode 0 shows the player's own character from saveData[11]; modes 3 and
			// above use slotData[i][0]; any other case uses slotData[1][0] from a different sheet
			// for both sides.
			if (Battle.gameMode == 0 && i == 0) {
				characterId = SaveManager.saveData[11];
				portraitSheet = 25;
				portraitSet = 313;
			}
			else if (Battle.gameMode >= 3) {
				characterId = Battle.slotData[i][0];
				portraitSheet = 25;
				portraitSet = 313;
			}
			else {
				characterId = Battle.slotData[1][0];
				portraitSheet = 30;
				portraitSet = 146;
			}
			int frameIndex;
			int tint;
			int nameX;
			int labelId;
			int portraitX;
			int frameX;
			int barX;
			int overlayFlip;
			int barWidth;
			int overlayOffset;
			int hp;
			int backX;
			int flip;
			int totalHp;
			int panelX;
			if (i == 0) {
				// The enemy panel gets tint 81920 only while currentTeam equals enemyTeam and the
				// ally panel gets it otherwise, so exactly one portrait carries it; the tint
				// reaches only the portrait draw.
				tint = ((Battle.currentTeam == Battle.enemyTeam) ? 65536 : 81920);
				// A zero total is written back as 1 in Battle so the division below cannot fail.
				if (Battle.allyTotalHp == 0) {
					Battle.allyTotalHp = 1;
				}
				hp = Battle.allyHp;
				totalHp = Battle.allyTotalHp;
				// Bar width scales to 316 px, so 50 hp of 200 gives 79. The ally bar then
				// starts at 406 - 79 = 327 and grows leftward from its right edge. The enemy bar
				// starts at frameX - 10 and grows right.
				barWidth = hp * 316 / Battle.allyTotalHp;
				labelId = Battle.slotData[0][2];
				frameIndex = 4;
				nameX = 243;
				portraitX = 54;
				frameX = 395;
				barX = 396 - barWidth + 10;
				overlayFlip = 2;
				overlayOffset = 1;
				backX = 90;
				flip = 0;
				panelX = 90;
			}
			else {
				characterId = ((Battle.gameMode != 3 && Battle.gameMode != 5) ? characterId : Battle.slotData[1][0]);
				tint = ((Battle.currentTeam != Battle.enemyTeam) ? 65536 : 81920);
				if (Battle.enemyTotalHp == 0) {
					Battle.enemyTotalHp = 1;
				}
				// The enemy panel mirrors the ally one from the right edge; e.g. with screenWidth
				// 960, frameX is 564, the bar starts at 554, the name centre is 717 and the
				// portrait sits at 914.
				frameX = SpriteRenderer.screenWidth - 90 - 306;
				backX = frameX - 10;
				hp = Battle.enemyHp;
				totalHp = Battle.enemyTotalHp;
				barWidth = hp * 316 / Battle.enemyTotalHp;
				labelId = Battle.slotData[1][2];
				frameIndex = 11;
				nameX = frameX + 153;
				portraitX = frameX + 306 + 44;
				barX = frameX - 10;
				overlayFlip = 0;
				overlayOffset = 305;
				flip = 2;
				panelX = frameX;
			}
			int barLight;
			int barDark;
			// The bar switches to the first colour pair once hp reaches half the total, e.g.
			// 100 of 200.
			if (hp >= totalHp >> 1) {
				barLight = -256;
				barDark = -25600;
			}
			else {
				barLight = -25600;
				barDark = -65536;
			}
			final int backRight = backX + 306 + 10;
			// Each side uses four consecutive frames: frameIndex for the frame, +1 for the panel,
			// +2 for the overlay and +3 for the back, i.e. 4 to 7 for the ally and 11 to 14 for
			// the enemy.
			final int backFrame = frameIndex + 3;
			SpriteRenderer.drawTile(drawer, backX, 50, backRight, 76, 0, backFrame, (byte[])Assets.resources[SpriteManager.soundHandles[19]], flip, null);
			// When Sprite.isDoubleSize() the panel is drawn under the bar, otherwise over it. Both
			// panel draws use the same arguments.
			if (Sprite.isDoubleSize()) {
				SpriteRenderer.drawTile(drawer, panelX, 40, panelX + 306, 89, 0, frameIndex + 1, (byte[])Assets.resources[SpriteManager.soundHandles[19]], 0, null);
			}
			GlDrawer.drawQuadColors(drawer, barX, 50, barWidth, 28, barDark, barLight, barLight, barDark);
			if (!Sprite.isDoubleSize()) {
				SpriteRenderer.drawTile(drawer, panelX, 40, panelX + 306, 89, 0, frameIndex + 1, (byte[])Assets.resources[SpriteManager.soundHandles[19]], 0, null);
			}
			SpriteRenderer.drawSpriteListArrays(drawer, frameX, 40, 0, frameIndex, -1, flip, (byte[])Assets.resources[SpriteManager.soundHandles[19]], null, 0, null, 0, null, 0);
			SpriteRenderer.drawSpriteListArrays(drawer, panelX + overlayOffset, 41, 0, frameIndex + 2, -1, overlayFlip, (byte[])Assets.resources[SpriteManager.soundHandles[19]], null, 0, null, 0, null, 0);
			// Portraits are drawn only in modes 0, 3 and 5, and the tint travels through
			// spawnParams, which are overwritten before each portrait.
			if (Battle.gameMode == 3 || Battle.gameMode == 5 || Battle.gameMode == 0) {
				SpriteManager.spawnParams[0] = tint;
				SpriteManager.spawnParams[1] = tint;
				SpriteRenderer.drawSpriteListArrays(drawer, portraitX - 1, 63, portraitSet, characterId, -1, 0, (byte[])Assets.resources[SpriteManager.soundHandles[portraitSheet]], null, 0, null, 0, SpriteManager.spawnParams, 0);
				if (Battle.gameMode == 0) {
					if (portraitSheet != 25) {
						FontRenderer.drawIndexedTextCentered(drawer, 463, characterId, nameX, 0, 0, 16777216, 1);
					}
					else {
						// The value returned by drawText with a null drawer, halved, is subtracted
						// from nameX so the player name is centred on it; the other side in mode 0
						// draws entry characterId from table 463 instead.
						final int textX = nameX - (FontRenderer.drawText(null, SaveManager.playerName, 0, SaveManager.playerName.length(), 4, 0, 1) >> 1);
						FontRenderer.drawText(drawer, SaveManager.playerName, 0, SaveManager.playerName.length(), textX, 4, 1);
					}
				}
			}
			// A labelId of -1 means the slot shows no label.
			if (labelId != -1) {
				FontRenderer.drawIndexedTextCentered(drawer, 564, labelId, panelX + 153, 82, 0, 16777216, 2);
			}
		}
		// roundTimer is divided by 60 and truncated, e.g. 3599 gives 59; the number is centred on
		// the screen middle from its measured width and then shifted right 12 px.
		final int seconds = Battle.roundTimer / 60;
		final int timerWidth = FontRenderer.drawInt(null, seconds, 0, 0, 2, 0, 6);
		FontRenderer.drawInt(drawer, seconds, (SpriteRenderer.screenWidth >> 1) - (timerWidth >> 1) + 12, 12, 2, 0, 6);
		drawCenteredIcon(drawer, SpriteRenderer.screenWidth >> 1, 5);
		// digitWidth is the measured width of the single digit 0 and charWidth the width of
		// character 47 in font 11; both set the spacing of every count.
		final int digitWidth = FontRenderer.drawInt(null, 0, 0, 0, 2, 0, 11);
		final int charWidth = FontRenderer.getCharWidth(11, 47);
		for (int k = 0; k < 2; ++k) {
			final int y = SpriteRenderer.screenHeight - 40;
			int textOffset;
			int total;
			int alive;
			int x;
			if (k == 0) {
				alive = Battle.countAlive(Battle.allyTeam);
				total = Battle.allyCount;
				textOffset = 38;
				x = 60;
			}
			else {
				x = SpriteRenderer.screenWidth - 60;
				alive = Battle.countAlive(Battle.enemyTeam);
				total = Battle.enemyCount;
				// The enemy count is shifted left by two digit widths, the slash width, the 20 px
				// gap before the total and 38 px, so it sits before the icon.
				textOffset = -38 - (digitWidth * 2 + charWidth + 20);
			}
			// The total starts one digit, the slash and 20 px after the alive count; e.g. with
			// digitWidth 20 and charWidth 10 the enemy offset is -38 - 70 = -108.
			SpriteRenderer.drawSpriteList(drawer, x, y, 0, k + 2, -1, 0, (byte[])Assets.resources[SpriteManager.soundHandles[19]]);
			FontRenderer.drawInt(drawer, alive, x + textOffset, y - 16, 2, 0, 11);
			FontRenderer.drawChar(drawer, '/', x + digitWidth + textOffset, y - 12, 11, -1, true);
			FontRenderer.drawInt(drawer, total, x + textOffset + digitWidth + charWidth + 20, y - 16, 2, 0, 11);
		}
	}

	static void drawCenteredIcon(final GlDrawer drawer, final int x, final int y) {
		FontRenderer.selectStringTable(565);
		// getStringWidth takes no table number, so table 565 is selected first; half the stage
		// name's width plus 20 places the two sprites, e.g. a 100 px name puts them at x - 70 and
		// x + 70.
		final int halfWidth = (FontRenderer.getStringWidth(2, Battle.stageId) >> 1) + 20;
		SpriteRenderer.drawSpriteList(drawer, SpriteRenderer.originX + x - halfWidth, SpriteRenderer.originY + y + 10, 3999, 0, -1, 0, (byte[])Assets.resources[SpriteManager.soundHandles[24]]);
		// The right sprite is the same frame drawn with flip 2; both sprites add
		// SpriteRenderer.originX/originY, while the name below uses x and y as given.
		SpriteRenderer.drawSpriteList(drawer, SpriteRenderer.originX + x + halfWidth, SpriteRenderer.originY + y + 10, 3999, 0, -1, 2, (byte[])Assets.resources[SpriteManager.soundHandles[24]]);
		FontRenderer.drawIndexedTextCentered(drawer, 565, Battle.stageId, x, y - 12, 0, 0, 2);
	}

	static void onStart() {
	}

	static void onStop() {
	}

	static void onResume() {
	}
}
