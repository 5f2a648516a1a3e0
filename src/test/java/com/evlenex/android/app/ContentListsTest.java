/*
 * Drives the list screens against StandInServer: the latest list with its thumbnails, browsing by
 * make into that make's models, and search. The assertions read the screen text, the server's
 * request log and the intent recorded when a model is tapped. The last test checks that a list
 * falls back from one core host to the other, shows an error when both fail, and reloads on
 * resume.
 */
package com.evlenex.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.AdapterView;
import android.widget.EditText;

import com.evlenex.android.R;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Latest, Browse and Search, from the menu to the car's web page. */
@RunWith(RobolectricTestRunner.class)
public class ContentListsTest extends AppTestSupport {
	private AdapterView<?> grid() {
		return (AdapterView<?>) activity.findViewById(R.id.ncs_grid);
	}

	@Test
	public void latestShowsNewestModelsWithThumbnailsAndOpensTheCarPage() throws Exception {
		startAppToMenu();
		openMenu(0);
		waitFor("the latest models", () -> screenText().contains("BMW, 2017"));
		// screenText puts each text on its own line, so this checks that one row shows, in order,
		// the model, the make and year, and the picture count, which is singular for one picture.
		assertTrue(screenText(), screenText().contains("M3\nBMW, 2017\n2 pictures"));
		assertTrue(screenText().contains("Alpine A110\nRenault, 2017\n1 picture"));
		String thumb = ((LatestFragment) current()).getThumbUrl(((LatestFragment) current()).models[0]);
		// Waiting for the first model's thumbnail in the disk cache ensures the loader has
		// finished before the tap.
		waitFor("the thumbnail", () -> NCSApp.getInstance().thumbLoader.getDiskCache().get(thumb) != null);
		tapItem(grid(), 0);
		// A tapped model opens its web page with a ref parameter added, through an intent that the
		// shadow records instead of starting.
		assertEquals("https://www.autogallery.example/bmw/2017-m3/?ref=and", shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void browseShowsMakesThenTheModelsOfTheTappedMake() throws Exception {
		startAppToMenu();
		openMenu(1);
		waitFor("the makes", () -> screenText().contains("Renault\n1 model"));
		assertTrue(screenText().contains("Audi\n2 models"));
		tapItem(grid(), 0);
		waitFor("Audi's models", () -> screenText().contains("R8 V10\n2016\n2 pictures"));
		// Each log entry is the host and path followed by " | " and more fields, so this shows the
		// make's model list was fetched from the core host.
		assertTrue(server.requests.toString(), server.requests.toString().contains("core.autogallery.example/audi/list64472.xml |"));
		tapItem(grid(), 0);
		assertEquals("https://www.autogallery.example/audi/2015-a4/?ref=and", shadowOf(activity).getNextStartedActivity().getDataString());

		// Back on the rebuilt makes, only the rows of the new layout are held.
		activity.getSupportFragmentManager().popBackStackImmediate();
		waitFor("the makes again", () -> screenText().contains("Renault\n1 model"));
		// holders is private, so it is read by reflection. A holder kept from the discarded layout
		// would not be attached to the window and would fail the check below.
		List<ModelListFragment.ViewHolder> holders = field(current(), ModelListFragment.class, "holders");
		assertFalse(holders.isEmpty());
		for (ModelListFragment.ViewHolder holder : holders) {
			assertTrue(holder.thumb.isAttachedToWindow());
		}
	}

	/**
	 * Types the text and taps the search button; the app may rewrite what is in the field.
	 */
	private void search(String text) {
		((EditText) activity.findViewById(R.id.search_txt)).setText(text);
		activity.findViewById(R.id.search_btn).performClick();
	}

	@Test
	public void searchCleansTheQueryShowsResultsOrNothingFound() throws Exception {
		startAppToMenu();
		openMenu(3);
		EditText field = (EditText) activity.findViewById(R.id.search_txt);
		assertNotNull(field);
		search("-audi-  a4");
		waitFor("the result", () -> screenText().contains("Audi, 2015"));
		// The dashes are dropped and the double space becomes one, and the field shows the cleaned
		// query.
		assertEquals("audi a4", field.getText().toString());
		assertFalse(screenText().contains("R8 V10"));

		search("viper");
		waitFor("the result", () -> screenText().contains("SRT Viper"));

		search("lada");
		waitFor("nothing found", () -> screenText().contains("Nothing found"));
	}

	@Test
	public void searchSendsNoRequestForRejectedQueries() throws Exception {
		startAppToMenu();
		openMenu(3);
		int before = server.requests.size();
		EditText field = (EditText) activity.findViewById(R.id.search_txt);
		search("audi!");
		// A query containing "!" is left in the field as typed, while "a - b" is cleared. None of
		// the three queries reaches the server, as the unchanged request count shows.
		assertEquals("audi!", field.getText().toString());
		search("a - b");
		assertEquals("", field.getText().toString());
		search("   ");
		assertEquals(before, server.requests.size());
	}

	@Test
	public void listShowsErrorWhenBothCoreHostsFailThenTheModelsOnResume() throws Exception {
		startAppToMenu();
		// With both core hosts failing, ContentDownloader's single retry on the other host also
		// fails, so the failure callback runs and the error is shown.
		server.failingHosts.add("core.autogallery.example");
		server.failingHosts.add("core2.autogallery.example");
		openMenu(0);
		waitFor("the error message", () -> screenText().contains("Could not load the data"));
		// Shows that the second core host was tried after the first one failed.
		assertTrue(server.requests.toString().contains("core2.autogallery.example/latest64472.xml"));

		server.failingHosts.clear();
		// Pausing and then resuming makes the fragment load again, now that the hosts work.
		controller.pause().resume();
		waitFor("the models", () -> screenText().contains("BMW, 2017"));
	}
}
