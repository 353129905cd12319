/*
 * Keeps a pool of 160 Unit objects with their sound and effect handles, and runs battle setup and
 * per-frame passes over that pool. init allocates every array and must run first. Spawns take a
 * slot from findFreeSlot, pick a tile and unit type from level-specific tables, then fill the
 * shared spawnParams buffer for Unit.initFrom. step walks a five-phase setup that places units
 * read from TileMap records. handleEvent runs numbered passes for targeting, movement, collisions
 * and drawing over Battle's teams, and release frees the handles and drops every array.
 */
package com.Game.events;

import com.VelmeTec.draw.GlDrawer;
import com.VelmeTec.math.fast.FastMath;
import com.Game.battle.Battle;
import com.Game.battle.BattleScreen;
import com.Game.battle.Dispatcher;
import com.Game.battle.SaveManager;
import com.Game.battle.Unit;
import com.Game.asset.ItemCatalog;
import com.Game.common.GameCallbacks;
import com.bravotix.SpriteRenderer;
import com.bravotix.TileMap;
import com.bravotix.assets.Assets;

public final class SpriteManager implements ItemCatalog, GameCallbacks
{
	/**
	 * init allocates a single slot; -1 marks an unloaded effect.
	 */
	public static int[] effectIds;

	public static short[] resourceIds;
	public static short[] altResourceIds;
	/**
	 * Asset handle per resource index, -1 when not loaded; resourceIds is indexed by the same
	 * number.
	 */
	public static int[] soundHandles;
	public static Unit[] sprites;
	/**
	 * Scratch record shared by every spawn call, so each call overwrites it before initFrom reads
	 * it.
	 */
	public static int[] spawnParams;
	public static int[] spawnStates;
	public static int phase;

	/**
	 * Offset of the current 13-int record in placeSprites; it is also the params offset passed to
	 * spawnWithParams.
	 */
	static int scanIndex;

	public static int nextSlot;

	static byte[] dirtyFlags;

	/**
	 * Finds a free slot and spawns an item there; returns the slot or -1.
	 */
	public static int spawn(int itemId, int level, int x, int y)
	{
		// Null params zero spawn slots 7 to 14, so the offset -1 is never read.
		int slot = findFreeSlot();
		if (slot != -1)
			spawnWithParams(slot, x, y, level, itemId, null, -1);
		return slot;
	}

	public static void init()
	{
		// These lines share the catalog arrays rather than copying them.
		resourceIds = RESOURCE_IDS;
		altResourceIds = EFFECT_RESOURCE_IDS;
		effectIds = new int[1];

		// Spawn scratch buffers
		spawnParams = new int[15];
		spawnStates = new int[15];

		// Sound handle array (90 slots)
		soundHandles = new int[90];

		// Sprite pool
		sprites = new Unit[160];
		dirtyFlags = new byte[sprites.length];
		// Every slot gets a Unit, so later loops index sprites without null checks until release
		// clears them.
		for (int i = 0; i < 160; i++)
			sprites[i] = new Unit();

		// Init sound/effect arrays to -1
		for (int i = 0; i < soundHandles.length; i++)
			soundHandles[i] = -1;
		for (int i = 0; i < effectIds.length; i++)
			effectIds[i] = -1;

		// Clear spawn buffers
		for (int i = 0; i < spawnParams.length; i++)
		{
			spawnParams[i] = 0;
			spawnStates[i] = 0;
		}
	}

	public static void loadSounds(int groupIndex)
	{
		// Group g reads Dispatcher.spawnSlots[7g] to [7g+6]; group 2, for example, reads entries
		// 14 to 20.
		int base = groupIndex * 7;
		for (int i = 0; i < 7; i++)
		{
			int slot = base + i;
			if (Dispatcher.spawnSlots[slot] != -1)
			{
				int si = Dispatcher.spawnSlots[slot];
				// The slot value serves as both handle index and resource index, and a handle that
				// is already loaded is kept.
				int ri = Dispatcher.spawnSlots[slot];
				if (soundHandles[si] == -1)
					soundHandles[si] = Assets.loadSprite(resourceIds[ri * 1 + 0], -1, 3, null);
			}
		}
	}

	public static void spawnFromTable(int sprite, int level, int itemId)
	{
		int unitType = 28;
		int tileId;
		// At level 0, a 7-int chanceTable row picks a 20-int unitSprites row holding tile and
		// type: itemId 3 reads chanceTable[21], and a 5 there reads unitSprites[100] and [101].
		// Level 1 takes field 2 of a 20-int bonusTable row with type 22. Other levels keep type
		// 28.
		if (level == 0)
		{
			int s = SaveManager.chanceTable[itemId * 7 + 0] * 20;
			tileId = Battle.unitSprites[s + 0];
			unitType = Battle.unitSprites[s + 1];
		}
		else if (level == 1)
		{
			tileId = SaveManager.bonusTable[itemId * 20 + 2];
			unitType = 22;
		}
		else if (level == 2)
		{
			tileId = Battle.buttonLayouts[itemId];
		}
		else
		{
			tileId = Battle.unitLayouts[itemId];
		}

		// Fill spawn params template
		spawnParams[0] = level;
		spawnParams[1] = itemId;
		spawnParams[2] = tileId;
		spawnParams[3] = 0;
		spawnParams[4] = 0;
		spawnParams[5] = 0;
		// Slot 7, for example, is stored as 10007.
		spawnParams[6] = sprite + 10000;
		for (int i = 7; i < spawnParams.length; i++)
			spawnParams[i] = 0;

		// initSprite runs first and gives kind the level and resourceId the unit type; initFrom
		// then reads the filled buffer.
		initSprite(sprite, unitType, level);
		sprites[sprite].initFrom(spawnParams);
	}

	public static int same(int result)
	{
		return result;
	}

	public static void spawnWithParams(int sprite, int x, int y, int level, int itemId, int[] params, int offset)
	{
		int unitType = 28;
		int tileId;
		if (level == 0)
		{
			int s = SaveManager.chanceTable[itemId * 7 + 0] * 20;
			tileId = Battle.unitSprites[s + 0];
			unitType = Battle.unitSprites[s + 1];
		}
		else if (level == 1)
		{
			tileId = SaveManager.bonusTable[itemId * 20 + 2];
			unitType = 22;
		}
		else if (level == 2)
		{
			tileId = Battle.buttonLayouts[itemId];
		}
		else
		{
			tileId = Battle.unitLayouts[itemId];
		}

		// Fill spawn params
		spawnParams[0] = level;
		spawnParams[1] = itemId;
		spawnParams[2] = tileId;
		spawnParams[3] = 0;
		spawnParams[4] = x;
		spawnParams[5] = y;
		spawnParams[6] = sprite + 10000;

		if (params != null)
		{
			// Copies params[offset+5] through params[offset+12] into slots 7 to 14, so params
			// needs at least offset+13 entries. For a 13-int record at offset 26 these are
			// params[31] to [38], the record's last eight fields.
			int pi = offset + 5;
			for (int i = 7, j = 0; i < spawnParams.length; i++, j++)
				spawnParams[i] = params[pi + j];
		}
		else
		{
			for (int i = 7; i < spawnParams.length; i++)
				spawnParams[i] = 0;
		}

		initSprite(sprite, unitType, level);
		sprites[sprite].initFrom(spawnParams);
	}

	public static void setSoundsPaused(boolean paused)
	{
		if (soundHandles != null)
		{
			// Only the first 23 handles are paused or resumed, including any that are still -1.
			for (int i = 0; i < 23; i++)
				Assets.setSoundPaused(soundHandles[i], paused);
		}
	}

	public static boolean placeSprites(int sector, int mask)
	{
		int target = 0;
		int type = 0;
		scanIndex = 0;
		int[] data = (int[]) TileMap.frameData[sector];
		int end = TileMap.frameCounts[sector] * 13;

		// Each 13-int record holds a category in bits 0x70000 and a type from bit 10 in field 0,
		// two corners in fields 1 to 4, and spawn params after that.
		while (scanIndex < end)
		{
			int cur = scanIndex;
			int val = data[cur + 0];
			int m = val & 0x70000;
			// Category 0x40000 always qualifies, and 0x60000 only with bit 0x8000 clear. A record
			// is placed only when its category equals mask.
			boolean valid = (m == 0x40000) || (m == 0x60000 && (val & 0x8000) == 0);
			if (valid)
			{
				if (mask == m)
				{
					if (m == 0x40000)
					{
						target = 1;
						// Units take a 6-bit type and bonuses a 5-bit one, so val 0x40C00 is a
						// unit of type 3.
						type = (val & 0xfc00) >> 10;
					}
					else
					{
						target = 2;
						type = (val & 0x7c00) >> 10;
					}

					// Takes the midpoint of the two corners and snaps it down to a multiple of 44:
					// x fields 100 and 140 give 120, then 88.
					int cx = data[cur + 1] + data[cur + 3];
					cx >>= 1;
					int cy = data[cur + 2] + data[cur + 4];
					cy >>= 1;
					cx /= 44;
					cx *= 44;
					cy /= 44;
					cy *= 44;

					int dx, dy;
					if (m == 0x40000)
					{
						int si = SaveManager.chanceTable[type * 7 + 0];
						dx = Battle.unitSprites[si * 20 + 17];
						dy = Battle.unitSprites[si * 20 + 18];
					}
					else
					{
						dx = SaveManager.bonusTable[type * 20 + 16];
						dy = SaveManager.bonusTable[type * 20 + 17];
					}
					// The table offset counts half-cells, and only its part within one cell is
					// added after stepping back one cell. With cx 88 and offset 3, this gives 44 +
					// 66 % 44 = 66.
					dx *= 44;
					dx >>= 1;
					dy *= 44;
					dy >>= 1;
					cx -= 44;
					cy -= 44;

					int px = cx + dx % 44;
					int py = cy + dy % 44;

					int abs_px, abs_py;
					// Sector 1 is placed relative to the panel origin, and every other sector
					// relative to the board.
					if (sector == 1)
					{
						abs_px = BattleScreen.panelX + px;
						abs_py = BattleScreen.panelY + py;
					}
					else
					{
						abs_px = BattleScreen.boardX + px;
						abs_py = BattleScreen.boardY + py;
					}

					int si;
					int level;
					// Units use their type's sound slot from unitSprites and spawn at level 0;
					// bonuses use slot 22 at level 1.
					if (target == 1)
					{
						int titem = SaveManager.chanceTable[type * 7 + 0] * 20;
						int k = Battle.unitSprites[titem + 1];
						si = k;
						level = 0;
					}
					else
					{
						si = 22;
						level = 1;
					}

					if (soundHandles[si] == -1)
						soundHandles[si] = Assets.loadSprite(resourceIds[si * 1 + 0], 0, 3, null);

					// When the pool is full, the record is skipped and scanning goes on.
					int unitIdx = findFreeSlot();
					if (unitIdx != -1)
					{
						spawnWithParams(unitIdx, abs_px, abs_py, level, type, data, scanIndex);
						// The record joins the team of the grid it stands on, at its cell.
						sprites[unitIdx].respawn(true);
						sprites[unitIdx].velocityY = 0;
						// The spawn position becomes the home position, and initialFlags bit 0x10
						// triggers an upgrade.
						sprites[unitIdx].homeX = sprites[unitIdx].posX;
						sprites[unitIdx].homeY = sprites[unitIdx].posY;
						sprites[unitIdx].setActive(true);
						sprites[unitIdx].flags |= sprites[unitIdx].initialFlags;
						if ((sprites[unitIdx].flags & 0x10) != 0)
							sprites[unitIdx].upgrade();
					}
				}
			}
			scanIndex += 13;
		}
		if (sector == 1 && mask == 0x40000)
			BattleScreen.buildMarks();
		return true;
	}

	/**
	 * Runs one pass chosen by code. The result is false only when case 8 finds a unit whose
	 * stepPhysics returned false; unknown codes do nothing.
	 */
	public static boolean handleEvent(GlDrawer g, int code)
	{
		boolean done = true;
		switch (code)
		{
		case 1:
		{
			// Cases 1 and 2 empty the draw list, then set or clear status bit 2 on units with
			// inUse 1.
			DrawOrder.drawCount = 0;
			int i = 160;
			while (--i >= 0)
			{
				Unit u = sprites[i];
				if (u.inUse == 1)
					u.statusFlags |= 2;
			}
			break;
		}
		case 2:
		{
			DrawOrder.drawCount = 0;
			int i = 160;
			while (--i >= 0)
			{
				Unit u = sprites[i];
				if (u.inUse == 1)
					u.statusFlags &= ~2;
			}
			break;
		}
		case 3:
			// Runs two targeting passes, the second with the flag set, and only the current team's
			// idle, living units search. enemyTeam is indexed with allyTeam's length, so both
			// arrays must have the same size.
			for (int pass = 0; pass < 2; pass++)
			{
				for (int i = Battle.allyTeam.length - 1; i >= 0; i--)
				{
					if (Battle.currentTeam == Battle.allyTeam)
					{
						if (Battle.allyTeam[i] != -1)
						{
							Unit u = sprites[Battle.allyTeam[i]];
							if (u.kind != 0 && u.targetIndex == -1 && u.hp != 0)
								u.findNearestTarget(pass == 1);
						}
					}
					else if (Battle.enemyTeam[i] != -1)
					{
						Unit u = sprites[Battle.enemyTeam[i]];
						if (u.kind != 0 && u.targetIndex == -1 && u.hp != 0)
							u.findNearestTarget(pass == 1);
					}
				}
			}
			// Active units of both teams tick their AI, and the team not on turn loses its path.
			for (int i = 0; i < Battle.allyTeam.length; i++)
			{
				if (Battle.allyTeam[i] != -1)
				{
					Unit u = sprites[Battle.allyTeam[i]];
					if ((u.statusFlags & 8) != 0)
						u.tickAi();
					if (Battle.currentTeam != Battle.allyTeam)
					{
						u.pathY = -1;
						u.pathX = -1;
					}
				}
				if (Battle.enemyTeam[i] != -1)
				{
					Unit u = sprites[Battle.enemyTeam[i]];
					if ((u.statusFlags & 8) != 0)
						u.tickAi();
					if (Battle.currentTeam != Battle.enemyTeam)
					{
						u.pathY = -1;
						u.pathX = -1;
					}
				}
			}
			break;
		case 4:
			// Maps are cleared first, then each active kind 0 unit not in state 8 adds to them.
			Battle.clearInfluence();
			for (int i = 0; i < Battle.allyTeam.length; i++)
			{
				if (Battle.allyTeam[i] != -1)
				{
					Unit u = sprites[Battle.allyTeam[i]];
					if ((u.statusFlags & 8) != 0 && u.state != 8)
					{
						u.updateScreenPosition();
						// Half side in the position's <<8 scale: width 3 gives 768 >> 1 = 384.
						// hpMap gets hp unless flag bit 1 is set, and woundMap gets maxHp - hp.
						int half = u.width << 8 >> 1;
						if (u.kind == 0)
						{
							if ((u.flags & 1) == 0)
								Battle.addInfluence(u.hpMap, u.posX - half, u.posY - half, u.posX + half, u.posY + half, u.hp);
							Battle.addInfluence(u.woundMap, u.posX - half, u.posY - half, u.posX + half, u.posY + half, u.maxHp - u.hp);
						}
					}
				}
				if (Battle.enemyTeam[i] != -1)
				{
					Unit u = sprites[Battle.enemyTeam[i]];
					if ((u.statusFlags & 8) != 0 && u.state != 8)
					{
						u.updateScreenPosition();
						int half = u.width << 8 >> 1;
						if (u.kind == 0)
						{
							if ((u.flags & 1) == 0)
								Battle.addInfluence(u.hpMap, u.posX - half, u.posY - half, u.posX + half, u.posY + half, u.hp);
							Battle.addInfluence(u.woundMap, u.posX - half, u.posY - half, u.posX + half, u.posY + half, u.maxHp - u.hp);
						}
					}
				}
			}
			break;
		case 5:
			for (int i = 0; i < 160; i++)
			{
				Unit u = sprites[i];
				// The fight is drawn in the board view (DrawOrder.drawSorted draws Unit.drawSprite),
				// so the bars take the same flat screen position.
				if ((u.statusFlags & 8) != 0 && u.state != 8 && u.kind == 0)
				{
					u.updatePosition();
					u.drawShadow(g);
				}
			}
			break;
		case 6:
			// Every unit moves before any collision, so pairs compare updated positions.
			for (int i = 0; i < Battle.allyTeam.length; i++)
			{
				if (Battle.allyTeam[i] != -1)
				{
					Unit u = sprites[Battle.allyTeam[i]];
					if ((u.statusFlags & 8) != 0)
						u.moveWithKnockback();
				}
				if (Battle.enemyTeam[i] != -1)
				{
					Unit u = sprites[Battle.enemyTeam[i]];
					if ((u.statusFlags & 8) != 0)
						u.moveWithKnockback();
				}
			}
			// Same-team loops start at j = i, so each unit is also passed itself. Ally i meets
			// enemy j >= i and enemy i meets ally j > i, which covers each ally-enemy pair once.
			for (int i = 0; i < Battle.allyTeam.length; i++)
			{
				if (Battle.allyTeam[i] != -1)
				{
					Unit u = sprites[Battle.allyTeam[i]];
					for (int j = i; j < Battle.allyTeam.length; j++)
					{
						if ((u.statusFlags & 8) != 0 && u.state != 8 && Battle.allyTeam[j] != -1)
							u.collideWith(sprites[Battle.allyTeam[j]]);
					}
				}
				if (Battle.enemyTeam[i] != -1)
				{
					Unit u = sprites[Battle.enemyTeam[i]];
					for (int j = i; j < Battle.enemyTeam.length; j++)
					{
						if ((u.statusFlags & 8) != 0 && u.state != 8 && Battle.enemyTeam[j] != -1)
							u.collideWith(sprites[Battle.enemyTeam[j]]);
					}
				}
				if (Battle.allyTeam[i] != -1)
				{
					Unit u = sprites[Battle.allyTeam[i]];
					for (int j = i; j < Battle.allyTeam.length; j++)
					{
						if ((u.statusFlags & 8) != 0 && u.state != 8 && Battle.enemyTeam[j] != -1)
							u.collideWith(sprites[Battle.enemyTeam[j]]);
					}
				}
				if (Battle.enemyTeam[i] != -1)
				{
					Unit u = sprites[Battle.enemyTeam[i]];
					for (int j = i + 1; j < Battle.allyTeam.length; j++)
					{
						if ((u.statusFlags & 8) != 0 && u.state != 8 && Battle.allyTeam[j] != -1)
							u.collideWith(sprites[Battle.allyTeam[j]]);
					}
				}
			}
			for (int i = 0; i < sprites.length; i++)
			{
				Unit u = sprites[i];
				if ((u.statusFlags & 8) != 0)
					u.tickEffects();
			}
			break;
		case 7:
			for (int i = 0; i < 160; i++)
			{
				Unit u = sprites[i];
				if ((u.statusFlags & 8) != 0 && u.unitList != Battle.currentTeam && u.state != 8)
					u.drawUnit(g);
			}
			break;
		case 8:
			done = true;
			for (int i = 0; i < sprites.length; i++)
			{
				Unit u = sprites[i];
				if ((u.statusFlags & 8) != 0 && !u.stepPhysics())
				{
					// unitType 3 ends in state 6 and others in 5. The state is set again only if
					// it is not yet reached or its animation has finished, and never from state 8.
					int endState;
					if (u.unitType == 3)
						endState = 6;
					else
						endState = 5;
					if ((u.state != endState || Unit.isAnimationDone(u)) && u.state != 8)
						u.setState(endState, true);
					done = false;
				}
			}
			break;
		case 9:
			for (int i = 0; i < sprites.length; i++)
			{
				Unit u = sprites[i];
				if ((u.statusFlags & 8) != 0)
				{
					// Sets an upward launch speed; the offset is a random value modulo the screen
					// height, with a guard for zero height. With height 480 and offset 100,
					// velocityY is -(580) << 8 = -148480, and unitType 3 gets a further -(480 * 6
					// << 8).
					int base = SpriteRenderer.screenHeight;
					int range = SpriteRenderer.screenHeight;
					int offset;
					if (range == 0)
						offset = 0;
					else
						offset = Math.abs(FastMath.nextRandom()) % range;
					u.velocityY = -(offset + base) << 8;
					if (u.unitType == 3)
						u.velocityY -= SpriteRenderer.screenHeight * 6 << 8;
				}
			}
			break;
		case 11:
			// Draws rings, then markers, then falls through to case 10's spawn tick.
			for (int i = 0; i < sprites.length; i++)
			{
				Unit u = sprites[i];
				if ((u.statusFlags & 8) != 0)
					u.drawSelectionRing(g);
			}
			for (int i = 0; i < sprites.length; i++)
			{
				Unit u = sprites[i];
				if ((u.statusFlags & 8) != 0)
					u.drawMarker(g);
			}
			// falls through
		case 10:
			for (int i = 0; i < sprites.length; i++)
			{
				Unit u = sprites[i];
				if ((u.statusFlags & 8) != 0)
					u.tickSpawn();
			}
			break;
		case 12:
			for (int i = 0; i < sprites.length; i++)
			{
				Unit u = sprites[i];
				if ((u.statusFlags & 8) != 0 && u.kind == 3)
					u.drawUnit(g);
			}
			break;
		case 13:
			for (int i = 0; i < sprites.length; i++)
			{
				Unit u = sprites[i];
				if ((u.statusFlags & 8) != 0)
				{
					// Lifts each active unit by 10240, which is 40 << 8.
					u.posY -= 10240;
					if (u.kind == 0)
					{
						// Kind 0 units switch to state 1 through setState only from state 0.
						// Others get state 1 directly, and unitTypes 13 and 11 take their
						// animation from bonusTable field 1.
						if (u.state == 0)
							u.setState(1, true);
					}
					else
					{
						u.state = 1;
						if (u.unitType == 13 || u.unitType == 11)
							u.setAnimation(SaveManager.bonusTable[u.unitType * 20 + 1]);
					}
				}
			}
			break;
		default:
			break;
		}
		return done;
	}

	public static void release()
	{
		// Group 9 keeps handles named in spawnSlots[63] to [69] and effectSlots[54] to [59]. After
		// release every array is null, so init must run again before reuse.
		releaseSounds(9);
		releaseEffects(9);

		if (sprites != null)
		{
			for (int i = 0; i < sprites.length; i++)
			{
				if (sprites[i] != null)
				{
					sprites[i].release();
					sprites[i] = null;
				}
			}
			sprites = null;
		}
		spawnParams = null;
		spawnStates = null;
		soundHandles = null;
		effectIds = null;
		dirtyFlags = null;
		resourceIds = null;
		altResourceIds = null;
	}

	public static void loadSound(int index)
	{
		if (soundHandles[index] == -1)
			soundHandles[index] = Assets.loadSprite(resourceIds[index], -1, 3, null);
	}

	/**
	 * Loads resourceIds[resource] into handle slot, so the two indexes may differ.
	 */
	public static void loadSound(int slot, int resource, int mode)
	{
		if (soundHandles[slot] == -1)
			soundHandles[slot] = Assets.loadSprite(resourceIds[resource * 1 + 0], mode, 3, null);
	}

	/**
	 * Runs one setup phase per call and returns 2, or 1 once phase 4 starts the battle. Phases 2
	 * and 3 place units, then bonuses, in sector 1. Calls past phase 4 only increment phase and
	 * return 2.
	 */
	public static int step()
	{
		int ret = 2;
		switch (phase)
		{
		case 0:
			Battle.load();
			break;
		case 1:
			Battle.setupBattle();
			break;
		case 2:
			placeSprites(1, 0x40000);
			break;
		case 3:
			placeSprites(1, 0x60000);
			break;
		case 4:
			Battle.startBattle();
			ret = 1;
			break;
		}
		phase++;
		return ret;
	}

	private static void initSprite(int slot, int desc, int type)
	{
		// Here inUse is set to 0, kind is set from type, and resourceId from desc.
		sprites[slot].resetAll();
		sprites[slot].index = slot;
		sprites[slot].inUse = 0;
		sprites[slot].kind = type;
		sprites[slot].resourceId = desc;
	}

	/**
	 * Frees every loaded handle not listed in the group's seven spawnSlots entries and reports
	 * whether any was freed.
	 */
	public static boolean releaseSounds(int groupIndex)
	{
		boolean released = false;
		if (soundHandles != null)
		{
			int base = groupIndex * 7;
			for (int i = 0; i < soundHandles.length && i < resourceIds.length; i++)
			{
				if (soundHandles[i] != -1)
				{
					boolean match = true;
					for (int j = 0; j < 7; j++)
					{
						if (i == Dispatcher.spawnSlots[base + j])
						{
							match = false;
							break;
						}
					}
					if (match)
					{
						Assets.release(soundHandles[i], 3);
						soundHandles[i] = -1;
						released = true;
					}
				}
			}
		}
		return released;
	}

	/**
	 * Calls onUpdate on all 160 units, then marks every slot free and clears status bit 0x08,
	 * since the kind test holds for any value.
	 */
	public static void resetSprites()
	{
		if (sprites != null)
		{
			for (int i = 0; i < 160; i++)
				sprites[i].onUpdate();

			for (int i = 0; i < 160; i++)
			{
				int k = sprites[i].kind;
				if (k == -1 || k != -1)
				{
					sprites[i].inUse = 0;
					sprites[i].statusFlags &= ~0x08;
				}
			}
		}
	}

	public static void noopF()
	{
		if (effectIds == null)
			return;
	}

	public static void noopG()
	{
		if (effectIds == null)
			return;
	}

	public static void loadEffects(int groupIndex)
	{
		// Group g reads effectSlots[6g] to [6g+5]. Resources come in pairs, so ri 3 loads
		// altResourceIds[6].
		int base = groupIndex * 6;
		for (int i = 0; i < 6; i++)
		{
			int slot = base + i;
			if (Dispatcher.effectSlots[slot] != -1)
			{
				int si = Dispatcher.effectSlots[slot];
				int ri = Dispatcher.effectSlots[slot];
				if (effectIds[si] == -1)
					effectIds[si] = Assets.loadSprite(altResourceIds[ri * 2 + 0], -1, 0, null);
			}
		}
	}

	/**
	 * Releases the first 23 handles, and resets a handle to -1 only once Assets reports it
	 * unloaded.
	 */
	public static void releaseSoundsFully()
	{
		if (soundHandles != null)
		{
			for (int i = 0; i < 23; i++)
			{
				Assets.release(soundHandles[i], 3);
				if (!Assets.isLoaded(soundHandles[i]))
					soundHandles[i] = -1;
			}
		}
	}

	/**
	 * Mirrors releaseSounds with six-entry groups and asset type 0.
	 */
	public static boolean releaseEffects(int groupIndex)
	{
		boolean released = false;
		if (effectIds != null)
		{
			int base = groupIndex * 6;
			for (int i = 0; i < effectIds.length && i < altResourceIds.length; i++)
			{
				if (effectIds[i] != -1)
				{
					boolean match = true;
					for (int j = 0; j < 6; j++)
					{
						if (i == Dispatcher.effectSlots[base + j])
						{
							match = false;
							break;
						}
					}
					if (match)
					{
						Assets.release(effectIds[i], 0);
						effectIds[i] = -1;
						released = true;
					}
				}
			}
		}
		return released;
	}

	/**
	 * Round-robin search from nextSlot that wraps at 160 and returns -1 after 160 busy slots.
	 * nextSlot stays on the returned slot, so calls keep returning it until its inUse changes.
	 * With nextSlot 158, slots 158 and 159 busy and slot 0 free, it returns 0.
	 */
	private static int findFreeSlot()
	{
		if (nextSlot < 0)
			nextSlot = 0;
		for (int i = 0; i < 160; i++)
		{
			if (sprites[nextSlot].inUse == 0)
				return nextSlot;
			nextSlot++;
			if (nextSlot >= 160)
				nextSlot = 0;
		}
		return -1;
	}
}
