/*
 * Runs LauncherActivity against MyAdsServer on the local port and checks the house-ad banner. When
 * the server has an ad, the AdView is hidden and llMyAds shows the ad's title, description, icon
 * and colours, turning to the other ad every 10 s of looper time and holding still while paused.
 * When the server answers status false, or no server is listening, the AdView stays visible. Each
 * test starts its own server, and end() stops both the server and the last activity.
 */
package com.torlarex.sleepfansoundswhitenoise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Executor;

import myads.MyAdsServer;

/** The house ad banner, asking the ad server stand-in (two ads, turning every 10 s). */
@RunWith(RobolectricTestRunner.class)
public class MyAdsBannerTest {
	private HttpServer server;
	private ActivityController<LauncherActivity> controller;

	@Before
	public void runTasksInPlace() {
		// The banner's request runs in place, so its answer is in when the activity is set up.
		ShadowPausedAsyncTask.overrideExecutor(new Executor() {
			public void execute(Runnable task) {
				task.run();
			}
		});
	}

	@After
	public void end() {
		controller.pause().stop().destroy();
		// The second test stops and nulls its server part way through, so end() must skip the stop
		// then.
		if (server != null)
			server.stop(0);
	}

	private String shownTitle() {
		return ((TextView) controller.get().findViewById(R.id.tvMyAdsName)).getText().toString();
	}

	private void assertIcon(String icon) {
		ImageView shown = (ImageView) controller.get().findViewById(R.id.imgMyAds);
		// Compares pixels with the file the server sends from icons/, decoded the same way with
		// BitmapFactory.
		Bitmap served = BitmapFactory.decodeFile(new File(MyAdsServer.DIR, "icons/" + icon).getPath());
		assertTrue(((BitmapDrawable) shown.getDrawable()).getBitmap().sameAs(served));
	}

	private void assertBanner(int adView, int houseAd) {
		assertEquals(adView, controller.get().findViewById(R.id.adView).getVisibility());
		assertEquals(houseAd, controller.get().findViewById(R.id.llMyAds).getVisibility());
	}

	@Test
	public void houseAdsReplaceTheNetworkBannerTurnOpenTheirLinksAndStopOnPause() throws Exception {
		server = MyAdsServer.start(MyAdsServer.DATA);
		controller = Robolectric.buildActivity(LauncherActivity.class).setup();
		LauncherActivity activity = controller.get();

		assertBanner(View.GONE, View.VISIBLE);
		assertEquals("Ocean Waves", shownTitle()); // the loop takes the next ad at once
		TextView description = (TextView) activity.findViewById(R.id.tvMyAdsDescription);
		assertEquals("Calm surf all night long", description.getText().toString());
		assertIcon("ad2.png");
		assertEquals(Color.parseColor("#0D47A1"), ((TextView) activity.findViewById(R.id.tvMyAdsName)).getCurrentTextColor());
		assertEquals(Color.parseColor("#263238"), description.getCurrentTextColor());
		assertEquals(Color.parseColor("#E3F2FD"),
				((ColorDrawable) activity.findViewById(R.id.llMyAds).getBackground()).getColor());

		// 10 s of looper time is one turn of the banner, from the second ad back to the first.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertEquals("Rain at Night", shownTitle());
		assertIcon("ad1.png");
		activity.findViewById(R.id.llMyAds).performClick();
		Intent link = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals("market://details?id=com.example.rain", link.getDataString());

		// Three turns' worth of time passes while paused and the title stays the same, so the
		// turning must stop on pause; the activity is resumed again before end() pauses, stops and
		// destroys it.
		controller.pause();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		assertEquals("Rain at Night", shownTitle());
		controller.resume();
	}

	@Test
	public void withStatusFalseOrNoServerTheNetworkBannerStays() throws Exception {
		// An empty JSON object has no entry for the package, so the server answers with status
		// false.
		File noAds = File.createTempFile("ads", ".json");
		Files.write(noAds.toPath(), "{}".getBytes());
		server = MyAdsServer.start(noAds);
		controller = Robolectric.buildActivity(LauncherActivity.class).setup();
		assertBanner(View.VISIBLE, View.GONE);
		// Torn down here because controller is reassigned below, and end() only reaches the last
		// activity.
		controller.pause().stop().destroy();

		server.stop(0);
		server = null;
		controller = Robolectric.buildActivity(LauncherActivity.class).setup();
		assertBanner(View.VISIBLE, View.GONE);
	}
}
