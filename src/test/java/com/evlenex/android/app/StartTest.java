package com.evlenex.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTestSupport {
	@Test
	public void startLoadsConfigFromPrimaryHostThenShowsMenu() throws Exception {
		startAppToMenu();
		assertTrue(server.requests.get(0), server.requests.get(0).startsWith("ios.autogallery.example/main64472.xml"));
		assertEquals("core.autogallery.example", NCSApp.getInstance().getCoreUrl());
		String screen = screenText();
		for (String entry : new String[] {"Latest", "Browse", "Favorites", "Search"}) {
			assertTrue(screen, screen.contains(entry));
		}
	}
}
