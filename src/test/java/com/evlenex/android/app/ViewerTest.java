/*
 * Drives the full-size viewer as a fragment placed over the screen. The first test opens the
 * model's description and expects the article to be fetched once and then cached, or an error page
 * when both content hosts fail. The second adds and removes a favorite whose pictures must then be
 * in the favorites' disk cache and which must outlast a restart of the app object. The third
 * covers sharing, opening the page in a browser, and a slideshow that a touch stops. open() sets
 * the fields that callers set and commits the viewer to the back stack, and article() reads the
 * HTML last loaded into the description.
 */
package com.evlenex.android.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import com.evlenex.android.R;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;

/** The full-size viewer of a model, opened as its callers open it, and its description. */
@RunWith(RobolectricTestRunner.class)
public class ViewerTest extends AppTestSupport {
	/**
	 * Sets the viewer's fields before the transaction, then idles the main looper so that the
	 * fragment is created and shown before the caller goes on.
	 */
	private FullSizeImageFragment open(String make, String model, int year, int count) throws Exception {
		FullSizeImageFragment viewer = new FullSizeImageFragment();
		viewer.maker = make;
		viewer.model = model;
		viewer.year = year;
		viewer.pictureCount = count;
		viewer.hasDescription = true;
		activity.getSupportFragmentManager().beginTransaction().replace(R.id.empty, viewer, "viewer").addToBackStack("viewer").commit();
		shadowOf(Looper.getMainLooper()).idle();
		return viewer;
	}

	/**
	 * Gives the HTML that was last loaded with a base URL into the description's web view.
	 */
	private String article() {
		WebView page = (WebView) activity.findViewById(R.id.desc_web_view);
		return shadowOf(page).getLastLoadDataWithBaseURL().data;
	}

	@Test
	public void descriptionComesFromNetworkThenFromCacheElseErrorPage() throws Exception {
		startAppToMenu();
		FullSizeImageFragment viewer = open("Audi", "A4", 2015, 3);
		assertTrue(shadowOf(activity).clickMenuItem(R.id.action_desc));
		waitFor("the article", () -> current() instanceof ModelDescFragment && article().contains("compact executive car"));
		assertTrue(server.requests.toString().contains("core.autogallery.example/audi/2015-a4/desc64472.htm |"));
		String fresh = article();

		// Back in the rebuilt viewer, only its own pages are held.
		activity.getSupportFragmentManager().popBackStackImmediate();
		shadowOf(Looper.getMainLooper()).idle();
		List<ImageView> pages = field(viewer, FullSizeImageFragment.class, "imageViews");
		assertFalse(pages.isEmpty());
		for (ImageView page : pages) {
			assertTrue(page.isAttachedToWindow());
		}
		// Pops the viewer as well, so the next open() builds a new fragment and the article has to
		// come from the cache.
		activity.getSupportFragmentManager().popBackStackImmediate();
		open("Audi", "A4", 2015, 3);
		shadowOf(activity).clickMenuItem(R.id.action_desc);
		waitFor("the cached article", () -> current() instanceof ModelDescFragment && article().contains("compact executive car"));
		// Only one description request in all, so the second view was served without the network.
		assertEquals(1, server.requests.stream().filter(r -> r.contains("/desc64472.htm")).count());
		assertEquals(fresh, article());

		// Two pops leave the description and the viewer.
		activity.getSupportFragmentManager().popBackStackImmediate();
		activity.getSupportFragmentManager().popBackStackImmediate();
		// With both content hosts failing, a model never fetched before has no cached article to
		// fall back on.
		server.failingHosts.add("core.autogallery.example");
		server.failingHosts.add("core2.autogallery.example");
		open("Audi", "R8_V10", 2016, 2);
		shadowOf(activity).clickMenuItem(R.id.action_desc);
		waitFor("the error page", () -> current() instanceof ModelDescFragment && article().contains("Failed to load article"));
	}

	@Test
	public void viewerAddsAndRemovesFavoriteWithCachedPictures() throws Exception {
		startAppToMenu();
		openMenu(0);
		waitFor("the latest models", () -> screenText().contains("Audi, 2015"));
		NCSApp app = NCSApp.getInstance();
		FullSizeImageFragment viewer = open("Audi", "A4", 2015, 3);
		// The favorite is added only after the first HD picture is on disk, because the favorites'
		// cache is checked for it right after.
		waitFor("the HD picture", () -> app.picLoader.getDiskCache().get(viewer.buildImageUrl(0)) != null);
		Menu menu = shadowOf(activity).getOptionsMenu();
		assertNotNull(menu);
		assertEquals("Add to favorites", menu.findItem(R.id.action_fav).getTitle().toString());

		shadowOf(activity).clickMenuItem(R.id.action_fav);
		assertEquals(1, app.getFavoriteCount());
		assertEquals("Remove from favorites", menu.findItem(R.id.action_fav).getTitle().toString());
		NCSCustomObjects.NCSFavObject fav = app.getFavorite(0);
		// The favorite rebuilds the same HD URL that the viewer used for picture 0.
		assertEquals(viewer.buildImageUrl(0), app.buildHdUrl(fav));
		assertNotNull(app.favLoader.getDiskCache().get(app.buildHdUrl(fav)));
		assertNotNull(app.favLoader.getDiskCache().get(app.buildThumbUrl(fav)));

		// Kept after a restart of the app.
		setStatic(NCSApp.class, "initialized", false);
		assertEquals(1, NCSApp.getInstance().getFavoriteCount());

		shadowOf(activity).clickMenuItem(R.id.action_fav);
		assertEquals(0, NCSApp.getInstance().getFavoriteCount());
		assertEquals("Add to favorites", menu.findItem(R.id.action_fav).getTitle().toString());
	}

	/** Taps Share and gives the text that the chooser offers. */
	private String sharedText() {
		shadowOf(activity).getOptionsMenu().findItem(R.id.action_share).getActionProvider().onPerformDefaultAction();
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		// The chooser wraps the share intent in its EXTRA_INTENT extra, and the text is in that
		// intent.
		return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void viewerSharesOpensBrowserAndRunsSlideshowUntilTouched() throws Exception {
		startAppToMenu();
		FullSizeImageFragment viewer = open("Audi", "A4", 2015, 3);
		// Picture numbers in the text count from 1, while the pager's items count from 0.
		assertEquals("Audi A4 (2015) picture 1 of 3\r\nhttps://www.autogallery.example/audi/2015-a4/1024x768/wallpaper_01.htm?ref=and", sharedText());

		shadowOf(activity).clickMenuItem(R.id.action_slide_show);
		// A running slideshow holds a wake lock.
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		int[] seen = new int[3];
		// Each 3-second idle advances one page, and after the last of the 3 pictures it wraps to
		// 0, giving 1, 2, 0.
		for (int i = 0; i < 3; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
			seen[i] = viewer.pager.getCurrentItem();
		}
		assertArrayEquals(new int[] {1, 2, 0}, seen);
		// Share follows the current page: after the wrap to item 0 it names picture 1, and one
		// more step to item 1 names picture 2.
		assertTrue(sharedText().startsWith("Audi A4 (2015) picture 1 of 3"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertTrue(sharedText().startsWith("Audi A4 (2015) picture 2 of 3"));

		// A down event on the page view tagged 1001 stops the slideshow and releases the wake
		// lock.
		View picture = viewer.pager.findViewWithTag("1001");
		picture.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		// Six more seconds, two slide intervals, still leave the pager on item 1, so nothing
		// advances after the touch.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		assertEquals(1, viewer.pager.getCurrentItem());

		// The browser gets the page of the current picture, which is 02 for item 1.
		shadowOf(activity).clickMenuItem(R.id.action_open_in_browser);
		assertEquals("https://www.autogallery.example/audi/2015-a4/1024x768/wallpaper_02.htm?ref=and", shadowOf(activity).getNextStartedActivity().getDataString());
	}
}
