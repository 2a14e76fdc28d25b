/*
 * Launches the app the way its host would, following each activity it starts in turn, then reports
 * on the last screen. It runs the androidx startup provider and the service, and builds the
 * package's launch intent. Each activity gets `launch.seconds` of main-looper time, 3 by default,
 * and the next started activity replaces it. The last one's visible texts are printed, and its
 * window is drawn to a PNG, which needs the native graphics mode.
 */
package com.bribero.jogtracker.launch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.startup.InitializationProvider;

import com.bribero.jogtracker.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import stubs.Stubs;

/**
 * Starts the app as its host would: the stub servers, the providers the manifest declares, then
 * the MAIN/LAUNCHER activity and every activity it starts in turn. Prints what the screen holds
 * and writes a PNG of the window to target/launch/. Not part of the test run:
 * mvn test -Dtest=LaunchApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {

	@Test
	public void launch() throws Exception {
		try (Stubs stubs = Stubs.start()) {
			// Runs the androidx startup initializers under the authority the manifest gives them,
			// before any activity is built.
			Robolectric.setupContentProvider(InitializationProvider.class, "com.bribero.jogtracker.androidx-startup");
			AppHost.service();
			Intent intent = AppHost.app().getPackageManager().getLaunchIntentForPackage(AppHost.app().getPackageName());
			Activity top = null;
			// Ends when the current top activity has started nothing more. The last activity built
			// remains in `top`.
			while (intent != null) {
				System.out.println("Starting " + intent.getComponent().getClassName() + " for "
						+ Long.getLong("launch.seconds", 3) + " s");
				top = Robolectric.buildActivity(
						Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(Long.getLong("launch.seconds", 3)));
				intent = shadowOf(top).getNextStartedActivity();
			}
			View window = top.getWindow().getDecorView();
			System.out.println("The screen of " + top.getClass().getSimpleName() + " holds:");
			printTexts(window);
			// The file is named after the top activity, and its parent directory is created if it
			// is missing.
			File png = new File("target/launch/" + top.getClass().getSimpleName() + ".png");
			png.getParentFile().mkdirs();
			// The bitmap takes the size of the laid-out decor view. Drawing into it relies on
			// native graphics mode.
			Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
			window.draw(new Canvas(bitmap));
			try (FileOutputStream out = new FileOutputStream(png)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Window drawn to " + png.getAbsolutePath());
		}
	}

	/**
	 * Walks the view tree depth-first in child order. A view that isn't VISIBLE is skipped along
	 * with all its children. Any `TextView` subclass with non-empty text is printed, buttons
	 * included.
	 */
	private static void printTexts(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  [" + view.getClass().getSimpleName() + "] " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
