// Stand-in for the Facebook sign-in service that P_CFacebook talks to. No service is reached:
// a sign-in is cancelled unless a test has named a signed-in user with setTestUser.
package com.facebook.android;

import android.app.Activity;
import android.content.Context;

public class Facebook
{
	public interface LoginListener
	{
		void onComplete(String userId);
		void onCancel();
	}

	private static String testUser;
	private String userId;

	public static void setTestUser(String id)
	{
		testUser = id;
	}

	public Facebook(String appId)
	{
	}

	public void authorize(Activity activity, LoginListener listener)
	{
		userId = testUser;
		if (userId != null)
			listener.onComplete(userId);
		else
			listener.onCancel();
	}

	public void logout(Context context)
	{
		userId = null;
	}

	public boolean isSessionValid()
	{
		return userId != null;
	}
}
