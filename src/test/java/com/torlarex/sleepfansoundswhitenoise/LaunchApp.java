package com.torlarex.sleepfansoundswhitenoise;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import myads.MyAdsServer;

/**
 * The app's start, kept out of the test run (README: the start command). It does the phone's part
 * and no more: starts the house-ad server stand-in, finds the app's MAIN/LAUNCHER activity through
 * the package manager, starts it, lets the main looper run, writes the screen to
 * target/screen.png and prints the title.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {
	@Test
	public void start() throws Exception {
		// Started before the activity, so the banner's request finds it; the finally stops it even
		// if the launch throws.
		HttpServer server = MyAdsServer.start(MyAdsServer.DATA);
		try {
			Context context = RuntimeEnvironment.getApplication();
			Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
					.setPackage(context.getPackageName());
			// resolveActivity gives null when the manifest declares no launcher activity, and this
			// line then throws.
			ActivityInfo info = context.getPackageManager().resolveActivity(launch, 0).activityInfo;
			launch.setClassName(info.packageName, info.name);
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(
					Class.forName(info.name).asSubclass(Activity.class), launch).setup();
			// 30 × 100 ms gives about 3 s of real time, idling the looper between, so background
			// work can post its results.
			for (int i = 0; i < 30; i++) {
				Thread.sleep(100);
				shadowOf(Looper.getMainLooper()).idle();
			}
			View screen = controller.get().getWindow().getDecorView();
			// The decor view has been laid out by setup(); a zero width or height would make
			// createBitmap throw.
			Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(),
					Bitmap.Config.ARGB_8888);
			screen.draw(new Canvas(bitmap));
			// Relative to the working directory the test runs in.
			File png = new File("target/screen.png");
			FileOutputStream out = new FileOutputStream(png);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			System.out.println("Title: " + controller.get().getTitle() + "\nScreen: " + png.getAbsolutePath());
			// Destroying the activity frees its sound.
			controller.pause().stop().destroy();
		} finally {
			server.stop(0);
		}
	}
}
