/*
 * Robolectric test that first fills the caches by opening the first menu entry. It then checks
 * that the about screen loads the bundled licence page and that the clear-cache button empties
 * both the text cache and the thumbnail directory.
 */
package com.evlenex.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.Button;

import com.evlenex.android.R;

import java.io.File;
import java.io.InputStream;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutTest extends AppTestSupport {
	/** The cache's files, less its journal. */
	private static int pictures(File dir) {
		return dir.list((d, name) -> !name.startsWith("journal")).length;
	}

	@Test
	public void aboutShowsLicencePageAndClearCacheEmptiesTheCaches() throws Exception {
		startAppToMenu();
		openMenu(0);
		waitFor("the latest models", () -> screenText().contains("BMW, 2017"));
		File thumbs = new File(activity.getFilesDir(), "thumbs");
		// Waiting for all five files first means the zero count at the end proves the files were
		// removed, not that they were never written.
		waitFor("all thumbnails cached", () -> pictures(thumbs) == 5);
		activity.onBackPressed();
		waitFor("the menu", () -> current() instanceof MenuFragment);

		assertTrue(shadowOf(activity).clickMenuItem(R.id.action_about));
		waitFor("the about screen", () -> current() instanceof AboutFragment);
		WebView page = (WebView) activity.findViewById(R.id.about_web_view);
		assertEquals("file:///android_asset/license.htm", shadowOf(page).getLastLoadedUrl());
		try (InputStream in = activity.getAssets().open("license.htm")) {
			// The \A delimiter makes the Scanner return the whole asset as a single token.
			assertTrue(new Scanner(in).useDelimiter("\\A").next().contains("Universal Image Loader"));
		}

		NCSApp app = NCSApp.getInstance();
		// An age of 0 accepts a copy of any age, so this only checks that the latest list was
		// stored.
		assertFalse(app.dataStore.read("latest64472.xml", 0, app).isEmpty());
		Button clear = (Button) activity.findViewById(R.id.clear_cache_btn);
		clear.performClick();
		// The button stays disabled while clearing runs, and the caches are checked only after it
		// is enabled again.
		assertFalse(clear.isEnabled());
		waitFor("the button back", clear::isEnabled);
		assertEquals("", app.dataStore.read("latest64472.xml", 0, app));
		assertEquals(0, pictures(thumbs));
	}
}
