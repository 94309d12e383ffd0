/*
 * Checks the rating prompt raised by AppRater.app_launched on the activity LauncherScreen starts.
 * The answer helper checks that the prompt is showing and the process alive, clicks one button,
 * and then checks that the dialog closed and the process was marked killed. Each test then checks
 * what was started: nothing for Later, a market view for Rate now, and no prompt at all on the
 * launch after No thanks.
 */
package com.torlarex.sleepfansoundswhitenoise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.support.v7.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

/** The rating prompt: each answer ends the app; after No thanks it never asks again. */
@RunWith(RobolectricTestRunner.class)
public class AppRaterTest extends LauncherScreen {
	private void answer(int button) {
		AppRater.app_launched(activity);
		AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(prompt.isShowing());
		assertFalse(ShadowProcess.wasKilled(Process.myPid()));
		prompt.getButton(button).performClick();
		// The click is handled through the main looper, so the looper must be idled before the
		// dialog and process state mean anything.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(prompt.isShowing());
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void laterEndsTheApp() {
		answer(DialogInterface.BUTTON_NEUTRAL);
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void rateNowOpensTheStorePageAndEndsTheApp() {
		answer(DialogInterface.BUTTON_POSITIVE);
		Intent store = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=com.torlarex.sleepfansoundswhitenoise", store.getDataString());
	}

	@Test
	public void rateNowWithNoStoreOnTheDeviceStillEndsTheApp() {
		// With checkActivities(true), starting an intent that nothing handles fails, as on a
		// device with no store, and the prompt must still end the app.
		shadowOf(activity.getApplication()).checkActivities(true);
		answer(DialogInterface.BUTTON_POSITIVE);
	}

	@Test
	public void afterNoThanksThePromptEndsTheAppAtOnce() {
		answer(DialogInterface.BUTTON_NEGATIVE);
		// Both shadows still hold state from the first answer, so they are reset to make the
		// checks below see only the second launch.
		ShadowProcess.reset();
		ShadowDialog.reset();
		AppRater.app_launched(activity);
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
		assertNull(ShadowDialog.getLatestDialog());
	}
}
