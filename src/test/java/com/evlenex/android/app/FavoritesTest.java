/*
 * Tests favorites. With none stored, the grid shows one disabled placeholder cell. Stored
 * favorites open in a detail pager whose menu can share, open in the browser, open the
 * description, run and stop a slideshow, and remove favorites. Equality and loading are also
 * checked: invalid stored entries are skipped. Favorites are written to the ncsFav preferences,
 * and the initialized flag is cleared so that the next getInstance reads them again.
 */
package com.evlenex.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.widget.GridView;

import com.evlenex.android.R;
import com.evlenex.android.app.NCSCustomObjects.NCSFavObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class FavoritesTest extends AppTestSupport {
	private GridView grid() {
		return (GridView) activity.findViewById(R.id.ncs_grid);
	}

	/** Two favorites, stored as saveFavorites stores them. */
	private void storeFavorites() throws Exception {
		// The keys are F, then the index, then a letter for each field, with Fs holding the count.
		// Fields a to f follow the order of NCSFavObject's constructor arguments.
		RuntimeEnvironment.getApplication().getSharedPreferences("ncsFav", Context.MODE_PRIVATE).edit()
				.putInt("Fs", 2)
				.putString("F0a", "Audi").putString("F0b", "A4").putInt("F0c", 2015).putInt("F0d", 1).putInt("F0e", 3).putBoolean("F0f", true)
				.putString("F1a", "BMW").putString("F1b", "M3").putInt("F1c", 2017).putInt("F1d", 2).putInt("F1e", 2).putBoolean("F1f", false)
				.commit();
		// Read at the app's (next) start.
		setStatic(NCSApp.class, "initialized", false);
	}

	@Test
	public void withoutFavoritesThePlaceholderShows() throws Exception {
		startAppToMenu();
		openMenu(2);
		assertTrue(current() instanceof FavoritesFragment);
		// Even with no favorites the grid has one cell, the placeholder, which isEnabled(0)
		// reports as not tappable.
		assertEquals(1, grid().getAdapter().getCount());
		assertFalse(grid().getAdapter().isEnabled(0));
	}

	@Test
	public void favoritesGridOpensDetailWhoseMenuActsOnTheFavorite() throws Exception {
		storeFavorites();
		startAppToMenu();
		NCSApp app = NCSApp.getInstance();
		openMenu(2);
		assertEquals(2, grid().getAdapter().getCount());
		// getView starts loading the second favorite's thumbnail, so the wait below has something
		// to find.
		grid().getAdapter().getView(1, null, grid());
		waitFor("the thumbnail", () -> app.favLoader.getDiskCache().get(app.buildThumbUrl(app.getFavorite(1))) != null);

		tapItem(grid(), 1);
		shadowOf(Looper.getMainLooper()).idle();
		FavoriteDetailFragment detail = (FavoriteDetailFragment) current();
		// The pager opens at the tapped position.
		assertEquals(1, detail.pager.getCurrentItem());
		waitFor("the HD picture", () -> app.favLoader.getDiskCache().get(app.buildHdUrl(app.getFavorite(1))) != null);
		Menu menu = shadowOf(activity).getOptionsMenu();
		assertEquals("Remove from favorites", menu.findItem(R.id.action_fav).getTitle().toString());
		// Hidden for the second favorite here; it becomes visible below once the pager moves to
		// the first favorite.
		assertFalse(menu.findItem(R.id.action_desc).isVisible());

		menu.findItem(R.id.action_share).getActionProvider().onPerformDefaultAction();
		// The share provider starts a chooser whose EXTRA_INTENT carries the text: name and year,
		// then CRLF, then the picture page URL.
		Intent shared = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("BMW M3 (2017)\r\nhttps://www.autogallery.example/bmw/2017-m3/1024x768/wallpaper_02.htm?ref=and", shared.getStringExtra(Intent.EXTRA_TEXT));
		shadowOf(activity).clickMenuItem(R.id.action_open_in_browser);
		assertEquals("https://www.autogallery.example/bmw/2017-m3/1024x768/wallpaper_02.htm?ref=and", shadowOf(activity).getNextStartedActivity().getDataString());
		shadowOf(activity).clickMenuItem(R.id.action_desc);
		// clickMenuItem fires the action even though the item is hidden, and the description link
		// gets a # fragment added.
		assertEquals("https://www.autogallery.example/bmw/2017-m3/?ref=and#nvB", shadowOf(activity).getNextStartedActivity().getDataString());

		// A menu action stops the slideshow.
		shadowOf(activity).clickMenuItem(R.id.action_slide_show);
		// The wake lock being held shows the slideshow is running; its release after the next
		// action shows that the action stopped it.
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		shadowOf(activity).clickMenuItem(R.id.action_open_in_browser);
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

		// Removing the favorite being viewed shrinks the pager to one page and moves it to the
		// remaining favorite at position 0.
		shadowOf(activity).clickMenuItem(R.id.action_fav);
		assertEquals(1, app.getFavoriteCount());
		assertEquals(1, detail.pager.getAdapter().getCount());
		assertEquals(0, detail.pager.getCurrentItem());
		assertTrue(menu.findItem(R.id.action_desc).isVisible());
		// A second tap removes the last favorite.
		shadowOf(activity).clickMenuItem(R.id.action_fav);
		assertEquals(0, app.getFavoriteCount());

		activity.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(current() instanceof FavoritesFragment);
		assertEquals(1, grid().getAdapter().getCount());
		assertFalse(grid().getAdapter().isEnabled(0));
		// Fs is saved as 0, so the removal is stored, not only held in memory.
		assertEquals(0, RuntimeEnvironment.getApplication().getSharedPreferences("ncsFav", Context.MODE_PRIVATE).getInt("Fs", -1));
	}

	@Test
	public void favoritesAreEqualOnlyInEveryFieldAndInvalidOnesAreNotLoaded() throws Exception {
		// Equality depends on every field: the copy constructor gives an equal object, and
		// changing any one value makes it unequal.
		NCSFavObject a4 = new NCSFavObject("Audi", "A4", 2015, 1, 3, true);
		assertEquals(a4, new NCSFavObject(a4));
		assertFalse(a4.equals(new NCSFavObject("Audi", "A4", 2015, 2, 3, true)));
		assertFalse(a4.equals(new NCSFavObject("Audi", "A4", 2015, 1, 3, false)));

		storeFavorites();
		// A year of 0 makes the first stored favorite invalid, so only the second one is loaded.
		RuntimeEnvironment.getApplication().getSharedPreferences("ncsFav", Context.MODE_PRIVATE).edit().putInt("F0c", 0).commit();
		setStatic(NCSApp.class, "initialized", false);
		NCSApp app = NCSApp.getInstance();
		assertEquals(1, app.getFavoriteCount());
		assertEquals("M3", app.getFavorite(0).model);
		// addFavorite returns false for a duplicate, judged by equals, and true for a new
		// favorite.
		assertFalse(app.addFavorite(new NCSFavObject(app.getFavorite(0))));
		assertTrue(app.addFavorite(a4));
		// Forcing a reload shows the added favorite was saved, after the one that was loaded.
		setStatic(NCSApp.class, "initialized", false);
		assertEquals(a4, NCSApp.getInstance().getFavorite(1));
		assertNotNull(NCSApp.getInstance().getFavorite(0));
	}
}
