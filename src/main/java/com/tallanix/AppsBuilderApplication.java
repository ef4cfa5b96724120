/*
 * Holds app-wide state for every screen: launch flags read from string resources, values kept in
 * one private SharedPreferences file, and static singletons built on first use (the Volley image
 * queue and loader and the app JSON tree), plus a per-instance media player. Startup goes through
 * init, which picks PUSH, DEMO or RELEASE mode and reports it to a listener. The app JSON lives in
 * a static field, is mirrored to preferences under "json", and is walked by index paths through
 * nested "categories" and "child" arrays. The mailing list, promo popup, auth check, Facebook
 * login and beacon sync flows each report back through the small listener interfaces declared
 * here. Facebook login keeps the calling activity and callback in fields that the session callback
 * reads later, so facebookLoginClicked has to run before any call() arrives.
 */
package com.tallanix;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageRequest;
import com.tallanix.Other.MessageBar;
import com.facebook.Session;
import com.facebook.SessionState;
import com.google.android.gms.location.LocationClient;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.validator.routines.EmailValidator;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import wseemann.media.FFmpegMediaPlayer;

/**
 * Implements Session.StatusCallback so that this instance can be handed to the Facebook session
 * open calls; each state change then arrives in call().
 */
public class AppsBuilderApplication extends Application implements Session.StatusCallback {

    private static final String TAG = "AppsBuilderApplication";
	public static final int MENU_LOGOUT = 0xFFFFF1;
	public static final int MENU_PROFILE = 0xFFFFF2;
	/**
	 * 4 * 1024 * 1024 = 4,194,304, passed as the size of the in-memory BitmapLruImageCache built
	 * in getImageLoader.
	 */
	private static final int MEMORY_CACHE = 4 * 1024 * 1024;
	/**
	 * On a normal launch, init resets all four flags to false; the public setters can change them
	 * afterwards.
	 */
	private boolean isLayoutTab, isLayoutFixedMenu, isLayoutTabSlide, noLandscape;
	private boolean gpsEnabled;
	/**
	 * Static so that isDemoApp can be static; init sets it to true only when R.string.demo is
	 * exactly "1", and it stays false until init has run.
	 */
	private static boolean demo;
	/**
	 * Resolved base URL; getServer decides whether this field, the stored "server" value or
	 * R.string.baseurl wins.
	 */
	private String server;
	public static final String AB_SHARED_PREFERENCES = "com.tallanix.AB_SHARED_PREFERENCES";
	public static final String AB_BROADCAST = "com.tallanix.intent.action.broadcast";
	public static final String AB_NOTIFICATION_PUSH_INTENT = "com.tallanix.PUSH_INTENT";
    public static final int AB_NOTIFICATION_AUDIO = 0;
    public static final int AB_NOTIFICATION_PUSH= 1;
    public static final String AB_BEACONS_SERVICES = "com.tallanix.intent.action.beacons_services";
    public static final String AB_SERVICES = "com.tallanix.intent.action.services";
	public static final String AB_SERVER_SERVICES = "com.appsbuilder.intent.action.background_services";
	/**
	 * The image loader, its cache and the request queue are static and built on first use, so
	 * every activity shares one instance of each.
	 */
	private static ImageLoader mImageLoader;
	private static ImageLoader.ImageCache mImageCache;
	private static RequestQueue requestImgQueue;
	private FFmpegMediaPlayer player;
	/**
	 * Zero means not loaded yet; getAppId parses R.string.app_id into it on demand.
	 */
	private static int APP_ID;
	/**
	 * Holds the feed most recently parsed by getFeed.
	 */
	private JSONObject feeds;
	/**
	 * In-memory copy of the app description; setJsonApp replaces it and mirrors it to preferences
	 * under JSON_APP_STORE.
	 */
	private static JSONObject jsonApp;
	private static final String JSON_APP_STORE = "json";
	private static final String BLUETOOTH_ENABLED = "enabled_bluetooth_notification";
    /**
     * getGoogleServicesLocationClient returns this field after asking AppsBuilderExtra to set it,
     * but only when the field is null.
     */
    public static LocationClient mLocationClient;

	public static enum ABResult {
		SUCCESS, FAILED
	}

	public static enum ABMode {
		DEMO, RELEASE, PUSH
	}

	public void onCreate() {
		super.onCreate();
        registerToExternalPushService(getApplicationContext());
	}

	public void registerToExternalPushService(Context c) {
        // getParseInfo parses the object stored under "parse", or "{}" when nothing is stored.
        getParseInfo(c);
    }

	public static interface OnAsyncDownloadQueueCompleteListener {
		public void onAsyncDownloadComplete(Utilities.FileRequestQueue response);
	}

	public static interface OnAsyncJSONDownloadCompleteListener {
		public void onAsyncDownloadComplete(JSONObject response);
	}

	public static interface OnAsyncDownloadCompleteListener {
		public void onAsyncDownloadComplete(DownloadData response);
	}

	public static interface OnJobCompleteListener {
		public void callback(ABResult response);
	}

	public static interface OnSuccessListener {
		public void callback(boolean response);
	}

	public static interface OnABAuthListener {
		public void onAuthListener(ABResult response);
	}

	public static interface ABSwipeToRefreshListener {
		public void onRefresh();
	}

	/**
	 * Carries a download's body text in _result and the caller's arguments in _args.
	 */
	static final class DownloadData {
		public String _result;
		public Bundle _args;
	}

	/**
	 * A non-null AB_NOTIFICATION_PUSH_INTENT extra goes straight to PUSH and skips all other
	 * setup. Otherwise the method resets the layout flags, reads the demo and gps flags, stores
	 * the default server, starts location retrieval, registers the device and turns on the
	 * bluetooth notification preference, then reports DEMO or RELEASE.
	 */
	public void init(final Activity activity, final AppsBuilderMain.OnABModeListener listener) {
		if (activity.getIntent().getStringExtra(AB_NOTIFICATION_PUSH_INTENT) != null){
			listener.callback(ABMode.PUSH);
		} else {
			setAppLayoutTab(false);
			setAppLayoutFixedMenu(false);
			setAppLayoutTabSlide(false);
			setNoLandscape(false);
			setAppDemo(getString(R.string.demo).equals("1"));
			// A null endpoint makes setServer fall back to R.string.baseurl and store that value.
			setServer(activity, null);
			setGpsEnabled(getString(R.string.gps).equals("1"));
            AppsBuilderExtra appsBuilderExtra = new AppsBuilderExtra();
            appsBuilderExtra.initUserLocationRetrieve(activity, this);
            Utilities.registerDevice(activity);
            // Writes true on every normal launch, so a false stored earlier does not last past the
            // next launch.
            enableBluetoothNotification(getApplicationContext(), true);
			if (isDemoApp()) {
				listener.callback(ABMode.DEMO);
			} else {
				// Only release mode parses the id here; a non-numeric R.string.app_id throws
				// NumberFormatException before the listener is called.
				setAppId(activity, Integer.parseInt(getString(R.string.app_id)));
				listener.callback(ABMode.RELEASE);
			}
		}
	}

	/**
	 * Returns true only when the app JSON has a "beacons" array with at least one element.
	 */
	public static boolean hasBeacons(Activity activity) {
		boolean enabled = false;
		if (getJsonApp(activity).has("beacons")) {
			JSONArray beacons = getJsonApp(activity).optJSONArray("beacons");
			if (beacons.length() > 0)
				enabled = true;
		}
		return enabled;
	}

	public MessageBar getAbMessageBar(Activity activity, boolean floatStyle) {
		// Each call fetches the shared MessageBar instance and runs init on it again, so
		// floatStyle applies to that call.
		MessageBar mMessageBar = MessageBar.getInstance(activity);
		mMessageBar.init(activity, floatStyle);
		return mMessageBar;
	}

    public static LocationClient getGoogleServicesLocationClient(Context context) {
        if (mLocationClient == null) {
            AppsBuilderExtra appsBuilderExtra = new AppsBuilderExtra();
            appsBuilderExtra.setUserLocationRetrieve(context);
        }
        return mLocationClient;
    }

	private void setAppDemo(boolean mode) {
		demo = mode;
	}

	public static boolean isDemoApp() {
		return demo;
	}

	/**
	 * The first call builds a disk cache under the cache directory, at R.string.path_cache
	 * formatted with the app id plus "/images", and starts the queue. Later calls return that same
	 * queue whatever activity they pass.
	 */
	public static RequestQueue getRequestImgQueue(Activity activity) {
		if (requestImgQueue == null) {
			requestImgQueue = new RequestQueue(new DiskBasedCache(new File(activity.getCacheDir(), String.format(activity.getString(R.string.path_cache), activity.getString(R.string.app_id)) + "/images")), new BasicNetwork(new HurlStack()));
			requestImgQueue.start();
		}
		return requestImgQueue;
	}

	public static void addImageRequest(Activity activity, ImageRequest request){
		getRequestImgQueue(activity).add(request);
	}

	public static ImageLoader getImageLoader(Activity activity) {
		if (mImageLoader == null) {
			// The memory cache sits in front of the disk-backed queue, so a repeated URL can be
			// served without a network request.
			mImageCache = new BitmapLruImageCache(MEMORY_CACHE);
			mImageLoader = new ImageLoader(getRequestImgQueue(activity), mImageCache);
		}
		return mImageLoader;
	}


    public boolean noLandscape() {
        return noLandscape;
    }

	public void setNoLandscape(boolean noLandscape) {
		this.noLandscape = noLandscape;
	}

	private void setGpsEnabled(Boolean bool) {
		this.gpsEnabled = bool;
	}

	public boolean getGpsEnabled() {
		return gpsEnabled;
	}

	public void setButtonLogout(Context c, boolean enabled, boolean home) {
		SharedPreferences settings = c.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor mPrefsEditor = settings.edit();
		// Each commit writes on its own; the second commit stores the home flag after the first
		// has already stored the enabled flag.
		mPrefsEditor.putBoolean("auth_buttonMenuLogout", enabled).commit();
		mPrefsEditor.putBoolean("auth_buttonMenuLogoutHome", home).commit();
	}

	public boolean getButtonLogoutEnabled(Context c) {
		SharedPreferences settings = c.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		return settings.getBoolean("auth_buttonMenuLogout", false);
	}

	public boolean isButtonMenuLogoutHome(Context c) {
		SharedPreferences settings = c.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		return settings.getBoolean("auth_buttonMenuLogoutHome", false);
	}

	public void enableBluetoothNotification(Context c, boolean enabled) {
		SharedPreferences settings = c.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		settings.edit().putBoolean(BLUETOOTH_ENABLED, enabled).commit();
	}

	public boolean isEnabledBluetoothNotification(Context c) {
		SharedPreferences settings = c.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		return settings.getBoolean(BLUETOOTH_ENABLED, false);
	}

	public boolean isAppLayoutTab() {
		return isLayoutTab;
	}

	public void setAppLayoutFixedMenu(Boolean isLayoutFixedMenu) {
		this.isLayoutFixedMenu = isLayoutFixedMenu;
	}

	public boolean isAppLayoutFixedMenu() {
		return isLayoutFixedMenu;
	}

	public void setAppLayoutTab(Boolean isLayoutTab) {
		this.isLayoutTab = isLayoutTab;
	}

	public boolean isAppLayoutTabSlide() {
		return isLayoutTabSlide;
	}

	public void setAppLayoutTabSlide(Boolean isLayoutTabSlide) {
		this.isLayoutTabSlide = isLayoutTabSlide;
	}

	/**
	 * Stores the three values as one JSON string under "urbanairship". Because org.json put drops
	 * a key whose value is null, a null argument leaves its field out of the stored object.
	 */
	public static void setUrbanairshipInfo(Context c, String gcm, String key, String secret) {
		SharedPreferences settings = c.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor mPrefsEditor = settings.edit();
		if(gcm == null && key == null && secret == null)
			mPrefsEditor.remove("urbanairship").commit();
		JSONObject infos = new JSONObject();
		try {
			infos.put("gcm_sender", gcm);
			infos.put("app_key", key);
			infos.put("app_secret", secret);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		mPrefsEditor.putString("urbanairship", infos.toString()).commit();
	}

	/**
	 * With nothing stored, "{}" yields an empty object; a stored string that fails to parse yields
	 * null.
	 */
	public JSONObject getUrbanairshipInfo(Context c) {
		SharedPreferences settings = c.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		JSONObject mJsonObject = null;
		try {
			mJsonObject = new JSONObject(settings.getString("urbanairship", "{}"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return mJsonObject;
	}

	/**
	 * When both keys are null the "parse" entry is removed; otherwise a JSON object is stored, and
	 * a single null key is left out because put with null removes the name.
	 */
	public static void setParseInfo(Context c, String app_key, String client_key) {
		SharedPreferences settings = c.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor mPrefsEditor = settings.edit();
		if(app_key == null && client_key == null)
			mPrefsEditor.remove("parse").commit();
		else {
			JSONObject infos = new JSONObject();
			try {
				infos.put("application_id", app_key);
				infos.put("client_key", client_key);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			mPrefsEditor.putString("parse", infos.toString()).commit();
		}
	}

	/**
	 * Unlike getUrbanairshipInfo, a parse failure here returns the empty object created above, not
	 * null.
	 */
	public JSONObject getParseInfo(Context c) {
		SharedPreferences settings = c.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		JSONObject mJsonObject = new JSONObject();
		try {
			mJsonObject = new JSONObject(settings.getString("parse", "{}"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return mJsonObject;
	}

	public void setTimeoutAuthentication(Context c) {
		SharedPreferences settings = c.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor mPrefsEditor = settings.edit();
		// Stores the current time in milliseconds since the epoch; getTimeoutAuthentication
		// returns -1 until this has run once.
		mPrefsEditor.putLong("auth_timeout", (new Date()).getTime()).commit();
	}

	public long getTimeoutAuthentication(Context c) {
		SharedPreferences settings = c.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		return settings.getLong("auth_timeout", -1);
	}

	/**
	 * Returns true on the first call against a given preferences file and flips the flag at the
	 * same time, so each later call returns false.
	 */
	public boolean isFirstStart(Context c) {
		SharedPreferences settings = c.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		Boolean first = settings.getBoolean("first_start", true);
		if (first)
			settings.edit().putBoolean("first_start", false).commit();
		return first;
	}

    public static void setAppsBuilderId(Context c, String v) {
        SharedPreferences settings = c.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        settings.edit().putString("appsbuilderid", v ).commit();
    }
	/**
	 * Returns "" when setAppsBuilderId has never stored a value.
	 */
	public static String getAppsBuilderId(Context c) {
		SharedPreferences settings = c.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		return settings.getString("appsbuilderid", "");
	}

	public void setAppId(Activity activity, int appId) {
		APP_ID = appId;
	}

	/**
	 * A null or empty endpoint falls back to R.string.baseurl. The chosen value is stored under
	 * "server" so getServer can restore it in demo mode after the process restarts.
	 */
	public void setServer(Activity activity, String endPoint) {
		if(endPoint == null || TextUtils.isEmpty(endPoint))
			server = activity.getString(R.string.baseurl);
		else
			server = endPoint;
		SharedPreferences settings = getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor mPrefsEditor = settings.edit();
		mPrefsEditor.putString("server", server).commit();
	}

	/**
	 * Outside demo mode the field is always reset to R.string.baseurl, so an endpoint given to
	 * setServer only takes effect in demo mode. In demo mode a non-null field wins; when it is
	 * null, the stored "server" value is used, with baseurl as the default.
	 */
	public String getServer() {
		if (!isDemoApp())
			server = getString(R.string.baseurl);
		else if (server == null) {
			SharedPreferences settings = getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
			server = settings.getString("server", getString(R.string.baseurl));
		}
		return server;
	}

	public static int getAppId(Context activity) {
		// Zero stands for not loaded, so a zero id in R.string.app_id is parsed again on each
		// call.
		if (APP_ID == 0) {
			APP_ID = Integer.parseInt(activity.getString(R.string.app_id));
		}
		return APP_ID;
	}

	/**
	 * The key is the current time in milliseconds as a string. Two calls in the same millisecond
	 * share a key, and the later feed replaces the earlier one. The key is returned even if
	 * storing failed.
	 */
	public String setNextFeed(Activity activity, JSONObject feeds) {
		String feedId = String.valueOf(System.currentTimeMillis());
		try {
			activity.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).edit().putString(feedId, feeds.toString()).commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return feedId;
	}

	/**
	 * The lookup is one-shot: the entry is removed as it is read. A second read of the same id
	 * gets "", which fails to parse, and the method then returns whatever the feeds field already
	 * held.
	 */
	public JSONObject getFeed(Activity activity, String feedId) {
		String sFeeds = activity.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).getString(feedId, "");
		activity.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).edit().remove(feedId).commit();
		try {
			feeds = new JSONObject(sFeeds);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return feeds;
	}

	public static void setJsonApp(Context activity, JSONObject value) {
		// A null value is ignored, so both the cached copy and the stored copy keep their previous
		// contents.
		if (value != null) {
			jsonApp = value;
			SharedPreferences settings = activity.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
			SharedPreferences.Editor mPrefsEditor = settings.edit();
			mPrefsEditor.putString(JSON_APP_STORE, value.toString()).commit();
		}
	}

	/**
	 * Lookup order is the static field, then the "json" preference, then
	 * Utilities.getCacheJsonFile. When parsing fails the field stays null and null is returned.
	 * getAppId falls back to the resource id, and with a non-zero id the parsed tree is written
	 * back to preferences, so the next process start reads it from there.
	 */
	public static JSONObject getJsonApp(final Context activity) {
		if (jsonApp == null) {
			SharedPreferences settings = activity.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
			String sJson = settings.getString(JSON_APP_STORE, "");
			if (TextUtils.isEmpty(sJson))
				sJson = Utilities.getCacheJsonFile(activity);
			try {
				jsonApp = new JSONObject(sJson);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (getAppId(activity) != 0) {
				setJsonApp(activity, jsonApp);
			}
		}
		return jsonApp;
	}

	public void setFacebookPreferences(boolean value) {
		SharedPreferences settings = getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		settings.edit().putBoolean("facebookAuth", value).commit();
	}

	public boolean getFacebookAuthenticate() {
		SharedPreferences settings = getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		return settings.getBoolean("facebookAuth", false);
	}

	public void setMailingListRegistered(boolean value) {
		SharedPreferences settings = getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		settings.edit().putBoolean("mailing_list", value).commit();
	}

	public boolean getMailingListRegistered() {
		SharedPreferences settings = getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		return settings.getBoolean("mailing_list", false);
	}

	/**
	 * Created on first use, giving one player per Application instance.
	 */
	public FFmpegMediaPlayer getMediaPlayer() {
		if (player == null)
			player = new FFmpegMediaPlayer();
		return player;
	}

	/**
	 * Returns SUCCESS only for non-null data that has a non-empty "categories" array; any other
	 * input gives FAILED.
	 */
	public ABResult checkForIntegrity(final Activity activity, JSONObject appData) {
		ABResult result = ABResult.FAILED;
		if (appData != null) {
			if (appData.has("categories")) {
				JSONArray categories = appData.optJSONArray("categories");
				if (categories.length() > 0)
					result = ABResult.SUCCESS;
			}
		}
		return result;
	}

	public void logout(Activity activity, final OnAsyncDownloadCompleteListener callback) {
		Utilities.logout(activity, callback);
	}

	/**
	 * Auth is required only when categories.pageoption.auth is a JSON object whose "enable" is
	 * true or missing, since optBoolean defaults to true here. The NullPointerException catch
	 * covers a "pageoption" value that is not an object. When auth is not required, the listener
	 * gets SUCCESS at once on the calling thread.
	 */
	public void checkAuthApp(final Activity activity, final View buttonLogin, final JSONObject categories, final OnABAuthListener listener, final boolean home) {
		boolean enable;
        JSONObject authentication = null;
        enable = false;
		try {
            if(categories != null && categories.has("pageoption"))
                authentication = categories.optJSONObject("pageoption").optJSONObject("auth");
            if(authentication != null)
                enable = authentication.optBoolean("enable", true);
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		if (authentication != null && enable) {
            // Utilities.checkForAppAuth runs on the UI thread, because it is given the login
            // button view.
            prepareRunnableMainThread(activity, new Runnable() {
				public void run() {
					Utilities.checkForAppAuth(activity, buttonLogin, listener, home);
				}
			});
		} else {
			listener.onAuthListener(ABResult.SUCCESS);
		}
	}

    /**
     * With a null parent the runnable is never run, so any callback inside it never fires.
     */
    public static void prepareRunnableMainThread(Activity parent, Runnable r) {
        if(parent != null) {
            parent.runOnUiThread(r);
        }
    }

	/**
	 * Clears both logout button flags when "pageoption" exists but has no "auth" entry. When
	 * "pageoption" is missing, the stored flags are left alone.
	 */
	public void checkForAuth(final Activity activity) {
		JSONObject json = getJsonApp(activity);
		try {
			JSONObject pageoption = json.optJSONObject("pageoption");
			if (pageoption != null) {
				if (!pageoption.has("auth"))
					setButtonLogout(activity, false, false);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/*
	 * Mailing List
	 */
	public void mailingList(final Activity activity, final OnJobCompleteListener callback) {

		final JSONObject options = Utilities.getMailingListEnabled(activity);
		// The prompt appears only when "enable" is true and this device has not registered or
		// declined before; otherwise the callback gets SUCCESS right away.
		if (options != null && options.optBoolean("enable", false) && !getMailingListRegistered()) {
	        final String mailingListMessageThanks = options.optString("message_thx", "");
	        final String mailingListMessage = options.optString("message", "");
			// Runs when the user confirms. An empty or invalid address shows a retry bar and
			// leaves the dialog open, with no callback. A valid address sets the registered flag
			// before sending, hides R.id.login and posts the email with no completion listener.
			// The caller's callback fires only when the user taps OK on the thanks bar.
			final Runnable ok = new Runnable() {
				public void run() {
					Utilities.hideSoftwareKeyboard(activity);
					boolean err = false;
					EditText emailView = (EditText) activity.findViewById(R.id.email);
					String email = emailView.getText().toString();
					final EmailValidator ev = EmailValidator.getInstance();
					if (TextUtils.isEmpty(email) || !ev.isValid(email))
						err = true;
					MessageBar mMessageBar = getAbMessageBar(activity, false);
					if (err) {
						mMessageBar.show("Please insert a valid email.", "RETRY", -1, new MessageBar.OnMessageClickListener() {
							@Override
							public void onMessageClick() {}
						});
					} else {
						setMailingListRegistered(true);
						activity.findViewById(R.id.login).setVisibility(View.GONE);
						HashMap<String, String> msgMap = new HashMap<String, String>();
						final String sUrl = getServer() + activity.getString(R.string.mailing_list_register);
						msgMap.put("email", email);
						Utilities.getRemoteFile(activity, sUrl, msgMap, null, false);
						mMessageBar.show(mailingListMessageThanks, "OK", -1, new MessageBar.OnMessageClickListener() {
							@Override
							public void onMessageClick() {
								callback.callback(ABResult.SUCCESS);
							}
						});
					}
				}
			};
			// Declining also sets the registered flag, so the prompt is not shown again after a
			// cancel.
			final Runnable cancel = new Runnable() {
				public void run() {
					setMailingListRegistered(true);
					callback.callback(ABResult.SUCCESS);
				}
			};
            // The dialog view is built and shown on the UI thread; the ok and cancel runnables are
            // handed to Utilities.prepareRunnableAuth.
            prepareRunnableMainThread(activity, new Runnable() {
				public void run() {
					View view = Utilities.inflateLoginView(activity);
					Utilities.prepareDialogStyle(activity, view);
					TextView messageView = (TextView) view.findViewById(R.id.message);
					EditText emailView = (EditText) view.findViewById(R.id.email);
					messageView.setText(mailingListMessage);
					emailView.setHint("email@");
					emailView.setText("");
					emailView.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
					emailView.setVisibility(View.VISIBLE);
					Utilities.prepareRunnableAuth(activity, view, ok, cancel, false);
				}
			});
		} else {
			callback.callback(ABResult.SUCCESS);
		}
	}

	/*
	 * Promo Popup
	 */
	public void promoPopup(final Activity activity, final OnJobCompleteListener listener) {
		// Fetches the promo for this app id. An empty "message", or any exception such as a body
		// that is not JSON, gives SUCCESS at once, so the caller always gets a callback. Otherwise
		// the HTML is shown, and the listener fires only after the user taps OK.
		Utilities.hideSoftwareKeyboard(activity);
		AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
		String url = app.getServer() + String.format(activity.getString(R.string.get_promo_popup), getAppId(activity));
		Utilities.getRemoteFile(activity, url, null, new OnAsyncDownloadCompleteListener() {
			public void onAsyncDownloadComplete(DownloadData response) {
				final String sResponse = response._result;
				try {
					JSONObject jResponse = new JSONObject(sResponse);
					final String content = jResponse.optString("message");
					if(TextUtils.isEmpty(content))
						listener.callback(ABResult.SUCCESS);
					else {
						final ViewGroup container = ((ViewGroup) activity.findViewById(android.R.id.content));
						// Posting to the content root runs the inflation on the UI thread, because
						// the download callback may not arrive there.
						container.post(new Runnable() {
							@Override
							public void run() {
								final AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
								// inflate with a root attaches the layout and returns that root,
								// which is why the container is then looked up by id.
								final View mContainer = activity.getLayoutInflater().inflate(R.layout.promopopup, container).findViewById(R.id.promopopupContainer);
								mContainer.setVisibility(View.VISIBLE);
								WebView mWebView = (WebView) mContainer.findViewById(R.id.content);
								TextView mButton = (TextView) mContainer.findViewById(R.id.mbButton);
								mButton.setText("OK");
								mButton.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										mContainer.setVisibility(View.INVISIBLE);
										listener.callback(ABResult.SUCCESS);
									}
								});
								// The server is the base URL, so relative links in the promo HTML
								// resolve against it.
								mWebView.loadDataWithBaseURL(app.getServer(), content, "text/html", "utf-8", null);
							}
						});
					}
				} catch (Exception e) {
					e.printStackTrace();
					listener.callback(ABResult.SUCCESS);
				}
			}
		}, false);
	}

	/*
	 * Add content to current json
	 */

	public void addContentToTree(final Activity activity, ArrayList<Integer> position, JSONArray child_categories) {
		// position is an index path. For example, [2, 0, 5] walks categories[2].child, then that
		// array's [0].child, and replaces the "child" array of element 5 there. Only the in-memory
		// tree changes; the "json" preference is not rewritten here.
		if (position == null || position.size() == 0)
			return;
		try {
			JSONArray categories = getJsonApp(activity).getJSONArray("categories");
			int i = 0;
			for (i = 0; i < (position.size() - 1); i++) {
				categories = categories.getJSONObject(position.get(i)).getJSONArray("child");
			}
			categories.getJSONObject(position.get(i).intValue()).put("child", child_categories);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * A null or empty path returns the whole app JSON. A bad index or a missing "child" array
	 * throws JSONException, and a null tree throws NullPointerException; both cases return null.
	 */
	public static JSONObject getABCategory(Activity activity, ArrayList<Integer> position) {
		JSONObject jsonData = getJsonApp(activity);
		if (position == null || position.size() == 0)
			return jsonData;
		try {
			try {
				JSONArray categories = jsonData.getJSONArray("categories");
				int i = 0;
				for (i = 0; i < (position.size() - 1); i++) {
					categories = categories.getJSONObject(position.get(i)).getJSONArray("child");
				}
				jsonData = categories.getJSONObject(position.get(i));
			} catch (NullPointerException e) {
				jsonData = null;
				e.printStackTrace();
			}
		} catch (JSONException e) {
			jsonData = null;
			e.printStackTrace();
		}
		return jsonData;
	}

	/*
	 * Facebook View
	 */
	public boolean facebookSessionStarted = false;
	/**
	 * Both fields hold the activity and callback from the latest facebookLoginClicked, which
	 * facebookView reads later.
	 */
	private OnABAuthListener authCallback;
	private Activity activity;

	/**
	 * session starts as null, so the restore-or-build branch always runs. It restores from
	 * savedInstanceState when it can, otherwise builds a session with appId, and makes it active.
	 * A cached token (CREATED_TOKEN_LOADED) is opened straight away.
	 */
	public void facebookLoginClicked(Activity activity, String appId, Bundle savedInstanceState, OnABAuthListener callback) {
		this.activity = activity;
		authCallback = callback;
		Session session = null;
		if (session == null) {
			if (savedInstanceState != null) {
				session = Session.restoreSession(activity, null, this, savedInstanceState);
			}
			if (session == null) {
				session = new Session.Builder(activity).setApplicationId(appId).build();
			}
			Session.setActiveSession(session);
			if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
				session.openForRead(new Session.OpenRequest(activity).setCallback(this));
			}
		}
		// Only sessions that are new, closed or failed are opened here, and only when the network
		// is up. One that is neither open nor closed uses openForRead; a closed one goes through
		// openActiveSession with login UI allowed.
		if (session.getState().equals(SessionState.CREATED) || session.getState().equals(SessionState.CLOSED_LOGIN_FAILED) || session.getState().equals(SessionState.CLOSED)) {
			if (Utilities.isNetworkAvailable(activity)) {
				if (!session.isOpened() && !session.isClosed()) {
					facebookSessionStarted = true;
					session.openForRead(new Session.OpenRequest(activity).setCallback(this));
				} else {
					Session.openActiveSession(activity, true, this);
					facebookSessionStarted = true;
				}
			} else {
				((AppsBuilderApplication) activity.getApplication()).getAbMessageBar(activity, true).show("Check your internet connection", "OK", -1, null);
			}
		}
	}

	/**
	 * Every state change, including one that carries an exception, goes to facebookView.
	 */
	public void call(Session session, SessionState state, Exception exception) {
		facebookView(session);
	}

	/**
	 * On an open session the method sets the facebook preference, posts the access token on a
	 * background thread, and stores the returned "user_profile" as a string, ignoring any failure.
	 * authCallback gets SUCCESS right after the thread starts, without waiting for the server. A
	 * closed session leads to no callback.
	 */
	private void facebookView(final Session session) {
		if (session.isOpened()) {
			setFacebookPreferences(true);
			new Thread(new Runnable() {
				public void run() {
					final AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
					HashMap<String, String> msgMap = new HashMap<String, String>();
					String url = app.getServer() + String.format(getString(R.string.facebook_register), AppsBuilderApplication.getAppId(activity));
					msgMap.put("token", session.getAccessToken());
					Utilities.getRemoteFile(getApplicationContext(), url, msgMap, new OnAsyncDownloadCompleteListener() {
						public void onAsyncDownloadComplete(DownloadData response) {
							final String sResponse = response._result;
							try {
								JSONObject jResponse = new JSONObject(sResponse);
								app.setUserProfile(getApplicationContext(), jResponse.opt("user_profile").toString());
							} catch (Exception e) {
							}
						}
					}, false);
				}
			}).start();
			authCallback.onAuthListener(ABResult.SUCCESS);
		} else if (facebookSessionStarted && session.isClosed()) {
		}
	}

	/**
	 * Clears the token and the facebook preference only when the active session is not already
	 * closed.
	 */
	public void onClickLogout(Activity activity) {
		AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
		Session session = Session.getActiveSession();
		if (!session.isClosed()) {
			session.closeAndClearTokenInformation();
			app.setFacebookPreferences(false);
		}
	}

	/*
	 * Beacons
	 */
	public void beacons(final Activity activity, final OnJobCompleteListener callback) {
		if(!hasBeacons(activity)) {
			callback.callback(ABResult.SUCCESS);
		} else {
			JSONObject jsonData = AppsBuilderApplication.getJsonApp(getApplicationContext());
			JSONArray ibeacons = jsonData.optJSONArray("beacons");
			if (ibeacons != null && ibeacons.length() > 0) {
				List<Integer> ids = new ArrayList<Integer>();
				DBBeaconsAdapter dbHelper = new DBBeaconsAdapter(this);
				dbHelper.open();
				try {
					dbHelper.disableAllBeacons();
					Cursor c = dbHelper.getAllBeacons();
					while (c.moveToNext()) {
						ids.add(c.getInt(c.getColumnIndex("_id")));
					}
					c.close();
					for(int x = 0; x < ibeacons.length(); x++) {
						JSONObject ibeacon = ibeacons.optJSONObject(x);
						// optInt gives 0 for a missing "id", so such beacons are matched or added
						// under id 0.
						if (ids.contains(ibeacon.optInt("id"))) {
							dbHelper.updateBeacon(	ibeacon.optInt("id"), 
													ibeacon.optBoolean("enabled"),
													ibeacon.optString("uuid"),
													ibeacon.optInt("major"), 
													ibeacon.optInt("minor"), 
													ibeacon.optDouble("longitude"), 
													ibeacon.optDouble("latitude"),
													ibeacon.optString("message"),
													ibeacon.optString("redirect_url"),
													ibeacon.optString("distance"), 
													ibeacon.optInt("timeout"));
						} else {
							dbHelper.addBeacon(	ibeacon.optInt("id"), 
												ibeacon.optBoolean("enabled"),
												ibeacon.optString("uuid"),
												ibeacon.optInt("major"), 
												ibeacon.optInt("minor"), 
												ibeacon.optDouble("longitude"), 
												ibeacon.optDouble("latitude"),
												ibeacon.optString("message"),
												ibeacon.optString("redirect_url"),
												ibeacon.optString("distance"),
												ibeacon.optInt("timeout"));
						}
					}
				} finally {
					// Closing in finally releases the database even when a query or write throws.
					dbHelper.close();
				}
				// The callback waits for Utilities.verifyBluetooth and ignores its boolean, so the
				// result is SUCCESS either way.
				Utilities.verifyBluetooth(activity, new OnSuccessListener(){
					@Override
					public void callback(boolean response) {
						callback.callback(ABResult.SUCCESS);
					}
				});
			}
			
		}
	}

	public void setUserProfile(Context c, String userProfile) {
		SharedPreferences settings = c.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		settings.edit().putString("user_profile", userProfile).commit();
	}

	public String getUserProfile(Context c) {
		SharedPreferences settings = c.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		return settings.getString("user_profile", "");
	}
	
	/**
	 * Returns true only when the stored profile string is longer than 3 characters; the default ""
	 * and a stored "{}" both give false.
	 */
	public boolean enabledUserProfile(Context c) {
		String str = getUserProfile(c);
		return str.length() > 3;
	}
}
