/*
 * Each init call counts one launch in the private "apprate" preferences, records the time of the
 * first launch, and shows showRateDialog once both thresholds are met. Yes and No set the flag
 * that makes init return early from then on. Later changes nothing, so the dialog comes back on
 * every later init.
 */
package com.brisavel.sollara;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.sollara.R;

/**
 * Counts the app's launches and, once enough launches and days have passed since the first one,
 * asks the user to rate the app in the store.
 */
public class AppRate {
	static final String PREFS_NAME = "apprate";
	static final String KEY_DONT_SHOW_AGAIN = "dontshowagain";
	static final String KEY_LAUNCH_COUNT = "launch_count";
	static final String KEY_DATE_FIRST_LAUNCH = "date_firstlaunch";

	public static void init(Context context, String appName, int daysUntilPrompt, int launchesUntilPrompt) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs.getBoolean(KEY_DONT_SHOW_AGAIN, false)) {
			return;
		}

		// Counting happens before the check, so with launchesUntilPrompt 5 the fifth call is the
		// first one that can prompt.
		long launchCount = prefs.getLong(KEY_LAUNCH_COUNT, 0) + 1;
		long dateFirstLaunch = prefs.getLong(KEY_DATE_FIRST_LAUNCH, 0);
		// 0 means no first launch is recorded yet; once stored, the value is never replaced.
		if (dateFirstLaunch == 0) {
			dateFirstLaunch = System.currentTimeMillis();
		}
		// commit() writes synchronously, so the count is on disk before any dialog appears.
		prefs.edit().putLong(KEY_LAUNCH_COUNT, launchCount).putLong(KEY_DATE_FIRST_LAUNCH, dateFirstLaunch).commit();

		if (launchCount >= launchesUntilPrompt
				&& System.currentTimeMillis() >= dateFirstLaunch + daysUntilPrompt * 24L * 60 * 60 * 1000) {
			showRateDialog(context, appName, prefs);
		}
	}

	static void showRateDialog(final Context context, final String appName, final SharedPreferences prefs) {
		new AlertDialog.Builder(context)
				.setTitle(context.getString(R.string.rateTitle, appName))
				.setMessage(context.getString(R.string.rateMessage, appName))
				.setPositiveButton(R.string.rateYes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Stored before the store opens, so the prompt stays off even if starting
						// the store activity throws.
						prefs.edit().putBoolean(KEY_DONT_SHOW_AGAIN, true).commit();
						rate(context, appName);
					}
				})
				.setNeutralButton(R.string.rateLater, null)
				.setNegativeButton(R.string.rateNo, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						prefs.edit().putBoolean(KEY_DONT_SHOW_AGAIN, true).commit();
					}
				})
				.show();
	}

	/**
	 * Opens the app's page in the store.
	 */
	public static void rate(Context context, String appName) {
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName())));
	}
}
