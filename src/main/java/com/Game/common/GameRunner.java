/*
 * Drives the game through the surface view's callbacks: prepareFrame builds the subsystems in a
 * fixed order, pollEvents and updateState advance one step, drawFrame and renderScene draw it, and
 * releaseGame tears it all down. The value of pendingState picks the mode: below 8 runs the scene
 * and dispatcher, and 8 or above runs the battle. Bits of the inherited stateFlags pass signals
 * between methods, such as 0x40 set by processQueue and read by drawFrame and pollEvents, or 0x2
 * and 0x4 set by pollEvents and cleared by applyState. The runner keeps its own string table and
 * swaps it with FontRenderer.strings around each draw or lookup that needs it.
 */
package com.Game.common;

import android.content.Context;
import android.content.SharedPreferences;

import com.VelmeTec.DeviceUtils;
import com.VelmeTec.FeatureFlags;
import com.VelmeTec.GameRenderer;
import com.VelmeTec.GameSurfaceView;
import com.VelmeTec.LineSplitter;
import com.VelmeTec.P_CMainApp;
import com.VelmeTec.ads.ChartboostAds;
import com.VelmeTec.tapjoy.TapjoyBridge;
import com.VelmeTec.flurry.FlurrySession;
import com.VelmeTec.sound.SoundChannels;
import com.VelmeTec.draw.GlDrawer;
import com.VelmeTec.gl.GlState;
import com.VelmeTec.cache.ResourceCache;
import com.VelmeTec.l.ProgressManager;
import com.VelmeTec.l.RateDialog;
import com.Game.battle.AchievementChecker;
import com.Game.battle.Battle;
import com.Game.battle.Dispatcher;
import com.Game.battle.EffectManager;
import com.Game.battle.RoutePlayer;
import com.Game.battle.SaveManager;
import com.Game.asset.DataTable;
import com.Game.asset.Effects;
import com.Game.asset.GameConstants;
import com.Game.events.DrawOrder;
import com.Game.events.EventLogger;
import com.Game.events.PurchaseHandler;
import com.Game.events.SpriteManager;
import com.Game.battle.WidgetScreen;
import com.Game.net.fields.ServerRequests;
import com.Game.net.fields.SessionState;
import com.calbevel.callofcookie.GcmRegistration;
import com.bravotix.GameScene;
import com.bravotix.KeyMapper;
import com.bravotix.PointerTracker;
import com.bravotix.SpriteRenderer;
import com.bravotix.TileMap;
import com.ui.widget.ComponentRegistry;
import com.ui.widget.ScrollController;
import com.bravotix.assets.Assets;
import com.bravotix.text.SegmentStack;
import com.calnodor.font.FontRenderer;

public final class GameRunner extends GameSurfaceView implements
		Effects {

	/**
	 * Model names read by flushBuffers. prepareFrame fills this and releaseGame nulls it, so
	 * flushBuffers needs prepareFrame to have run since the last release.
	 */
	private static String[] tegraDevices;
	private static String[] deviceModels;

	public GameRunner(P_CMainApp act) {
		super(act);

	}

	@Override
	public final int renderScene(GlDrawer gl) {
		// Bit 0x20 turns this into a full-screen overlay: the view is filled with opaque black and
		// one string is drawn at the screen centre. The method returns 1 when it draws and 0
		// otherwise.
		if ((stateFlags & 0x20) != 0) {
			int color = 0x1000000;
			GlDrawer.setColor(gl, 0xFF000000);
			GlDrawer.drawQuad(gl, 0, 0, SpriteRenderer.viewWidth, SpriteRenderer.viewHeight);
			int index = 1;
			// Halving gives the centre; for example, a 480 by 800 screen gives 240 and 400.
			int x = SpriteRenderer.screenWidth >> 1;
			int y = SpriteRenderer.screenHeight >> 1;

			// draw with this runner's own string table, then put the shared one back
			{
				String[] string2 = stringTable;
				stringTable = FontRenderer.strings;
				FontRenderer.strings = string2;
			}
			FontRenderer.drawStringIndex(gl, index, x, y, 15, color, 2);
			{
				String[] string2 = stringTable;
				stringTable = FontRenderer.strings;
				FontRenderer.strings = string2;
			}
			return 1;
		}
		return 0;
	}

	@Override
	public final void onTimerEvent() {
	}

	@Override
	public final void initGame() { 
		// One expression sets both FontRenderer.state and the cache column to
		// SaveManager.languageId, so loadGame must have run first, as prepareFrame ensures.
		ResourceCache.setColumn( FontRenderer.state = SaveManager.languageId);

		// all game strings live in one resource, separated by a pilcrow
		String str = String.valueOf((char) 0x00B6);
		String strs[] = LineSplitter.split(ResourceCache.getText(478),str);
		// Both references now point at the same array, so the swaps in renderScene and getLabel
		// change nothing until one of them is replaced.
		FontRenderer.strings = strs;
		stringTable = FontRenderer.strings;
		// Resolving string 2 needs the table stored just above.
		ProgressManager.setMessage(FontRenderer.resolveString(2));
	}

	@Override
	public final void dispatchKey(int key) {
		// Key down and key up both go through KeyMapper.applyKey, and the boolean tells a press
		// from a release.
		KeyMapper.applyKey(key, true);
	}

	@Override
	public final void dispatchKeyUp(int key) {

		KeyMapper.applyKey(key, false);

	}

	@Override
	public final void startGame() {


		// Every slot is cleared before the reference is dropped. When the shared FontRenderer
		// table is the same array, that table is emptied too and its reference cleared, so
		// getLabel then returns null.
		if(stringTable != null)
		{
			for(int index=0; index<stringTable.length;++index)
			{
				stringTable[index] = null;
			}
			if(stringTable == FontRenderer.strings)
			{
				FontRenderer.strings  = null;
			}
			stringTable = null;
		}
	}

	@Override
	public final void drawFrame(GlDrawer gl) {
		// Below 8 the scene draws; at 8 or above the battle draws instead.
		if (pendingState < 8)
	{
			// The scene draws only while its state table exists and bit 0x1 of entry 53 is set.
			// releaseGame nulls the table, so the null check lets drawing after a release skip the
			// scene.
			if (GameScene.stateTable != null
					&& (GameScene.stateTable[53] & 0x1) != 0) {
				// Bit 0x40, set when processQueue syncs the view size, marks the scene dirty
				// before rendering.
				if ((stateFlags & 0x40) != 0)
					GameScene.markDirty(1);
				GameScene.render(gl);
				// When entry 2 has bit 0x400, the signal is recorded in two places: bit 0x2 of
				// entry 53 and bit 0x1000000 of stateFlags.
				if ((GameScene.stateTable[2] & 0x400) != 0) {
					GameScene.stateTable[53] |= 0x2;
					stateFlags |= 0x1000000;
				}
			}

		}
		else {
			Battle.draw(gl);
		}


		/**
		 * Debug flag: draw the free memory value in the corner.
		 */
		if ((FeatureFlags.featureFlags & FeatureFlags.FEATURE_MEMORY) != 0) {
			FontRenderer.drawInt(gl,
					(int) DeviceUtils.getFreeMemory(), 0, 0, 0,
					-1, 2);
		}
	}

	@Override
	public final int updateState() {
		// The frame counters are copied on each call so the renderer sees this step's values;
		// applyState does the same.
		SpriteRenderer.savedLoopCount = loopCount;
		SpriteRenderer.savedDrawCount = drawCount;
		PointerTracker.update();

		// A pending key with a nonzero keyCode, or pointer flag 2, resets the renderer, sets bits 0x40
		// and 0x08, and returns 2.
		if ((stateFlags & 0x20) != 0) {
			// The pending key is consumed even when its code is 0, and on its own such a key
			// leaves the overlay up.
			if (SpriteRenderer.keyPending) {
				SpriteRenderer.keyPending = false;
				if (SpriteRenderer.keyCode != 0) {
					stateFlags |= 0x48;
					SpriteRenderer.resetState();
					return 2;
				}

			}

			if ((PointerTracker.getFlags() & 2) != 0) {
				stateFlags |= 0x48;
				SpriteRenderer.resetState();
				return 2;

			}
			// 1 means the overlay stays up; 0 means no overlay is active.
			return 1;
		}


		return 0;
	}

	@Override
	public final void applyState(int state) {
		SpriteRenderer.savedLoopCount = loopCount;
		SpriteRenderer.savedDrawCount = drawCount;
		// Sounds, effects and string tables are reloaded only on a real change. Passing the same
		// state again skips the reload but still runs the resets below.
		if (pendingState != state) {
			pendingState = state;
			stateFlags &= ~4;
			SpriteManager.loadSounds(pendingState);
			SpriteManager.loadEffects(pendingState);
			FontRenderer.loadStringTables();
		}

		if (pendingState < 8) {
			Dispatcher.reset();
			ResourceCache.resetCaches(68);
		} else
		{

			while (SpriteManager.step() == 2);

		}

		// ~6 clears bits 0x2 and 0x4, which pollEvents sets for poll results 3 and 4, so each such
		// request is acted on once.
		stateFlags &= ~6;
	}

	@Override
	public final void prepareFrame() {
		tegraDevices = GameConstants.DEVICE_MODELS;
		deviceModels = GameConstants.CHECKED_MODELS;
		for (int i = 0; i < deviceModels.length
				&& !DeviceUtils
				.isDevice(deviceModels[i]); i++)
			;
		/**
		 * Step 1: enable fixed resolution
		 */
		GameRenderer.enableFixedResolution();
		// processQueue copies the view size from GameRenderer and sets bit 0x40, so the viewport
		// values read below come from it.
		processQueue();
		/**
		 * Step 2: set some flags for frameCounter and viewport.
		 */
		SpriteRenderer.frameCounter = 1;
		int w = SpriteRenderer.viewWidth;
		int h = SpriteRenderer.viewHeight;
		w = SpriteRenderer.viewWidth;
		h = SpriteRenderer.viewHeight;
		// h equals viewHeight and w minus w is zero, so both offsets are always 0. For example, 480
		// by 800 gives 0 and 0.
		int y = 0 + (SpriteRenderer.viewHeight - h >> 1);
		int x = 0 + (w - w >> 1);
		SpriteRenderer.originX = x;
		SpriteRenderer.originY = y;
		SpriteRenderer.screenWidth = w > 0 ? w
				: SpriteRenderer.viewWidth;
		SpriteRenderer.screenHeight = h > 0 ? h
				: SpriteRenderer.viewHeight;
		// -16 keeps every bit except the low four, clearing edge flags 0x1 through 0x8.
		SpriteRenderer.edgeFlags &= -16;
		if ((FeatureFlags.featureFlags & FeatureFlags.FEATURE_PUSH) != 0) {

			// Two separate edits write the activity class name and the package name to the same
			// private preferences file, and each is committed synchronously before registration
			// runs.
			Context act = activity;
			String activityName = act.getClass().getName();
			SharedPreferences prefs = act.getSharedPreferences(
					"gcmu_prefs", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("mainActivity", activityName);
			editor.commit();

			String pkgName = act.getPackageName();
			prefs = act.getSharedPreferences(
					"gcmu_prefs", Context.MODE_PRIVATE);
			editor = prefs.edit();
			editor.putString("packageName", pkgName);
			editor.commit();
			GcmRegistration.registerDevice(activity);
		}
		/**
		 * Step 3: Init
		 */
		FontRenderer.init();
		SessionState.clearSession();
		// loadGame comes first because the buffer size below is taken from the save buffer's
		// length and initGame reads the saved language.
		SaveManager.loadGame();
		ServerRequests.initBuffers(SaveManager.fileBuffer.length);
		initGame();
		Assets.load();
		PointerTracker.init();
		TileMap.reset();
		SpriteManager.init();
		ComponentRegistry.spriteData = DataTable.componentData;
		ComponentRegistry.frameData = null;
		ScrollController.sharedData = new int[32];
		AchievementChecker.load();
		Dispatcher.init();


		Battle.initState();
		WidgetScreen.initialize();
		EventLogger.loadEventNames();
		SoundChannels.init();
		RateDialog.checkStartCounter();
		// From the launch the counter allows, the rate prompt opens over the game.
		RateDialog.setTexts(FontRenderer.resolveString(40), FontRenderer.resolveString(41), FontRenderer.resolveString(42),
				FontRenderer.resolveString(43), FontRenderer.resolveString(44));
		RateDialog.show();
		ProgressManager.init();

	}

	@Override
	public final void releaseGame() {
		// Pending purchases are marked and the game is saved before any state is cleared;
		// tickFrame runs the same pair.
		PurchaseHandler.markPendingPurchases();
		SaveManager.saveGame(true);
		SaveManager.clearAll();
		EventLogger.releaseEventNames();
		AchievementChecker.unload();
		WidgetScreen.clearState();
		Battle.release();
		targetState = 9;
		// The queue is cleared before its reference is dropped a few lines below.
		Dispatcher.queue.clear();
		GameScene.stateTable = null;
		GameScene.loadedModelIds = null;
		GameScene.tileBytes = null;
		GameScene.mapBytes = null;
		GameScene.levelShorts = null;
		GameScene.frameBytes = null;
		GameScene.intTable = null;
		GameScene.shortTable = null;
		GameScene.stringTable = null;
		Dispatcher.queue = null;
		Dispatcher.listeners = null;
		DrawOrder.drawList = null;
		RoutePlayer.clearRoute();
		ServerRequests.releaseBuffers();
		SpriteManager.release();
		ScrollController.sharedData = null;
		ComponentRegistry.spriteData = null;
		ComponentRegistry.frameData = null;
		SessionState.clearSelection();
		RateDialog.dismiss();
		SoundChannels.releaseChannels();
		PointerTracker.release();
		Assets.unload();
		FontRenderer.release();

		if ((FeatureFlags.featureFlags & FeatureFlags.FEATURE_PUSH) != 0)
			GcmRegistration.unregisterDevice(activity);
		ProgressManager.reset();
		tegraDevices = null;
		deviceModels = null;
	}

	@Override
	public final int pollEvents() {
		int poll;
		int result;
		// A stopped runner skips all updates and reports poll 4, which the switch turns into
		// result 1 with bit 0x4 set.
		if (!running)
			poll = 4;
		else{
			SegmentStack.rewind();
			PurchaseHandler.grantPurchases();
			// Below 8, effects update and the dispatcher supplies the poll code. At 8 or above,
			// the battle map is released when bit 0x40 is set, and the battle update supplies the
			// code.
			if (pendingState < 8) {
				if ((stateFlags & 0x40) != 0) {
					int[] stateNumbers = GameScene.stateTable;
				}

				EffectManager.updateEffects();
				poll = Dispatcher.dispatch();
			} else {
				boolean resized = (stateFlags & 0x40) != 0;
				if (resized)
					Battle.releaseMap();
				poll = Battle.update();
			}
		}

		// Newly pressed keys are the queued ones that were not already held. For example, with
		// screenFlags 0b0110 and queuedFlags 0b0011, screenFlags becomes 0b0100, pressedKeys and
		// queuedFlags become 0b0001, and heldKeys becomes 0b0100.
		if (KeyMapper.queued) {
			KeyMapper.queued = false;
			int flags = KeyMapper.screenFlags;
			KeyMapper.screenFlags &= ~KeyMapper.queuedFlags;
			SpriteRenderer.pressedKeys = KeyMapper.queuedFlags = KeyMapper.queuedFlags
					& ~flags;
			result = 1;
		} else
			result = 0;

		// Here result only decides whether heldKeys is refreshed; the switch below overwrites it.
		if (((byte) result) != 0)
			SpriteRenderer.heldKeys = KeyMapper.screenFlags;
		PointerTracker.clearFlags();
		// Bit 0x20000000 is cleared on each call and set again only for poll 2 or 3, so it
		// reflects just the latest poll.
		stateFlags &= ~0x20000000;
		// Poll 1 gives 0, poll 4 gives 1, and 2, 3 or any other value gives 3. Poll 3 also sets
		// bits 0x2 and 0x4 for applyState to clear.
		switch (poll) {
		case 1:
			result = 0;
			break;
		case 2:
			stateFlags |= 0x20000000;
			result = 3;
			break;
		case 3:
			stateFlags |= 0x20000006;
			result = 3;
			break;
		case 4:
			stateFlags |= 4;
			result = 1;
			break;
		default:
			result = 3;
		}
		return result;
	}

	@Override
	public final void processQueue() {

		// Screen size is set equal to view size, so neither comparison below holds and both
		// origins come out 0. A screen of 400 inside a 480 view would give an origin of 40.
		SpriteRenderer.viewWidth = GameRenderer.viewWidth;
		SpriteRenderer.viewHeight = GameRenderer.viewHeight;
		SpriteRenderer.screenWidth = SpriteRenderer.viewWidth;
		SpriteRenderer.screenHeight = SpriteRenderer.viewHeight;
		if (SpriteRenderer.screenWidth < SpriteRenderer.viewWidth)
			SpriteRenderer.originX = SpriteRenderer.viewWidth
					- SpriteRenderer.screenWidth >> 1;
		else
			SpriteRenderer.originX = 0;
		if (SpriteRenderer.screenHeight < SpriteRenderer.viewHeight)
			SpriteRenderer.originY = SpriteRenderer.viewHeight
					- SpriteRenderer.screenHeight >> 1;
		else
			SpriteRenderer.originY = 0;
		// Bit 0x40 tells drawFrame to mark the scene dirty and pollEvents to release the battle
		// map.
		stateFlags |= 0x40;
	
	}

	@Override
	public final void tickFrame() {
		PurchaseHandler.markPendingPurchases();
		SaveManager.saveGame(true);
	}

	@Override
	public final void flushBuffers() {
		// Tegra renderers and listed devices use low resolution
		if (!GlState.matchesRenderer("NVIDIA Tegra")) {
			boolean listed = false;
			for (int index = 0; index < tegraDevices.length; index++) {
				if (DeviceUtils.isDevice(tegraDevices[index])) {
					listed = true;
					break;
				}
			}
			ResourceCache.setLowResolution(listed);
		} else
			ResourceCache.setLowResolution(true);
		FontRenderer.loadFonts();
		// After the fonts load, both the inherited target state and the sprite manager phase are
		// reset to 0.
		GameSurfaceView.targetState = 0;
		SpriteManager.phase = 0;
		// Billing (set up by startGame) gets the shop's SKUs and lists what is owned.
		PurchaseHandler.queryPurchases();

	}

	@Override
	public final String getLabel() {
		// Returns null while bit 0x1000 is set, or once startGame has cleared the shared table.
		if ((stateFlags & 0x1000) != 0 || FontRenderer.strings == null)
			return null;
		{
			// String 4 is resolved from the runner's own table, and the shared table is put back
			// afterwards.
			String[] string1 = FontRenderer.strings;
			FontRenderer.strings = stringTable;
			stringTable = string1;
		}

		String str = FontRenderer.resolveString(4);
		{
			String[] string2 = FontRenderer.strings;
			FontRenderer.strings = stringTable;
			stringTable = string2;
		}

		return str;
	}

	@Override
	public final void handleLowMemory() {
		// Drops the runner's own table for the shared one: the label and the overlay frame swap it
		// in, so it must not be null.
		stringTable = FontRenderer.strings;
		TapjoyBridge.setCredentials("YOUR_TAPJOY_APP_ID", "YOUR_TAPJOY_SECRET_KEY");
		ChartboostAds.setCredentials("YOUR_CHARTBOOST_APP_ID", "YOUR_CHARTBOOST_APP_SIGNATURE");
		FlurrySession.setApiKey("YOUR_FLURRY_API_KEY");
	}
}
