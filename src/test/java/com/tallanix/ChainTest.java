/*
 * Robolectric tests that run each startup-chain step on its own against AppsServer, recording
 * every ABResult the step reports into results. Tests drive the dialogs by typing into fields and
 * clicking their buttons. They await server round trips before checking what was recorded, shown
 * or stored.
 */
package com.tallanix;

import static com.tallanix.AppsBuilderApplication.ABResult.SUCCESS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.tallanix.AppsBuilderApplication.ABResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

import server.AppsServer;

/**
 * The steps of the startup chain: login gate, mailing list, promo popup, Facebook login, beacons.
 */
public class ChainTest extends AppTestBase {

	/**
	 * Every listener under test is results::add, so both the order and the count of reports are
	 * checked.
	 */
	private final List<ABResult> results = new ArrayList<ABResult>();

	private void login(String password) {
		type(activity, R.id.email, "user@example.com");
		type(activity, R.id.password, password);
		activity.findViewById(R.id.ok).performClick();
	}

	@Test
	public void loginGateKeepsTheDialogUntilTheUserIsKnownThenPassesUntilLogout() throws Exception {
		// The login dialog is expected to appear here. home is true, so its Cancel button is
		// hidden.
		app.checkAuthApp(activity, null, sample(), results::add, true);
		// A wrong password must show the failure bar, keep the dialog open and report nothing.
		login("wrong");
		await(() -> "Login failed, please try again.".equals(barText(activity)));
		assertTrue(shown(activity, R.id.login));
		assertTrue(results.isEmpty());
		login("secret");
		await(() -> !results.isEmpty());
		assertFalse(shown(activity, R.id.login));
		assertTrue(app.getButtonLogoutEnabled(activity) && app.isButtonMenuLogoutHome(activity));
		// With the login recorded, the second check reports SUCCESS at once and sends no request.
		app.checkAuthApp(activity, null, sample(), results::add, true);
		assertEquals(Arrays.asList(SUCCESS, SUCCESS), results);
		String[] answer = new String[1];
		app.logout(activity, response -> answer[0] = response._result);
		await(() -> answer[0] != null);
		assertFalse(app.getButtonLogoutEnabled(activity));
	}

	@Test
	public void authIsOffWithoutAnEnabledAuthBlock() throws Exception {
		// An auth block with enable false, or no pageoption at all, passes without ever creating
		// the login view.
		app.checkAuthApp(activity, null, new JSONObject("{\"pageoption\":{\"auth\":{\"enable\":false}}}"), results::add, true);
		app.checkAuthApp(activity, null, new JSONObject("{}"), results::add, true);
		assertEquals(Arrays.asList(SUCCESS, SUCCESS), results);
		assertNull(activity.findViewById(R.id.login));
		app.setButtonLogout(activity, true, false);
		AppsBuilderApplication.setJsonApp(activity, new JSONObject("{\"pageoption\":{}}"));
		// checkForAuth clears a recorded login when the stored JSON has no auth block.
		app.checkForAuth(activity);
		assertFalse(app.getButtonLogoutEnabled(activity));
	}

	@Test
	public void mailingListAsksForAValidAddressOnce() throws Exception {
		AppsBuilderApplication.setJsonApp(activity, sample());
		app.mailingList(activity, results::add);
		assertEquals("Join our mailing list", ((TextView) activity.findViewById(R.id.message)).getText().toString());
		// Both the empty string and text that is not an address are refused with the same bar.
		// Tapping the bar dismisses it without reporting anything.
		for (String address : new String[] { "", "not-an-address" }) {
			type(activity, R.id.email, address);
			activity.findViewById(R.id.ok).performClick();
			assertEquals("Please insert a valid email.", barText(activity));
			tapBar(activity);
		}
		assertTrue(results.isEmpty());
		type(activity, R.id.email, "list@example.com");
		activity.findViewById(R.id.ok).performClick();
		assertFalse(shown(activity, R.id.login));
		// A valid address closes the dialog and thanks the user, and the step reports only after
		// that bar is tapped.
		assertEquals("Thanks for joining!", barText(activity));
		tapBar(activity);
		assertEquals(1, results.size());
		// The address reaches the server through its own request, so the test waits for
		// AppsServer.mailingList to hold it.
		await(() -> AppsServer.mailingList.contains("list@example.com"));
		app.mailingList(activity, results::add);
		assertEquals(2, results.size());
		assertFalse(shown(activity, R.id.login));
	}

	@Test
	public void cancellingTheMailingListAlsoMarksItRegistered() throws Exception {
		AppsBuilderApplication.setJsonApp(activity, sample());
		app.mailingList(activity, results::add);
		// Cancel counts as done: SUCCESS is reported and the list is marked registered.
		activity.findViewById(R.id.cancel).performClick();
		assertEquals(Arrays.asList(SUCCESS), results);
		assertTrue(app.getMailingListRegistered());
	}

	@Test
	public void promoPopupShowsTheServerHtmlUntilOk() throws Exception {
		app.promoPopup(activity, results::add);
		await(() -> shown(activity, R.id.promopopupContainer));
		WebView web = (WebView) activity.findViewById(R.id.content);
		// The popup's HTML from the server is loaded into the WebView, and nothing is reported
		// until its button is clicked.
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("Spring sale"));
		assertTrue(results.isEmpty());
		activity.findViewById(R.id.promopopupContainer).findViewById(R.id.mbButton).performClick();
		assertEquals(1, results.size());
		// With app id 2, the step must report without the popup being shown.
		app.setAppId(activity, 2);
		app.promoPopup(activity, results::add);
		await(() -> results.size() == 2);
		assertFalse(shown(activity, R.id.promopopupContainer));
	}

	@Test
	public void facebookLoginStoresTheProfileAndLogoutClearsTheFlag() throws Exception {
		// The Facebook step reports SUCCESS synchronously, but the profile arrives later, hence
		// the wait.
		app.facebookLoginClicked(activity, "fb-app", null, results::add);
		assertEquals(Arrays.asList(SUCCESS), results);
		assertTrue(app.getFacebookAuthenticate());
		await(() -> app.enabledUserProfile(activity));
		assertTrue(new JSONObject(app.getUserProfile(activity)).has("id"));
		app.onClickLogout(activity);
		assertFalse(app.getFacebookAuthenticate());
	}

	@Test
	public void facebookLoginOfflineOnlyShowsTheBar() throws Exception {
		// With no active network, the step must show only the offline bar and report nothing.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		app.facebookLoginClicked(activity, "fb-app", null, results::add);
		assertEquals("Check your internet connection", barText(activity));
		assertTrue(results.isEmpty());
	}

	@Test
	public void beaconsSyncTheJsonIntoTheDatabaseThenCheckBluetooth() throws Exception {
		DBBeaconsAdapter db = new DBBeaconsAdapter(app);
		db.open();
		// Row 1 is stale and row 9 is absent from the sample JSON. The sync must update the first
		// and disable, not delete, the second.
		db.addBeacon(1, false, "stale", 0, 0, 0, 0, "", "", "", 0);
		db.addBeacon(9, true, "gone", 0, 0, 0, 0, "", "", "", 0);
		db.close();
		AppsBuilderApplication.setJsonApp(activity, sample());
		app.beacons(activity, results::add);
		assertTrue(results.isEmpty());
		// The step waits on the Bluetooth bar, and only tapping it lets SUCCESS through.
		tapBar(activity);
		assertEquals(Arrays.asList(SUCCESS), results);
		HashMap<Integer, String> rows = new HashMap<Integer, String>();
		db.open();
		Cursor c = db.getAllBeacons();
		// Reads the columns by position, keyed by _id: enabled, uuid, minor, message, distance and
		// timeout.
		while (c.moveToNext())
			rows.put(c.getInt(0), c.getInt(1) + " " + c.getString(2) + " " + c.getInt(4) + " " + c.getString(7) + " " + c.getString(9) + " " + c.getInt(10));
		db.close();
		assertEquals("1 f7826da6-4fa2-4e98-8024-bc5b71e0893e 1 Welcome to the shop near 60", rows.get(1));
		assertEquals("0 f7826da6-4fa2-4e98-8024-bc5b71e0893e 2 Today's offers far 120", rows.get(2));
		assertEquals("0 gone 0   0", rows.get(9));
		// Without beacons in the JSON, the step reports at once.
		AppsBuilderApplication.setJsonApp(activity, new JSONObject("{\"categories\":[{}]}"));
		app.beacons(activity, results::add);
		assertEquals(2, results.size());
	}
}
