/*
 * Robolectric tests of AppsBuilderApplication's shared state, run against the AppsServer that
 * AppTestBase starts on port 8080. Each test calls the application or Utilities directly and uses
 * await where a background request posts back to the main looper. It then checks the stored JSON,
 * the preferences or the cached objects.
 */
package com.tallanix;

import static com.tallanix.AppsBuilderApplication.ABResult.FAILED;
import static com.tallanix.AppsBuilderApplication.ABResult.SUCCESS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.tallanix.AppsBuilderApplication.ABMode;
import com.tallanix.AppsBuilderApplication.DownloadData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/**
 * App-wide state: the app JSON and its cache, device registration, location, images, settings.
 */
public class AppTest extends AppTestBase {

	/**
	 * Builds the mutable index list that getABCategory and addContentToTree take, with one index
	 * per tree level.
	 */
	private static ArrayList<Integer> path(Integer... indexes) {
		return new ArrayList<Integer>(Arrays.asList(indexes));
	}

	@Test
	public void freshInstallFallsBackToTheCachedJson() throws Exception {
		DownloadData[] got = new DownloadData[1];
		// cache is true, so the download also writes app.json. With jsonApp cleared, getABCategory
		// is expected to read that file and then store it under the json preference.
		Utilities.getRemoteFile(app, "http://localhost:8080/app/1", null, response -> got[0] = response, true);
		await(() -> got[0] != null);
		assertEquals("News", AppsBuilderApplication.getABCategory(activity, path(0)).getString("name"));
		assertTrue(app.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).contains("json"));
	}

	@Test
	public void addContentToTreeAndGetABCategoryFollowTheSamePath() throws Exception {
		AppsBuilderApplication.setJsonApp(activity, sample());
		// Appends children under the node at path 0,1, so path 0,1,0 reaches the first new entry
		// while sibling 0,0 is unchanged. Paths through missing indexes give null.
		app.addContentToTree(activity, path(0, 1), new JSONArray("[{\"name\":\"Jazz\"}]"));
		assertEquals("Jazz", AppsBuilderApplication.getABCategory(activity, path(0, 1, 0)).getString("name"));
		assertEquals("Local", AppsBuilderApplication.getABCategory(activity, path(0, 0)).getString("name"));
		assertNull(AppsBuilderApplication.getABCategory(activity, path(2, 0)));
		assertNull(AppsBuilderApplication.getABCategory(activity, path(7)));
	}

	@Test
	public void integrityAndBeaconsNeedNonEmptyArrays() throws Exception {
		// Integrity fails for null JSON and for an empty categories array, and hasBeacons likewise
		// needs a non-empty beacons array.
		assertEquals(SUCCESS, app.checkForIntegrity(activity, sample()));
		assertEquals(FAILED, app.checkForIntegrity(activity, null));
		assertEquals(FAILED, app.checkForIntegrity(activity, new JSONObject("{\"categories\":[]}")));
		AppsBuilderApplication.setJsonApp(activity, sample());
		assertTrue(AppsBuilderApplication.hasBeacons(activity));
		AppsBuilderApplication.setJsonApp(activity, new JSONObject("{\"beacons\":[]}"));
		assertFalse(AppsBuilderApplication.hasBeacons(activity));
	}

	@Test
	public void aFeedIsReadOnce() throws Exception {
		// setNextFeed returns a preference key, and getFeed returns the stored object and removes
		// that key.
		String feedId = app.setNextFeed(activity, new JSONObject("{\"page\":3}"));
		assertEquals(3, app.getFeed(activity, feedId).getInt("page"));
		assertFalse(app.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).contains(feedId));
	}

	@Test
	public void aFailedRequestStillCallsBackWithNull() throws Exception {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("email", "a@b.c");
		DownloadData[] got = new DownloadData[1];
		// No server is expected on this port, so the request fails. The listener must still get
		// data with a null _result and the posted params in _args.
		Utilities.getRemoteFile(app, "http://localhost:1/app/1", params, response -> got[0] = response, false);
		await(() -> got[0] != null);
		assertNull(got[0]._result);
		assertEquals("a@b.c", got[0]._args.getString("email"));
	}

	@Test
	public void initStoresTheIdTheServerGivesThisDevice() throws Exception {
		// Robolectric lets the test set ANDROID_ID, which makes the device id known in advance.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-42");
		List<ABMode> modes = new ArrayList<ABMode>();
		app.init(activity, modes::add);
		// Without a push intent, init reports RELEASE mode exactly once.
		assertEquals(Arrays.asList(ABMode.RELEASE), modes);
		await(() -> !AppsBuilderApplication.getAppsBuilderId(app).isEmpty());
		// The expected id is the name-based UUID that the test computes from app id 1 and the
		// device id, joined by a colon.
		assertEquals(UUID.nameUUIDFromBytes("1:device-42".getBytes()).toString(), AppsBuilderApplication.getAppsBuilderId(app));
	}

	@Test
	public void initConnectsTheLocationClient() throws Exception {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(45.46);
		// The shadow LocationManager supplies the last fix that the connected location client
		// should report.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		app.init(activity, mode -> {});
		assertEquals(45.46, AppsBuilderApplication.getGoogleServicesLocationClient(app).getLastLocation().getLatitude(), 0);
	}

	@Test
	public void imagesLoadOnceThenComeFromTheCache() throws Exception {
		Bitmap[] got = new Bitmap[1];
		ImageLoader.ImageListener listener = new ImageLoader.ImageListener() {
			public void onResponse(ImageLoader.ImageContainer container, boolean immediate) {
				got[0] = container.getBitmap();
			}

			public void onErrorResponse(VolleyError error) {
			}
		};
		String url = "http://localhost:8080/files/icon.png";
		AppsBuilderApplication.getImageLoader(activity).get(url, listener);
		await(() -> got[0] != null);
		assertEquals(32, got[0].getWidth());
		// The second get is answered from the memory cache at once and returns the very same
		// Bitmap object.
		assertSame(got[0], AppsBuilderApplication.getImageLoader(activity).get(url, listener).getBitmap());
	}

	@Test
	public void storedSettings() throws Exception {
		// isFirstStart is true only on its first call, and later calls see the stored flag.
		assertTrue(app.isFirstStart(app));
		assertFalse(app.isFirstStart(app));
		// A null second argument is left out of the stored object, and a null key yields an empty
		// object.
		AppsBuilderApplication.setParseInfo(app, "key", null);
		assertEquals("{\"application_id\":\"key\"}", app.getParseInfo(app).toString());
		AppsBuilderApplication.setParseInfo(app, null, null);
		assertEquals(0, app.getParseInfo(app).length());
	}

	@Test
	public void oneMediaPlayerPerApplication() {
		// getMediaPlayer keeps a single instance per application.
		assertSame(app.getMediaPlayer(), app.getMediaPlayer());
	}
}
