/*
 * Checks each fan button by reading back the audio sent to ShadowAudioTrack. A listener collects
 * the written buffers into one byte stream per sample rate, and played() polls those streams until
 * enough bytes have arrived. The expected bytes come from decoding the same assets through BASS,
 * so each comparison is exact. Before each test, an InterstitialAd subclass that counts show()
 * calls replaces LauncherActivity's static ad and is loaded, which lets a test tell whether a
 * click showed an ad. The listener is registered statically, so it is removed after each test.
 */
package com.torlarex.sleepfansoundswhitenoise;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.un4seen.bass.BASS;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * The fan speeds and Off, heard at the output. Each sound has its own sample rate, which tells the
 * streams apart there.
 */
@RunWith(RobolectricTestRunner.class)
public class FanTest extends LauncherScreen {
	/**
	 * Written on audio threads and read on the test thread, so every access synchronises on this
	 * map.
	 */
	private final Map<Integer, ByteArrayOutputStream> played = new HashMap<Integer, ByteArrayOutputStream>();
	private final ShadowAudioTrack.OnAudioDataWrittenListener output = new ShadowAudioTrack.OnAudioDataWrittenListener() {
		public void onAudioDataWritten(AudioTrack track, byte[] data, AudioFormat format) {
			synchronized (played) {
				if (!played.containsKey(format.getSampleRate()))
					played.put(format.getSampleRate(), new ByteArrayOutputStream());
				played.get(format.getSampleRate()).write(data, 0, data.length);
			}
		}
	};
	private int adsShown;

	@Before
	public void listenAndLoadAnAd() {
		ShadowAudioTrack.addAudioDataListener(output);
		// Set before any click, so this counting subclass is the ad LauncherActivity shows; loadAd
		// sets the loaded flag that show() clears again.
		LauncherActivity.mInterstitialAd = new InterstitialAd(activity) {
			@Override
			public void show() {
				adsShown++;
				super.show();
			}
		};
		LauncherActivity.mInterstitialAd.loadAd(new AdRequest.Builder().build());
	}

	@After
	public void stopListening() {
		ShadowAudioTrack.removeAudioDataListener(output);
	}

	/**
	 * Opens a decode-only stream and drains it in 65536-byte reads until BASS_ChannelGetData
	 * returns 0 or less, which yields the asset's whole decoded output.
	 */
	private byte[] decoded(String asset) {
		int stream = BASS.BASS_StreamCreateFile(new BASS.Asset(activity.getAssets(), asset), 0, 0,
				BASS.BASS_STREAM_DECODE);
		ByteArrayOutputStream all = new ByteArrayOutputStream();
		ByteBuffer buffer = ByteBuffer.allocate(65536);
		for (int n; (n = BASS.BASS_ChannelGetData(stream, buffer, 65536)) > 0;)
			all.write(buffer.array(), 0, n);
		return all.toByteArray();
	}

	/** The first bytes the output plays at a rate, waiting for them as it plays in real time. */
	private byte[] played(int rate, int length) throws InterruptedException {
		// Up to 100 tries 50 ms apart, about 5 s in all, before failing; the copy is cut to length
		// because more bytes may have arrived by then.
		for (int i = 0; i < 100; i++) {
			synchronized (played) {
				ByteArrayOutputStream out = played.get(rate);
				if (out != null && out.size() >= length)
					return Arrays.copyOf(out.toByteArray(), length);
			}
			Thread.sleep(50);
		}
		throw new AssertionError("the output played too little at " + rate + " Hz");
	}

	private Notification notification() {
		NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(manager).getNotification(111);
	}

	@Test
	public void loFromOffSpinsUpThenLoopsWithNotificationAndAd() throws Exception {
		activity.findViewById(R.id.btnLow).performClick();

		assertEquals(R.drawable.lo_active, backgroundOf(R.id.btnLow));
		assertEquals(R.drawable.off, backgroundOf(R.id.btnOff));
		assertEquals(1500, activity.blades.getAnimation().getDuration());
		assertEquals(1, adsShown);
		// In BASS, 1 is the playing state and 0 the stopped state, so this shows that the low
		// stream is running.
		assertEquals(1, BASS.BASS_ChannelIsActive(activity.mainlostream));
		byte[] start = decoded("sounds/fan_start_low.ogg");
		byte[] loop = Arrays.copyOf(decoded("sounds/fan_low.ogg"), 4410);
		// From Off, the low stream must play the whole start sound and then run into its loop, so
		// the first start.length + 4410 bytes are split and compared part by part.
		byte[] low = played(22050, start.length + loop.length);
		assertArrayEquals(start, Arrays.copyOf(low, start.length));
		assertArrayEquals(loop, Arrays.copyOfRange(low, start.length, low.length));
		assertTrue(played(16000, 100).length > 0); // the click

		Notification shown = notification();
		assertTrue((shown.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		assertEquals("Sleep Fan Sounds - Fan Noise for Sleeping", shadowOf(shown).getContentTitle());
		assertEquals("Bed Time Fan", shadowOf(shown).getContentText());
		assertEquals(LauncherActivity.class.getName(),
				shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void loToHiGoesStraightToTheHighLoopWithNoAd() throws Exception {
		activity.findViewById(R.id.btnLow).performClick();
		activity.findViewById(R.id.btnHigh).performClick();

		assertEquals(R.drawable.hi_active, backgroundOf(R.id.btnHigh));
		assertEquals(R.drawable.lo, backgroundOf(R.id.btnLow));
		assertEquals(400, activity.blades.getAnimation().getDuration());
		// Still 1: only the first click from Off showed an ad, and a change between speeds shows
		// none.
		assertEquals(1, adsShown);
		assertEquals(0, BASS.BASS_ChannelIsActive(activity.mainlostream));
		assertEquals(1, BASS.BASS_ChannelIsActive(activity.mainhistream));
		// At 44100 Hz only the high loop is expected, with no start sound ahead of it, because the
		// fan was already turning.
		byte[] loop = Arrays.copyOf(decoded("sounds/fan_high.ogg"), 8820);
		assertArrayEquals(loop, played(44100, loop.length));
	}

	@Test
	public void offRunsDownStopsTheFanPlaysTheTrailOffAndClearsTheTimer() throws Exception {
		activity.findViewById(R.id.btnMedium).performClick();
		// Both timer values are set directly so the test can check that Off clears them.
		activity.setOffTimerState(true);
		activity.offTimerRunning = true;
		activity.findViewById(R.id.btnOff).performClick();

		assertEquals(R.drawable.off_active, backgroundOf(R.id.btnOff));
		assertEquals(R.drawable.med, backgroundOf(R.id.btnMedium));
		Animation blades = activity.blades.getAnimation();
		// A repeat count of 0 with a decelerating interpolator means the blades make one slowing
		// turn and stop, where a speed keeps them spinning.
		assertEquals(0, blades.getRepeatCount());
		assertTrue(blades.getInterpolator() instanceof DecelerateInterpolator);
		assertEquals(0, BASS.BASS_ChannelIsActive(activity.mainmedstream));
		assertEquals(1, BASS.BASS_ChannelIsActive(activity.offstream));
		byte[] trail = Arrays.copyOf(decoded("sounds/trailoff.ogg"), 4800);
		assertArrayEquals(trail, played(24000, trail.length));
		// The shadow returns null once the ongoing notification with id 111 has been cancelled.
		assertNull(notification());
		assertFalse(activity.offTimerRunning);
		assertFalse(activity.getOffTimerState());
	}
}
