/*
 * Builds disk-cache file names by passing a URL's path and fragment, joined by "#", to md5Hex;
 * unparsable URIs all return "Error".
 */
package com.evlenex.android.app;

import java.net.URL;

public class ImageKeyGenerator implements com.nostra13.universalimageloader.cache.disc.naming.FileNameGenerator {
	@Override public String generate(String imageUri) {
		try {
			URL u = new URL(imageUri);
			return NCSCustomObjects.md5Hex(u.getPath() + "#" + u.getRef());
		} catch (Exception err) {
		}
		return "Error";
	}
}
