/*
 * Shows short messages with one action button in whichever activity init last bound. getInstance
 * returns one shared object, init attaches or reuses the bar view in that activity's content, and
 * show fills in the bar and reveals it. show depends on init having run first, because mContainer
 * is null before that.
 */
package com.tallanix.Other;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.tallanix.R;

/**
 * One message bar shared by the app, shown at the bottom of the bound activity's content with a
 * message and one action button.
 */
public class MessageBar {

	public static interface OnMessageClickListener {
		public void onMessageClick();
	}

	private static MessageBar instance;
	private View mContainer;

	public static MessageBar getInstance(Activity activity) {
		if (instance == null)
			instance = new MessageBar();
		return instance;
	}

	/**
	 * The bar's view is added to the activity's content once. The floating style keeps it off the
	 * screen's edges; the docked one spans the bottom.
	 */
	public void init(Activity activity, boolean floatStyle) {
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		mContainer = content.findViewById(R.id.mbContainer);
		// Reusing the view found by id keeps repeated init calls from stacking several bars in the
		// same content.
		if (mContainer == null) {
			mContainer = activity.getLayoutInflater().inflate(R.layout.messagebar, content, false);
			content.addView(mContainer);
		}
		// Converts 16 dp to pixels: for example, a density of 2.0 gives a 32 px margin on every
		// side.
		int margin = floatStyle ? (int) (16 * activity.getResources().getDisplayMetrics().density) : 0;
		((FrameLayout.LayoutParams) mContainer.getLayoutParams()).setMargins(margin, margin, margin, margin);
	}

	/**
	 * The icon is a drawable id shown before the message, or -1 for none. Tapping the action
	 * hides the bar, then calls the listener when there is one.
	 */
	public void show(String message, String action, int icon, final OnMessageClickListener listener) {
		TextView messageView = (TextView) mContainer.findViewById(R.id.mbMessage);
		messageView.setText(message);
		messageView.setCompoundDrawablesWithIntrinsicBounds(icon == -1 ? 0 : icon, 0, 0, 0);
		TextView button = (TextView) mContainer.findViewById(R.id.mbButton);
		button.setText(action);
		// Each show replaces the click listener, so only the latest message's listener ever runs.
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mContainer.setVisibility(View.GONE);
				if (listener != null)
					listener.onMessageClick();
			}
		});
		mContainer.setVisibility(View.VISIBLE);
		// Keeps the bar above views added to the content later, such as the login view that
		// Utilities adds.
		mContainer.bringToFront();
	}
}
