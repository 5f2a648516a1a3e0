package com.evlenex.android.app;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The server's text files kept under the app's files dir, one file a key, with a copy in memory
 * once read, written or prefetched. Ages are in minutes: a copy is used while it is not older than
 * the given age, and an age of 0 accepts a copy of any age.
 */
public class TextFileCache {
	private final Map<String, String> loaded = new ConcurrentHashMap<>();

	private static File getDir(final Context context) {
		return new File(context.getFilesDir(), "text");
	}

	private static File getFile(final String key, final Context context) {
		// Any key gives a fixed-length file name. The memory map is keyed by the same name, so
		// prefetch, which only sees file names, fills the entries that read looks up.
		return new File(getDir(context), NCSCustomObjects.md5Hex(key));
	}

	private static String readFile(final File file) throws IOException {
		final InputStream is = new FileInputStream(file);
		try {
			final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			final byte[] buffer = new byte[4096];
			int length;
			while ((length = is.read(buffer)) > 0) {
				bytes.write(buffer, 0, length);
			}
			return bytes.toString("UTF-8");
		} finally {
			is.close();
		}
	}

	public boolean isCached(final String key, final int maxAgeMinutes, final Context context) {
		final File file = getFile(key, context);
		// The long 60000L keeps the product from overflowing int. An age of 30 is 1,800,000 ms.
		return file.exists() && ((maxAgeMinutes == 0) || (System.currentTimeMillis() - file.lastModified() <= maxAgeMinutes * 60000L));
	}

	/**
	 * Gives "" when nothing is cached within the age.
	 */
	public String read(final String key, final int maxAgeMinutes, final Context context) {
		if (!isCached(key, maxAgeMinutes, context)) {
			return "";
		}
		final File file = getFile(key, context);
		// The age check runs first, so an outdated memory copy is never returned.
		String text = loaded.get(file.getName());
		if (text == null) {
			try {
				text = readFile(file);
				loaded.put(file.getName(), text);
			} catch (IOException e) {
				// An unreadable file reads as a miss and is not kept in memory, so the next read
				// tries the disk again.
				text = "";
			}
		}
		return text;
	}

	public boolean write(final String key, final String content, final Context context) {
		final File file = getFile(key, context);
		try {
			getDir(context).mkdirs();
			final OutputStream os = new FileOutputStream(file);
			try {
				os.write(content.getBytes("UTF-8"));
			} finally {
				os.close();
			}
			loaded.put(file.getName(), content);
			return true;
		} catch (IOException e) {
			// A failed write leaves neither a partial file nor an old memory copy behind.
			file.delete();
			loaded.remove(file.getName());
			return false;
		}
	}

	/**
	 * Reads every stored file into memory, so that later reads need no disk access.
	 */
	public void prefetch() {
		final File[] files = getDir(NCSApp.getInstance()).listFiles();
		if (files != null) {
			for (File file : files) {
				try {
					loaded.put(file.getName(), readFile(file));
				} catch (IOException ignored) {
				}
			}
		}
	}

	public void clear() {
		loaded.clear();
		final File[] files = getDir(NCSApp.getInstance()).listFiles();
		if (files != null) {
			for (File file : files) {
				file.delete();
			}
		}
	}
}
