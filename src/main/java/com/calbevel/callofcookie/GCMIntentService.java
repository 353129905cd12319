/*
 * Handles Google Cloud Messaging callbacks through GCMBaseIntentService, logging each one and
 * keeping the registration id in the "gcmu_prefs" preferences. onRegistered stores the id.
 * onUnregistered clears it only when GCMRegistrar reports the device as registered on the server.
 * onMessage turns a received message's title, message, scroll and link extras into a status-bar
 * notification. The icon comes from the package stored as "packageName" when it can be found.
 * Tapping the notification opens the link if one is given, otherwise the activity class stored as
 * "mainActivity".
 */
package com.calbevel.callofcookie;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;

public class GCMIntentService extends GCMBaseIntentService {
   
    public GCMIntentService() {
        // The same sender id string is passed to GCMRegistrar.register in GcmRegistration.
        super("YOUR_GCM_SENDER_ID");
    }

    @Override
    protected void onDeletedMessages(Context context, int _total) {
    	Log.d("DVA", "GCMIntentService, onDeletedMessages(), Received deleted messages notification");
    }

    @Override
    public void onError(Context context, String _errorId) {
    	Log.d("DVA", "GCMIntentService, onError(), Received error: " + _errorId);
    }
              
    @Override
    protected boolean onRecoverableError(Context context, String _errorId) {
    	Log.d("DVA", "GCMIntentService, onRecoverableError(), Received recoverable error: " + _errorId);
        
        // Returning the base result keeps the library's own retry decision.
        return super.onRecoverableError(context, _errorId);
    }

    @Override
    protected void onRegistered(Context context, String _registrationId) {
    	Log.d("DVA", "GCMIntentService, onRegistered(), Device registered: registrationId = " + _registrationId);
    	
    	// Mode 0 is MODE_PRIVATE; commit writes synchronously before returning.
    	SharedPreferences settings = context.getSharedPreferences("gcmu_prefs", 0);
    	SharedPreferences.Editor editor = settings.edit();
        editor.putString( "registrationId", _registrationId );
        editor.commit();
    }

    @Override
    protected void onUnregistered(Context context, String _registrationId) {
    	Log.d("DVA", "GCMIntentService, onUnregistered(), Device unregistered");

    	// Clears the stored id only in this case, otherwise leaving it in place.
    	if ( GCMRegistrar.isRegisteredOnServer( context ) ) {
    		Log.d("DVA", "GCMIntentService, onUnregistered(), _registrationId=" + _registrationId);
        
    		SharedPreferences settings = context.getSharedPreferences("gcmu_prefs", 0);
    		SharedPreferences.Editor editor = settings.edit();
    		editor.putString( "registrationId", "" );
    		editor.commit();
    	}
    	else {
    		Log.d("DVA", "GCMIntentService, onUnregistered(), Ignoring unregister callback");
    	}
    }

    @Override
    protected void onMessage(Context context, Intent intent) {
    	Log.d("DVA", "GCMIntentService, onMessage(), Received message");
    	
    	// Other actions reach this method without producing a notification.
    	if ( "com.google.android.c2dm.intent.RECEIVE".equals( intent.getAction() ) ) {
    		// get information from Intent
            String msg = intent.getStringExtra("message");
            String title = intent.getStringExtra("title");
            // Used as the notification's ticker text.
            String scroll = intent.getStringExtra("scroll");
            String linkURL = intent.getStringExtra("link");

            // create notification
            PackageManager pm = context.getPackageManager();
            ApplicationInfo ai = null;

            try {
            	SharedPreferences settings = context.getSharedPreferences("gcmu_prefs", 0);
                String pn = settings.getString("packageName", "");

                Log.d("DVA", "GCMIntentService, createNotification(), package name: " + pn);

                // Any lookup failure is caught, leaving ai null so the icon falls back below.
                ai = pm.getApplicationInfo( pn, PackageManager.GET_META_DATA );
            }
            catch(PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            catch(Exception e) {
            	e.printStackTrace();
            }

            // Without the stored package the icon is this app's own.
            int id = ai != null ? ai.icon : context.getApplicationInfo().icon;

            NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            Notification n = new Notification( id, scroll, System.currentTimeMillis() );

            // The notification is removed once the user taps it.
            n.flags |= Notification.FLAG_AUTO_CANCEL;
            
            try {
            	Intent notificationIntent;
            	
            	// link to open ?
            	if ( null != linkURL && 0 != linkURL.length() ) {
            		// A non-empty link wins over the stored activity.
            		notificationIntent = new Intent( Intent.ACTION_VIEW, Uri.parse( linkURL ) );
            	}
            	else {
            		SharedPreferences settings = context.getSharedPreferences("gcmu_prefs", 0);
                	String className = settings.getString("mainActivity", "");
                	// An unknown class name throws here, and then no notification is posted at
                	// all.
                	Class<?> theClass = Class.forName( className );
            		notificationIntent = new Intent( context, theClass );
                	notificationIntent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP );
            	}
            	
            	// notif pendingIntent
            	PendingIntent intentBack = PendingIntent.getActivity( context, 0, notificationIntent, 0 );
            	n.setLatestEventInfo( context, title, msg, intentBack );

            	// Every message uses the fixed id 777777, so a new one replaces the one already
            	// shown.
            	nm.notify( 777777, n );
            }
            catch(ClassNotFoundException e) {
                // Any failure while building the intent leaves the message without a notification.
                e.printStackTrace();
            }
            catch(Exception e) {
                e.printStackTrace();
            }
    	}
    }
}
