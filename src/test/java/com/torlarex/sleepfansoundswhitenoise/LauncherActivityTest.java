/*
 * Checks the launcher screen's starting state, the navigation drawer opened from the action bar
 * home item and from the back key, and the drawer's store items, using the activity that
 * LauncherScreen sets up for each test. Drawer state is read only after the main looper has run
 * 400 ms of its clock, long enough for the slide to finish. Back presses are timed on that same
 * clock: a press toggles the drawer and shows a toast, and a press within 500 ms of the previous
 * one opens the rating prompt.
 */
package com.torlarex.sleepfansoundswhitenoise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.text.SpannableString;
import android.text.style.TextAppearanceSpan;
import android.view.MenuItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The start, the drawer and back key, and the drawer items. */
@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest extends LauncherScreen {
	@Test
	public void startShowsTheFanScreenWithOffLit() {
		assertEquals("Sleep Fan Sounds", activity.getTitle().toString());
		assertEquals(R.drawable.off_active, backgroundOf(R.id.btnOff));
		assertEquals(R.drawable.lo, backgroundOf(R.id.btnLow));
		assertEquals(R.drawable.hi, backgroundOf(R.id.btnHigh));
		assertNull(activity.blades.getAnimation());
		ActionBar bar = activity.getSupportActionBar();
		assertTrue(bar.isShowing());
		assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
		MenuItem rate = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().findItem(R.id.rate);
		// Only the Rate item's title carries a TextAppearanceSpan, and it is found at its first
		// character.
		assertEquals(1, ((SpannableString) rate.getTitle()).getSpans(0, 1, TextAppearanceSpan.class).length);
	}

	private boolean drawerOpenAfterSettling() {
		// idleFor moves the paused looper's clock forward as it runs tasks, so this time also
		// counts toward the back-key window.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		return ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).isDrawerOpen(GravityCompat.START);
	}

	@Test
	public void homeAndBackToggleTheDrawerAndASecondBackOpensTheRatingPrompt() {
		// The host draws no frame until the window is shown, as the phone's system does; the
		// drawer's slide runs in those frames.
		activity.getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
		shadowOf(activity).clickMenuItem(android.R.id.home);
		assertTrue(drawerOpenAfterSettling());
		shadowOf(activity).clickMenuItem(android.R.id.home);
		assertFalse(drawerOpenAfterSettling());

		activity.onBackPressed();
		assertEquals("Please click BACK again to exit", ShadowToast.getTextOfLatestToast());
		assertTrue(drawerOpenAfterSettling());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		// The 400 ms settle plus 200 ms makes 600 ms since the last press, which is outside the
		// 500 ms window.
		activity.onBackPressed(); // over 500 ms later: only toggles again
		assertFalse(drawerOpenAfterSettling());
		assertNull(ShadowDialog.getLatestDialog());

		// Only the 400 ms settle separates this press from the previous one, which puts it inside
		// the window.
		activity.onBackPressed(); // the second press within 500 ms
		Dialog prompt = ShadowDialog.getLatestDialog();
		assertTrue(prompt.isShowing());
		assertFalse(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void drawerItemsOpenTheStorePagesAndReportTheirScreens() {
		NavigationView navigation = (NavigationView) activity.findViewById(R.id.nav_view);
		navigation.getMenu().performIdentifierAction(R.id.nav_rateandshare_thisapp, 0);
		// The intent is read from the application's shadow, and starting an activity from a
		// non-activity context needs FLAG_ACTIVITY_NEW_TASK, which is checked below.
		Intent rate = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, rate.getAction());
		assertEquals("market://details?id=com.torlarex.sleepfansoundswhitenoise", rate.getDataString());
		assertTrue((rate.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

		navigation.getMenu().performIdentifierAction(R.id.nav_rateandshare_moreapps, 0);
		Intent more = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("market://search?q=pub:ExamplePublisher", more.getDataString());
		assertTrue((more.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

		// Each item is expected to report its screen name to the log under the tag Tracker; only
		// the presence of both names is checked.
		String hits = ShadowLog.getLogsForTag("Tracker").toString();
		assertTrue(hits.contains("RateApp") && hits.contains("MoreApp"));
	}
}
