package com.torlarex.sleepfansoundswhitenoise;

import static org.robolectric.Shadows.shadowOf;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Starts LauncherActivity as the app does for each test, and ends it after, freeing its sound. */
public abstract class LauncherScreen {
	protected ActivityController<LauncherActivity> controller;
	protected LauncherActivity activity;

	@Before
	public void start() {
		// setup() runs create, start, post-create, resume and visible, as a launch would.
		controller = Robolectric.buildActivity(LauncherActivity.class).setup();
		activity = controller.get();
	}

	@After
	public void end() {
		// Tests that replace controller must leave it pointing at a live activity, since only this
		// one is ended.
		controller.pause().stop().destroy();
	}

	/**
	 * The resource a view's background was made from, telling which button image shows.
	 */
	protected int backgroundOf(int id) {
		return shadowOf(activity.findViewById(id).getBackground()).getCreatedFromResId();
	}
}
