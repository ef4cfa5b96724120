/*
 * Stand-in for the Facebook SDK 3 Session, a sign-in service that can't be had here: only what
 * AppsBuilderApplication calls. Opening for read signs in at once with a fresh access token;
 * closing drops the token.
 */
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import java.util.UUID;

public class Session {

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	private static Session activeSession;
	private SessionState state = SessionState.CREATED;
	private String accessToken;

	public static class Builder {
		public Builder(Context context) {
		}

		/**
		 * The id is ignored, unlike the SDK, which needs it to sign in.
		 */
		public Builder setApplicationId(String applicationId) {
			return this;
		}

		public Session build() {
			return new Session();
		}
	}

	public static class OpenRequest {
		private StatusCallback callback;

		public OpenRequest(Activity activity) {
		}

		public OpenRequest setCallback(StatusCallback callback) {
			this.callback = callback;
			return this;
		}
	}

	/** Nothing saves a session here, so there is none to restore. */
	public static Session restoreSession(Context context, Object cachingStrategy, StatusCallback callback, Bundle bundle) {
		return null;
	}

	public static void setActiveSession(Session session) {
		activeSession = session;
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	/**
	 * allowLoginUI is ignored and the session opens at once; the SDK, given false and no cached
	 * token, opens nothing.
	 */
	public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
		Session session = new Session();
		setActiveSession(session);
		session.openForRead(new OpenRequest(activity).setCallback(callback));
		return session;
	}

	public SessionState getState() {
		return state;
	}

	public void openForRead(OpenRequest request) {
		state = SessionState.OPENED;
		accessToken = UUID.randomUUID().toString();
		if (request.callback != null)
			request.callback.call(this, state, null);
	}

	public boolean isOpened() {
		return state == SessionState.OPENED;
	}

	public boolean isClosed() {
		return state == SessionState.CLOSED || state == SessionState.CLOSED_LOGIN_FAILED;
	}

	public void closeAndClearTokenInformation() {
		state = SessionState.CLOSED;
		accessToken = null;
	}

	public String getAccessToken() {
		return accessToken;
	}
}
