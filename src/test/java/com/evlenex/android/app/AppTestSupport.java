/*
 * Base class for the app's Robolectric tests. Before each test it resets NCSApp's static flags
 * and, unless a subclass turns it off through serverNeeded, starts StandInServer, which is stopped
 * afterwards. Tests start the activity with startApp or startAppToMenu, drive it with tapItem and
 * openMenu, and poll with waitFor, reading the screen through screenText and the shown fragment
 * through current. setStatic and field reach private fields by reflection.
 */
package com.evlenex.android.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.evlenex.android.R;
import com.evlenex.standin.StandInServer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the stand-in server and the app as a user would, and waits on the main looper for what
 * the app shows.
 */
public abstract class AppTestSupport {
	protected StandInServer server;
	protected ActivityController<NCSMainActivity> controller;
	protected NCSMainActivity activity;

	/**
	 * NoNetworkTest returns false here and starts the server itself partway through its test.
	 */
	protected boolean serverNeeded() {
		return true;
	}

	@Before
	public void resetApp() throws Exception {
		// Robolectric makes a new Application for each test, but the app's statics stay.
		setStatic(NCSApp.class, "initialized", false);
		// A force-refresh flag set by one test would otherwise carry over into the next.
		setStatic(NCSApp.class, "forceRefresh", false);
		if (serverNeeded()) {
			server = StandInServer.start();
		}
	}

	@After
	public void stopServer() {
		// Null when serverNeeded returned false and the test started no server.
		if (server != null) {
			server.stop();
		}
	}

	static void setStatic(Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		// setAccessible allows private fields to be written, and passing a null owner to set works
		// only for static fields.
		field.setAccessible(true);
		field.set(null, value);
	}

	@SuppressWarnings("unchecked")
	static <T> T field(Object owner, Class<?> type, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return (T) field.get(owner);
	}

	/** Runs the main looper, its clock included, until the condition holds. */
	public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		// The 20 s limit is measured in wall-clock time. Each pass advances the looper's clock by
		// 100 ms and then sleeps 20 ms, so that work on background threads can post its results.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(20);
		}
	}

	protected NCSMainActivity startApp() throws Exception {
		// setup takes the activity through create, start and resume.
		controller = Robolectric.buildActivity(NCSMainActivity.class).setup();
		activity = controller.get();
		return activity;
	}

	protected void startAppToMenu() throws Exception {
		startApp();
		// Also waiting for the Favorites text, not just the fragment, ensures the menu entries are
		// drawn.
		waitFor("the menu", () -> current() instanceof MenuFragment && screenText().contains("Favorites"));
	}

	protected Fragment current() {
		// R.id.empty is the container the app's fragments replace each other in.
		return activity.getSupportFragmentManager().findFragmentById(R.id.empty);
	}

	/** Every visible text on the screen, one a line. */
	protected String screenText() {
		StringBuilder sb = new StringBuilder();
		collect(activity.getWindow().getDecorView(), sb);
		return sb.toString();
	}

	private static void collect(View view, StringBuilder sb) {
		// Hidden subtrees are skipped, so text in invisible views is never counted; empty texts
		// are skipped as well.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			sb.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), sb);
			}
		}
	}

	/** Lays the grid out and taps its item at the position. */
	protected static void tapItem(AdapterView<?> grid, int position) {
		// A detached AdapterView has no size, so it is measured and laid out at 1280×720 before
		// the click. The clicked view is built fresh from the adapter, and the position also
		// serves as the id.
		grid.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY));
		grid.layout(0, 0, 1280, 720);
		grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
	}

	protected void openMenu(int index) throws Exception {
		tapItem((AdapterView<?>) activity.findViewById(R.id.mm_grid), index);
		// Runs what the tap posted, such as the fragment transaction.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
