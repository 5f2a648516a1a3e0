// The start command (README): starts the stand-in server, then the app's launcher activity under
// Robolectric, the host here; prints what the screen shows and saves it as a PNG under target/.
// Settings: -Dstandin.fail=host,host  -Dstandin.msg=text  -Dstandin.sticky=1  -Dstandin.update=1
// -Dopen=Latest|Browse|Favorites|Search (a menu entry to tap, then its first item with -Ditem=1),
// or About (the options menu's item); -Dquery=text is typed into Search's field and searched.
// What a tap asks the host to open (a device would open the browser there) is printed as "opened:".
package com.evlenex.standin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.TextView;

import com.evlenex.android.R;
import com.evlenex.android.app.NCSMainActivity;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class StartApp {
	private NCSMainActivity activity;

	@Test
	public void start() throws Exception {
		StandInServer server = StandInServer.start();
		try {
			for (String host : System.getProperty("standin.fail", "").split(",")) {
				if (!host.isEmpty()) {
					server.failingHosts.add(host);
				}
			}
			server.messageText = System.getProperty("standin.msg");
			server.messageSticky = "1".equals(System.getProperty("standin.sticky"));
			server.messageUpdate = Integer.parseInt(System.getProperty("standin.update", "0"));
			activity = Robolectric.buildActivity(NCSMainActivity.class).setup().get();
			run(3000);
			show("start");
			String open = System.getProperty("open", "");
			String[] entries = {"Latest", "Browse", "Favorites", "Search", "About"};
			for (int i = 0; i < entries.length; i++) {
				if (entries[i].equalsIgnoreCase(open)) {
					if (i < 4) {
						tap((AbsListView) activity.findViewById(R.id.mm_grid), i);
					} else {
						shadowOf(activity).clickMenuItem(R.id.action_about);
						run(3000);
					}
					show(entries[i]);
					TextView field = (TextView) activity.findViewById(R.id.search_txt);
					if (System.getProperty("query") != null && field != null) {
						field.setText(System.getProperty("query"));
						activity.findViewById(R.id.search_btn).performClick();
						run(3000);
						show(entries[i] + "-query");
					}
					if (System.getProperty("item") != null && activity.findViewById(R.id.ncs_grid) != null) {
						tap((AbsListView) activity.findViewById(R.id.ncs_grid), Integer.parseInt(System.getProperty("item")) - 1);
						show(entries[i] + "-item");
					}
				}
			}
			System.out.println("== requests to the stand-in server ==");
			for (String request : server.requests) {
				System.out.println(request);
			}
		} finally {
			server.stop();
		}
	}

	/** Taps an entry as a finger would: a disabled one (a message row) takes no tap. */
	private void tap(AbsListView grid, int position) throws Exception {
		if (grid.getAdapter().isEnabled(position)) {
			grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
		}
		run(3000);
	}

	/** Runs the main looper for about that many milliseconds of real and app time. */
	private static void run(int millis) throws Exception {
		for (int i = 0; i < millis / 100; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(100);
		}
	}

	private void show(String name) throws Exception {
		View root = activity.getWindow().getDecorView();
		StringBuilder sb = new StringBuilder();
		collect(root, sb);
		String title = String.valueOf(activity.getActionBar() != null && activity.getActionBar().isShowing() ? activity.getActionBar().getTitle() : "");
		System.out.println("== screen: " + name + " (action bar: " + title + ") ==\n" + sb);
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		String file = "target/screen-" + name.toLowerCase() + ".png";
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("(saved " + file + ")");
		Intent opened = shadowOf(activity).getNextStartedActivity();
		if (opened != null) {
			System.out.println("opened: " + opened.getAction() + " " + opened.getDataString());
		}
	}

	private static void collect(View view, StringBuilder sb) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			sb.append("  ").append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof WebView && shadowOf((WebView) view).getLastLoadedUrl() != null) {
			sb.append("  [web page ").append(shadowOf((WebView) view).getLastLoadedUrl()).append("]\n");
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), sb);
			}
		}
	}
}
