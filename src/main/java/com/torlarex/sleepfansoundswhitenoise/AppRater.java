/*
 * Decides on each call whether to show a rate-the-app dialog, keeping a launch counter, the
 * first-launch time and an opt-out flag in the private "apprater" preferences. With both
 * thresholds at zero, the dialog appears on every call until the user picks "No, thanks". Once
 * that flag is set, the call goes straight to LauncherActivity.finishApp, and each dialog button
 * also ends in finishApp.
 */
package com.torlarex.sleepfansoundswhitenoise;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v7.app.AlertDialog;

public class AppRater {
	/**
	 * Both thresholds are zero, so launch_count (at least 1) always passes and the wait adds 0 ms
	 * to the first-launch time.
	 */
	private final static int DAYS_UNTIL_PROMPT = 0;
	private final static int LAUNCHES_UNTIL_PROMPT = 0;

	public static void app_launched(Context mContext) {
		SharedPreferences prefs = mContext.getSharedPreferences("apprater", Context.MODE_PRIVATE);
		if (prefs.getBoolean("dontshowagain", false)) {
			LauncherActivity.finishApp();
			return;
		}

		SharedPreferences.Editor editor = prefs.edit();

		// Increment launch counter
		long launch_count = prefs.getLong("launch_count", 0) + 1;
		editor.putLong("launch_count", launch_count);

		// Get date of first launch
		Long date_firstLaunch = prefs.getLong("date_firstlaunch", 0);
		// Zero is the default and means no first launch is stored yet, so only the first call
		// records the time.
		if (date_firstLaunch == 0) {
			date_firstLaunch = System.currentTimeMillis();
			editor.putLong("date_firstlaunch", date_firstLaunch);
		}

		// Show the dialog once the launch count and waiting time are reached
		if (launch_count >= LAUNCHES_UNTIL_PROMPT) {
			// The 24L makes the product long, so larger day counts do not overflow int; for
			// example, 3 days adds 259,200,000 ms.
			if (System.currentTimeMillis() >= date_firstLaunch + (DAYS_UNTIL_PROMPT * 24L * 60 * 60 * 1000)) {
				showDialog(mContext, editor);
			}
		}

		// show() does not block, so this commit saves the counter and date before the user
		// answers; "No, thanks" later writes its flag through the same editor and commits again.
		editor.commit();
	}

	private static AlertDialog showDialog(final Context mContext, final SharedPreferences.Editor editor) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle("PLEASE RATE OUR APP");
        
        builder.setIcon(R.drawable.ic_rate_app);
             builder.setMessage("If you enjoy using Sleep Fan Sounds - Fan Noise for Sleeping, please take a moment to rate it. Thanks for your support!");
        builder.setNeutralButton("Later", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				LauncherActivity.finishApp();
			}
		}); 
        builder.setPositiveButton("Rate now", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					mContext.startActivity(new Intent(Intent.ACTION_VIEW,
					                Uri.parse("market://details?id=" + Constants.APP_PNAME)));
				} catch (ActivityNotFoundException e) {
					// no app store on this device to open the page
				}
				dialog.dismiss();
				LauncherActivity.finishApp();
			}
		});
        builder.setNegativeButton("No, thanks", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (editor != null) {
                    editor.putBoolean("dontshowagain", true);
                    editor.commit();
                }
                dialog.dismiss();
                LauncherActivity.finishApp();
            }
        });
        return builder.show();
	}
}
