/*
 * Groups the app's networking and small UI helpers. getRemoteFile is the single transport: every
 * server call here (registration, login, logout) builds its URL from app.getServer() plus a
 * formatted string resource and the app id, and receives its answer on the main thread. The login
 * dialog is assembled in the order inflateLoginView, prepareDialogStyle, prepareRunnableAuth.
 * checkForAppAuth treats the logout-button flag as the record that a user is logged in, and
 * verifyBluetooth reports through the shared message bar.
 */
package com.tallanix;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.tallanix.AppsBuilderApplication.ABResult;
import com.tallanix.AppsBuilderApplication.DownloadData;
import com.tallanix.AppsBuilderApplication.OnABAuthListener;
import com.tallanix.AppsBuilderApplication.OnAsyncDownloadCompleteListener;
import com.tallanix.AppsBuilderApplication.OnSuccessListener;
import com.tallanix.Other.MessageBar;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Static helpers of the app: remote files and the JSON cache file, device registration, the
 * login view and its dialog, the app login and logout, and the Bluetooth check.
 */
public class Utilities {

	/**
	 * The type OnAsyncDownloadQueueCompleteListener names; it carries nothing yet.
	 */
	public static class FileRequestQueue {
	}

	/**
	 * The request runs on its own thread: a form-encoded POST when params is not null, a GET
	 * otherwise. The listener, which may be null, gets the answer on the main thread, with a null
	 * _result when the request failed.
	 */
	public static void getRemoteFile(final Context context, final String url, final HashMap<String, String> params, final OnAsyncDownloadCompleteListener listener, final boolean cache) {
		new Thread(new Runnable() {
			public void run() {
				final DownloadData data = new DownloadData();
				// _args echoes the posted parameters so a listener can tell which request
				// answered. It stays empty for a GET.
				data._args = new Bundle();
				try {
					HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
					// Even an empty map makes this a POST with an empty body, which is how logout
					// sends its request.
					if (params != null) {
						StringBuilder body = new StringBuilder();
						for (Map.Entry<String, String> param : params.entrySet()) {
							data._args.putString(param.getKey(), param.getValue());
							body.append(body.length() > 0 ? "&" : "").append(URLEncoder.encode(param.getKey(), "UTF-8"))
									.append('=').append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
						}
						connection.setDoOutput(true);
						OutputStream out = connection.getOutputStream();
						out.write(body.toString().getBytes("UTF-8"));
						out.close();
					}
					// Any IOException here, including an error status from the server, leaves
					// _result null and skips the cache write.
					data._result = read(connection.getInputStream());
					// With cache set, the body overwrites the single cache file whatever URL it
					// came from, and getCacheJsonFile reads that file back.
					if (cache) {
						File file = getCacheJsonPath(context);
						file.getParentFile().mkdirs();
						OutputStream out = new FileOutputStream(file);
						out.write(data._result.getBytes("UTF-8"));
						out.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				// The listener is posted to the main looper so it may touch views. It runs after
				// failures too.
				if (listener != null) {
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						public void run() {
							listener.onAsyncDownloadComplete(data);
						}
					});
				}
			}
		}).start();
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		// Copies 8 KB at a time until the end of the stream, then decodes all the bytes as UTF-8
		// at once, so multibyte characters split across chunks stay intact.
		for (int n; (n = in.read(buffer)) > 0;)
			out.write(buffer, 0, n);
		in.close();
		return out.toString("UTF-8");
	}

	private static File getCacheJsonPath(Context context) {
		// The path is the cache dir, then a folder named by path_cache formatted with the app_id
		// resource, then app.json.
		return new File(new File(context.getCacheDir(), String.format(context.getString(R.string.path_cache), context.getString(R.string.app_id))), "app.json");
	}

	/**
	 * The text that getRemoteFile last cached, or "" when there is none.
	 */
	public static String getCacheJsonFile(Context context) {
		// A missing file throws FileNotFoundException, which is an IOException, so on a fresh
		// install this returns the empty string.
		try {
			return read(new FileInputStream(getCacheJsonPath(context)));
		} catch (IOException e) {
			return "";
		}
	}

	public static boolean isNetworkAvailable(Context context) {
		// getActiveNetworkInfo returns null when there is no network, and that counts as
		// unavailable.
		NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * The server answers with the id it keeps for this device, which is stored when it comes.
	 */
	public static void registerDevice(final Activity activity) {
		AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
		HashMap<String, String> params = new HashMap<String, String>();
		// The device's ANDROID_ID is posted as the device parameter, and the answer is not cached.
		params.put("device", Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID));
		String url = app.getServer() + String.format(activity.getString(R.string.register_device), AppsBuilderApplication.getAppId(activity));
		getRemoteFile(activity, url, params, new OnAsyncDownloadCompleteListener() {
			public void onAsyncDownloadComplete(DownloadData response) {
				// A failed request, or an answer without an id, is only logged, and the stored id
				// stays as it was.
				try {
					AppsBuilderApplication.setAppsBuilderId(activity, new JSONObject(response._result).getString("id"));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}, false);
	}

	/**
	 * The activity's one login view, added hidden to the content on first use, with the email
	 * and password fields hidden.
	 */
	public static View inflateLoginView(Activity activity) {
		// Looking the view up by id returns the one a previous call added, so the activity holds
		// at most one login view.
		View view = activity.findViewById(R.id.login);
		if (view == null) {
			ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
			view = activity.getLayoutInflater().inflate(R.layout.login, content, false);
			view.setVisibility(View.GONE);
			content.addView(view);
		}
		// Both fields are hidden on every call. Callers that need them, such as checkForAppAuth,
		// make them visible again.
		view.findViewById(R.id.email).setVisibility(View.GONE);
		view.findViewById(R.id.password).setVisibility(View.GONE);
		return view;
	}

	public static void prepareDialogStyle(Activity activity, View view) {
		view.setVisibility(View.VISIBLE);
		view.bringToFront();
	}

	/**
	 * OK runs ok, which hides the view itself when it succeeds. Cancel hides the view and runs
	 * cancel; on the home page there is no Cancel.
	 */
	public static void prepareRunnableAuth(Activity activity, final View view, final Runnable ok, final Runnable cancel, boolean home) {
		// Each call replaces the listeners, so the dialog always runs the runnables of its latest
		// caller.
		view.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ok.run();
			}
		});
		View cancelButton = view.findViewById(R.id.cancel);
		cancelButton.setVisibility(home ? View.GONE : View.VISIBLE);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				view.setVisibility(View.GONE);
				cancel.run();
			}
		});
	}

	public static void hideSoftwareKeyboard(Activity activity) {
		View focus = activity.getCurrentFocus();
		if (focus != null)
			((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(focus.getWindowToken(), 0);
	}

	/**
	 * Returns null when no app JSON is stored or when it has no mailinglist object.
	 */
	public static JSONObject getMailingListEnabled(Activity activity) {
		JSONObject json = AppsBuilderApplication.getJsonApp(activity);
		return json == null ? null : json.optJSONObject("mailinglist");
	}

	/**
	 * A login already recorded passes at once. Otherwise the login dialog posts email and
	 * password; a refused login keeps the dialog open, Cancel reports FAILED.
	 */
	public static void checkForAppAuth(final Activity activity, final View buttonLogin, final OnABAuthListener listener, final boolean home) {
		final AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
		// When the flag is set, no dialog is built and SUCCESS is reported synchronously.
		if (app.getButtonLogoutEnabled(activity)) {
			listener.onAuthListener(ABResult.SUCCESS);
			return;
		}
		final View view = inflateLoginView(activity);
		prepareDialogStyle(activity, view);
		final EditText email = (EditText) view.findViewById(R.id.email);
		final EditText password = (EditText) view.findViewById(R.id.password);
		email.setVisibility(View.VISIBLE);
		password.setVisibility(View.VISIBLE);
		prepareRunnableAuth(activity, view, new Runnable() {
			public void run() {
				hideSoftwareKeyboard(activity);
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("email", email.getText().toString());
				params.put("password", password.getText().toString());
				String url = app.getServer() + String.format(activity.getString(R.string.login), AppsBuilderApplication.getAppId(activity));
				getRemoteFile(activity, url, params, new OnAsyncDownloadCompleteListener() {
					public void onAsyncDownloadComplete(DownloadData response) {
						boolean ok = false;
						try {
							// Only an answer whose result field is the string ok counts. A failed
							// request or an unparsable answer also leaves ok false.
							ok = "ok".equals(new JSONObject(response._result).optString("result"));
						} catch (Exception e) {
							e.printStackTrace();
						}
						if (ok) {
							// On success the auth timeout starts, the logout button is recorded
							// with the home flag, and the dialog and any login button are hidden
							// before SUCCESS is reported.
							app.setTimeoutAuthentication(activity);
							app.setButtonLogout(activity, true, home);
							view.setVisibility(View.GONE);
							if (buttonLogin != null)
								buttonLogin.setVisibility(View.GONE);
							listener.onAuthListener(ABResult.SUCCESS);
						} else {
							// A refusal keeps the dialog open for another try and calls no
							// listener.
							app.getAbMessageBar(activity, false).show("Login failed, please try again.", "OK", -1, null);
						}
					}
				}, false);
			}
		}, new Runnable() {
			public void run() {
				listener.onAuthListener(ABResult.FAILED);
			}
		}, home);
	}

	public static void logout(final Activity activity, final OnAsyncDownloadCompleteListener callback) {
		final AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
		String url = app.getServer() + String.format(activity.getString(R.string.logout), AppsBuilderApplication.getAppId(activity));
		// The empty parameter map makes this a POST. The local logout state is cleared whatever
		// the server answers, and then callback runs, so callback must not be null.
		getRemoteFile(activity, url, new HashMap<String, String>(), new OnAsyncDownloadCompleteListener() {
			public void onAsyncDownloadComplete(DownloadData response) {
				app.setButtonLogout(activity, false, false);
				app.setUserProfile(activity, "");
				callback.onAsyncDownloadComplete(response);
			}
		}, false);
	}

	/**
	 * With Bluetooth off the message bar asks the user to turn it on, and false is reported once
	 * its OK is tapped.
	 */
	public static void verifyBluetooth(Activity activity, final OnSuccessListener listener) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// A null adapter, which devices without Bluetooth return, is treated the same as Bluetooth
		// being off.
		if (adapter != null && adapter.isEnabled()) {
			listener.callback(true);
		} else {
			((AppsBuilderApplication) activity.getApplication()).getAbMessageBar(activity, false).show("Please turn Bluetooth on to receive beacon notifications.", "OK", -1, new MessageBar.OnMessageClickListener() {
				public void onMessageClick() {
					listener.callback(false);
				}
			});
		}
	}
}
