// Stand-in for the GCM client library's base service: turns push intents into the app's
// callbacks. REGISTRATION with "registration_id" stores the id and calls onRegistered, with
// "unregistered" clears it and calls onUnregistered, with "error" calls onRecoverableError
// (SERVICE_NOT_AVAILABLE) or onError; RECEIVE calls onDeletedMessages for a
// "deleted_messages" notice and onMessage otherwise.
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService
{
	/**
	 * senderIds: the projects allowed to push to this app (not checked by the stand-in).
	 */
	protected GCMBaseIntentService(String... senderIds)
	{
		super("GCMIntentService");
	}

	protected abstract void onMessage(Context context, Intent intent);

	protected void onDeletedMessages(Context context, int total)
	{
	}

	protected abstract void onError(Context context, String errorId);

	/**
	 * True lets the library retry the registration later.
	 */
	protected boolean onRecoverableError(Context context, String errorId)
	{
		return true;
	}

	protected abstract void onRegistered(Context context, String registrationId);

	protected abstract void onUnregistered(Context context, String registrationId);

	@Override
	protected final void onHandleIntent(Intent intent)
	{
		Context context = getApplicationContext();
		String action = intent.getAction();
		if (GCMRegistrar.ACTION_REGISTRATION.equals(action))
		{
			String regId = intent.getStringExtra("registration_id");
			String error = intent.getStringExtra("error");
			if (regId != null)
			{
				GCMRegistrar.setRegistrationId(context, regId);
				onRegistered(context, regId);
			}
			else if (intent.getStringExtra("unregistered") != null)
			{
				String oldId = GCMRegistrar.getRegistrationId(context);
				GCMRegistrar.setRegistrationId(context, "");
				onUnregistered(context, oldId);
			}
			else if ("SERVICE_NOT_AVAILABLE".equals(error))
				onRecoverableError(context, error);
			else if (error != null)
				onError(context, error);
		}
		else if (GCMRegistrar.ACTION_RECEIVE.equals(action))
		{
			String total = intent.getStringExtra("total_deleted");
			if ("deleted_messages".equals(intent.getStringExtra("message_type")))
				onDeletedMessages(context, total != null ? Integer.parseInt(total) : 0);
			else
				onMessage(context, intent);
		}
	}
}
