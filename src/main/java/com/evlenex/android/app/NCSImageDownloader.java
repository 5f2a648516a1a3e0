package com.evlenex.android.app;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Image downloader that sends the user agent and a referer with each request,
 * follows redirects and retries on the other host when a download fails.
 */
public class NCSImageDownloader extends com.nostra13.universalimageloader.core.download.BaseImageDownloader {

	private NCSApp app;
	private String userAgent;

	private int serverIndex = 0;

	/**
	 * Create a downloader for one of the image servers
	 * 
	 * @param serverIndex
	 *            server index, 0 for thumbnails, any other value for full-size
	 *            images
	 */
	public NCSImageDownloader(Context context, int serverIndex, NCSApp application) {
		super(context);
		this.serverIndex = serverIndex;
		app = application;
		userAgent = app.getUserAgent();
	}

	/**
	 * Open the connection with the user agent and referer headers set.
	 */
	@Override
	protected HttpURLConnection createConnection(String imageUri, Object extra) throws IOException {

		URL url = new URL(imageUri);

		// Drop the fragment part of the url
		url = new URL(url.getProtocol(), url.getHost(), url.getPort(), url.getFile());
		imageUri = url.toString();

		HttpURLConnection conn = super.createConnection(imageUri, extra);
		
		conn.addRequestProperty("User-Agent", userAgent);
		// The referer is built from the URL without its "#" part.
		conn.addRequestProperty("Referer", app.buildSiteUrl(imageUri));
		
		return conn;
	}

	/**
	 * On a retry request use the other host, else download and retry on
	 * failure
	 */
	@Override
	protected InputStream getStreamFromNetwork(String imageUri, Object extra) throws IOException {
		InputStream inputStream = null;
		// The "RETRY" marker means this call is the second attempt. It swaps the host and is not
		// retried again, so a failure here reaches the caller.
		if (extra instanceof String && extra.equals("RETRY")) {
			// Swap the host and try again
			URL oldUrl = new URL(imageUri);
			URL newUrl;
			if (serverIndex == 0) {
				newUrl = new URL(oldUrl.getProtocol(),
						NCSApp.getInstance().toggleThumbUrl(oldUrl.getHost()), oldUrl.getPort(), oldUrl.getFile());
			} else {
				newUrl = new URL(oldUrl.getProtocol(),
						NCSApp.getInstance().toggleHdUrl(oldUrl.getHost()), oldUrl.getPort(), oldUrl.getFile());
			}
			// A null extra is passed, so this inner call never matches the retry branch.
			inputStream = super.getStreamFromNetwork(newUrl.toString(), null);

		} else {
			try {
				HttpURLConnection conn = createConnection(imageUri, extra);

				int redirectCount = 0;
				// At most 5 redirects are followed, each through createConnection() so the headers
				// are added again.
				while (conn.getResponseCode() / 100 == 3 && redirectCount < 5) {
					String redirectedUrl = conn.getHeaderField("Location");
					conn = createConnection(redirectedUrl, extra);
					redirectCount++;
				}

				try {
					inputStream = conn.getInputStream();
				} catch (IOException e) {
					com.nostra13.universalimageloader.utils.IoUtils.readAndCloseStream(conn.getErrorStream());
					throw e;
				}
				if (!shouldBeProcessed(conn)) {
					com.nostra13.universalimageloader.utils.IoUtils.closeSilently(inputStream);
					throw new IOException("Image request failed with response code " + conn.getResponseCode());
				}

				inputStream = new com.nostra13.universalimageloader.core.assist.ContentLengthInputStream(
						new BufferedInputStream(inputStream, 32768), conn.getContentLength());

			} catch (IOException e) {
				// Any IOException in the first attempt, including a bad status code, leads to
				// exactly one retry on the other host.
				inputStream = getStreamFromNetwork(imageUri, "RETRY");
			}

		}

		return inputStream;

	}

}
