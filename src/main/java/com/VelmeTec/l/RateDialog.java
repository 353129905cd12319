/*
 * Asks the user to rate the app after a few starts, and works only when the FEATURE_RATER bit is
 * set. checkStartCounter counts a value kept in the private "rate_prefs" preferences down from a
 * default of 4 toward 0, and show builds the dialog on the UI thread only once that value has
 * reached 0. setTexts must supply the strings before show runs. Once the don't-show-again flag is
 * saved, checkStartCounter sets the counter to 4, so show does nothing.
 */
package com.VelmeTec.l;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.VelmeTec.DeviceUtils;
import com.VelmeTec.FeatureFlags;
import com.VelmeTec.GameRenderer;
import com.VelmeTec.GameSurfaceView;

public final class RateDialog {

	static Dialog dialog;
	static String title;
	static String text;
	static String rateLabel;
	static String laterLabel;
	static String noThanksLabel;
	/**
	 * In-memory copy of the saved countdown; show runs only when it is 0 or below.
	 */
	static long startCounter;

	public static void checkStartCounter() {

		if ((FeatureFlags.featureFlags & FeatureFlags.FEATURE_RATER) != 0) {
			final Activity activity = GameSurfaceView.getActivity();
			SharedPreferences prefs = activity.getSharedPreferences("rate_prefs", Activity.MODE_PRIVATE);
			SharedPreferences.Editor editor;

			if (prefs.getBoolean("rate_prefsDontShowAgain", false) == true) {
				
				// 4 is above zero, so show stays silent for a user who opted out.
				startCounter = 4;
			} else {
				editor = prefs.edit();
				// A fresh install reads the default 4, so the first call stores 3 and the fourth
				// call brings it to 0, when the prompt becomes due.
				startCounter = prefs.getLong("rate_prefsStartCounter", 4);
				// Once at 0 the counter stays there, so show keeps firing after every later check
				// until Rate or No thanks is pressed.
				if (startCounter > 0) {

					startCounter--;
					editor.putLong("rate_prefsStartCounter", startCounter);
				}

				editor.commit();
				dialog = null;
			}
		}
	}

	public static void setTexts(String title, String text, String rateLabel, String laterLabel, String noThanksLabel) {

		RateDialog.title = title;
		RateDialog.text = text;
		RateDialog.rateLabel = rateLabel;
		RateDialog.laterLabel = laterLabel;
		RateDialog.noThanksLabel = noThanksLabel;
	}

	/**
	 * Does nothing when the feature is off or no dialog has been built; the dialog field is set on
	 * the UI thread inside show.
	 */
	public static void dismiss() {

		if ((FeatureFlags.featureFlags & FeatureFlags.FEATURE_RATER) != 0 && dialog != null) {

			dialog.dismiss();
			dialog = null;
		}
	}

	public static void show() {

		if ((FeatureFlags.featureFlags & FeatureFlags.FEATURE_RATER) != 0 && startCounter <= 0) {

			startCounter = 0;

			final Activity activity = GameSurfaceView.getActivity();
			activity.runOnUiThread(new Runnable() {

				public void run() {
					
					// The app name gets a leading space so it reads as a separate word after the
					// title.
					String appName = " " + DeviceUtils.getAppMeta("AppName");

					dialog = new Dialog(activity);
					dialog.setTitle(title + appName);
					LinearLayout linearLayout = new LinearLayout(activity);
					linearLayout.setOrientation(LinearLayout.VERTICAL);
					linearLayout.setGravity(Gravity.CENTER);
					TextView tv = new TextView(activity);
					tv.setText(text);
					// Text width is three fifths of the screen width, e.g. 1280 gives
					// (int)(3840.0) / 5 = 768 pixels.
					tv.setWidth((int) (GameRenderer.screenWidth * 3.0F) / 5);
					tv.setPadding(4, 0, 4, 10);
					linearLayout.addView(tv);

					Button buttonView = new Button(activity);
					buttonView.setText(rateLabel);
					buttonView.setOnClickListener(new View.OnClickListener() {

						public void onClick(View v) {
							
							final SharedPreferences prefs = activity.getSharedPreferences("rate_prefs", Activity.MODE_PRIVATE);
							SharedPreferences.Editor editor = prefs.edit();
							// Rate and the no-thanks button set the don't-show-again flag. Later
							// only closes, so the prompt returns on later starts.
							editor.putBoolean("rate_prefsDontShowAgain",true);
							editor.commit();
							dialog.dismiss();
							// Opens this package's store page through a market URI once the flag
							// is saved.
							DeviceUtils.openUri("market://details?id=" + activity.getPackageName());
						}
					});
					linearLayout.addView(buttonView);

					buttonView = new Button(activity);
					buttonView.setText(noThanksLabel);
					buttonView.setOnClickListener(new View.OnClickListener() {
						
						public void onClick(View v) {
							
							final SharedPreferences prefs = activity.getSharedPreferences("rate_prefs", Activity.MODE_PRIVATE);
							SharedPreferences.Editor editor = prefs.edit();
							editor.putBoolean("rate_prefsDontShowAgain", true);
							editor.commit();
							dialog.dismiss();
						}
					});
					linearLayout.addView(buttonView);

					buttonView = new Button(activity);
					buttonView.setText(laterLabel);
					buttonView.setOnClickListener(new View.OnClickListener() {

						public void onClick(View v) {
							// Later writes no preference, so the counter stays at 0 and the prompt
							// returns.
							dialog.dismiss();
						}
					});
					linearLayout.addView(buttonView);

					dialog.setContentView(linearLayout);
					dialog.show();
				}
			});
		}
	}

	/**
	 * Does the same as dismiss: it acts only with the feature on and a dialog present.
	 */
	public static void close() {

		if ((FeatureFlags.featureFlags & FeatureFlags.FEATURE_RATER) != 0 && dialog != null) {
			
			dialog.dismiss();
			dialog = null;
		}
	}
}
