/*
 * Checks three rules with Robolectric and no server: the text store's reads by age, the parsing of
 * the config XML, and the zoom and pan limits of the picture view as the pager sees them. The
 * store test writes through the app's shared store, backdates the stored file and reads it with
 * different maximum ages. The config test fills one template in two ways, and the zoom test gives
 * the view its size by hand.
 */
package com.evlenex.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules that the screens rest on: the text store's ages, the config, zoom and panning. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest extends AppTestSupport {
	/**
	 * None of these tests talks to a server.
	 */
	@Override
	protected boolean serverNeeded() {
		return false;
	}

	@Test
	public void textStoreKeepsCopiesByAgeAndClearsThem() throws Exception {
		NCSApp app = NCSApp.getInstance();
		TextFileCache store = app.dataStore;
		assertTrue(store.write("makes64472.xml", "<makes/>", app));
		File file = new File(app.getFilesDir(), "text/" + NCSCustomObjects.md5Hex("makes64472.xml"));
		// Backdates the file by 90 minutes, so it is older than a limit of 60 but younger than one
		// of 120.
		file.setLastModified(System.currentTimeMillis() - 90 * 60000L);
		assertEquals("", store.read("makes64472.xml", 60, app));
		assertFalse(store.isCached("makes64472.xml", 60, app));
		assertEquals("<makes/>", store.read("makes64472.xml", 120, app));
		// A maximum age of 0 is taken as no limit, so the 90-minute-old text is still returned.
		assertEquals("<makes/>", store.read("makes64472.xml", 0, app));
		// A name that was never written reads as the empty string, not null.
		assertEquals("", store.read("latest64472.xml", 0, app));

		// Prefetch reads what another run wrote into memory: a later read needs the file no more.
		TextFileCache later = new TextFileCache();
		later.prefetch();
		assertTrue(file.delete() && file.createNewFile());
		assertEquals("<makes/>", later.read("makes64472.xml", 0, app));
		// After clear() the name no longer counts as cached, even with no age limit.
		later.clear();
		assertFalse(later.isCached("makes64472.xml", 0, app));
	}

	/**
	 * The %s is where a test adds the hd element and the message; without hd the config is
	 * incomplete.
	 */
	private static final String CONFIG = "<conf><srv core=\"c\" thumbs=\"t\" hd=\"h\"/><backup core=\"c2\" thumbs=\"t2\" hd=\"h2\"/>"
			+ "<thumb width=\"160\" height=\"120\" id=\"t1\"/>%s</conf>";

	@Test
	public void configIsCompleteOnlyWithEveryHostSizeAndId() throws Exception {
		NCSApp app = NCSApp.getInstance();
		assertFalse(app.parseConfig(String.format(CONFIG, "")));
		// A thumbScale of 2 doubles the thumb size, so 160 by 120 in the XML comes out as 320 by
		// 240.
		app.thumbScale = 2;
		assertTrue(app.parseConfig(String.format(CONFIG, "<hd width=\"1024\" height=\"768\" id=\"h1\"/><msg text=\"Hi\" d=\"1\" u=\"2\"/>")));
		assertEquals(Integer.valueOf(320), app.serverConfig.thumbWidth);
		assertEquals(Integer.valueOf(240), app.serverConfig.thumbHeight);
		// d="1" sets the sticky flag, and u gives the update code, 2 here.
		assertTrue(app.hasMessage && app.messageSticky);
		assertEquals(2, app.messageUpdateCode);
	}

	@Test
	public void zoomStaysWithinLimitsAndPanningWithinEdges() {
		TouchImageView view = new TouchImageView(RuntimeEnvironment.getApplication());
		// Measure and layout are called by hand to give the view a 200 by 100 size, since it has
		// no parent.
		view.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 200, 100);
		view.setMaxZoom(2f);
		// A request above the maximum of 2 must still leave the view zoomed.
		view.zoomTo(5f, 0f, 0f);
		assertTrue(view.isZoomed());
		// At the left edge it can only show more on the right.
		assertFalse(view.canPanHorizontally(-1));
		assertTrue(view.canPanHorizontally(1));
		view.panBy(-1000f, 0f);
		assertTrue(view.canPanHorizontally(-1));
		assertFalse(view.canPanHorizontally(1));

		// After the pan, the view sits at its right edge.
		ExtendedViewPager pager = new ExtendedViewPager(RuntimeEnvironment.getApplication());
		// A finger moving right (dx > 0) pages only once the picture shows its left edge.
		assertTrue(pager.canScroll(view, false, 10, 5, 5));
		view.resetZoom();
		assertFalse(view.isZoomed());
		assertFalse(pager.canScroll(view, false, 10, 5, 5));
		// A scale below 1 does not count as zoomed.
		view.zoomTo(0.5f, 0f, 0f);
		assertFalse(view.isZoomed());
	}
}
