/*
 * Checks how a message in the server's config reaches the user. A plain message opens as a dialog
 * over the menu. A sticky message with an update code replaces the start screen with its text and
 * an Update button. Each test sets the server's message fields before it starts the app.
 */
package com.evlenex.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import com.evlenex.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ServerMessageTest extends AppTestSupport {
	@Test
	public void messageShowsAsDialogOverMenuAndDefersPushRegistration() throws Exception {
		server.messageText = "New pictures every week";
		startAppToMenu();
		waitFor("the dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("New pictures every week", shadowOf(dialog).getMessage().toString());
		assertTrue(dialog.isShowing());
		// No service has been started yet while the dialog shows, push registration included.
		assertNull(shadowOf(activity.getApplication()).getNextStartedService());
	}

	@Test
	public void stickyMessageShowsOnlyTheMessageWithUpdateButton() throws Exception {
		server.messageText = "Please update";
		server.messageSticky = true;
		server.messageUpdate = 1;
		startApp();
		Button update = (Button) activity.findViewById(R.id.lv_try_again);
		// The button's label turns to Update only once the sticky message has arrived, so the test
		// polls for it.
		waitFor("the Update button", () -> "Update".contentEquals(update.getText()));
		assertEquals("Please update", ((TextView) activity.findViewById(R.id.lv_err_msg)).getText().toString());
		// A sticky message keeps the app from going on to the menu.
		assertFalse(current() instanceof MenuFragment);
		update.performClick();
		// No Play Store here, so the web page opens.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals("https://www.autogallery.example/", intent.getDataString());
	}
}
