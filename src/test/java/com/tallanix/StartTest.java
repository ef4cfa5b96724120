/*
 * Drives startup under Robolectric, with helpers inherited from AppTestBase, through each screen
 * to the home list, then checks the home rows, the server's mailing list and the app's categories;
 * a second test starts from a push intent and checks that the message shows and setup is skipped.
 */
package com.tallanix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import server.AppsServer;

public class StartTest extends AppTestBase {

	@Test
	public void launchRunsTheStartupChainToTheHome() throws Exception {
		Activity main = Robolectric.buildActivity(AppsBuilderMain.class).setup().get();
		// auth gate
		await(() -> shown(main, R.id.password));
		assertFalse(shown(main, R.id.cancel));
		type(main, R.id.email, "user@example.com");
		type(main, R.id.password, "secret");
		main.findViewById(R.id.ok).performClick();
		// mailing-list prompt
		await(() -> shown(main, R.id.login) && !shown(main, R.id.password));
		type(main, R.id.email, "start@example.com");
		main.findViewById(R.id.ok).performClick();
		assertEquals("Thanks for joining!", barText(main));
		tapBar(main);
		// promo popup
		await(() -> shown(main, R.id.promopopupContainer));
		main.findViewById(R.id.promopopupContainer).findViewById(R.id.mbButton).performClick();
		// beacons: Bluetooth is off here, so the bar asks for it
		await(() -> barText(main) != null);
		tapBar(main);
		assertEquals("News\nEvents\nAbout us\n", ((TextView) main.findViewById(R.id.home)).getText().toString());
		// This reads AppsServer's static list in this JVM, so it sees the address sent from the
		// prompt only when that server runs in the same process.
		assertTrue(AppsServer.mailingList.contains("start@example.com"));
		// The served app.json must hold three categories, one for each home row checked above.
		assertEquals(3, AppsBuilderApplication.getJsonApp(main).getJSONArray("categories").length());
	}

	@Test
	public void pushLaunchShowsTheMessageAndSkipsSetup() throws Exception {
		Intent intent = new Intent(app, AppsBuilderMain.class).putExtra(AppsBuilderApplication.AB_NOTIFICATION_PUSH_INTENT, "Sale starts now");
		Activity main = Robolectric.buildActivity(AppsBuilderMain.class, intent).setup().get();
		assertEquals("Sale starts now", barText(main));
		assertFalse(app.isEnabledBluetoothNotification(main));
		assertEquals("", ((TextView) main.findViewById(R.id.home)).getText().toString());
	}
}
