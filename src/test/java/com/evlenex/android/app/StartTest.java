/*
 * Follows the app's start until the menu shows. The config request goes to the primary host first.
 * When that host answers with an error, the app falls back to the secondary host, and when both
 * fail it uses the config stored by an earlier start.
 */
package com.evlenex.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTestSupport {
	@Test
	public void startLoadsConfigFromPrimaryHostThenShowsMenu() throws Exception {
		startAppToMenu();
		assertTrue(server.requests.get(0), server.requests.get(0).startsWith("ios.autogallery.example/main64472.xml?w="));
		assertEquals("core.autogallery.example", NCSApp.getInstance().getCoreUrl());
		String screen = screenText();
		for (String entry : new String[] {"Latest", "Browse", "Favorites", "Search"}) {
			assertTrue(screen, screen.contains(entry));
		}
	}

	@Test
	public void failingPrimaryHostFallsBackToSecondary() throws Exception {
		server.failingHosts.add("ios.autogallery.example");
		startAppToMenu();
		assertTrue(server.requests.get(1), server.requests.get(1).startsWith("ios2.autogallery.example/main64472.xml"));
		assertEquals("ios2.autogallery.example", NCSApp.getInstance().getActiveHost());
	}

	@Test
	public void bothHostsFailingUsesCachedConfig() throws Exception {
		startAppToMenu();
		// Tears down the first activity, so the second start runs anew with a config already
		// stored.
		controller.pause().stop().destroy();
		server.failingHosts.add("ios.autogallery.example");
		server.failingHosts.add("ios2.autogallery.example");
		int before = server.requests.size();
		startAppToMenu();
		// Exactly two more requests: one to each failing host, and none after that.
		assertEquals(before + 2, server.requests.size());
		assertTrue(NCSApp.getInstance().serverConfig.isComplete());
	}
}
