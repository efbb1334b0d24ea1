/*
 * Keeps a launch count and a dontshowagain flag in the "apprater" shared preferences. Each call
 * adds one to the count, and from the fifth call on it shows a rate dialog. Rate opens the store
 * page and No thanks does nothing more, but both set the flag, and after that every call returns
 * before counting. Later leaves the flag unset, so the dialog comes back at the next launch.
 */
package com.solvevik.android.friendchecker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

/**
 * Counts the app's launches and, after enough of them, asks the user to rate the app.
 */
public class AppRater {

	private final static int LAUNCHES_UNTIL_PROMPT = 5;

	public static void app_launched(final Context context) {
		final SharedPreferences prefs = context.getSharedPreferences("apprater", 0);
		if (prefs.getBoolean("dontshowagain", false)) {
			return;
		}
		long launchCount = prefs.getLong("launch_count", 0) + 1;
		prefs.edit().putLong("launch_count", launchCount).commit();

		// Because the test is >= and not ==, every call after the fifth asks again (the sixth, the
		// seventh and so on) until a button sets the flag.
		if (launchCount >= LAUNCHES_UNTIL_PROMPT) {
			new AlertDialog.Builder(context)
				.setTitle("Rate " + context.getString(R.string.app_name))
				.setMessage("If you enjoy " + context.getString(R.string.app_name) + ", please take a moment to rate it. Thanks for your support!")
				.setPositiveButton("Rate", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						context.startActivity(new Intent(Intent.ACTION_VIEW,
								Uri.parse("market://details?id=" + context.getPackageName())));
						prefs.edit().putBoolean("dontshowagain", true).commit();
					}
				})
				.setNeutralButton("Later", null)
				.setNegativeButton("No thanks", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						prefs.edit().putBoolean("dontshowagain", true).commit();
					}
				})
				.show();
		}
	}
}
