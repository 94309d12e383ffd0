/*
 * Drives the off timer through the Set Timer menu item. setTimer opens the dialog, checks that the
 * pickers top out at 24 hours, 59 minutes and 59 seconds, sets them, presses a button and idles
 * the looper. Results are read from the title, which counts down; from the item's text, which
 * switches between Set Timer and Clear Timer; and from offTimerRunning and expireTime in the
 * bedTimeFanPrefs preferences, which a rebuilt activity reads back. Ticks come in real time, so
 * tests sleep before idling the main looper to let a tick run.
 */
package com.torlarex.sleepfansoundswhitenoise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.widget.NumberPicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class OffTimerTest extends LauncherScreen {
	private String timerItem() {
		// The menu sits on appcompat's action_bar toolbar, so the item's title is read from that
		// toolbar.
		Toolbar bar = (Toolbar) activity.findViewById(android.support.v7.appcompat.R.id.action_bar);
		return bar.getMenu().findItem(R.id.action_set_timer).getTitle().toString();
	}

	private SharedPreferences stored() {
		return activity.getSharedPreferences("bedTimeFanPrefs", 0);
	}

	private void setTimer(int hours, int minutes, int seconds, int button) {
		shadowOf(activity).clickMenuItem(R.id.action_set_timer);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		NumberPicker hour = (NumberPicker) dialog.findViewById(R.id.npHour);
		NumberPicker minute = (NumberPicker) dialog.findViewById(R.id.npMinute);
		NumberPicker second = (NumberPicker) dialog.findViewById(R.id.npSecond);
		assertEquals(24, hour.getMaxValue());
		assertEquals(59, minute.getMaxValue());
		assertEquals(59, second.getMaxValue());
		hour.setValue(hours);
		minute.setValue(minutes);
		second.setValue(seconds);
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void okCountsDownInTheTitleAndTheTimerSurvivesARebuild() throws Exception {
		setTimer(1, 2, 5, DialogInterface.BUTTON_POSITIVE);
		// 1 h 2 min 5 s shows as 01:02:05, or as 01:02:04 if a tick ran before this check.
		assertTrue(activity.getTitle().toString().matches("01:02:0[45]"));
		assertEquals("Clear Timer", timerItem());
		assertTrue(stored().getBoolean("offTimerRunning", false));
		long expires = stored().getLong("expireTime", 0);
		// 1×3600000 + 2×60000 + 5×1000 gives 3725000 ms from now, with 2 s allowed for the time
		// the steps took.
		assertEquals(System.currentTimeMillis() + 3725000, expires, 2000);

		ActivityController<LauncherActivity> rebuilt = Robolectric.buildActivity(LauncherActivity.class).setup();
		try {
			Thread.sleep(200); // the next tick
			shadowOf(Looper.getMainLooper()).idle();
			// The rebuilt activity takes the stored expiry rather than computing a new one from
			// its own start time.
			assertEquals(expires, rebuilt.get().expireTime.getTimeInMillis());
			assertTrue(rebuilt.get().getTitle().toString().matches("01:02:0[345]"));
		} finally {
			rebuilt.pause().stop().destroy();
		}
	}

	@Test
	public void cancelChangesNothingAndClearTimerClearsIt() {
		setTimer(0, 0, 30, DialogInterface.BUTTON_NEGATIVE);
		assertEquals("Sleep Fan Sounds", activity.getTitle().toString());
		assertEquals("Set Timer", timerItem());
		// This uses contains rather than getBoolean, so even a stored false would fail the check.
		assertFalse(stored().contains("offTimerRunning"));

		setTimer(0, 0, 30, DialogInterface.BUTTON_POSITIVE);
		assertEquals("Clear Timer", timerItem());
		// While a timer runs, the same item clears it: the title is restored, the flag becomes
		// false and expireTime becomes 0.
		shadowOf(activity).clickMenuItem(R.id.action_set_timer);
		assertEquals("Sleep Fan Sounds", activity.getTitle().toString());
		assertEquals("Set Timer", timerItem());
		assertFalse(stored().getBoolean("offTimerRunning", true));
		assertEquals(0, stored().getLong("expireTime", -1));
	}

	@Test
	public void aTimerOverADayShowsItsHoursInFull() {
		setTimer(24, 30, 0, DialogInterface.BUTTON_POSITIVE);
		// 24 h 30 min keeps 24 in the hours field, and 29:59 allows for one tick having passed.
		assertTrue(activity.getTitle().toString().matches("24:(30:00|29:59)"));
	}

	@Test
	public void aTimerThatHasRunOutTurnsTheFanOffOnTheNextTick() throws Exception {
		activity.findViewById(R.id.btnMedium).performClick();
		// An expiry of now, with the flag set by hand, is already past when the tick after the
		// 1100 ms sleep checks it.
		activity.expireTime = Calendar.getInstance();
		activity.offTimerRunning = true;
		Thread.sleep(1100);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(LauncherActivity.FanMode.FAN_MODE_OFF, activity.fanMode);
		assertEquals(R.drawable.off_active, backgroundOf(R.id.btnOff));
		assertFalse(activity.offTimerRunning);
	}

	@Test
	public void aClosedScreenLeavesItsTimerToTheRebuiltOne() throws Exception {
		setTimer(0, 0, 2, DialogInterface.BUTTON_POSITIVE);
		LauncherActivity closed = activity;
		controller.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idle(); // the ticks sent before it closed
		controller = Robolectric.buildActivity(LauncherActivity.class).setup();
		activity = controller.get();
		// 2100 ms carries the 2 s timer past its expiry; only the rebuilt activity acts on it, so
		// the closed one's flag stays true.
		Thread.sleep(2100);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(activity.offTimerRunning);
		assertTrue(closed.offTimerRunning);
	}
}
