/*
 * Static helpers that start or end Google Cloud Messaging registration, each returning false when
 * a GCMRegistrar call threw. registerDevice requests an id only when the library has none;
 * otherwise it copies the existing id into "gcmu_prefs". unregisterDevice checks the device and
 * calls GCMRegistrar.onDestroy.
 */
package com.calbevel.callofcookie;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;

public final class GcmRegistration {
	
	public static boolean registerDevice( Context context ){
		
		try {
			GCMRegistrar.checkDevice( context );
	    	String regId = GCMRegistrar.getRegistrationId( context );
	    	
	    	// A fresh id arrives later, through GCMIntentService.onRegistered.
	    	if( regId.equals( "" ) ) {
	    		GCMRegistrar.register( context, "YOUR_GCM_SENDER_ID" );
	    	}
	    	else {
	    		SharedPreferences settings = context.getSharedPreferences("gcmu_prefs", 0);
	    		SharedPreferences.Editor editor = settings.edit();
	    		editor.putString( "registrationId", regId );
	    		editor.commit();
	    	}
		}
		catch( Exception e ) {
	        Log.d("DVA", "ERROR in GCM, gcm_registerGCM(), Exception: " + e.toString());
	        
	        return false;
		}
		
		return true;
	}
	
	public static boolean unregisterDevice( Context context ){

		try {
			GCMRegistrar.checkDevice( context );
			GCMRegistrar.onDestroy( context );
		}
		catch(Exception e){
			e.printStackTrace();
			
			return false;
		}
		
		return true;
	}
	
	
}
