package com.evlenex.android.app;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImagesTest extends AppTestSupport {
	@Test
	public void thumbnailIsFetchedWithHeadersFromTheOtherHostWhenOneFails() throws Exception {
		startAppToMenu();
		server.failingHosts.add("thumbs.autogallery.example");
		openMenu(0);
		waitFor("the latest models", () -> screenText().contains("BMW, 2017"));
		LatestFragment latest = (LatestFragment) current();
		NCSApp app = NCSApp.getInstance();
		String url = latest.getThumbUrl(latest.models[0]);
		waitFor("the thumbnail", () -> app.thumbLoader.getDiskCache().get(url) != null);
		// Drops the scheme, the host and any "#" part, leaving the path sent to each host.
		String path = url.replaceAll("^https://[^/]+|#.*$", "");
		for (String host : new String[] {"thumbs.autogallery.example", "thumbs2.autogallery.example"}) {
			// Both hosts are asked, each with the app's user agent and a referer built from its
			// own URL.
			String sent = host + path + " | NCS/1.0 | " + app.buildSiteUrl("https://" + host + path);
			assertTrue(server.requests.toString(), server.requests.contains(sent));
		}
	}
}
