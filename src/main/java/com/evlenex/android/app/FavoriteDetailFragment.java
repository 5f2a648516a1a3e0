/*
 * Full-size pager over the saved favorites, filling in FullSizeImageFragment's hooks. Images come
 * from favLoader and buildHdUrl and are marked local-only, while titles, share text and links are
 * built from each favorite's make, model, year and position. FavoritesFragment.openItem calls
 * setItem before showing this fragment. Toggling the favorite here only removes the current one
 * and moves the pager.
 */
package com.evlenex.android.app;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;

import com.nostra13.universalimageloader.core.ImageLoader;

import com.evlenex.android.R;

public class FavoriteDetailFragment extends FullSizeImageFragment {
	@Override protected ImageLoader getImageLoader() {
		return app.favLoader;
	}

	@Override protected void recordPageView(int position) {
		// Stores the favorite shown on this page; toggleFavorite later looks it up again with
		// indexOfFavorite.
		favObject = app.getFavorite(position);
		// The description menu entry is shown only for favorites marked as having one.
		descMenuItem.setVisible(favObject.hasDescription);
	}

	@Override protected String getShareText(int position) {
		// Uses currentPosition rather than the position argument, like getPictureUrl and
		// getCarPageUrl.
		NCSCustomObjects.NCSFavObject fav = app.getFavorite(currentPosition);
		String url = app.buildWallpaperUrl(fav.make, fav.model, fav.year, fav.position);
		String title = app.formatCarTitle(fav.make, fav.model, fav.year);
		return title + "\r\n" + url;
	}

	@Override protected void updateActionBarTitle() {
		FragmentActivity a = getActivity();
		if (a == null) return;
		if (!(a instanceof NCSMainActivity)) return;
		NCSMainActivity m = (NCSMainActivity) a;
		m.setActionBarTitle(R.string.fav);
	}

	@Override protected String getPictureUrl(int position) {
		NCSCustomObjects.NCSFavObject fav = app.getFavorite(currentPosition);
		return app.buildWallpaperUrl(fav.make, fav.model, fav.year, fav.position);
	}

	@Override protected void showDescription() {
		Intent openUrlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getCarPageUrl(currentPosition)));
		startActivity(openUrlIntent);
	}

	protected String getCarPageUrl(int position) {
		NCSCustomObjects.NCSFavObject fav = app.getFavorite(currentPosition);
		String url = app.buildCarUrl(fav.make, fav.model, fav.year) + "#nvB";
		return url;
	}

	@Override protected void toggleFavorite() {
		// Only a favorite found at an index above -1 is removed. If the pager was on the last item
		// it steps back one: 3 favorites viewed at 2 leave a count of 2, so it moves to 1.
		// Removing the only favorite leaves -1, and the pager is not moved.
		int pos = app.indexOfFavorite(favObject);
		if (pos > -1) {
			app.removeFavorite(pos);
			if (currentPosition == getImageCount()) {
				currentPosition--;
			}
			adapter.notifyDataSetChanged();
			if (currentPosition >= 0) {
				pager.setCurrentItem(currentPosition);
			}
		}
	}

	@Override protected int getImageCount() {
		return NCSApp.getInstance().getFavoriteCount();
	}

	@Override protected String buildImageUrl(int position) {
		NCSCustomObjects.NCSFavObject fav = app.getFavorite(position);
		return app.buildHdUrl(fav);
	}

	@Override protected boolean isLocalOnly() {
		return true;
	}

	/**
	 * Called by FavoritesFragment.openItem before the transaction that shows this fragment; maker
	 * and model are reset to empty strings.
	 */
	public void setItem(int position, boolean descriptionEnabled) {
		maker = "";
		model = "";
		hasDescription = descriptionEnabled;
		currentPosition = position;
	}
}
