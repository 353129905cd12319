/*
 * Looks up the platform Wi-Fi and connectivity services through the game activity and reports
 * whether the active network is Wi-Fi, mobile or unknown. init() must run before getNetworkType(),
 * which returns -1 until then and again after release() nulls both services. Each call to
 * getNetworkType() stores its answer in networkType as well as returning it.
 */
package com.VelmeTec.k;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.VelmeTec.GameSurfaceView;

public final class NetworkState {

	private static WifiManager wifiManager;
	private static ConnectivityManager connectivityManager;
	// -1: unknown, 0: mobile, 1: wifi
	private static int networkType;
	private static int networkPreference;

	public static void init() {
		wifiManager = (WifiManager) GameSurfaceView.activity.getSystemService(Context.WIFI_SERVICE);
		
		if (wifiManager != null) {
			connectivityManager = (ConnectivityManager) GameSurfaceView.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
			
			getNetworkType();
			
			if (wifiManager != null) {
				 networkPreference = connectivityManager.getNetworkPreference();
				 if (networkPreference != ConnectivityManager.TYPE_WIFI) {}
			}
		}
	}

	public static void release() {
		
		wifiManager = null;
		connectivityManager = null;
	}

	public static int getNetworkType() {
		
		int type = -1;
		if (wifiManager != null) {
			
			NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
			if (networkInfo != null) {
				// Upper-casing makes the match ignore case; any other type name, or no active
				// network, gives -1.
				String typeName = networkInfo.getTypeName().toUpperCase();
				if (typeName.equals("WIFI"))
					networkType = ConnectivityManager.TYPE_WIFI;
				else if (typeName.equals("MOBILE"))
					networkType = ConnectivityManager.TYPE_MOBILE;
				else
					networkType = -1;
			} else
				networkType = -1;

			type = networkType;
		}
		return type;
	}
}
