package com.VelmeTec;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.VelmeTec.BroadcastReceiver.P_CScreenReceiver;
import com.VelmeTec.ads.ChartboostAds;
import com.VelmeTec.tapjoy.TapjoyBridge;
import com.VelmeTec.flurry.FlurrySession;
import com.VelmeTec.l.ProgressManager;
import com.VelmeTec.purchase.GoogleCheckout.billing.PurchaseManager;
import com.facebook.android.R;
import com.flurry.android.FlurryAgent;

/**
 * <p>
 * Main I/O application entry point. The <code>Activity</code> lifecycle state is monitored and
 * handled by this class and propagated to the 3D engine aka <code>GameSurfaceView</code>. Allocate
 * Android specific resources, handle application and system events or propagate them to the engine.
 * </p>
 */
public class P_CMainApp extends Activity 
{
	/**
	 * Current application window focus state.
	 */
	boolean windowHasFocus;
	/**
	 * Game engine state lock flag.
	 */
	boolean paused;
	/**
	 * Intentional finish action.
	 */
	boolean exitRequested;
	/**
	 * Options menu item reference.
	 */
	MenuItem optionsMenuItem;
	/**
	 * Screen on/off receiver.
	 */
	P_CScreenReceiver screenReceiver;
	
	/**
	 * Default constructor.
	 */
	protected P_CMainApp() 
	{
	}
	
	/**
	 * <p>
	 * Initialize engine, allocate Android API resources and fire-up game loop.
	 * </p>
	 * @param engine
	 * Engine instance.
	 */
	public final void startGame(GameSurfaceView engine) 
	{
		// A second instance finds the static engine already set. It finishes with exitRequested
		// set, so its onDestroy returns before it shuts down the shared engine or exits the
		// process.
		if ( GameSurfaceView.engine != null ) 
		{
			// existing instance
			exitRequested = true;
			finish();
		} 
		else 
		{
			// first instance
			GameSurfaceView.engine = engine;
			// release unused byte allocations
			GameSurfaceView.engine.handleLowMemory();
			// reset states
			windowHasFocus = false;
			paused = false;
			exitRequested = false;
			// remember previous lifecycle state
			if ( GameSurfaceView.lifecycleState != 1 ) 
			{ 
				// lifecycleState holds the current lifecycle code and previousLifecycleState the
				// previous one: 1 startGame, 2 onRestart, 3 onStart, 4 onResume, 5 onPause, 6 onStop,
				// 7 onDestroy.
				// The guard stops a repeated code from overwriting the previous one.
				GameSurfaceView.previousLifecycleState = GameSurfaceView.lifecycleState; 
				GameSurfaceView.lifecycleState = 1; 
			} 
			// initialize engine
			GameSurfaceView.init();
			// hook screen on/off notification
			final IntentFilter intentFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
			intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
			intentFilter.addAction(Intent.ACTION_USER_PRESENT);
			screenReceiver = new P_CScreenReceiver();
			// Registered only for the first instance and unregistered in its onDestroy.
			registerReceiver(screenReceiver, intentFilter);
			// google checkout purchase implementation
			if ( (FeatureFlags.featureFlags & FeatureFlags.FEATURE_BILLING) != 0 ) PurchaseManager.init(this);
			// force specific EGL configuration
			if ( FeatureFlags.eglConfig != null ) 
			{
				// Reached only when loadFeatures read all six sizes, because otherwise it sets the
				// array to null.
				GameSurfaceView.engine.setEGLConfigChooser
				(
					FeatureFlags.eglConfig[0], // Red
					FeatureFlags.eglConfig[1], // Green
					FeatureFlags.eglConfig[2], // Blue
					FeatureFlags.eglConfig[3], // Alpha
					FeatureFlags.eglConfig[4], // Depth
					FeatureFlags.eglConfig[5] // Stencil
				);
			}
			else
			{				
				GameSurfaceView.engine.setEGLConfigChooser(false);
			}			
			// create graphics context
			GameSurfaceView.engine.setRenderer(GameSurfaceView.renderer);
			// register input service and rendering with the game engine
			GameSurfaceView.engine.requestFocus();
			GameSurfaceView.engine.setFocusableInTouchMode(true);
			// handle "keep awake" flag
			if ( (FeatureFlags.featureFlags & FeatureFlags.FEATURE_SCREEN_TO) != 0 ) getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			else getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			// attach the 3D renderer to this app
			setContentView(R.layout.main);
			// findViewById only finds these views after setContentView above has inflated the
			// layout.
			GameSurfaceView.overlayLayout = (LinearLayout)findViewById(R.id.openGlLayout);
			GameSurfaceView.overlayLayout.addView(GameSurfaceView.engine);
			// banner ad container
			GameSurfaceView.rootLayout = (RelativeLayout)findViewById(R.id.bannerAdLayout);
			// banner view
			TapjoyBridge.connect(GameSurfaceView.activity);
		}
	}
	
	/**
	 * <p>
	 * Build Android menu content.
	 * </p>
	 * @param menu
	 * Menu handle.
	 * @param title
	 * Menu item title.
	 * @return
	 * True if a single menu item was created.
	 */
	public final boolean populateMenu(final Menu menu, final String title) 
	{
		// A null title leaves the menu untouched and reports that no item was created.
		if ( title == null ) return false;
		
		// Clearing first keeps exactly one item, which onOptionsItemSelected matches by reference.
		menu.clear();
		optionsMenuItem = menu.add(title);
		return true;
	}
	
	@Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) 
	{
		// forward to google checkout purchase implementation
		if ( ( (FeatureFlags.featureFlags & FeatureFlags.FEATURE_BILLING) != 0 ) && (PurchaseManager.handleActivityResult(requestCode, resultCode, data) ) ) return;
		super.onActivityResult(requestCode, resultCode, data);
	}
	  
	@Override
	public void onBackPressed() 
	{
		// notify engine
		if ( GameSurfaceView.engine == null ) 
		{
			super.onBackPressed();
			return;
		}
		// The engine always sees Back first. Chartboost may then consume it, otherwise default
		// handling finishes the activity.
		GameSurfaceView.engine.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		// notify Ads
		if ( ChartboostAds.handleBackPressed() ) return;
		// default exit action
		super.onBackPressed();
	}
	
    @Override
	public void onDestroy() 
	{
    	super.onDestroy();
    	// gracefully terminating?
    	if ( exitRequested ) return;
    	// remember previous lifecycle state
		if ( GameSurfaceView.lifecycleState != 7 ) 
		{ 
			GameSurfaceView.previousLifecycleState = GameSurfaceView.lifecycleState; 
			GameSurfaceView.lifecycleState = 7; 
		} 	
   		// release engine resources
        GameSurfaceView.shutdown(this);
        // google checkout purchase implementation
        if ( (FeatureFlags.featureFlags & FeatureFlags.FEATURE_BILLING) != 0 ) PurchaseManager.dispose();
        // banner
        TapjoyBridge.clearCallbacks();
        GameSurfaceView.engine.onTimerEvent();
		// Clearing the static reference lets startGame treat the next activity as a first
		// instance.
		GameSurfaceView.engine = null;
		// detach screen on/off monitor
		if ( screenReceiver != null ) 
		{
			unregisterReceiver(screenReceiver);
			screenReceiver = null;
		}
		// terminate the process
		System.exit(0);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		// use engine specific menu
		if ( item == optionsMenuItem ) 
		{
			// Only the item from populateMenu is consumed, and it is passed to the engine as the
			// top bit of stateFlags.
			GameSurfaceView.stateFlags |= 0x80000000;
			return true;
		} 
		return super.onOptionsItemSelected(item);
	}
	
	@Override
    public void onPause() 
	{
        // The state code is recorded before the loopResult check, so it stays current even when
        // the engine is left running.
        super.onPause();
        // remember previous lifecycle state
		if ( GameSurfaceView.lifecycleState != 5 ) 
		{ 
			GameSurfaceView.previousLifecycleState = GameSurfaceView.lifecycleState; 
			GameSurfaceView.lifecycleState = 5; 
		} 
		// skip for loop result 2
		if ( GameSurfaceView.loopResult == GameSurfaceView.LOOP_ERROR ) return;
        // notify main thread
        GameSurfaceView.engine.onPause();
        // paused lets onWindowFocusChanged resume the engine when focus comes back. The loop below
        // does not return until the engine clears bit 0x4000000 in stateFlags.
        paused = true;
        // sync with main thread
		while ( (GameSurfaceView.stateFlags & 0x4000000) != 0 ) 
		{
		}
		GameSurfaceView.tick();
		// release GL context
		if ( !windowHasFocus ) GameRenderer.releaseContext();
		// discard possible "in progress" dialogs
		ProgressManager.dismiss();
    }
	
    @Override
	public void onRestart() 
    {
    	super.onRestart();
    	// remember previous lifecycle state
		if ( GameSurfaceView.lifecycleState != 2 ) 
		{ 
			GameSurfaceView.previousLifecycleState = GameSurfaceView.lifecycleState; 
			GameSurfaceView.lifecycleState = 2; 
		} 
		GameSurfaceView.stateFlags |= 0x10000000;
    }

    @Override
    public void onRestoreInstanceState(final Bundle savedInstanceState) 
    {
        super.onRestoreInstanceState(savedInstanceState);
    }
	
    @Override
	public void onResume() 
    {
        super.onResume();
        // refresh pointer
        GameSurfaceView.activity = this;
        // remember previous lifecycle state
		if ( GameSurfaceView.lifecycleState != 4 ) 
		{ 
			GameSurfaceView.previousLifecycleState = GameSurfaceView.lifecycleState; 
			GameSurfaceView.lifecycleState = 4; 
		} 
		// resuming from pause?
		if ( GameSurfaceView.previousLifecycleState != 5 ) return;
		// Only a resume that directly follows onPause (previous code 5) gets here. A fresh start
		// arrives from onStart with previousLifecycleState 3 and returns above.
		if ( (GameSurfaceView.stateFlags & 0x8000) != 0 ) GameSurfaceView.stateFlags |= 0x10000000;
		// Without focus the resume is deferred to onWindowFocusChanged, which checks paused.
		if ( windowHasFocus ) 
		{
			// release GL context
			if ( (GameSurfaceView.stateFlags & 0x20000) != 0 ) GameRenderer.releaseContext();
			else 
			{
				// unlock engine
				GameSurfaceView.restoreState();
		        GameSurfaceView.engine.onResume();
		        paused = false;
				// register input service and rendering with the game engine
				GameSurfaceView.engine.requestFocus();
				GameSurfaceView.engine.setFocusableInTouchMode(true);
			}
		}
    }
	
    @Override
	public void onSaveInstanceState(final Bundle outState) 
    {
        super.onSaveInstanceState(outState);
        if ( GameSurfaceView.loopResult == GameSurfaceView.LOOP_ERROR ) return;
    }

    @Override
	public void onStart() 
    {
    	super.onStart();
    	// remember previous lifecycle state
		if ( GameSurfaceView.lifecycleState != 3 ) 
		{ 
			GameSurfaceView.previousLifecycleState = GameSurfaceView.lifecycleState; 
			GameSurfaceView.lifecycleState = 3; 
		} 
		FlurrySession.startSession(GameSurfaceView.activity);
		// start session
		ChartboostAds.startSession(this);
    }
	
    @Override
	public void onStop() 
    {
        super.onStop();
        // remember previous lifecycle state
		if ( GameSurfaceView.lifecycleState != 6 ) 
		{ 
			GameSurfaceView.previousLifecycleState = GameSurfaceView.lifecycleState; 
			GameSurfaceView.lifecycleState = 6; 
		} 
		final Activity activity = GameSurfaceView.activity;
		// end Flurry session
		if ( (FeatureFlags.featureFlags & FeatureFlags.FEATURE_FLURRY) != 0 )
		{
			try
			{
				// Exceptions from Flurry are ignored so that ChartboostAds.stop still runs.
				FlurryAgent.onEndSession(activity);
			} catch(final Exception e) {}
		}
		// end session
		ChartboostAds.stop(this);
    }
    
	@Override
    public void onWindowFocusChanged(final boolean hasFocus) 
	{
        super.onWindowFocusChanged(hasFocus);
        if ( GameSurfaceView.loopResult == GameSurfaceView.LOOP_ERROR ) return;
        
        // The GL context is released once focus is lost and the activity has also passed onResume,
        // whichever comes second. onPause covers the case where focus went first, and the branch
        // below covers the case where the pause came first.
        this.windowHasFocus = hasFocus;
        if ( this.windowHasFocus ) 
        {
        	// paused, stopped or destroyed?
	        if ( GameSurfaceView.lifecycleState > 4 ) return;
			// has paused state?
	        if ( paused ) 
	        {
				// unlock engine
				GameSurfaceView.restoreState();
		        GameSurfaceView.engine.onResume();
		        paused = false;
	        }
			// register input service and rendering with the game engine
			GameSurfaceView.engine.requestFocus();
			GameSurfaceView.engine.setFocusableInTouchMode(true);
        } 
        else
        {
        	// still running?
	        if ( GameSurfaceView.lifecycleState <= 4 ) return;
    		// release GL context
        	GameRenderer.releaseContext();
        }
	}
}
