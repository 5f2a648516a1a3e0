/*
 * Shows one car model's description in a WebView. setArticle, or restored instance state, supplies
 * make, model, year and picture count, and buildUrl forms the cache key and relative path from
 * them. On view creation it shows a loading page, then loadDescription tries the data store first
 * and downloads through ContentDownloader on a miss. ContentCallback caches and displays non-empty
 * content, and on failure ReloadListener re-reads the store with 0 minutes, showing an error page
 * if that read is empty too. Fetched text is decoded and stripped of bold links, then wrapped in a
 * fixed dark-theme HTML page.
 */
package com.evlenex.android.app;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.util.Locale;

import com.evlenex.android.R;

public class ModelDescFragment extends Fragment {
	// one week
	private int cacheMinutes = 1440 * 7;

	private WebView webView;
	protected String make;
	protected String model;
	protected int year;
	protected int pictureCount = 0; // appended to the URL fragment

	/**
	 * force is true only when called from ReloadListener after a failed download. It then prevents
	 * a second network try, so an empty read ends in the error page rather than a loop.
	 */
	private void loadDescription(boolean force) {
		String u = buildUrl();
		NCSApp app = NCSApp.getInstance();
		int minutes = force ? 0 : getCacheMinutes();
		String content = app.dataStore.read(u, minutes, app.getApplicationContext());
		if (content.length() > 0) {
			loadHtml(cleanHtml(NCSApp.getInstance().decodeString(content)));
			hideProgress();
		} else {
			if (!force) {
				loadFromNetwork(u);
			} else {
				showLoadError();
				hideProgress();
			}
		}
	}

	private String cleanHtml(String text) {
		// Each replaceAll is a regex pass, applied in order. Line breaks become spaces, and bold
		// link tags are dropped while their text stays: <strong><a href="x">Ford</a></strong>
		// becomes Ford, because the lazy .*? stops at the first >. Then each pair of spaces
		// becomes one, and spaces before commas and periods are removed.
		String c = text.replaceAll("\r", " ")
				.replaceAll("\n", " ")
				.replaceAll("<strong><a href(.*?)>", "")
				.replaceAll("</a></strong>", "")
				.replaceAll("<a href(.*?)><strong>", "")
				.replaceAll("</strong></a>", "")
				.replaceAll("  ", " ")
				.replaceAll(" ,", ",")
				.replaceAll(" \\.", ".");
		return c;
	}

	private void loadHtml(String html) {
		if (webView != null) {
			String baseUrl = null;
			String mimeType = "text/html";
			// Wraps the body in htmlHeader's styles and viewport tag; webView is null-checked
			// because the layout lookup may find none.
			webView.loadDataWithBaseURL(baseUrl, htmlHeader() + html + htmlFooter(), mimeType,
					"utf-8", null);
		}
	}

	private String htmlHeader() {
		return "<html>\r\n<head>\r\n<style type=\"text/css\">\r\nbody {\r\n-webkit-text-size-adjust: "
				+ "none;\r\nbackground-color: #000000;\r\ncolor: #FFFFFF;\r\nfont-family: Arial, He"
				+ "lvetica, sans-serif;\r\ntext-align: justify;\r\n}\r\na:link {\r\ncolor: #FFFFFF;"
				+ "\r\ntext-decoration: none;\r\n}\r\nh1 {\r\nfont-size: large;\r\nfont-weight: bol"
				+ "d;\r\n}\r\np {\r\nfont-size: normal;\r\n}\r\n.c {\r\ntext-align:center;\r\n}\r\nd"
				+ "iv.centered{\r\ndisplay:block;\r\nposition:absolute;\r\ntop:40%;\r\nbottom:60%;\r"
				+ "\nleft:0;\r\nright:0;\r\nmargin: auto;\r\n}\r\n</style>\r\n<meta name=\"viewport\""
				+ " content=\"width=device-width\">\r\n</head>\r\n<body>\r\n";
	}

	private String htmlFooter() {
		return "</body></html>";
	}

	private void showLoadError() {
		if (webView != null) {
			String baseUrl = null;
			String mimeType = "text/html";
			// Uses the same header, so the error message is centred by the div.centered and .c
			// rules and matches the article styling.
			webView.loadDataWithBaseURL(baseUrl, htmlHeader()
					+ "<div class=\"centered\"><p class=\"c\"><strong>Error! Failed to load article."
					+ "</strong></p></div>" + htmlFooter(), mimeType, "utf-8", null);
		}
	}

	private void showProgress() {
		FragmentActivity a = getActivity();
		if (a == null) return;
		if (!(a instanceof NCSMainActivity)) return;
		NCSMainActivity m = (NCSMainActivity) a;
		m.showLoadingView();
	}

	private void hideProgress() {
		FragmentActivity a = getActivity();
		if (a == null) return;
		if (!(a instanceof NCSMainActivity)) return;
		NCSMainActivity m = (NCSMainActivity) a;
		m.scheduleContent();
	}

	protected void setActivityTitle() {
		FragmentActivity a = getActivity();
		if (a == null) return;
		if (!(a instanceof NCSMainActivity)) return;
		NCSMainActivity m = (NCSMainActivity) a;
		m.setActionBarTitle(R.string.model_desc);
	}

	public class ContentCallback implements ContentDownloader.ContentValidator {
		@Override public boolean validate(String contentStr, String key) {
			boolean result = false;
			NCSApp app = NCSApp.getInstance();
			// Empty content returns false and is neither shown nor cached. Non-empty content is
			// cached raw under the downloader's key, so loadDescription decodes it again on every
			// read.
			if (contentStr.length() > 0) {
				loadHtml(cleanHtml(NCSApp.getInstance().decodeString(contentStr)));
				result = true;
				app.dataStore.write(key, contentStr, app.getApplicationContext());
				hideProgress();
			}
			return result;
		}
	}

	public class ReloadListener implements ContentDownloader.FailureCallback {
		@Override public void onFailure() {
			loadDescription(true);
		}
	}

	public void loadFromNetwork(String u) {
		showProgress();

		NCSApp app = NCSApp.getInstance();
		// showProgress runs first. hideProgress is reached either from ContentCallback on content
		// or from loadDescription after ReloadListener fires.
		ContentDownloader.fetchPrimary(app.getCoreUrl(), false, u, new ContentCallback(), new ReloadListener());
	}

	public void setArticle(String make, String model, int year, int pictureCount) {
		this.make = make;
		this.model = model;
		this.year = year;
		this.pictureCount = pictureCount;
	}

	protected int getCacheMinutes() {
		return cacheMinutes;
	}

	/**
	 * For make "BMW", year 2010, model "X5", 2 pictures: "bmw/2010-x5/desc64472.htm#2".
	 */
	protected String buildUrl() {
		return make.toLowerCase(Locale.US) + "/" + Integer.toString(year) + "-" +
				model.toLowerCase(Locale.US) + "/desc" + Integer.toString(64472) +
				".htm#" + pictureCount;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// State is restored only when both the make and model strings were saved; otherwise the
		// fields are left unchanged.
		if ((savedInstanceState != null) && (savedInstanceState.getString("maN") != null) &&
				(savedInstanceState.getString("moN") != null)) {
			make = savedInstanceState.getString("maN");
			model = savedInstanceState.getString("moN");
			year = savedInstanceState.getInt("yr");
			pictureCount = savedInstanceState.getInt("nt");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.ncs_desc, container, false);
		setActivityTitle();
		setHasOptionsMenu(true);

		webView = (WebView) view.findViewById(R.id.desc_web_view);
		if (webView != null) {

			// Disable JavaScript
			WebSettings webSettings = webView.getSettings();
			webSettings.setJavaScriptEnabled(false);

			String baseUrl = null;
			String mimeType = "text/html";
			webView.loadDataWithBaseURL(baseUrl, htmlHeader() + "<p class=\"c\">Loading...</p>" +
					htmlFooter(), mimeType, "utf-8", null);
		}

		loadDescription(false);

		return view;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case android.R.id.home:
				getActivity().onBackPressed();
				handled = true;
				break;
			default:
				handled = super.onOptionsItemSelected(item);
				break;
		}
		return handled;
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// These keys match the ones read in onCreate, so a recreated fragment rebuilds the same
		// URL.
		savedInstanceState.putString("maN", make);
		savedInstanceState.putString("moN", model);
		savedInstanceState.putInt("yr", year);
		savedInstanceState.putInt("nt", pictureCount);
	}
}
