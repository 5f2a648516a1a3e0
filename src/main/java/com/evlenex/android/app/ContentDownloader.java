package com.evlenex.android.app;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

/**
 * Fetches the server's text files: fetchPrimary from the core host that the config names,
 * fetchSecondary from the host that gives the config. The body goes to the validator; a failure or
 * a rejected body is tried once more on the other host, and then the failure callback runs.
 */
public class ContentDownloader {
	private static final AsyncHttpClient client = new AsyncHttpClient();

	public interface ContentValidator {
		boolean validate(String content, String key);
	}

	public interface FailureCallback {
		void onFailure();
	}

	public static void fetchPrimary(final String host, final boolean retry, final String path, final ContentValidator validator, final FailureCallback failure) {
		fetch(true, host, retry, path, validator, failure);
	}

	public static void fetchSecondary(final String host, final boolean retry, final String path, final ContentValidator validator, final FailureCallback failure) {
		fetch(false, host, retry, path, validator, failure);
	}

	private static void fetch(final boolean primary, final String host, final boolean retry, final String path, final ContentValidator validator, final FailureCallback failure) {
		final NCSApp app = NCSApp.getInstance();
		String url = NCSCustomObjects.protocol + host + "/" + path;
		// The "#" part only tells cache entries apart; it is not sent.
		if (url.indexOf('#') >= 0) {
			url = url.substring(0, url.indexOf('#'));
		}
		// The user agent is set on the shared client before each request.
		client.setUserAgent(app.getUserAgent());
		client.get(null, url, new Header[] {new BasicHeader("Referer", app.buildSiteUrl(url))}, null, new TextHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseBody) {
				// A null body is validated as "", so a validator never sees null. The key is the
				// path as given, with any "#" part kept.
				if (!validator.validate((responseBody == null) ? "" : responseBody, path)) {
					retryOrFail();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {
				retryOrFail();
			}

			private void retryOrFail() {
				if (retry) {
					failure.onFailure();
				} else {
					// retry is true on the last try. A first failure asks once more on the other
					// host, where toggleCoreUrl swaps core hosts and toggleActiveHost swaps config
					// hosts.
					fetch(primary, primary ? app.toggleCoreUrl(host) : app.toggleActiveHost(host), true, path, validator, failure);
				}
			}
		});
	}
}
