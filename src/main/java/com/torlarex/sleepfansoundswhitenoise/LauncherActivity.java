/*
 * Plays a looping fan sound at one of three speeds, spins a fan image to match, and can switch
 * itself off after a user-set time. Each speed button sets fanMode, restarts the blade rotation
 * with a speed-specific duration and calls startFan. startFan drives BASS playback streams, and
 * each stream pulls audio through a callback that first reads a one-shot start-up clip and then a
 * looping clip. The off timer keeps its expiry instant and running flag both in fields and in
 * shared preferences, so onResume can restore them. A once-a-second task calls updateTimer on the
 * UI thread to redraw the countdown title and to turn the fan off when the time is up.
 */
package com.torlarex.sleepfansoundswhitenoise;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.support.design.widget.NavigationView;
import android.support.v4.app.NotificationCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableString;
import android.text.style.TextAppearanceSpan;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.un4seen.bass.BASS;

import java.nio.ByteBuffer;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

public class LauncherActivity extends AppCompatActivity implements
		NavigationView.OnNavigationItemSelectedListener {

	/**
	 * The fan's four states. The value in fanMode decides which button image is highlighted, how
	 * fast the blades turn and which playback stream a click starts.
	 */
	public enum FanMode {
		FAN_MODE_HI, FAN_MODE_LO, FAN_MODE_MED, FAN_MODE_OFF

	};
	/**
	 * Static, so it is shared by every instance of this activity. addAdmob creates it, and
	 * requestNewInterstitial loads an ad into it, both from onCreate and again each time a shown
	 * ad is closed.
	 */
	public static InterstitialAd mInterstitialAd;
	/**
	 * Static and reassigned from the layout in onBackPressed and onNavigationItemSelected as well
	 * as in onCreate.
	 */
	public static DrawerLayout drawer;
	ImageView imageButtonOff;
	ImageView imageButtonLo;
	ImageView imageButtonMed;
	ImageView imageButtonHi;
	ImageView blades;

	/**
	 * Starts as FAN_MODE_OFF on every launch and is not stored in preferences, unlike the timer
	 * state. Each speed handler compares against it before changing anything, so clicking the
	 * current speed again does not restart the sound.
	 */
	public FanMode fanMode;
	public Timer timer;

	public float slowDownRate;
	public float angle;
	/**
	 * Mirrors the "offTimerRunning" preference. clearTimer and the timer dialog always write both
	 * the field and the stored value together.
	 */
	public boolean offTimerRunning;

	AnalyticsApplication application;
	Tracker mTracker;
	private Menu menu;
	private PendingIntent pendIntent;
	/**
	 * Absolute wall-clock instant at which the fan turns off. It is null whenever no timer is set,
	 * and updateTimer checks for that.
	 */
	public Calendar expireTime;

	/**
	 * After onCreate, both height and width hold the smaller screen side in pixels, so the blade
	 * view is square.
	 */
	int height;
	int width;
	/**
	 * BASS handles, three per speed. The start stream is a decode-only wind-up clip and the plain
	 * stream is a decode-only looping clip. The main stream is the one actually played, filled by
	 * a callback that reads from the other two. All handles stay 0 if BASS fails to initialise.
	 */
	int startlostream;
	int lostream;
	int mainlostream;
	int startmedstream;
	int medstream;
	int mainmedstream;
	int starthistream;
	int histream;
	int mainhistream;
	/**
	 * Trail-off sound, played from the start whenever a running fan is stopped.
	 */
	int offstream;
	int clickstream;

	/**
	 * A single rotation shared by all speeds. Only its duration changes, giving one full turn per
	 * 1500, 600 or 400 ms for low, medium and high.
	 */
	RotateAnimation anim;

	Context mContext = null;

	private int loStreamID;
	private int medStreamID;
	private int hiStreamID;
	Context adsContext;
	/**
	 * Created once, on the first onResume. Its update thread is stopped in every onPause.
	 */
	private MyAdsBanner myAdsBanner;
	AnimationSet animSet;
/**
 * Must run after setContentView, because it looks up the banner view in the layout. It also
 * constructs mInterstitialAd, so requestNewInterstitial can only be called after it. The close
 * listener loads a fresh ad so that a later fan start has one ready to show.
 */
public void addAdmob() {

	MobileAds.initialize(getApplicationContext(), getResources().getString(R.string.banner_ad_unit_id));
	AdView mAdView = (AdView) findViewById(R.id.adView);
	AdRequest adRequest = new AdRequest.Builder().build();
	// Start loading the ad in the background.
	mAdView.loadAd(adRequest);
	mInterstitialAd = new InterstitialAd(this);
	mInterstitialAd.setAdUnitId(getResources().getString(R.string.interstitial_ad_unit_id));
	// Set an AdListener.
	AdListener adListener = new AdListener() {
		@Override
		public void onAdClosed() {
			requestNewInterstitial();
		}
	};
	mInterstitialAd.setAdListener(adListener);

}
	/**
	 * Dereferences mInterstitialAd, which addAdmob must already have created.
	 */
	private void requestNewInterstitial() {

		AdRequest adRequest = new AdRequest.Builder().addTestDevice("SEE_YOUR_LOGCAT_TO_GET_YOUR_DEVICE_ID")
				.build();

		mInterstitialAd.loadAd(adRequest);
	}

	/**
	 * Setup onclick handlers for the on/off and fan speed controls then create
	 * an update timer task.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// allow everything on the main thread
		StrictMode.ThreadPolicy policy = new
				StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);

		setContentView(R.layout.activity_launcher);
		setTitle("Sleep Fan Sounds");

		// The cast works only when the application object is an AnalyticsApplication; otherwise it
		// throws a ClassCastException.
		application = (AnalyticsApplication) getApplication();
		mTracker = application.getDefaultTracker();

		// Order matters here: addAdmob creates the interstitial that the next call loads.
		addAdmob();

		requestNewInterstitial();

		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		// Example: a 1080 x 1920 screen leaves width = height = 1080 after the branch below.
		height = displaymetrics.heightPixels;
		width = displaymetrics.widthPixels;
		// Use a square area based on the smaller screen side
		if (width < height)
			height = width;
		else
			width = height;
		fanMode = FanMode.FAN_MODE_OFF;

		// initLayout must come before onResume, which reads blades, anim and the four buttons.
		// mContext is set only after this, and hideNotification later relies on it.
		initLayout();
		initAudios();
		mContext = getApplicationContext();
		adsContext = this;
		drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
		// Passing null for the toolbar ties the toggle to the action bar.
		ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer,
				null, R.string.navigation_drawer_open,
				R.string.navigation_drawer_close);
		drawer.setDrawerListener(toggle);
		toggle.syncState();

		NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
		// A null tint list keeps the navigation icons in their own colours.
		navigationView.setItemIconTintList(null);
		MenuItem rate = navigationView.getMenu().findItem(R.id.rate);
		SpannableString s = new SpannableString(rate.getTitle());
		// The span covers the whole title, from 0 to its length, so the entire "rate" item uses
		// the TextAppearance44 style.
		s.setSpan(new TextAppearanceSpan(this, R.style.TextAppearance44), 0, s.length(), 0);
		rate.setTitle(s);

		navigationView.setNavigationItemSelectedListener(this);
		initHomeMenu();

		// Ticks once a second and hops to the UI thread, because updateTimer changes the title and
		// menu, which only the UI thread may touch. onDestroy cancels it, so it ticks while the
		// activity lives.
		timer = new Timer();
		timer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					public void run() {
						updateTimer();
					}
				});
			}
		}, 0, 1000);

	}

	/**
	 * Rebuilds the visible state from fields, because this runs both after onCreate and whenever
	 * the activity returns to the front. Timer state is reloaded from preferences, so a timer set
	 * earlier still counts down, and it can still expire and switch off a running fan.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		// Fan Blades
		RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(
				width - 20, height - 20);
		// The blades are 20 px smaller than the square side: on a 1080 px side the view is 1060 x
		// 1060.
		blades.setLayoutParams(layout);

		// A stored value of 0 means no timer, which is what clearTimer writes and what
		// getExpireTime returns when nothing has been stored.
		long savedExpireTime = getExpireTime();
		if (savedExpireTime > 0) {
			expireTime = Calendar.getInstance();
			expireTime.setTimeInMillis(savedExpireTime);
		} else
			expireTime = null;
		offTimerRunning = getOffTimerState();

		updateMenuTitles();

		// The durations here must match those in the click handlers, or the blades would change
		// speed when the user comes back to the screen.
		if (fanMode == FanMode.FAN_MODE_OFF) {
			blades.setAnimation(null);
			imageButtonOff.setBackgroundResource(R.drawable.off_active);
			imageButtonLo.setBackgroundResource(R.drawable.lo);
			imageButtonMed.setBackgroundResource(R.drawable.med);
			imageButtonHi.setBackgroundResource(R.drawable.hi);

		} else if (fanMode == FanMode.FAN_MODE_LO) {
			anim.setInterpolator(new LinearInterpolator());
			anim.setRepeatCount(Animation.INFINITE);
			anim.setDuration(1500);
			blades.startAnimation(anim);

			imageButtonOff.setBackgroundResource(R.drawable.off);
			imageButtonLo.setBackgroundResource(R.drawable.lo_active);
			imageButtonMed.setBackgroundResource(R.drawable.med);
			imageButtonHi.setBackgroundResource(R.drawable.hi);
		} else if (fanMode == FanMode.FAN_MODE_MED) {
			anim.setInterpolator(new LinearInterpolator());
			anim.setRepeatCount(Animation.INFINITE);
			anim.setDuration(600);
			blades.startAnimation(anim);

			imageButtonOff.setBackgroundResource(R.drawable.off);
			imageButtonLo.setBackgroundResource(R.drawable.lo);
			imageButtonMed.setBackgroundResource(R.drawable.med_active);
			imageButtonHi.setBackgroundResource(R.drawable.hi);
		} else if (fanMode == FanMode.FAN_MODE_HI) {
			anim.setInterpolator(new LinearInterpolator());
			anim.setRepeatCount(Animation.INFINITE);
			anim.setDuration(400);
			blades.startAnimation(anim);

			imageButtonOff.setBackgroundResource(R.drawable.off);
			imageButtonLo.setBackgroundResource(R.drawable.lo);
			imageButtonMed.setBackgroundResource(R.drawable.med);
			imageButtonHi.setBackgroundResource(R.drawable.hi_active);
		}
		// off() reads this to decide whether to let the blades slow down or just stop the sound.
		activityVisible = true;

		if (myAdsBanner == null) {
			myAdsBanner = new MyAdsBanner(
					(Activity) adsContext, R.id.llMyAds, R.id.imgMyAds, R.id.tvMyAdsName, R.id.tvMyAdsDescription, R.id.imgDownloadAds);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		activityVisible = false;
		if (myAdsBanner != null) {
			myAdsBanner.stopUpdateThread();
		}
	}

	/**
	 * Lets the action bar's home button act as the drawer toggle, which onOptionsItemSelected
	 * handles as android.R.id.home.
	 */
	private void initHomeMenu() {
		// enable ActionBar app icon to behave as action to toggle nav drawer
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);

	}

	/**
	 * Finds the fan views, resets the timer fields, builds the rotation and wires the four
	 * buttons. Each speed handler follows the same order: highlight its own button, play the
	 * click, show an interstitial only when starting from off, and then change the animation and
	 * the sound only if the speed actually changes.
	 */
	private void initLayout() {
		// Find the On/Off and Fan speed ImageButtons
		blades = (ImageView) findViewById(R.id.imgFanBlade);
		imageButtonOff = (ImageView) findViewById(R.id.btnOff);
		imageButtonLo = (ImageView) findViewById(R.id.btnLow);
		imageButtonMed = (ImageView) findViewById(R.id.btnMedium);
		imageButtonHi = (ImageView) findViewById(R.id.btnHigh);
		expireTime = null;
		// onCreate creates the update timer only after this method returns, so clearing the field
		// here does not cancel it.
		timer = null;
		offTimerRunning = false;
		slowDownRate = 0.2f;
		angle = 0.0f;

		// Create the animation for rotating the blades
		anim = new RotateAnimation(0.0f, 359.0f, Animation.RELATIVE_TO_SELF,
				0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		// The rotation built just above turns from 0 to 359 degrees about the view's centre, since
		// both pivots are at 0.5 relative to the view itself.
		anim.setInterpolator(new LinearInterpolator());
		anim.setRepeatCount(Animation.INFINITE);

		imageButtonOff.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				off();
			}
		});

		imageButtonLo.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				imageButtonOff.setBackgroundResource(R.drawable.off);
				imageButtonLo.setBackgroundResource(R.drawable.lo_active);
				imageButtonMed.setBackgroundResource(R.drawable.med);
				imageButtonHi.setBackgroundResource(R.drawable.hi);
				playclick();

				// An ad is shown only on the step from off to a speed, not when switching between
				// speeds.
				if (fanMode == FanMode.FAN_MODE_OFF) {
					if (mInterstitialAd.isLoaded()) {
						mInterstitialAd.show();
					}
				}

				if (fanMode != FanMode.FAN_MODE_LO) {
					anim.setInterpolator(new LinearInterpolator());
					anim.setRepeatCount(Animation.INFINITE);
					anim.setDuration(1500);
					blades.startAnimation(anim);
					fanMode = FanMode.FAN_MODE_LO;
					startFan(FanMode.FAN_MODE_LO);
				}
			}
		});

		// Same sequence as the low button, with a 600 ms turn and the medium streams.
		imageButtonMed.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				imageButtonOff.setBackgroundResource(R.drawable.off);
				imageButtonLo.setBackgroundResource(R.drawable.lo);
				imageButtonMed.setBackgroundResource(R.drawable.med_active);
				imageButtonHi.setBackgroundResource(R.drawable.hi);
				playclick();
				if (fanMode == FanMode.FAN_MODE_OFF) {
					if (mInterstitialAd.isLoaded()) {
						mInterstitialAd.show();
					}
				}
				if (fanMode != FanMode.FAN_MODE_MED) {
					anim.setInterpolator(new LinearInterpolator());
					anim.setRepeatCount(Animation.INFINITE);
					anim.setDuration(600);
					blades.startAnimation(anim);
					fanMode = FanMode.FAN_MODE_MED;
					startFan(FanMode.FAN_MODE_MED);
				}
			}
		});

		// Same sequence as the low button, with a 400 ms turn and the high streams.
		imageButtonHi.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				imageButtonOff.setBackgroundResource(R.drawable.off);
				imageButtonLo.setBackgroundResource(R.drawable.lo);
				imageButtonMed.setBackgroundResource(R.drawable.med);
				imageButtonHi.setBackgroundResource(R.drawable.hi_active);
				v.setSelected(true);
				playclick();
				if (fanMode == FanMode.FAN_MODE_OFF) {
					if (mInterstitialAd.isLoaded()) {
						mInterstitialAd.show();
					}
				}
				if (fanMode != FanMode.FAN_MODE_HI) {
					anim.setInterpolator(new LinearInterpolator());
					anim.setRepeatCount(Animation.INFINITE);
					anim.setDuration(400);
					blades.startAnimation(anim);
					fanMode = FanMode.FAN_MODE_HI;
					startFan(FanMode.FAN_MODE_HI);
				}
			}
		});

	}

	/**
	 * Resets both the fields and the stored values. Writing 0 as the expiry makes onResume read it
	 * as "no timer". The title has to be reset here because updateTimer stops overwriting it once
	 * offTimerRunning is false.
	 */
	private void clearTimer() {
		offTimerRunning = false;
		expireTime = null;
		setOffTimerState(offTimerRunning);
		setExpireTime(0);
		setTitle("Sleep Fan Sounds");
		updateMenuTitles();
	}

	/**
	 * Always redraws the buttons, plays the click and clears the timer, even when the fan is
	 * already off. Sound and animation change only when a speed was running, so choosing Off also
	 * cancels any pending timer.
	 */
	private void off() {
		imageButtonOff.setBackgroundResource(R.drawable.off_active);
		imageButtonLo.setBackgroundResource(R.drawable.lo);
		imageButtonMed.setBackgroundResource(R.drawable.med);
		imageButtonHi.setBackgroundResource(R.drawable.hi);

		playclick();
		if (fanMode != FanMode.FAN_MODE_OFF) {
			fanMode = FanMode.FAN_MODE_OFF;

			// While visible, the running animation is changed in place: one more turn with a
			// decelerating curve, then it holds its final angle instead of snapping back.
			if (activityVisible) {
				// let the blades slow down instead of stopping at once
				Animation an = blades.getAnimation();
				an.setInterpolator(new DecelerateInterpolator());
				an.setFillAfter(true);
				an.setFillEnabled(true);
				an.setRepeatCount(0);
				an.setDuration(1500);
			}
			stopFan();

		}
		clearTimer();
	}

	/**
	 * menu stays null until onCreateOptionsMenu runs, so timer ticks before that leave the menu
	 * alone.
	 */
	private void updateMenuTitles() {
		if (menu != null) {
			MenuItem offTimerMenuItem = menu.findItem(R.id.action_set_timer);
			if (!offTimerRunning)
				offTimerMenuItem.setTitle("Set Timer");
			else
				offTimerMenuItem.setTitle("Clear Timer");
		}
	}

	/**
	 * Remaining time is the expiry minus now, in milliseconds.
	 */
	private void updateTimer() {
		if (expireTime != null && offTimerRunning) {
			long remainingTime = Math.round(expireTime.getTime()
					.getTime()
					- Calendar.getInstance().getTime().getTime());
			// Anything at or below one second switches off. This includes a negative value when
			// the expiry passed while the app was away, so the first tick after returning stops
			// the fan.
			if (remainingTime <= 1000) {
				off();
			} else {
				// Breaks the remaining time into a clock string. For example, 3725000 ms gives 1
				// h, 2 min and 5 s, shown as "01:02:05". The largest timer is 24:59:59, which is
				// more than a day, so the hours are not cut at a day: 24:30:00 shows in full.
				long hours = remainingTime / (3600 * 1000);
				remainingTime %= 3600 * 1000;
				long minutes = remainingTime / (60 * 1000);
				remainingTime %= 60 * 1000;
				long seconds = remainingTime / 1000;
				setTitle(String.format("%02d:%02d:%02d", hours, minutes,
						seconds));
			}
		}
		// Runs on every tick, so the menu item shows "Clear Timer" or "Set Timer" as soon as the
		// menu exists.
		updateMenuTitles();
	}

	// to initialize audios
	private void initAudios() {
		// The buffer length, in milliseconds, must be set before BASS_Init to take effect. Init
		// uses device -1 and 44100 Hz; if it fails, the method returns and every stream handle
		// stays 0.
		BASS.BASS_SetConfig(BASS.BASS_CONFIG_BUFFER, 1000);
		if (!BASS.BASS_Init(-1, 44100, 0))
			return;

		// Created without the decode flag, so it can be played directly.
		clickstream = BASS.BASS_StreamCreateFile(new BASS.Asset(getAssets(),
				"sounds/newclick.ogg"), 0, 0, 0);

		// For each speed, the start and loop clips are opened with BASS_STREAM_DECODE, so they
		// cannot play on their own and are only read by the feed callbacks. The playback stream
		// copies the loop clip's frequency and channel count, and the start clip's bytes are
		// written into that same format.
		BASS.BASS_CHANNELINFO info = new BASS.BASS_CHANNELINFO();
		startlostream = BASS.BASS_StreamCreateFile(new BASS.Asset(getAssets(),
				"sounds/fan_start_low.ogg"), 0, 0, BASS.BASS_STREAM_DECODE);
		lostream = BASS.BASS_StreamCreateFile(new BASS.Asset(getAssets(),
				"sounds/fan_low.ogg"), 0, 0, BASS.BASS_STREAM_DECODE
				| BASS.BASS_SAMPLE_LOOP);
		BASS.BASS_ChannelGetInfo(lostream, info);
		mainlostream = BASS.BASS_StreamCreate(info.freq, info.chans, 0,
				new BASS.STREAMPROC() {
					public int STREAMPROC(int handle, ByteBuffer buffer,
							int length, Object user) {
						return FeedStreamLow(buffer, length);
					}
				}, 0);
		// A fresh info object for each speed, so values left from the previous speed are not
		// reused.
		info = new BASS.BASS_CHANNELINFO();
		startmedstream = BASS.BASS_StreamCreateFile(new BASS.Asset(getAssets(),
				"sounds/fan_start_med.ogg"), 0, 0, BASS.BASS_STREAM_DECODE);
		medstream = BASS.BASS_StreamCreateFile(new BASS.Asset(getAssets(),
				"sounds/fan_medium.ogg"), 0, 0, BASS.BASS_STREAM_DECODE
				| BASS.BASS_SAMPLE_LOOP);
		BASS.BASS_ChannelGetInfo(medstream, info);
		mainmedstream = BASS.BASS_StreamCreate(info.freq, info.chans, 0,
				new BASS.STREAMPROC() {
					public int STREAMPROC(int handle, ByteBuffer buffer,
							int length, Object user) {
						return FeedStreamMed(buffer, length);
					}
				}, 0);
		info = new BASS.BASS_CHANNELINFO();
		starthistream = BASS.BASS_StreamCreateFile(new BASS.Asset(getAssets(),
				"sounds/fan_start_high.ogg"), 0, 0, BASS.BASS_STREAM_DECODE);
		histream = BASS.BASS_StreamCreateFile(new BASS.Asset(getAssets(),
				"sounds/fan_high.ogg"), 0, 0, BASS.BASS_STREAM_DECODE
				| BASS.BASS_SAMPLE_LOOP);
		BASS.BASS_ChannelGetInfo(histream, info);
		mainhistream = BASS.BASS_StreamCreate(info.freq, info.chans, 0,
				new BASS.STREAMPROC() {
					public int STREAMPROC(int handle, ByteBuffer buffer,
							int length, Object user) {
						return FeedStreamHi(buffer, length);
					}
				}, 0);
		offstream = BASS.BASS_StreamCreateFile(new BASS.Asset(getAssets(),
				"sounds/trailoff.ogg"), 0, 0, 0);
	}

	/**
	 * Called first by off() and by each speed button handler.
	 */
	public void playclick() {
		BASS.BASS_ChannelPlay(clickstream, false);
	}

	// stream writer, switching from start samples to loop
	private int FeedStreamLow(ByteBuffer buffer, int length) {
		// BASS calls this from its own thread whenever mainlostream needs up to length bytes.
		// While the wind-up clip still has data, it is copied out; once that clip is drained, the
		// loop clip is read. The return value is the byte count written, and OR-ing
		// BASS_STREAMPROC_END tells BASS that the stream has ended. When neither source is active,
		// the stream ends and playback stops.
		int c = 0;
		if (BASS.BASS_ChannelIsActive(startlostream) > 0) { // get the low
			// sample data
			// first
			c = BASS.BASS_ChannelGetData(startlostream, buffer, length);
		} else if (BASS.BASS_ChannelIsActive(lostream) > 0) { // get low loop
			// data
			c = BASS.BASS_ChannelGetData(lostream, buffer, length);
			if (BASS.BASS_ChannelIsActive(lostream) <= 0) { // reached the end
				// (shouldn't
				// happen)
				c |= BASS.BASS_STREAMPROC_END;
			}
		} else
			return BASS.BASS_STREAMPROC_END;
		return c;
	}

	/**
	 * Same logic as FeedStreamLow, using the medium start and loop clips for mainmedstream.
	 */
	private int FeedStreamMed(ByteBuffer buffer, int length) {
		int c = 0;
		if (BASS.BASS_ChannelIsActive(startmedstream) > 0) { // get the medium
			// sample data
			// first
			c = BASS.BASS_ChannelGetData(startmedstream, buffer, length);
		} else if (BASS.BASS_ChannelIsActive(medstream) > 0) { // get medium loop
			// data
			c = BASS.BASS_ChannelGetData(medstream, buffer, length);
			if (BASS.BASS_ChannelIsActive(medstream) <= 0) { // reached the end
				// (shouldn't
				// happen)
				c |= BASS.BASS_STREAMPROC_END;
			}
		} else
			return BASS.BASS_STREAMPROC_END;

		return c;
	}

	/**
	 * Same logic as FeedStreamLow, using the high start and loop clips for mainhistream.
	 */
	private int FeedStreamHi(ByteBuffer buffer, int length) {
		int c = 0;
		if (BASS.BASS_ChannelIsActive(starthistream) > 0) { // get the high
			// sample data
			// first
			c = BASS.BASS_ChannelGetData(starthistream, buffer, length);
		} else if (BASS.BASS_ChannelIsActive(histream) > 0) { // get high loop
			// data
			c = BASS.BASS_ChannelGetData(histream, buffer, length);
			if (BASS.BASS_ChannelIsActive(histream) <= 0) { // reached the end
				// (shouldn't
				// happen)
				c |= BASS.BASS_STREAMPROC_END;
			}
		} else
			return BASS.BASS_STREAMPROC_END;

		return c;
	}

	/**
	 * Checks whether any speed is playing, then either starts from silence or switches speeds. A
	 * status of 1 is BASS_ACTIVE_PLAYING, so a paused or stalled stream counts as silent.
	 */
	public void startFan(FanMode mode) {
		boolean anythingActive = false;
		int active = BASS.BASS_ChannelIsActive(mainlostream);
		if (active == 1) {
			anythingActive = true;
		}
		active = BASS.BASS_ChannelIsActive(mainmedstream);
		if (active == 1) {
			anythingActive = true;
		}
		active = BASS.BASS_ChannelIsActive(mainhistream);
		if (active == 1) {
			anythingActive = true;
		}
		// Same steps as stopFan.
		if (mode == FanMode.FAN_MODE_OFF) {
			BASS.BASS_ChannelStop(mainhistream);
			BASS.BASS_ChannelStop(mainmedstream);
			BASS.BASS_ChannelStop(mainlostream);
			BASS.BASS_ChannelPlay(offstream, true);
			hideNotification();
		} else if (mode == FanMode.FAN_MODE_LO) {
			// From silence: the wind-up clip is rewound to byte 0, and restart true clears any old
			// data left in the playback stream, so the wind-up is heard from its start. The
			// notification is posted only on this path.
			if (anythingActive == false) {
				BASS.BASS_ChannelSetPosition(startlostream, 0,
						BASS.BASS_POS_BYTE);
				BASS.BASS_ChannelPlay(mainlostream, true);
				showNotification();
				return;
			}

			// GAPLESS LOOP STARTING
			// play new stream without flushing buffer
			BASS.BASS_ChannelStop(startlostream);
			// Switching while another speed plays: the new speed's wind-up clip is stopped, so its
			// callback goes straight to the loop. Restart false keeps already-buffered audio.
			// Example: going from low to high plays the high loop and then stops the low stream.
			BASS.BASS_ChannelPlay(mainlostream, false);
			//
			BASS.BASS_ChannelStop(mainmedstream);
			BASS.BASS_ChannelStop(mainhistream);

		} else if (mode == FanMode.FAN_MODE_MED) {
			if (anythingActive == false) {
				BASS.BASS_ChannelSetPosition(startmedstream, 0,
						BASS.BASS_POS_BYTE);
				BASS.BASS_ChannelPlay(mainmedstream, true);
				showNotification();
				return;
			}

			// GAPLESS LOOP STARTING
			// play new stream without flushing buffer
			BASS.BASS_ChannelStop(startmedstream);
			// Same switch as the low branch, with medium as the new speed.
			BASS.BASS_ChannelPlay(mainmedstream, false);
			//
			BASS.BASS_ChannelStop(mainlostream);
			BASS.BASS_ChannelStop(mainhistream);

		} else if (mode == FanMode.FAN_MODE_HI) {
			if (anythingActive == false) {
				BASS.BASS_ChannelSetPosition(starthistream, 0,
						BASS.BASS_POS_BYTE);
				BASS.BASS_ChannelPlay(mainhistream, true);
				showNotification();
				return;
			}

			// GAPLESS LOOP STARTING
			// play new stream without flushing buffer
			BASS.BASS_ChannelStop(starthistream);
			// Same switch as the low branch, with high as the new speed.
			BASS.BASS_ChannelPlay(mainhistream, false); // play the new stream
			//
			BASS.BASS_ChannelStop(mainlostream);
			BASS.BASS_ChannelStop(mainmedstream);
		}
	}

	/**
	 * Stops all three playback streams whatever is playing, replays the trail-off from its start
	 * and removes the notification. off() calls it only when a speed was running.
	 */
	public void stopFan() {

		BASS.BASS_ChannelStop(mainhistream);
		BASS.BASS_ChannelStop(mainmedstream);
		BASS.BASS_ChannelStop(mainlostream);
		BASS.BASS_ChannelPlay(offstream, true);
		hideNotification();
	}

	/**
	 * Cancelling stops the once-a-second ticks, and BASS_Free releases every stream, so no handle
	 * above may be used after this.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		timer.cancel();
		BASS.BASS_Free();
	}

	/**
	 * True for 500 ms after a back press; the Handler in onBackPressed resets it.
	 */
	boolean doubleBackToExitPressedOnce = false;
	int state = 0;

	/**
	 * Every press toggles the drawer. A second press within 500 ms calls AppRater.app_launched and
	 * leaves the flag set; otherwise the flag is armed and a toast is shown. super.onBackPressed
	 * is never called, so back does not finish the activity here.
	 */
	@Override
	public void onBackPressed() {

		drawer = (DrawerLayout) findViewById(R.id.drawer_layout);

		if (drawer.isDrawerOpen(GravityCompat.START)) {
			drawer.closeDrawer(GravityCompat.START);
		} else {
			drawer.openDrawer(GravityCompat.START);
		}

		if (doubleBackToExitPressedOnce) {
			AppRater.app_launched(this);
			return;
		}
		doubleBackToExitPressedOnce = true;
		Toast.makeText(this, "Please click BACK again to exit",
				Toast.LENGTH_SHORT).show();
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				doubleBackToExitPressedOnce = false;
			}
		}, 500);
	}

	// MENU CODE BELOW/////////////////////////////////////////

	// create the launcher menu
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.launcher, menu);
		// Kept so that updateMenuTitles can rename the timer item later.
		this.menu = menu;
		return true;
	}

	/**
	 * The home button toggles the drawer. The timer item clears a running timer or, when no timer
	 * runs, opens the picker dialog.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// Determine which menu item was selected and respond appropriately
		switch (id) {
		case android.R.id.home:
			if (!drawer.isDrawerOpen(GravityCompat.START)) {
				drawer.openDrawer(GravityCompat.START);
			} else {
				drawer.closeDrawer(GravityCompat.START);
			}
			return true;
		case R.id.action_set_timer:
			if (offTimerRunning)
				clearTimer();
			else {
				LayoutInflater factory = LayoutInflater.from(this);
				final View inflatedView = factory.inflate(R.layout.set_timer,
						null);
				final NumberPicker npHour = (NumberPicker) inflatedView
						.findViewById(R.id.npHour);
				// Blocking descendant focus keeps the pickers' text fields from taking focus, so
				// values are changed only by scrolling.
				npHour.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
				final NumberPicker npMinute = (NumberPicker) inflatedView
						.findViewById(R.id.npMinute);
				npMinute.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
				final NumberPicker npSecond = (NumberPicker) inflatedView
						.findViewById(R.id.npSecond);
				npSecond.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
				// Each displayed-values array must have max minus min plus one entries: 25 for
				// hours, and 60 each for minutes and seconds.
				npHour.setMaxValue(24);
				npHour.setMinValue(0);
				npHour.setDisplayedValues(new String[] { "0 hrs", "1 hrs",
						"2 hrs", "3 hrs", "4 hrs", "5 hrs", "6 hrs", "7 hrs",
						"8 hrs", "9 hrs", "10 hrs", "11 hrs", "12 hrs",
						"13 hrs", "14 hrs", "15 hrs", "16 hrs", "17 hrs",
						"18 hrs", "19 hrs", "20 hrs", "21 hrs", "22 hrs",
						"23 hrs", "24 hrs" });
				npMinute.setMaxValue(59);
				npMinute.setMinValue(0);
				npMinute.setDisplayedValues(new String[] { "0 mins", "1 mins",
						"2 mins", "3 mins", "4 mins", "5 mins", "6 mins",
						"7 mins", "8 mins", "9 mins", "10 mins", "11 mins",
						"12 mins", "13 mins", "14 mins", "15 mins", "16 mins",
						"17 mins", "18 mins", "19 mins", "20 mins", "21 mins",
						"22 mins", "23 mins", "24 mins", "25 mins", "26 mins",
						"27 mins", "28 mins", "29 mins", "30 mins", "31 mins",
						"32 mins", "33 mins", "34 mins", "35 mins", "36 mins",
						"37 mins", "38 mins", "39 mins", "40 mins", "41 mins",
						"42 mins", "43 mins", "44 mins", "45 mins", "46 mins",
						"47 mins", "48 mins", "49 mins", "50 mins", "51 mins",
						"52 mins", "53 mins", "54 mins", "55 mins", "56 mins",
						"57 mins", "58 mins", "59 mins" });
				npSecond.setMaxValue(59);
				npSecond.setMinValue(0);
				npSecond.setDisplayedValues(new String[] { "0 secs", "1 secs",
						"2 secs", "3 secs", "4 secs", "5 secs", "6 secs",
						"7 secs", "8 secs", "9 secs", "10 secs", "11 secs",
						"12 secs", "13 secs", "14 secs", "15 secs", "16 secs",
						"17 secs", "18 secs", "19 secs", "20 secs", "21 secs",
						"22 secs", "23 secs", "24 secs", "25 secs", "26 secs",
						"27 secs", "28 secs", "29 secs", "30 secs", "31 secs",
						"32 secs", "33 secs", "34 secs", "35 secs", "36 secs",
						"37 secs", "38 secs", "39 secs", "40 secs", "41 secs",
						"42 secs", "43 secs", "44 secs", "45 secs", "46 secs",
						"47 secs", "48 secs", "49 secs", "50 secs", "51 secs",
						"52 secs", "53 secs", "54 secs", "55 secs", "56 secs",
						"57 secs", "58 secs", "59 secs" });
				new AlertDialog.Builder(this)
						.setTitle("Set Off Timer")
						.setView(inflatedView)
						.setPositiveButton("OK",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										// Example: 1 h, 2 min and 5 s gives 3600 + 120 + 5 = 3725
										// seconds. The largest choice, 24:59:59, is 89999 seconds.
										// A total of 0 sets the expiry to now, and the updateTimer
										// call below switches the fan off at once.
										int totalSeconds = npHour.getValue() * 3600;
										totalSeconds += npMinute.getValue() * 60;
										totalSeconds += npSecond.getValue();

										expireTime = Calendar.getInstance();
										expireTime.add(Calendar.SECOND,
												totalSeconds);
										// The flag and expiry are stored so that onResume restores
										// them. Calling updateTimer shows the countdown
										// immediately instead of up to a second later.
										offTimerRunning = true;
										setOffTimerState(offTimerRunning);
										setExpireTime(expireTime
												.getTimeInMillis());
										updateTimer();
									}
								})
						.setNegativeButton("Cancel",
								new DialogInterface.OnClickListener() {
									// Cancel leaves any timer state unchanged.
									public void onClick(DialogInterface dialog,
											int whichButton) {
									}
								}).create().show();
			}
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Both store items open a market: URI through the application context, which is why
	 * FLAG_ACTIVITY_NEW_TASK is set. If no app can handle the link, nothing opens, but the
	 * analytics hit is still sent. Any other item only closes the drawer.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public boolean onNavigationItemSelected(MenuItem item) {
		// Handle navigation view item clicks here.
		int id = item.getItemId();

		if (id == R.id.nav_rateandshare_thisapp) {
			Intent intent = new Intent(
					Intent.ACTION_VIEW,
					Uri.parse("market://details?id=com.torlarex.sleepfansoundswhitenoise"));
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			try {
				mContext.startActivity(intent);
			} catch (ActivityNotFoundException e) {
				// no app store on this device to open the page
			}
			sendScreen("RateApp");

		} else if (id == R.id.nav_rateandshare_moreapps) {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:ExamplePublisher"));
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			try {
				mContext.startActivity(intent);
			} catch (ActivityNotFoundException e) {
				// no app store on this device to open the page
			}
			sendScreen("MoreApp");

		}

		drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
		drawer.closeDrawer(GravityCompat.START);
		return true;
	}

	/**
	 * Ends the process outright, so lifecycle callbacks such as onDestroy do not run.
	 */
	public static void finishApp() {

		android.os.Process.killProcess(android.os.Process.myPid());
	}

	/**
	 * The screen name stays set on the tracker, so later hits from it carry the same name until it
	 * is changed.
	 */
	public void sendScreen(String screenName) {

		mTracker.setScreenName(screenName);
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());
	}

	/**
	 * Posts an ongoing notification that cannot be swiped away and is not removed by tapping it.
	 * hideNotification removes it using the same id.
	 */
	private void showNotification() {

		// CLEAR_TOP with SINGLE_TOP brings an existing instance of this activity to the front
		// instead of stacking a new one.
		Intent i = new Intent(this, LauncherActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		pendIntent = PendingIntent.getActivity(this, 0, i, 0);
		// create a notification var
		NotificationCompat.Builder notBuild = new NotificationCompat.Builder(
				this);

		// setup ticker
		notBuild.setTicker("Sleep Fan Sounds");

		// setup title
		notBuild.setContentTitle("Sleep Fan Sounds - Fan Noise for Sleeping");
		// setup message
		notBuild.setContentText("Bed Time Fan");
		notBuild.setWhen(System.currentTimeMillis());
		//
		notBuild.setAutoCancel(false);
		notBuild.setSmallIcon(getNotificationIcon());

		notBuild.setOngoing(true);
		notBuild.setContentIntent(pendIntent);

		// build the notification
		Notification notification = notBuild.build();

		NotificationManager mNM = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// fixed id so hideNotification can cancel it
		mNM.notify(Constants.AUDIO_NOTIFICATION_ID, notification);

	}

	/**
	 * Uses mContext, which is set in onCreate, so this must not run before that point.
	 */
	private void hideNotification() {
		// get notification manager
		NotificationManager mNM = (NotificationManager) mContext
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// cancel notification
		mNM.cancel(Constants.AUDIO_NOTIFICATION_ID);
	}

	/**
	 * Returns 0 when nothing has been stored, which onResume reads as "no timer".
	 */
	public long getExpireTime() {
		// All four timer accessors share this file and its keys.
		SharedPreferences prefs = getSharedPreferences("bedTimeFanPrefs", MODE_PRIVATE);
		return prefs.getLong("expireTime", 0);

	}

	/**
	 * Defaults to false when nothing has been stored.
	 */
	public boolean getOffTimerState() {
		SharedPreferences prefs = getSharedPreferences("bedTimeFanPrefs", MODE_PRIVATE);
		return prefs.getBoolean("offTimerRunning", false);
	}

	/**
	 * commit writes synchronously on the calling thread, so the value is on disk before the method
	 * returns.
	 */
	public void setExpireTime(long l) {
		SharedPreferences prefs = getSharedPreferences("bedTimeFanPrefs", MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong("expireTime", l);
		editor.commit();
	}

	public void setOffTimerState(boolean b) {
		SharedPreferences prefs = getSharedPreferences("bedTimeFanPrefs", MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("offTimerRunning", b);
		editor.commit();
	}

	private int getNotificationIcon() {

		return R.drawable.ic_launcher;
	}

	/**
	 * Static, so it is shared by every instance of this activity. It is set in onResume and
	 * cleared in onPause, and off() reads it.
	 */
	private static boolean activityVisible;
}
