/*
 * On creation, builds a GameRunner around this activity and hands it to the base activity's
 * startGame; the options menu is then filled from the running engine's label.
 */
package com.Game.common;

import android.os.Bundle;
import android.view.Menu;

import com.VelmeTec.GameSurfaceView;
import com.VelmeTec.P_CMainApp;

public class MainApp extends P_CMainApp {

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		GameRunner gameManager = new GameRunner(MainApp.this);
		startGame(gameManager);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (GameSurfaceView.engine == null)
			return false;
		// Returning false while no engine exists keeps the menu from being shown.
		return populateMenu(menu, GameSurfaceView.engine.getLabel());
	}
}
