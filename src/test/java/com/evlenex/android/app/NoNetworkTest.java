package com.evlenex.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.Button;

import com.evlenex.android.R;
import com.evlenex.standin.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NoNetworkTest extends AppTestSupport {
	@Override
	protected boolean serverNeeded() {
		return false;
	}

	@Test
	public void noNetworkShowsTryAgainAndATapLoadsAgain() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		android.net.NetworkInfo connected = cm.getActiveNetworkInfo();
		// A null active network is what the app reads as no connection.
		shadowOf(cm).setActiveNetworkInfo(null);
		startApp();
		Button tryAgain = (Button) activity.findViewById(R.id.lv_try_again);
		waitFor("the Try-again button", () -> tryAgain.getVisibility() == View.VISIBLE);
		assertTrue(screenText().contains("No network connection"));

		shadowOf(cm).setActiveNetworkInfo(connected);
		// Started only now, so its log holds just what the tap sends.
		server = StandInServer.start();
		tryAgain.performClick();
		waitFor("the menu", () -> current() instanceof MenuFragment);
		// One tap sends exactly one request.
		assertEquals(1, server.requests.size());
	}
}
