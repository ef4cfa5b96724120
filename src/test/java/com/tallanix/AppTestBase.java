/*
 * Shared setup for the Robolectric tests. A static block starts AppsServer on port 8080, serving
 * the stubs/server/apps folder, and resetApp clears static app state before each test. The helpers
 * wait on the main looper and read or tap the login and message bar views by id.
 */
package com.tallanix;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.AppsServer;

/**
 * Starts the backend replacement once, and clears the app's static state before each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	static {
		try {
			AppsServer.start(8080, new File("stubs/server/apps"));
		} catch (IOException e) {
			// already serving in this JVM
		}
	}

	protected AppsBuilderApplication app;
	protected Activity activity;

	@Before
	public void resetApp() throws Exception {
		// Reflection resets APP_ID to 0 and jsonApp to null, so one test's app id and app JSON do
		// not carry over into the next.
		for (String name : new String[] { "jsonApp", "APP_ID" }) {
			Field field = AppsBuilderApplication.class.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, name.equals("APP_ID") ? 0 : null);
		}
		// Cleared so that a location client connected by one test is not seen by the next.
		AppsBuilderApplication.mLocationClient = null;
		app = (AppsBuilderApplication) RuntimeEnvironment.getApplication();
		// A plain Activity, set up fresh for each test, gives the helpers an empty content view to
		// add the login and message bar views to.
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	/** The sample app JSON that the backend replacement serves. */
	protected static JSONObject sample() throws Exception {
		return new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/apps/1/app.json")), "UTF-8"));
	}

	/** Runs the main looper until the condition holds, at most ten seconds. */
	protected static void await(BooleanSupplier condition) throws InterruptedException {
		// There are at most 500 rounds of 20 ms of idling plus a 20 ms sleep. Idling runs posted
		// callbacks such as getRemoteFile's listener, while sleeping lets the request thread make
		// progress.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(20);
		}
		// Fails the test if the condition still does not hold after the last round.
		assertTrue(condition.getAsBoolean());
	}

	protected static boolean shown(Activity activity, int id) {
		View view = activity.findViewById(id);
		return view != null && view.getVisibility() == View.VISIBLE;
	}

	protected static String barText(Activity activity) {
		// Returns null when the bar was never added or is hidden, so tests can tell no message
		// apart from any text.
		return shown(activity, R.id.mbContainer) ? ((TextView) activity.findViewById(R.id.mbMessage)).getText().toString() : null;
	}

	protected static void tapBar(Activity activity) {
		activity.findViewById(R.id.mbContainer).findViewById(R.id.mbButton).performClick();
	}

	protected static void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}
}
