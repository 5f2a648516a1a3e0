/*
 * Shows the about screen: a WebView loading the bundled license page with JavaScript off, and a
 * button that clears the app's image and data caches. Tapping the button disables it and starts
 * ClearCacheTask. That task's background step empties the picture and thumbnail disk caches, the
 * thumbnail memory cache and the data store, then re-enables the button on the UI thread. The
 * action bar title and the home button go through the hosting NCSMainActivity.
 */
package com.evlenex.android.app;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;

import com.evlenex.android.R;

public class AboutFragment extends Fragment {
	private Button clearCacheButton;

	/**
	 * doInBackground runs clearCaches off the UI thread and onPostExecute runs enableClearButton
	 * on it; the Boolean result is always true and is ignored when the button is re-enabled.
	 */
	private class ClearCacheTask extends AsyncTask<Void, Void, Boolean> {
		protected Boolean clearCaches(Void... params) {
			NCSApp app = NCSApp.getInstance();
			app.picLoader.clearDiskCache();
			app.thumbLoader.clearDiskCache();

			// Runs after clearDiskCache on both loaders, so the order of these calls is kept as is.
			app.thumbLoader.clearMemoryCache();
			app.dataStore.clear();

			return true;
		}

		protected void enableClearButton(Boolean result) {
			// The button is looked up in onCreateView and may be absent from the layout, in which
			// case there is nothing to re-enable.
			if (clearCacheButton != null) {
				clearCacheButton.setEnabled(true);
			}
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			return clearCaches(params);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			enableClearButton(result);
		}
	}

	private void clearCache() {
		// The button is disabled here and re-enabled only in onPostExecute, so a second tap can't
		// start another task while one is still running.
		clearCacheButton.setEnabled(false);
		new ClearCacheTask().execute();
	}

	protected void setActivityTitle() {
		FragmentActivity a = getActivity();
		if (a == null) return;
		if (!(a instanceof NCSMainActivity)) return;
		NCSMainActivity m = (NCSMainActivity) a;
		m.setActionBarTitle(R.string.about);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.ncs_about, container, false);
		setActivityTitle();
		setHasOptionsMenu(true);

		WebView webView = (WebView) view.findViewById(R.id.about_web_view);

		// Disable JavaScript
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(false);

		webView.loadUrl("file:///android_asset/license.htm");

		clearCacheButton = (Button) view.findViewById(R.id.clear_cache_btn);
		if (clearCacheButton != null) {
			clearCacheButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					clearCache();
				}
			});
		}

		return view;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case android.R.id.home:
			// The home (up) button behaves like Back.
			getActivity().onBackPressed();
			handled = true;
			break;
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;
	}
}
