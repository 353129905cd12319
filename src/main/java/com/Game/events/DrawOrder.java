/*
 * Builds a depth-ordered draw list from the shared SpriteManager pool and draws it.
 * collectDrawables copies each pool unit with status bit 0x08 into drawList and sets drawCount.
 * drawSorted or paintSorted then orders the first count rows and draws either sprites or health
 * bars, passing rows whose index is 160 to 443 to EffectManager. drawList must already hold at
 * least 160 rows of four ints.
 */
package com.Game.events;

import com.VelmeTec.draw.GlDrawer;
import com.Game.battle.BattleScreen;
import com.Game.battle.EffectManager;
import com.Game.battle.Unit;
import com.Game.common.GameCallbacks;

public final class DrawOrder implements GameCallbacks
{
	public static int[][] drawList;
	public static int drawCount;

	public static void collectDrawables()
	{
		drawCount = 0;
		// Entry [0] holds x, [1] holds posZ (altitude), [2] holds y, and [3] holds the sprite index.
		for (int i = 0; i < 160; i++)
		{
			if ((SpriteManager.sprites[i].statusFlags & 0x08) != 0)
			{
				// The x and y values include the push offsets, while posZ is taken as is.
				drawList[drawCount][0] = SpriteManager.sprites[i].posX + SpriteManager.sprites[i].pushX;
				drawList[drawCount][1] = SpriteManager.sprites[i].posZ;
				drawList[drawCount][2] = SpriteManager.sprites[i].posY + SpriteManager.sprites[i].pushY;
				drawList[drawCount][3] = i;
				drawCount++;
			}
		}
	}

	public static void drawSorted(GlDrawer g, int count)
	{
		// Exchange sort by entry [2], then [1], then [0]
		for (int i = 0; i < count - 1; i++)
		{
			for (int j = i + 1; j < count; j++)
			{
				int[] a = drawList[i];
				int[] b = drawList[j];
				boolean swap;
				// Smaller y sorts first and so is drawn first. On equal y, smaller posZ comes
				// first; on equal y and posZ, larger x comes first, so x 30 goes before x 10.
				if (a[2] == b[2])
				{
					if (a[1] > b[1])
						swap = true;
					else if (a[1] == b[1] && a[0] < b[0])
						swap = true;
					else
						swap = false;
				}
				else if (a[2] > b[2])
				{
					swap = true;
				}
				else
				{
					swap = false;
				}

				if (swap)
				{
					int[] temp = drawList[i];
					drawList[i] = drawList[j];
					drawList[j] = temp;
				}
			}
		}

		// Draw the sorted list
		for (int i = 0; i < count; i++)
		{
			// Indexes 0 to 159 are pool units. Indexes 160 to 443 map to effect index minus 160,
			// so 170 draws effect 10; any larger index is skipped.
			if (drawList[i][3] < 160)
			{
				// Unit sprite — skip if selected
				if (SpriteManager.sprites[drawList[i][3]].index != BattleScreen.selected)
					SpriteManager.sprites[drawList[i][3]].drawSprite(g);
			}
			else if (drawList[i][3] < 444)
			{
				// Effect sprite
				EffectManager.drawEffect(g, drawList[i][3] - 160);
			}
		}
	}

	/**
	 * Uses the same ordering as drawSorted, but pool units draw their health bars, and the
	 * selected unit is not skipped.
	 */
	public static void paintSorted(GlDrawer g, int count)
	{
		// Exchange sort by entry [2], then [1], then [0]
		for (int i = 0; i < count - 1; i++)
		{
			for (int j = i + 1; j < count; j++)
			{
				int[] a = drawList[i];
				int[] b = drawList[j];
				boolean swap;
				if (a[2] == b[2])
				{
					if (a[1] > b[1])
						swap = true;
					else if (a[1] == b[1] && a[0] < b[0])
						swap = true;
					else
						swap = false;
				}
				else if (a[2] > b[2])
				{
					swap = true;
				}
				else
				{
					swap = false;
				}

				if (swap)
				{
					int[] temp = drawList[i];
					drawList[i] = drawList[j];
					drawList[j] = temp;
				}
			}
		}

		// Draw the sorted list
		for (int i = 0; i < count; i++)
		{
			if (drawList[i][3] < 160)
			{
				Unit s = SpriteManager.sprites[drawList[i][3]];
				s.drawHealthBar(g);
			}
			else if (drawList[i][3] < 444)
			{
				EffectManager.drawEffect(g, drawList[i][3] - 160);
			}
		}
	}
}
