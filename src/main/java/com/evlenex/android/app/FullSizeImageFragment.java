package com.evlenex.android.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.os.PowerManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.ShareActionProvider;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import com.evlenex.android.R;

/**
 * Fragment that displays the pictures of a car in full screen.
 * 
 * The pictures are shown in a pager and the menu offers favorites, sharing,
 * a slideshow, the model description and opening the picture in a browser.
 */
public class FullSizeImageFragment extends Fragment {

	// Application Object
	NCSApp app = NCSApp.getInstance();
	// Image loading options
	private DisplayImageOptions displayOptions;
	// Hold interesting views to help manage their activity
	private ArrayList<ImageView> imageViews;
	// Menu item for sharing the wallpaper
	private ShareActionProvider shareProvider;
	// Menu Items
	protected MenuItem descMenuItem, favMenuItem, shareMenuItem, slideShowMenuItem, openInBrowserMenuItem, saveMenuItem;
	// Maximum zoom level for full resolution
	private final float maxZoom = 2f;
	// Favorite information for the image being viewed
	protected NCSCustomObjects.NCSFavObject favObject;
	// Pager to allow switching between images in the set
	protected ViewPager pager;
	protected ImagePagerAdapter adapter;
	// Current image set information
	protected String maker, model;
	protected int year, pictureCount = 0;
	// Flag to indicate if the image set has a description
	protected boolean hasDescription = false;
	// Current position in the image set - zero based
	protected int currentPosition = 0;
	// Favorite state for the current image
	private boolean isFavorite = false;
	// Flag that allows saving images
	private boolean canSave = true;
	// Scaling method for the full res image, 1 is INSIDE, 2 is CENTER
	private int scaleMode = 0;
	// Handler to save full-size images
	private Handler saveHandler = new Handler();
	private Runnable saveRunnable = new Runnable() {

		@Override
		public void run() {
			saveImage();

		}
		
	};
	// Handler to automatically hide the action bar
	private Handler barHandler = new Handler();
	private Runnable barRunnable = new Runnable() {

		@Override
		public void run() {
			autoHideBars();

		}

	};
	// Handler and Runnable to manage slideshow functionality
	private Handler slideHandler = new Handler();
	private Runnable slideRunnable = new Runnable() {

		@Override
		public void run() {
			advanceSlideshow();

		}
		
	};
	// Wake locks to ensure device stays on during slideshow
	private static PowerManager.WakeLock wakeLock = null;

    protected ImageLoader getImageLoader() {
        return app.picLoader;
    }

	/**
	 * Save image file to external storage
	 * 
	 * Copy the cached image to a new file in the shared pictures directory,
	 * then scan the media so that the copied image appears in the image
	 * gallery. Finally, notify the main activity.
	 */
	private class SaveImageTask extends AsyncTask<Void, Void, File> {

		@Override
		protected void onPreExecute() {
			// The source file is looked up here on the UI thread, before doInBackground runs. It
			// stays null when the cache has no entry for the current picture, and the copy then
			// returns null.
			sourceFile = getImageLoader().getDiskCache().get(buildImageUrl(currentPosition));
		}

		@Override
		protected File doInBackground(Void... arg0) {
			return copyToPictures(arg0);
		}

		@Override
		protected void onPostExecute(File result) {
			showSaveResult(result);
		}

		File sourceFile = null;

		protected void showSaveResult(File copiedFile) {

			if (copiedFile != null) {
				// Make the file available to outside applications like Gallery.
				Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
				mediaScanIntent.setData(Uri.fromFile(copiedFile));
				app.sendBroadcast(mediaScanIntent);

				// Show a message in the UI
				Toast.makeText(app.getApplicationContext(), getResources().getString(R.string.save_img_ok), Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(app.getApplicationContext(), getResources().getString(R.string.save_img_error), Toast.LENGTH_SHORT).show();
			}

			// Tell the main activity to schedule its content again
			notifyMainActivity();
		}

		protected File copyToPictures(Void... params) {
			// Write the cached file to external storage and make it available
			// as an 'image'

			try {

				if ((sourceFile == null) || !sourceFile.exists())
					return null;

				// Get the proper location for storing photos
				File imgDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
				// Create a temporary file name to use
				File tmpFile = File.createTempFile("NCS_", ".jpg", imgDir);

				InputStream is = null;
				OutputStream os = null;

				try {
					is = new FileInputStream(sourceFile);
					os = new FileOutputStream(tmpFile);
					byte[] buffer = new byte[4096];
					int length;
					// The loop stops when read returns -1 at end of stream. A source of zero bytes
					// gives an empty copy, not a failure.
					while ((length = is.read(buffer)) > 0) {
						os.write(buffer, 0, length);
					}
				} finally {
					if (is != null)
						is.close();
					if (os != null)
						os.close();
				}

				return tmpFile;

			} catch (Exception e) {
				return null;
			}

		}

	}

	/*
	 * Pager adapter showing one image per page
	 */
	protected class ImagePagerAdapter extends PagerAdapter {

		private LayoutInflater inflater = LayoutInflater.from(getActivity());

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Cancel the download process
			// Remove the ImageView from the list
			ImageView iv = (ImageView) ((View) object).findViewById(R.id.ncs_fs_img);
			if (iv != null) {
				getImageLoader().cancelDisplayTask(iv);
				// Views are dropped from imageViews here, so the list only holds pages the pager
				// currently has.
				imageViews.remove(iv);
			}
			container.removeView((View) object);
		}

		@Override
		public int getCount() {
			int count = getImageCount();
			// With zero images the pager still reports one page. instantiateItem shows the message
			// layout on that page instead of a picture.
			return (count == 0) ? 1 : count;
		}

		@Override
		public int getItemPosition(Object object) {
			// Returning POSITION_NONE makes the pager rebuild every page whenever the data set
			// changes, rather than keeping the old views.
			return POSITION_NONE;
		}

		@Override
		public Object instantiateItem(ViewGroup view, int position) {
			View imageLayout = null;
			if (position == 0 && getImageCount() == 0) {
				// Handle the possibility of zero images
				imageLayout = inflater.inflate(R.layout.ncs_fullsize_msg, view, false);
				assert imageLayout != null;
				imageLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						autoHideBars();
					}
				});
			} else {
				imageLayout = inflater.inflate(R.layout.ncs_fullsize_item, view, false);
				assert imageLayout != null;
				final TouchImageView imageView = (TouchImageView) imageLayout.findViewById(R.id.ncs_fs_img);
				// The tag 1000 + position is what onPageSelected compares against to find the
				// visible page. Both places must build it the same way.
				imageView.setTag(Integer.toString(1000 + position));
				imageView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						autoHideBars();
					}
				});
				imageView.setOnTouchListener(new View.OnTouchListener() {

					@Override
					public boolean onTouch(View v, MotionEvent event) {
						stopSlideshow();
						// Returning false lets the touch go on to the view's own zoom and click
						// handling, so touching only stops the slideshow.
						return false;
					}
				});

				imageViews.add(imageView);
				final ProgressBar progressBar = (ProgressBar) imageLayout.findViewById(R.id.ncs_fs_pb);

				getImageLoader().displayImage(buildImageUrl(position), imageView, displayOptions, 
						new com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener() {

						// Loading complete
						@Override
						public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
							// Re-enable the save menu item
							setSaveEnabled(true);
							progressBar.setVisibility(View.GONE);
							if (scaleMode == 1) {
								imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
							} else if (scaleMode == 2) {
								imageView.setScaleType(ImageView.ScaleType.CENTER);
							}
							imageView.setMaxZoom(maxZoom);
						}

						// Loading failed
						@Override
						public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
							progressBar.setVisibility(View.GONE);
						}

						// Loading started
						@Override
						public void onLoadingStarted(String imageUri, View view) {
							// As soon as the future full-res image appears for loading
							// disable the save menu item
							imageView.setMaxZoom(1f);
							setSaveEnabled(false);
							// and if in aspect ratio mode then set the scale type to
							// show the whole thing.
							if (scaleMode > 0) {
								imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
							}
							// The thumbnail stays on screen as a placeholder until the full image
							// replaces it. Local-only sets and low-end devices get the empty image
							// instead.
							if (!isLocalOnly() && !app.isLowEndDevice()) {
								// Fetch the thumbnail image from the thumbnail cache,
								// if not stored then show an empty image.
								String thumbKey = getThumbnailCacheKey(imageUri);
								// An empty key means no thumbnail key could be built, and in that
								// case the image view is left as it is.
								if (thumbKey.length() > 0) {
									final Bitmap bm = NCSApp.getInstance().thumbLoader.getMemoryCache().get(thumbKey);
									if (bm != null) {
										imageView.setImageBitmap(bm);
									} else {
										imageView.setImageResource(R.drawable.img_empty);
									}
								}
							} else {
								imageView.setImageResource(R.drawable.img_empty);
							}
							progressBar.setProgress(0);
							progressBar.setVisibility(View.VISIBLE);
						}

					}, new com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener() {
						// Loading progress
						@Override
						public void onProgressUpdate(String imageUri, View view, int current, int total) {
							// For example, 3000 of 12000 bytes gives 25.
							progressBar.setProgress(Math.round(100.0f * current / total));
						}
					});

			}

			// Each new page is inserted at index 0 of the container.
			view.addView(imageLayout, 0);

			return imageLayout;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view.equals(object);
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		@Override
		public Parcelable saveState() {
			return null;
		}
	}

	public FullSizeImageFragment() {
		super();
	}

	/**
	 * Build the cache key of the thumbnail that matches the given full-size
	 * image url, or an empty string when none can be built
	 */
	protected String getThumbnailCacheKey(String url) {

		String key = "";
		// Example: ".../A-B_2010_hd_01.jpg#12" gives fn "/A-B_2010_thumb_01.jpg#12", taking
		// hdId as "hd" and thumbId as "thumb". The MD5 input is "/" +
		// encodeName("A-B_2010_thumb_01.jpg") + fn, and "_1x1" is appended to the result.
		int index = url.lastIndexOf("/");
		if (index >= 0) {
			String fn = url.substring(index);
			// The tags are used as a regular expression by replaceAll, and every match is
			// replaced.
			fn = fn.replaceAll("_" + app.serverConfig.hdId + "_", "_" + app.serverConfig.thumbId + "_");
			// Without a '#' part the key stays empty.
			index = fn.lastIndexOf("#");
			if (index >= 0) {
				key = NCSCustomObjects.md5Hex("/" + app.encodeName(fn.substring(1, index)) + fn) + "_1x1";
			}
		}

		return key;

	}

	/**
	 * Tell the main activity to enter full-screen mode.
	 */
	protected void notifyMainActivityReady() {
		FragmentActivity fa = getActivity();
		if (fa != null && fa instanceof NCSMainActivity) {
			((NCSMainActivity) fa).enterFullScreen();
		}
	}

	/**
	 * Tell the main activity to leave full-screen mode.
	 */
	protected void notifyMainActivityDetached() {

		FragmentActivity fa = getActivity();

        if (fa != null && fa instanceof NCSMainActivity) {
            ((NCSMainActivity) fa).exitFullScreen();
        }

	}

	protected void recordPageView(int position) {
		// favObject stores a one-based position.
		favObject.setPosition(position + 1);
	}

	protected boolean isActionBarShowing() {
		boolean bShowing = false;
		FragmentActivity fa = getActivity();

		if (fa != null && fa instanceof NCSMainActivity) {
			ActionBar ab = ((NCSMainActivity) fa).getSupportActionBar();
			if (ab != null) {
				bShowing = ab.isShowing();
			}
		}

		return bShowing;
	}

	/**
	 * Toggle the action bar of the main activity and remove the auto hide
	 * action when the toggle returns false.
	 */
	protected void autoHideBars() {
		FragmentActivity fa = getActivity();
		if (fa != null && fa instanceof  NCSMainActivity) {
			if (!((NCSMainActivity)fa).toggleActionBar()) {
				barHandler.removeCallbacks(barRunnable);
			}
		}
	}

	/**
	 * Advance the current selection to the next image in the slideshow, circle
	 * around at the end
	 */
	private void advanceSlideshow() {
		if (getImageCount() > 1) {
			// Example: with 5 images, position 4 wraps to 0. One image or none stops the slideshow
			// from rescheduling.
			int nextPosition = (currentPosition + 1 < getImageCount()) ? currentPosition + 1 : 0;
			// Scroll the pager
			pager.setCurrentItem(nextPosition, false);
			// Reschedule the next advance
			slideHandler.postDelayed(slideRunnable, 3000);
		}
	}

	/**
	 * Stop the currently running slideshow, turn off slideshow and wake locks
	 * to allow the device to sleep.
	 */
	private void stopSlideshow() {
		slideHandler.removeCallbacks(slideRunnable);
		releaseWakeLock();
	}

	/**
	 * Start a slideshow with a three second advance
	 */
	private void startSlideshow() {
		if (getImageCount() > 0) {
			stopAutoHide();
			slideHandler.postDelayed(slideRunnable, 3000);
			acquireWakeLock();
		}
	}

	/**
	 * Get or create a wake lock to be used during the slideshow to keep the
	 * device screen from turning off
	 */
	private void acquireWakeLock() {
		// The wake lock is static, so it is shared by every instance of this fragment. An existing
		// held lock is released and then acquired again.
		if (wakeLock != null) {
			if (wakeLock.isHeld()) {
				wakeLock.release();
			}
		} else {
			Activity fa = getActivity();
			if (fa != null) {
				PowerManager pm = (PowerManager) fa.getSystemService(Context.POWER_SERVICE);
				wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "PicViewerWLSS");
				// Because the lock is not reference counted, a single release frees it however
				// many times it was acquired.
				wakeLock.setReferenceCounted(false);
			}
		}
		if (wakeLock != null) {
			wakeLock.acquire();
		}
	}

	/**
	 * Release the wake lock used by the slideshow
	 */
	private void releaseWakeLock() {
		if (wakeLock != null) {
			wakeLock.release();
		}
		// Clearing the field makes the next slideshow create a new lock.
		wakeLock = null;
	}

	/**
	 * Tell the main activity to hide the action bar and remove the auto hide
	 * timer
	 */
	private void stopAutoHide() {
		FragmentActivity fa = getActivity();
		if (fa != null && fa instanceof NCSMainActivity) {
			((NCSMainActivity) fa).hideActionBar();
			barHandler.removeCallbacks(barRunnable);
		}
	}

	/**
	 *  Record the current position in the favorite object and check whether
	 *  it is in the favorites list.
	 */
	private boolean isFavorited() {
		recordPageView(currentPosition);
		int index = app.indexOfFavorite(favObject);
		return (index > -1);
	}

	/**
	 *  Check the current favorite state before showing the icon in the ActionBar
	 *  reflecting that state.
	 */
	private void updateOptionsMenu() {

		if (isLocalOnly()) {
			if (getImageCount() == 1) {
				if (slideShowMenuItem != null) slideShowMenuItem.setVisible(false);
			} else if (getImageCount() == 0) {
				if (favMenuItem != null) favMenuItem.setVisible(false);
				if (descMenuItem != null) descMenuItem.setVisible(false);
				if (shareMenuItem != null) shareMenuItem.setVisible(false);
				if (openInBrowserMenuItem != null) openInBrowserMenuItem.setVisible(false);
			}
		}
		
		// isFavorited also records currentPosition into favObject. With no images it is never
		// called, because of the short-circuit.
		if ((getImageCount() > 0) && isFavorited()) {
			// The icon and title only change when the state flips.
			if (!isFavorite) {
				isFavorite = true;
				// Update the icon and text for the fav item
				if (favMenuItem != null) {
					favMenuItem.setIcon(R.drawable.ic_fav_on);
					favMenuItem.setTitle(R.string.action_fav_rm);
				}
			}

		} else {
			if (isFavorite) {
				isFavorite = false;
				if (favMenuItem != null) {
					favMenuItem.setIcon(R.drawable.ic_fav);
					favMenuItem.setTitle(R.string.action_fav_add);
				}
			}
		}

	}

	/**
	 * Return the image count for this fragment
	 */
	protected int getImageCount() {
		return pictureCount;
	}


	protected String buildImageUrl(int position) {
	    // The position is one-based and written as at least two lowercase hex digits. Example:
	    // maker "A", model "B", year 2010 and position 9 give "A-B_2010_<hdId>_0a.jpg".
	    String fileName = maker + "-" + model + "_" + year + "_" + app.serverConfig.hdId + "_" + String.format("%02x", (position + 1)) + ".jpg";
        // The "#pictureCount" part goes into the thumbnail cache key built by getThumbnailCacheKey.
        // The downloader removes it before making the request.
        return NCSCustomObjects.protocol + app.getHdUrl() + "/" + app.encodeName(fileName) + "/" + fileName + "#" + Integer.toString(pictureCount);
	}

    protected boolean isLocalOnly() {
        return false;
    }


	/**
	 * Show the model description for this image set
	 */
	protected void showDescription() {
		
		String mdTagName = ModelDescFragment.class.getSimpleName();

		// Reuse the description fragment if it exists, else create a new one.
		Fragment mdf = getActivity().getSupportFragmentManager().findFragmentByTag(mdTagName);
		// A new description fragment gets the article, but one found by its tag is reused without
		// being updated.
		if (mdf == null) {
			mdf = new ModelDescFragment();
			((ModelDescFragment) mdf).setArticle(maker, model, year, pictureCount);
		}
		
		FragmentTransaction trans = getFragmentManager().beginTransaction();
		trans.replace(R.id.empty, mdf, mdTagName).
				addToBackStack(mdTagName).
				commit();
		
	}

	protected void toggleFavorite() {
		int index = app.indexOfFavorite(favObject);
		if (index > -1) {
			app.removeFavorite(index);
			Toast.makeText(app.getApplicationContext(), getResources().getString(R.string.fav_rm), Toast.LENGTH_SHORT).show();
		} else {
			app.addFavorite(favObject);
			Toast.makeText(app.getApplicationContext(), getResources().getString(R.string.fav_add), Toast.LENGTH_SHORT).show();
		}
	}

    protected String getPictureUrl(int position) {
        return app.buildWallpaperUrl(maker, model, year, position + 1);
    }

	/**
	 * Set the current image as the focus of the sharing application by
	 * updating the shared URL.
	 * 
	 * @param position
	 *            zero based position of the image
	 */
	private void shareImage(int position) {
		// Update the share intent for the current picture
		Intent myShareIntent = new Intent();
		myShareIntent.setAction(Intent.ACTION_SEND);
		// The share text uses a one-based position.
		myShareIntent.putExtra(Intent.EXTRA_TEXT, getShareText(position + 1));
		myShareIntent.setType("text/plain");
		updateShareIntent(myShareIntent);
	}

	/**
	 * Text shared with an image
	 * 
	 * @param position
	 *            one based position of the image
	 */
	protected String getShareText(int position) {
		return app.formatCarTitle(maker, model, year) + " picture " + 
			String.valueOf(position) + " of " + String.valueOf(pictureCount) + "\r\n" + 
			app.buildWallpaperUrl(maker, model, year, position);
	}

	private void updateShareIntent(Intent intent) {
		// Update the share provider with a new intent
		if (shareProvider != null) {
			shareProvider.setShareIntent(intent);
		}
	}

	/**
	 * Copy the current image to the shared picture directory and scan the
	 * media so it will appear in the library
	 */
	private void saveImage() {
		(new SaveImageTask()).execute();
	}

	/**
	 * Enable or disable the save menu item
	 * 
	 * @param enabled
	 */
	private void setSaveEnabled(boolean enabled) {
		if (saveMenuItem != null) {
			// While canSave is false the item stays disabled, even after an image finishes
			// loading.
			if (enabled && !canSave) enabled = false;
			saveMenuItem.setEnabled(enabled);
			if (enabled) {
				saveMenuItem.setIcon(R.drawable.ic_save);
			} else {
				saveMenuItem.setIcon(R.drawable.ic_save_err);
			}
		}
	}

	/**
	 * Tell the main activity to schedule its content again.
	 */
	private void notifyMainActivity() {
		FragmentActivity fa = getActivity();
		if (fa != null && fa instanceof NCSMainActivity) {
			((NCSMainActivity) fa).scheduleContent();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		imageViews = new ArrayList<ImageView>();

		displayOptions = new DisplayImageOptions.Builder().showImageOnFail(R.drawable.ncs_err_l).imageScaleType(ImageScaleType.NONE)
				.cacheInMemory(false).cacheOnDisk(true).build();

		// State is restored only when both maker and model were saved. Otherwise the fields keep
		// their defaults.
		if (savedInstanceState != null && savedInstanceState.getString("maN") != null && savedInstanceState.getString("moN") != null) {
			maker = savedInstanceState.getString("maN");
			model = savedInstanceState.getString("moN");
			year = savedInstanceState.getInt("yr");
			pictureCount = savedInstanceState.getInt("nt");
			hasDescription = savedInstanceState.getBoolean("d");
			currentPosition = savedInstanceState.getInt("cp");
		}

	}

	@Override
	public void onPause() {
		super.onPause();
		// Pending callbacks are removed so none of them runs while the fragment is paused.
		// Stopping the slideshow also releases the wake lock.
		barHandler.removeCallbacks(barRunnable);
		saveHandler.removeCallbacks(saveRunnable);
		stopSlideshow();
	}

	@Override
	public void onResume() {
		super.onResume();
		// canSave is read again on every resume.
		canSave = app.shouldShowPrompt(false);
		if (isActionBarShowing()) {
			barHandler.postDelayed(barRunnable, 3000);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("maN", maker);
		outState.putString("moN", model);
		outState.putInt("yr", year);
		outState.putInt("nt", pictureCount);
		outState.putBoolean("d", hasDescription);
		outState.putInt("cp", currentPosition);
	}

	@Override
	public void onDestroyView() {
		// The pager's pages go with the view, so a rebuilt view starts with none held.
		if (imageViews != null) {
			for (ImageView v : imageViews) {
				// Each view is detached from the loader and its bitmap cleared before the list is
				// emptied.
				getImageLoader().cancelDisplayTask(v);
				v.setImageBitmap(null);
			}
			imageViews.clear();

		}
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		notifyMainActivityDetached();
		super.onDestroy();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

	    inflater.inflate(R.menu.ncs_fullsize, menu);

		descMenuItem = menu.findItem(R.id.action_desc);
		favMenuItem = menu.findItem(R.id.action_fav);
		// hasDescription must be set before the menu is created for this check to take effect.
		if (!hasDescription && descMenuItem != null) {
			descMenuItem.setVisible(false);
		}
		updateOptionsMenu();

		shareMenuItem = menu.findItem(R.id.action_share);
		shareProvider = (ShareActionProvider) shareMenuItem.getActionProvider();
		shareImage(currentPosition);

		slideShowMenuItem = menu.findItem(R.id.action_slide_show);
		// A slideshow needs at least two images, which matches the check in advanceSlideshow.
		if (getImageCount() < 2) {
			slideShowMenuItem.setVisible(false);
		}

		openInBrowserMenuItem = menu.findItem(R.id.action_open_in_browser);
		
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View fullSize = inflater.inflate(R.layout.ncs_fullsize, container, false);
		
		setHasOptionsMenu(true);
		updateActionBarTitle();

		scaleMode = app.getAspectMode();

		pager = (ViewPager) fullSize.findViewById(R.id.ncs_fs_pager);
		adapter = new ImagePagerAdapter();

		pager.setAdapter(adapter);
		// This runs after setAdapter, so the restored position refers to existing pages.
		pager.setCurrentItem(currentPosition);

		// The favorite is built from the restored fields with a one-based position.
		favObject = new NCSCustomObjects.NCSFavObject(maker, model, year, currentPosition + 1, pictureCount, hasDescription);
		isFavorite = false;

		// When the page changes, update the current position, the menu, the
		// share intent and the zoom of the other pages
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int arg0) {
				// nothing to do here
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
				// nothing to do here
			}

			@Override
			public void onPageSelected(int position) {
				currentPosition = position;
				updateOptionsMenu();
				shareImage(currentPosition);
				// Reset the zoom level for views that are not currently visible
				for (ImageView view : imageViews) {
					Object tag = view.getTag();
					if (view instanceof TouchImageView && tag != null) {
						if (!tag.equals(Integer.toString(1000 + position)) && 
								((TouchImageView) view).isZoomed()) {
							((TouchImageView) view).resetZoom();
						}
					}

				}
			}

		});

		notifyMainActivityReady();

		return fullSize;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		
		// Any menu action stops a running slideshow before it is handled. Starting a slideshow
		// then posts a new one.
		stopSlideshow();

		switch (item.getItemId()) {
		case android.R.id.home:
			getActivity().onBackPressed();
			break;
		case R.id.action_desc:
			showDescription();
			break;
		case R.id.action_fav:
			toggleFavorite();
			updateOptionsMenu();
			break;
		case R.id.action_slide_show:
			startSlideshow();
			break;
		case R.id.action_open_in_browser:
			// The browser URL is built from a one-based position.
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getPictureUrl(currentPosition)));
			startActivity(intent);
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		
		return result;
	}

	protected void updateActionBarTitle() {
		FragmentActivity fa = getActivity();
		if (fa != null && fa instanceof NCSMainActivity) {
			((NCSMainActivity)fa).setTitle(app.formatCarTitle(maker, model, year));
		}
	}

}
