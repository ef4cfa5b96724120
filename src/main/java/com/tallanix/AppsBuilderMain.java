/*
 * Drives app startup from a single activity. onCreate initialises the application and, outside
 * push mode, fetches the app JSON. onAsyncDownloadComplete keeps that JSON if it passes the
 * integrity check, then runs the auth check with this activity as the listener. A successful auth
 * enters callback, which uses the step counter to start the mailing list, the promo popup and the
 * beacons in turn. Each step hands control back to callback, and the last call lists the top-level
 * category names in the home TextView.
 */
package com.tallanix;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.tallanix.AppsBuilderApplication.ABMode;
import com.tallanix.AppsBuilderApplication.ABResult;
import com.tallanix.AppsBuilderApplication.DownloadData;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The launcher: it sets the app up, downloads its JSON, then runs the startup chain (login gate,
 * mailing list, promo popup, beacons) one step after the other, and shows the home.
 */
public class AppsBuilderMain extends Activity implements AppsBuilderApplication.OnAsyncDownloadCompleteListener,
		AppsBuilderApplication.OnABAuthListener, AppsBuilderApplication.OnJobCompleteListener {

	public static interface OnABModeListener {
		public void callback(ABMode mode);
	}

	private AppsBuilderApplication app;
	/**
	 * Index of the next chain step. Each callback call reads it and then increments it, so every
	 * step must call back exactly once.
	 */
	private int step;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		app = (AppsBuilderApplication) getApplication();
		app.init(this, new OnABModeListener() {
			public void callback(ABMode mode) {
				// In push mode the notification text from the launch intent is shown and no app
				// JSON is fetched, so the chain is never started from here.
				if (mode == ABMode.PUSH) {
					app.getAbMessageBar(AppsBuilderMain.this, false).show(getIntent().getStringExtra(AppsBuilderApplication.AB_NOTIFICATION_PUSH_INTENT), "OK", -1, null);
				} else {
					String url = app.getServer() + String.format(getString(R.string.get_app), AppsBuilderApplication.getAppId(AppsBuilderMain.this));
					Utilities.getRemoteFile(AppsBuilderMain.this, url, null, AppsBuilderMain.this, true);
				}
			}
		});
	}

	/**
	 * The downloaded JSON is kept only when it passes checkForIntegrity; otherwise the app goes on
	 * with what it already holds.
	 */
	public void onAsyncDownloadComplete(DownloadData response) {
		try {
			JSONObject json = new JSONObject(response._result);
			if (app.checkForIntegrity(this, json) == ABResult.SUCCESS)
				AppsBuilderApplication.setJsonApp(this, json);
		} catch (Exception e) {
			e.printStackTrace();
		}
		app.checkForAuth(this);
		app.checkAuthApp(this, null, AppsBuilderApplication.getJsonApp(this), this, true);
	}

	public void onAuthListener(ABResult response) {
		// Any result other than SUCCESS leaves step at 0 and the chain unstarted.
		if (response == ABResult.SUCCESS)
			callback(response);
	}

	/**
	 * Each step of the chain calls back here when it is done, and the next one starts.
	 */
	public void callback(ABResult response) {
		// The response value is ignored. Step 0 starts mailingList, 1 starts promoPopup, 2 starts
		// beacons, and 3 or more fills the home list, whatever each step reported.
		switch (step++) {
		case 0:
			app.mailingList(this, this);
			break;
		case 1:
			app.promoPopup(this, this);
			break;
		case 2:
			app.beacons(this, this);
			break;
		default:
			StringBuilder names = new StringBuilder();
			JSONArray categories = AppsBuilderApplication.getABCategory(this, null).optJSONArray("categories");
			for (int i = 0; i < categories.length(); i++)
				names.append(categories.optJSONObject(i).optString("name")).append('\n');
			((TextView) findViewById(R.id.home)).setText(names);
		}
	}
}
