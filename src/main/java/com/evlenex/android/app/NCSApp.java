/*
 * Keeps the process-wide state of an image gallery client. That state covers which server hosts to
 * use and when to fail over, three separately configured image loaders with disk caches, a
 * favorites list mirrored to SharedPreferences, and several preference-backed counters. onCreate
 * only records the instance; the first getInstance call runs initialize, which reads the package
 * version, loads favorites, sizes the image caches and builds the character table that
 * decodeString uses, so getInstance must not run before onCreate. parseConfig decodes an encoded
 * XML string and fills ServerConfig, after which the get*Url methods lazily pick the primary hosts
 * and the toggle*Url methods switch to backups when a caller reports a failing one. Adding or
 * removing a favorite also copies or deletes its images in the favorites cache, keyed by the URLs
 * that buildThumbUrl and buildHdUrl produce.
 */
package com.evlenex.android.app;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;

import com.evlenex.android.app.NCSCustomObjects.NCSFavObject;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Random;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import com.evlenex.android.R;

/**
 * Static fields live as long as the process and are shared by every caller of getInstance;
 * instance fields are filled by initialize and by the methods that parse config and measure the
 * screen.
 */
public class NCSApp extends Application {
	/**
	 * Set in onCreate and read by getInstance, so it is usable only after onCreate has run.
	 */
	private static NCSApp instance;
	/**
	 * Parallel to menuIcons: index i of each array describes the same menu entry, so entries must
	 * be added, removed or reordered in both together.
	 */
	public final static int[] menuTitles = {R.string.latest, R.string.browse, R.string.fav, R.string.search};
	public final static int[] menuIcons = {R.drawable.mm_latest, R.drawable.mm_browse, R.drawable.mm_fav, R.drawable.mm_search};
	/**
	 * Becomes true only as the last step of initialize, so any getInstance call that arrives
	 * before then runs initialize.
	 */
	private static boolean initialized = false;
	/**
	 * Only written and read through setForceRefresh and isForceRefresh; being static, the flag is
	 * shared by every caller in the process.
	 */
	private static boolean forceRefresh = false;
	/**
	 * getActiveHost starts from this host and toggleActiveHost swaps between it and secondaryHost.
	 */
	private static String primaryHost = "ios.autogallery.example";
	private static String secondaryHost = "ios2.autogallery.example";
	// Substitution key (placeholder): 93 entries, CR, LF, then the codes for 0x20..0x7A
	private static final byte[] charCodes = new byte[93];
	/**
	 * Fallback reported by getVersionName and used in the user agent when the package manager
	 * lookup in initialize fails or yields an empty name.
	 */
	private static String versionName = "G.0.1";
	private ArrayList<NCSFavObject> favorites;
	private String coreUrl;
	private String thumbUrl;
	private String hdUrl;
	/**
	 * Maps each char code 0..255 to its decoded char; filled by initDecodeTable and read by
	 * decodeString, so decodeString needs initialize to have run.
	 */
	private char[] decodeTable;
	public ServerConfig serverConfig;
	public ImageLoader thumbLoader;
	public ImageLoader picLoader;
	public ImageLoader favLoader;
	private String userAgent;
	/**
	 * Null until getActiveHost first assigns primaryHost.
	 */
	private String activeHost;
	/**
	 * Cached result of isLowEndDevice: -1 not computed yet, 0 no, 1 yes.
	 */
	private int lowEndMode = -1;
	public TextFileCache dataStore;
	/**
	 * Either 1 or 2 once initDensity has run; parseConfig multiplies the default thumbnail size by
	 * it.
	 */
	public float thumbScale = 1;
	public float density = 1;
	/**
	 * updateScreenSize stores the longer side here and the shorter in screenHeight, whatever the
	 * orientation; 0 means not measured yet, which getAspectMode treats as unknown.
	 */
	public int screenWidth = 0;
	public int screenHeight = 0;
	/**
	 * The message fields are only set by parseConfig from a msg element; nothing here resets them,
	 * so values from an earlier parse remain.
	 */
	public boolean hasMessage = false;
	public boolean messageSticky = false;
	public int messageUpdateCode = 0;
	public String messageText = "";

	/**
	 * Sizes are added in bytes and then cut to whole MB. For example, 3,500,000 bytes gives 3. A
	 * subdirectory adds its own whole MB. A path that does not exist gives 0.
	 */
	private static int directorySizeMb(final File path) {
		// Bytes are summed in a long, so directories above 2 GB do not overflow before the final
		// division.
		long size = 0;
		if (path.exists()) {
			File[] files = path.listFiles();
			int i = 0;
			while (i < files.length) {
				if (files[i].isDirectory()) {
					// A subdirectory comes back as whole MB and is converted to bytes again, so
					// its part below 1 MB is lost: two subdirectories of 900,000 bytes each add 0.
					size += directorySizeMb(files[i]) * 1024L * 1024;
				} else {
					size += files[i].length();
				}
				i++;
			}
			size = size / (1024 * 1024);
		}
		return (int) size;
	}

	public static void setForceRefresh(final boolean forceRefresh) {
		NCSApp.forceRefresh = forceRefresh;
	}

	public static boolean isForceRefresh() {
		return forceRefresh;
	}

	/**
	 * Rewrites region suffixes only when the name ends with Version, though each replace acts
	 * anywhere in the string; underscore and hyphen spellings are both handled. For example,
	 * Model_US_Version becomes Model_*US*, while Model_US_Edition is left unchanged.
	 */
	private String normalizeModelName(String modelName) {
		if (modelName.endsWith("Version")) {
			modelName = modelName.replace("US_Version", "*US*").replace("UK_Version", "*UK*").replace("EU_Version", "*EU*").replace("CN_Version", "*CN*")
					.replace("US-Version", "*US*").replace("UK-Version", "*UK*").replace("EU-Version", "*EU*").replace("CN-Version", "*CN*");
		}
		return modelName;
	}

	/**
	 * Runs the one-time initialize lazily on first use, so onCreate must already have stored
	 * instance.
	 */
	public static NCSApp getInstance() {
		if (!initialized) {
			instance.initialize();
		}
		return instance;
	}

	/**
	 * Order matters: versionName is settled before the user agent and resetOnVersionChange read
	 * it, and the favorites list exists before loadFavorites fills it. serverConfig exists before
	 * anything reads its hosts, and the decode table is built before parseConfig can call
	 * decodeString.
	 */
	private void initialize() {
		String vName = "";
		try {
			// Any lookup failure leaves vName empty, so the static default version is kept.
			vName = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
		} catch (Exception e) {
		}
		if (vName.length() > 0) {
			versionName = vName;
		}
		// For example, an abbreviation of XY and version 1.2 give XY/1.2.
		userAgent = getString(R.string.abbreviation) + '/' + versionName;
		favorites = new ArrayList<>();
		loadFavorites();
		serverConfig = new ServerConfig();
		dataStore = new TextFileCache();
		// thumbScale must be set here before parseConfig scales the default thumbnail size.
		initDensity();
		initImageLoaders(getApplicationContext());
		initDecodeTable();
		resetOnVersionChange();
		initialized = true;
	}

	/**
	 * Starts from an identity table, so every code not named in charCodes decodes to itself; then
	 * each charCodes entry is pointed at the character it stands for.
	 */
	private void initDecodeTable() {
		final char[] table = new char[256];
		int i;
		for (i = 0; i < 256; i++) {
			table[i] = (char) i;
		}
		table[charCodes[0]] = (char) 0x0D;
		table[charCodes[1]] = (char) 0x0A;
		// i - 30 places 0x20 (32) at index 2 and 0x7A (122) at index 92, so indices 2..92 plus CR
		// and LF at 0 and 1 use all 93 entries. If two entries hold the same code, the later
		// assignment wins.
		for (i = 0x20; i <= 0x7A; i++) {
			table[charCodes[i - 30]] = (char) i;
		}
		decodeTable = table;
	}

	/**
	 * Tests for the extra-large size class or above, not the large class.
	 */
	private boolean isLargeScreen() {
		return (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
	}

	/**
	 * Linear search using NCSFavObject.equals; returns the first match or -1, which addFavorite
	 * uses to reject duplicates.
	 */
	public int indexOfFavorite(final NCSFavObject fav) {
		int rv = -1;
		for (int i = 0; i < favorites.size(); i++) {
			if (favorites.get(i).equals(fav)) {
				rv = i;
				break;
			}
		}
		return rv;
	}

	/**
	 * Switches only when the reported host is the current one, so several callers reporting the
	 * same failure switch it once, and a late report about an abandoned host leaves the new choice
	 * alone. activeHost must already be set by getActiveHost.
	 */
	public String toggleActiveHost(final String failingHost)
	{
		if (activeHost.equals(failingHost)) {
			if (activeHost.equals(primaryHost)) {
				activeHost = secondaryHost;
			} else {
				activeHost = primaryHost;
			}
		}
		return activeHost;
	}

	/**
	 * The model is normalized first, then a few make-specific rules drop the make from the title
	 * when the model prefix and year match. The first prefix rule matches only 2013 and 2014; the
	 * others match from a starting year on. Otherwise make A, model B and 2015 give the unescaped
	 * A, a space, the unescaped B and (2015).
	 */
	public String formatCarTitle(final String carMake, String carModel, final int modelYear)
	{
		carModel = normalizeModelName(carModel);
		if (carMake.equals("Dodge")) {
			if (carModel.startsWith("SRT_Viper")) {
				if ((modelYear == 2013) || (modelYear == 2014)) {
					return NCSCustomObjects.unescapeUnderscores(carModel) + " (" + String.valueOf(modelYear) + ")";
				}
			} else if (carModel.startsWith("Ram") && (modelYear >= 2010)) {
				return NCSCustomObjects.unescapeUnderscores(carModel) + " (" + String.valueOf(modelYear) + ")";
			}
		} else if (carMake.equals("Renault")) {
			if (carModel.startsWith("Alpine") && (modelYear >= 2015)) {
				return NCSCustomObjects.unescapeUnderscores(carModel) + " (" + String.valueOf(modelYear) + ")";
			}
		} else if (carMake.equals("Citroen")) {
			if (carModel.startsWith("DS") && (modelYear >= 2016)) {
				return NCSCustomObjects.unescapeUnderscores(carModel) + " (" + String.valueOf(modelYear) + ")";
			}
		}
		return NCSCustomObjects.unescapeUnderscores(carMake) + " " + NCSCustomObjects.unescapeUnderscores(carModel) + " (" + String.valueOf(modelYear) + ")";
	}

	/**
	 * position is written as at least two lowercase hex digits: 3 gives 03, 10 gives 0a and 256
	 * gives 100.
	 */
	public String buildWallpaperUrl(final String carMake, final String carModel, final int modelYear, final int position)
	{
		return "https://www.autogallery.example/" + carMake.toLowerCase(Locale.US) + "/" + String.valueOf(modelYear) + "-" + carModel.toLowerCase(Locale.US) + "/1024x768/wallpaper_"
				+ String.format("%02x", position) + ".htm?ref=and";
	}

	/**
	 * Measures the full physical display and stores it landscape-oriented, unlike getScreenWidth
	 * and getScreenHeight, which follow the current orientation and the DisplayMetrics size.
	 */
	public void updateScreenSize(final Activity activity)
	{
		Display display = activity.getWindowManager().getDefaultDisplay();
		DisplayMetrics dMs = new DisplayMetrics();
		display.getMetrics(dMs);
		int width = dMs.widthPixels;
		int height = dMs.heightPixels;
		// On API 14 to 16 the raw size is read by reflection; if a method is missing or the call
		// throws, the DisplayMetrics values stay.
		if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) && (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)) {
			try {
				width = (Integer) Display.class.getMethod("getRawWidth").invoke(display);
				height = (Integer) Display.class.getMethod("getRawHeight").invoke(display);
			} catch (Exception ignored) {
			}
		}
		// From API 17 getRealSize replaces both values; a failure again keeps the earlier ones.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			try {
				Point realSize = new Point();
				Display.class.getMethod("getRealSize", Point.class).invoke(display, realSize);
				width = realSize.x;
				height = realSize.y;
			} catch (Exception ignored) {
			}
		}
		// For example, 1080 by 1920 in portrait stores screenWidth 1920 and screenHeight 1080.
		if (width > height) {
			screenWidth = width;
			screenHeight = height;
		} else {
			screenHeight = width;
			screenWidth = height;
		}
	}

	/**
	 * Sizes the thumbnail and picture disk caches from free space, then builds three loaders:
	 * thumbnails with one thread, pictures with two, and favorites with an unlimited cache. An LRU
	 * cache that cannot be opened falls back to a configuration without an explicit disk cache
	 * object.
	 */
	public void initImageLoaders(final Context context)
	{
		ImageLoaderConfiguration dlCfg;
		final ImageLoaderConfiguration dlFvConfig;
		final String thumbsPath = getFilesDir() + "/thumbs";
		final String picsPath = getFilesDir() + "/pics";
		final String favPath = getFilesDir() + "/fav";
		// Space already used by the pics and thumbs caches is added back, so data the caches
		// already hold counts as available to them.
		int dataSizeMb = directorySizeMb(new File(picsPath));
		int cacheSizeMb = 20;
		File thumbsFile = new File(thumbsPath);
		dataSizeMb = dataSizeMb + directorySizeMb(thumbsFile);
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
			// Usable space on the thumbs partition in MB plus that data; on API 8 and below the 20
			// MB start value is used instead.
			cacheSizeMb = Math.round(thumbsFile.getUsableSpace() / (1024 * 1024)) + dataSizeMb;
		}
		// Space available before it is mapped to a cache size
		final int availableMb = cacheSizeMb;
		// For example, 5,030 MB maps to 100, 150 to 25, 80 to 15 and 50 to 12.
		if (cacheSizeMb > 1000) {
			cacheSizeMb = 100;
		} else if (cacheSizeMb > 200) {
			cacheSizeMb = 50;
		} else if (cacheSizeMb > 100) {
			cacheSizeMb = 25;
		} else if (cacheSizeMb > 60) {
			cacheSizeMb = 15;
		} else {
			// For example, 7 / 4 gives 1.
			cacheSizeMb = cacheSizeMb / 4;
		}
		// Below 4 MB the quarter rounds down to 0, so at least 1 MB is kept.
		if (cacheSizeMb == 0) {
			cacheSizeMb = 1;
		}
		try {
			dlCfg = new ImageLoaderConfiguration.Builder(context)
					.threadPoolSize(1)
					.threadPriority(3)
					.denyCacheImageMultipleSizesInMemory()
					.diskCache(new com.nostra13.universalimageloader.cache.disc.impl.ext.LruDiskCache(thumbsFile, new ImageKeyGenerator(), cacheSizeMb * 1024 * 1024))
					.tasksProcessingOrder(QueueProcessingType.FIFO)
					.imageDownloader(new NCSImageDownloader(context, 0, this)).build();
		} catch (IOException ignored) {
			dlCfg = new ImageLoaderConfiguration.Builder(context)
					.threadPoolSize(1)
					.threadPriority(3)
					.denyCacheImageMultipleSizesInMemory()
					.diskCache(null)
					.diskCacheFileNameGenerator(new ImageKeyGenerator())
					.tasksProcessingOrder(QueueProcessingType.FIFO)
					.imageDownloader(new NCSImageDownloader(context, 0, this)).build();
		}
		// ImageLoader's constructor is protected and its getInstance returns one shared loader, so
		// an anonymous subclass gives each loader its own configuration.
		thumbLoader = new ImageLoader() {};
		thumbLoader.init(dlCfg);
		// The picture cache reuses the thumbnail size unless more than 1000 MB was available, when
		// it gets 200 MB instead of 100.
		if (availableMb > 1000) {
			cacheSizeMb = 200;
		}
		try {
			dlCfg = new ImageLoaderConfiguration.Builder(context)
					.threadPoolSize(2)
					.threadPriority(3)
					.denyCacheImageMultipleSizesInMemory()
					.diskCache(new com.nostra13.universalimageloader.cache.disc.impl.ext.LruDiskCache(new File(picsPath), new ImageKeyGenerator(), cacheSizeMb * 1024 * 1024))
					.memoryCacheSizePercentage(1)
					.tasksProcessingOrder(QueueProcessingType.FIFO)
					.imageDownloader(new NCSImageDownloader(context, 1, this))
					.build();
		} catch (IOException ignored) {
			dlCfg = new ImageLoaderConfiguration.Builder(context)
					.threadPoolSize(2)
					.threadPriority(3)
					.denyCacheImageMultipleSizesInMemory()
					.diskCache(null)
					.diskCacheFileNameGenerator(new ImageKeyGenerator())
					.tasksProcessingOrder(QueueProcessingType.FIFO)
					.imageDownloader(new NCSImageDownloader(context, 1, this)).build();
		}
		picLoader = new ImageLoader() {};
		picLoader.init(dlCfg);
		// The favorites cache sets no size limit; removeFavorite deletes its entries per favorite.
		dlFvConfig = new ImageLoaderConfiguration.Builder(context)
				.threadPoolSize(1)
				.threadPriority(3)
				.denyCacheImageMultipleSizesInMemory()
				.diskCache(new com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache(new File(favPath), null, new ImageKeyGenerator()))
				.memoryCacheSizePercentage(1)
				.tasksProcessingOrder(QueueProcessingType.FIFO)
				.imageDownloader(new NCSImageDownloader(context, 1, this))
				.build();
		favLoader = new ImageLoader() {};
		favLoader.init(dlFvConfig);
	}

	/**
	 * The cache keys are built while the favorite is still in the list, since buildThumbUrl and
	 * buildHdUrl read its fields. An out-of-range position throws from favorites.get.
	 */
	public boolean removeFavorite(final int position) {
		favLoader.getDiskCache().remove(buildThumbUrl(favorites.get(position)));
		favLoader.getDiskCache().remove(buildHdUrl(favorites.get(position)));
		favorites.remove(position);
		saveFavorites();
		return true;
	}

	public NCSFavObject getFavorite(final int position) {
		return favorites.get(position);
	}

	/**
	 * Builds the URL the thumbnail cache stores the image under, so addFavorite and removeFavorite
	 * can find it. Make A, model B, year 2015, thumbId t and position 3 give file name
	 * A-B_2015_t_03.jpg, placed under the current thumb host in a folder named by encodeName of
	 * that file name, with #count appended.
	 */
	protected String buildThumbUrl(final NCSFavObject fav) {
		final String fn;
		fn = fav.make + "-" + fav.model + "_" + fav.year + "_" + serverConfig.thumbId + "_" + String.format("%02x", fav.position) + ".jpg";
		return NCSCustomObjects.protocol + getThumbUrl() + '/' + encodeName(fn) + '/' + fn + '#' + Integer.toString(fav.count);
	}

	/**
	 * Same switch-once rule as toggleActiveHost, between serverConfig.coreHost and backupCoreHost;
	 * getCoreUrl must have set coreUrl first.
	 */
	public String toggleCoreUrl(final String failingUrl) {
		if (coreUrl.equals(failingUrl)) {
			if (coreUrl.equals(serverConfig.coreHost)) {
				coreUrl = serverConfig.backupCoreHost;
			} else {
				coreUrl = serverConfig.coreHost;
			}
		}
		return coreUrl;
	}

	/**
	 * Lowercasing with Locale.US keeps the path the same whatever the device locale.
	 */
	public String buildCarUrl(final String carMake, final String carModel, final int modelYear) {
		return "https://www.autogallery.example/" + carMake.toLowerCase(Locale.US) + "/" + String.valueOf(modelYear) + "-" + carModel.toLowerCase(Locale.US) + "/?ref=and";
	}

	/**
	 * Cancels every notification this app has shown.
	 */
	public void cancelNotifications() {
		((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
	}

	/**
	 * Counts calls made with increment in preferences and reports false while a limit of 200 is in
	 * force. Key s holds the start second and i the count, which defaults to 1.
	 */
	public boolean shouldShowPrompt(final boolean increment) {
		long startAt;
		int ignoredTimes;

		final String fn = "ncsSi";
		final SharedPreferences prefs = getSharedPreferences(fn, Context.MODE_PRIVATE);
		if (prefs != null) {
			startAt = prefs.getLong("s", 0);
			ignoredTimes = prefs.getInt("i", 1);
			final Editor editor = prefs.edit();
			if (ignoredTimes >= 200) {
				// nanoTime has an arbitrary origin, so a stored start later than now is taken as a
				// reset of that clock: the count restarts at 150 and true is returned.
				final long nowSeconds = Math.round(System.nanoTime() / 1000000000L);
				if (nowSeconds < startAt) {
					editor.putInt("i", 150);
					editor.putLong("s", nowSeconds);
					editor.commit();
				} else if ((nowSeconds - startAt) > 3600) {
					editor.putInt("i", 1);
					editor.putLong("s", nowSeconds);
					editor.commit();
				} else {
					return false;
				}
			} else if (increment) {
				editor.putInt("i", ignoredTimes + 1);
				// The start is stamped only once, on the first counted call.
				if (startAt == 0) {
					editor.putLong("s", Math.round(System.nanoTime() / 1000000000L));
				}
				editor.commit();
			}
		} else {
			return false;
		}
		return true;
	}

	/**
	 * Falls back to primaryHost when unset or empty.
	 */
	public String getActiveHost()
	{
		if ((activeHost == null) || activeHost.equals("")) {
			activeHost = primaryHost;
		}
		return activeHost;
	}

	/**
	 * Same layout as buildThumbUrl but with hdId and the HD host; it is the key the picture and
	 * favorites caches use for the full image.
	 */
	protected String buildHdUrl(final NCSFavObject fav)
	{
		final String fn;
		fn = fav.make + "-" + fav.model + "_" + fav.year + "_" + serverConfig.hdId + "_" + String.format("%02x", fav.position) + ".jpg";
		return NCSCustomObjects.protocol + getHdUrl() + '/' + encodeName(fn) + '/' + fn + '#' + Integer.toString(fav.count);
	}

	/**
	 * Same switch-once rule between serverConfig.thumbsHost and backupThumbsHost; getThumbUrl must
	 * have set thumbUrl first.
	 */
	public String toggleThumbUrl(final String failingUrl) {
		if (thumbUrl.equals(failingUrl)) {
			if (thumbUrl.equals(serverConfig.thumbsHost)) {
				thumbUrl = serverConfig.backupThumbsHost;
			} else {
				thumbUrl = serverConfig.thumbsHost;
			}
		}
		return thumbUrl;
	}

	/**
	 * Lazily takes the configured core host; while serverConfig still holds an empty string, each
	 * call reads it again, so a later parseConfig is picked up.
	 */
	public String getCoreUrl()
	{
		if ((coreUrl == null) || coreUrl.equals("")) {
			coreUrl = serverConfig.coreHost;
		}
		return coreUrl;
	}

	/**
	 * Same switch-once rule between serverConfig.hdHost and backupHdHost; getHdUrl must have set
	 * hdUrl first.
	 */
	public String toggleHdUrl(final String failingUrl) {
		if (hdUrl.equals(failingUrl)) {
			if (hdUrl.equals(serverConfig.hdHost)) {
				hdUrl = serverConfig.backupHdHost;
			} else {
				hdUrl = serverConfig.hdHost;
			}
		}
		return hdUrl;
	}

	/**
	 * Rejects a favorite already in the list and returns false. Otherwise it adds the favorite,
	 * copies any thumbnail and full image already cached by the thumbnail and picture loaders into
	 * the favorites cache, saves and returns true.
	 */
	public boolean addFavorite(final NCSFavObject fav) {
		if (indexOfFavorite(fav) == -1) {
			FileInputStream fis;
			favorites.add(new NCSFavObject(fav));
			File img = thumbLoader.getDiskCache().get(buildThumbUrl(fav));
			// A missing or unreadable cached file only skips the copy; the favorite is still added
			// and saved.
			if ((img != null) && img.exists()) {
				try {
					fis = new FileInputStream(img);
					try {
						// Saved under the same URL key, so favLoader finds it when asked for that
						// URL.
						favLoader.getDiskCache().save(buildThumbUrl(fav), fis, null);
					} catch (IOException ignored) {
					} finally {
						if (fis != null) {
							try {
								fis.close();
							} catch (IOException ignored2) {
							}
						}
					}
				} catch (FileNotFoundException ignored) {
				}
			}
			img = picLoader.getDiskCache().get(buildHdUrl(fav));
			if ((img != null) && img.exists()) {
				try {
					fis = new FileInputStream(img);
					try {
						favLoader.getDiskCache().save(buildHdUrl(fav), fis, null);
					} catch (IOException ignored) {
					} finally {
						if (fis != null) {
							try {
								fis.close();
							} catch (IOException ignored2) {
							}
						}
					}
				} catch (FileNotFoundException ignored) {
				}
			}
			saveFavorites();
			return true;
		}
		return false;
	}

	public String getThumbUrl() {
		if ((thumbUrl == null) || thumbUrl.equals("")) {
			thumbUrl = serverConfig.thumbsHost;
		}
		return thumbUrl;
	}

	/**
	 * Hashes the abbreviation, the word Code, the image quality and the given address, the same
	 * scheme encodeName applies to file names.
	 */
	public String buildSiteUrl(final String macAddr) {
		return "http://" + getString(R.string.site_url) + '/' + NCSCustomObjects.md5Hex(getString(R.string.abbreviation) + "Code" + NCSCustomObjects.imageQuality + macAddr);
	}

	public String getHdUrl()
	{
		if ((hdUrl == null) || hdUrl.equals("")) {
			hdUrl = serverConfig.hdHost;
		}
		return hdUrl;
	}

	/**
	 * The hash becomes a folder in buildThumbUrl and buildHdUrl, so changing any part of it
	 * changes every image URL and cache key.
	 */
	public String encodeName(final String fn) {
		return NCSCustomObjects.md5Hex(getString(R.string.abbreviation) + "Code" + NCSCustomObjects.imageQuality + fn);
	}

	/**
	 * Computed once and cached in lowEndMode. Low end means a heap limit under 20 MB or an API
	 * level below 11; a 16 MB heap gives 16384 KB, below 20480.
	 */
	public boolean isLowEndDevice() {
		if (lowEndMode == -1) {
			lowEndMode = 0;
			if ((Runtime.getRuntime().maxMemory() / 1024) < 20 * 1024) {
				lowEndMode = 1;
			}
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				lowEndMode = 1;
			}
		}
		return lowEndMode == 1;
	}

	/**
	 * Decodes configData with the decode table, then walks it as XML and copies attributes from
	 * srv, backup, thumb, hd and msg elements into serverConfig and the message fields. Fields
	 * missing from this input keep their earlier values.
	 */
	public boolean parseConfig(final String configData) throws IOException, XmlPullParserException {
		XmlPullParserFactory xmlFactoryObject = XmlPullParserFactory.newInstance();
		xmlFactoryObject.setNamespaceAware(true);
		XmlPullParser parser = xmlFactoryObject.newPullParser();
		// This turns namespace processing off again after the factory enabled it, so tag and
		// attribute names are compared as written.
		parser.setFeature("http://xmlpull.org/v1/doc/features.html#process-namespaces", false);
		parser.setInput(new StringReader(decodeString(configData)));
		int event = parser.getEventType();
		int attribCount;
		boolean startHere = false;
		while (event != XmlPullParser.END_DOCUMENT) {
			final String tag;
			String attrName;
			switch (event) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					tag = parser.getName();
					// Elements count only between a conf start tag and its end tag; anything
					// outside is ignored, as are elements without attributes.
					if (tag.equals("conf")) {
						startHere = true;
					} else {
						if (startHere) {
							attribCount = parser.getAttributeCount();
							if (attribCount > 0) {
								if (tag.equals("srv")) {
									for (int i = 0; i < attribCount; i++) {
										attrName = parser.getAttributeName(i);
										if (attrName.equals("core")) {
											serverConfig.coreHost = parser.getAttributeValue(i);
										} else if (attrName.equals("thumbs")) {
											serverConfig.thumbsHost = parser.getAttributeValue(i);
										} else if (attrName.equals("hd")) {
											serverConfig.hdHost = parser.getAttributeValue(i);
										}
									}
								} else if (tag.equals("backup")) {
									for (int i = 0; i < attribCount; i++) {
										attrName = parser.getAttributeName(i);
										if (attrName.equals("core")) {
											serverConfig.backupCoreHost = parser.getAttributeValue(i);
										} else if (attrName.equals("thumbs")) {
											serverConfig.backupThumbsHost = parser.getAttributeValue(i);
										} else if (attrName.equals("hd")) {
											serverConfig.backupHdHost = parser.getAttributeValue(i);
										}
									}
								} else if (tag.equals("thumb")) {
									for (int i = 0; i < attribCount; i++) {
										attrName = parser.getAttributeName(i);
										if (attrName.equals("width")) {
											try {
												serverConfig.thumbWidth = Integer.valueOf(parser.getAttributeValue(i));
											} catch (NumberFormatException ignored) {
												serverConfig.thumbWidth = 0;
											}
											// Only the default 160 by 120 thumbnail is scaled:
											// with thumbScale 2 it becomes 320 by 240, while any
											// other size is used as given. A non-numeric value
											// becomes 0, which makes isComplete false.
											if (serverConfig.thumbWidth == 160) {
												serverConfig.thumbWidth = Math.round(serverConfig.thumbWidth * thumbScale);
											}
										} else if (attrName.equals("height")) {
											try {
												serverConfig.thumbHeight = Integer.valueOf(parser.getAttributeValue(i));
											} catch (NumberFormatException ignored) {
												serverConfig.thumbHeight = 0;
											}
											if (serverConfig.thumbHeight == 120) {
												serverConfig.thumbHeight = Math.round(serverConfig.thumbHeight * thumbScale);
											}
										} else if (attrName.equals("id")) {
											serverConfig.thumbId = parser.getAttributeValue(i);
										}
									}
								} else if (tag.equals("hd")) {
									for (int i = 0; i < attribCount; i++) {
										attrName = parser.getAttributeName(i);
										if (attrName.equals("width")) {
											try {
												// HD sizes are never scaled; a non-numeric value
												// becomes 0.
												serverConfig.hdWidth = Integer.valueOf(parser.getAttributeValue(i));
											} catch (NumberFormatException ignored) {
												serverConfig.hdWidth = 0;
											}
										} else if (attrName.equals("height")) {
											try {
												serverConfig.hdHeight = Integer.valueOf(parser.getAttributeValue(i));
											} catch (NumberFormatException ignored) {
												serverConfig.hdHeight = 0;
											}
										} else if (attrName.equals("id")) {
											serverConfig.hdId = parser.getAttributeValue(i);
										}
									}
								} else if (tag.equals("msg")) {
									for (int i = 0; i < attribCount; i++) {
										attrName = parser.getAttributeName(i);
										if (attrName.equals("text")) {
											hasMessage = true;
											messageText = parser.getAttributeValue(i);
										} else if (attrName.equals("d")) {
											// Only the value 1 sets sticky, and nothing here
											// clears it.
											if (parser.getAttributeValue(i).equals("1")) {
												messageSticky = true;
											}
										} else if (attrName.equals("u")) {
											messageUpdateCode = Integer.valueOf(parser.getAttributeValue(i));
										}
									}
								}
							}
						}
					}
					break;
				case XmlPullParser.END_TAG:
					if (startHere) {
						tag = parser.getName();
						// Leaving conf ends the section, so a later conf starts collecting again.
						if (tag.equals("conf")) {
							startHere = false;
						}
					}
					break;
			}
			event = parser.next();
		}
		// True only if this parse and earlier ones together have set every field isComplete
		// checks.
		return serverConfig.isComplete();
	}

	public String getUserAgent() {
		return userAgent;
	}

	/**
	 * Maps each char from 1 to 255 through decodeTable and keeps 0 and anything above 255 as they
	 * are; the length never changes.
	 */
	public String decodeString(final String encoded) {
		char ch;
		final char[] chars = encoded.toCharArray();
		final int max = chars.length;
		for (int i = 0; i < max; i++) {
			ch = encoded.charAt(i);
			if ((ch > 0) && (ch < 256)) {
				chars[i] = decodeTable[ch];
			}
		}
		return String.valueOf(chars);
	}

	public String getVersionName() {
		return versionName;
	}

	/**
	 * Normalizes region suffixes, then unescapes, as formatCarTitle does for models.
	 */
	public String formatName(final String nameToFormat) {
		return NCSCustomObjects.unescapeUnderscores(normalizeModelName(nameToFormat));
	}

	/**
	 * Follows the current orientation and the DisplayMetrics size, so it can differ from the
	 * screenWidth field.
	 */
	public int getScreenWidth() {
		return getApplicationContext().getResources().getDisplayMetrics().widthPixels;
	}

	public int getScreenHeight() {
		return getApplicationContext().getResources().getDisplayMetrics().heightPixels;
	}

	/**
	 * Every orientation other than landscape, including undefined, counts as portrait.
	 */
	public boolean isPortrait()
	{
		return getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
	}

	/**
	 * thumbScale 2 needs density 3 or more, or density 2 or more on an extra-large screen; density
	 * 2 on a smaller screen keeps 1.
	 */
	public void initDensity() {
		final DisplayMetrics dMs = getResources().getDisplayMetrics();
		density = dMs.density;
		if ((dMs.density >= 3) || (isLargeScreen() && (dMs.density >= 2))) {
			thumbScale = 2;
		} else {
			thumbScale = 1;
		}
	}

	/**
	 * Returns 0 unless the HD image height is known, updateScreenSize has run and its shorter side
	 * equals the current DisplayMetrics height.
	 */
	public int getAspectMode() {
		int answer = 0;  // 1 taller, 2 wider
		if ((serverConfig.hdHeight > 0) && (screenHeight > 0) && (screenHeight == getScreenHeight())) {  // It'd better be the same...
			if (serverConfig.hdHeight < screenHeight) { // taller
				// 1 means the screen is taller than the image by under 12 percent, and only below
				// density 3: 1080 against an image height of 1000 gives 80/1080, about 0.074.
				if ((density < 3) && (((double) (screenHeight - serverConfig.hdHeight) / screenHeight) < 0.12)) {
					answer = 1;
				}
			} else if (serverConfig.hdHeight > screenHeight) { // wider
				// 2 means the image is taller than the screen by at most 10 percent: an image
				// height of 1152 against 1080 gives 72/1152, 0.0625.
				if (((double) (serverConfig.hdHeight - screenHeight) / serverConfig.hdHeight) <= 0.1) {
					answer = 2;
				}
			}
		}
		return answer;
	}

	/**
	 * Only records the instance; the heavy setup waits for the first getInstance call.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	/**
	 * Clears the preference file before writing, so entries of a longer earlier list do not
	 * linger. Favorite i is stored under F, i and a letter from a to f, with the count under Fs.
	 * Returns commit's result, or false when no preferences object was returned.
	 */
	public boolean saveFavorites() {
		boolean change = false;
		SharedPreferences favs = getSharedPreferences("ncsFav", Context.MODE_PRIVATE);
		if (favs != null) {
			final Editor editor = favs.edit();
			editor.clear();
			editor.putInt("Fs", favorites.size());
			for (int i = 0; i < favorites.size(); i++) {
				editor.putString("F" + i + "a", favorites.get(i).make);
				editor.putString("F" + i + "b", favorites.get(i).model);
				editor.putInt("F" + i + "c", favorites.get(i).year);
				editor.putInt("F" + i + "d", favorites.get(i).position);
				editor.putInt("F" + i + "e", favorites.get(i).count);
				editor.putBoolean("F" + i + "f", favorites.get(i).hasDescription);
			}
			change = editor.commit();
		}
		return change;
	}

	/**
	 * Reads the count under Fs and each favorite's six keys, replacing the list. Missing keys give
	 * empty strings, 0 or false, and entries that fail isValid are dropped, so later favorites
	 * move to lower indices.
	 */
	public void loadFavorites() {
		final SharedPreferences favs = getSharedPreferences("ncsFav", Context.MODE_PRIVATE);
		int fs;
		NCSFavObject fav;
		if (favs != null) {
			fs = favs.getInt("Fs", 0);
			favorites.clear();
			for (int i = 0; i < fs; i++) {
				fav = new NCSFavObject(
						favs.getString("F" + i + "a", ""),
						favs.getString("F" + i + "b", ""),
						favs.getInt("F" + i + "c", 0),
						favs.getInt("F" + i + "d", 0),
						favs.getInt("F" + i + "e", 0),
						favs.getBoolean("F" + i + "f", false));
				if (fav.isValid()) {
					favorites.add(fav);
				}
			}
		}
	}

	/**
	 * Keeps a random six-digit hex id in preferences, creating one when none is stored or the
	 * stored one is 000000 or the wrong length. The id is returned only for the main package name;
	 * any other package gets the fixed fallback.
	 */
	public String getAppDeviceId() {
		String result = "666666";
		final SharedPreferences prefs = getSharedPreferences("ncsDevID", Context.MODE_PRIVATE);
		final String keySpace = "dID";
		String devId = prefs.getString(keySpace, "000000");
		if ((devId == null) || (devId.length() != 6) || devId.equals("000000")) {
			// nextInt gives 0 to 0xFFFFFD, so adding 1 yields 1 to 0xFFFFFE and never 0;
			// zero-padded it is always six digits, so 42 becomes 00002A.
			devId = String.format("%06X", new Random().nextInt(0xFFFFFE) + 1);
			if (devId.length() != 6) {
				devId = "123456";
			} else {
				final Editor genID = prefs.edit();
				genID.clear();
				genID.putString(keySpace, devId);
				genID.apply();
			}
		}
		if (NCSApp.getInstance().getPackageName().equals("com.evlenex.android.app")) { // Main dev id
			result = devId;
		}
		return result;
	}

	public int getFavoriteCount() {
		return favorites.size();
	}

	/**
	 * On the first run after an install or version change, resets useCnt to 0 and didR to false
	 * and records the version, so those values are kept per version. The empty default differs
	 * from any non-empty version, so a first launch also writes them.
	 */
	public void resetOnVersionChange() {
		SharedPreferences rev = getSharedPreferences("ncsRev", Context.MODE_PRIVATE);
		String s;
		Editor rev_e;
		if (rev != null) {
			s = rev.getString("appVer", "");
			if (s == null) {
				s = "";
			}
			if (!s.equals(getVersionName())) {
				rev_e = rev.edit();
				rev_e.putInt("useCnt", 0);
				rev_e.putBoolean("didR", false);
				rev_e.putString("appVer", getVersionName());
				rev_e.apply();
			}
		}
	}

	/**
	 * Holds the host names and image sizes and ids that parseConfig fills; empty strings and zeros
	 * mean not set. It is an inner class so isNetworkAvailable can reach the outer Application's
	 * system services.
	 */
	class ServerConfig {
		public String coreHost = "";
		public String thumbsHost = "";
		public String hdHost = "";
		public String backupCoreHost = "";
		public String backupThumbsHost = "";
		public String backupHdHost = "";
		public Integer thumbHeight = 0;
		public Integer thumbWidth = 0;
		public String thumbId = "";
		public Integer hdHeight = 0;
		public Integer hdWidth = 0;
		public String hdId = "";

		/**
		 * True only when all twelve fields are non-empty or non-zero.
		 */
		public boolean isComplete() {
			return (coreHost.length() != 0) &&
					(thumbsHost.length() != 0) &&
					(hdHost.length() != 0) &&
					(backupCoreHost.length() != 0) &&
					(backupThumbsHost.length() != 0) &&
					(backupHdHost.length() != 0) &&
					(thumbHeight != 0) &&
					(thumbWidth != 0) &&
					(thumbId.length() != 0) &&
					(hdHeight != 0) &&
					(hdWidth != 0) &&
					(hdId.length() != 0);
		}

		/**
		 * False when there is no active network or it is not connected.
		 */
		public boolean isNetworkAvailable() {
			final NetworkInfo info = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
			return (info != null) && info.isConnected();
		}
	}
}
