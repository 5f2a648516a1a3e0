/*
 * Grid of favorite thumbnails built on ThumbnailGridFragment, with items counted and thumbnailed
 * from NCSApp's favorites through favLoader. Tapping one opens a FavoriteDetailFragment at that
 * index. With no favorites, bindAdapter switches to a single column that shows one non-clickable
 * placeholder view. onCreateView must create the placeholder adapter before bindAdapter runs,
 * because the empty case uses it.
 */
package com.evlenex.android.app;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.nostra13.universalimageloader.core.ImageLoader;

import com.evlenex.android.R;

public class FavoritesFragment extends ThumbnailGridFragment {
	private FavoritesPlaceholderAdapter placeholderAdapter;

	/**
	 * Adapter with exactly one item that inflates the ncs_search_logo layout; getItem returns null
	 * because the cell holds no data.
	 */
	public class FavoritesPlaceholderAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		FavoritesPlaceholderAdapter() {
			inflater = LayoutInflater.from(getActivity());
		}
		public int getCount() {
			return 1;
		}
		public Object getItem(int position) {
			return null;
		}
		public long getItemId(int position) {
			return position;
		}
		/**
		 * Reuses the recycled view when one is given. For the minimum height, a parent 800 pixels
		 * tall with 16 pixels of top and bottom padding gives 768.
		 */
		public View getView(int position, View view, ViewGroup parent) {
			View r;
			if (view == null) {
				r = inflater.inflate(R.layout.ncs_search_logo, parent, false);
			} else {
				r = view;
			}
			assert r != null;
			// fill the grid's visible height
			r.setMinimumHeight(parent.getHeight() - parent.getPaddingTop() -
					parent.getPaddingBottom());
			return r;
		}
		/**
		 * Returning false keeps the placeholder cell from being clicked or selected.
		 */
		public boolean isEnabled(int position) {
			return false;
		}
	}

	@Override protected ImageLoader getImageLoader() {
		NCSApp app = NCSApp.getInstance();
		return app.favLoader;
	}

	@Override protected String getItemUrl(int position) {
		NCSApp app = NCSApp.getInstance();
		return app.buildThumbUrl(app.getFavorite(position));
	}

	/**
	 * Here the item count is the favorite count, and bindAdapter uses it to choose between the grid
	 * and the placeholder.
	 */
	@Override protected int getItemCount() {
		return NCSApp.getInstance().getFavoriteCount();
	}

	@Override protected void updateTitle() {
		FragmentActivity a = getActivity();
		if (a == null) return;
		if (!(a instanceof NCSMainActivity)) return;
		NCSMainActivity m = (NCSMainActivity) a;
		m.setActionBarTitle(R.string.fav);
	}

	@Override protected void openItem(int position) {
		String key = FavoriteDetailFragment.class.getSimpleName();
		// Reuses a FavoriteDetailFragment already registered under the class's simple name, or
		// else creates one; the same name serves as tag and back-stack entry for the replace
		// below.
		Fragment f = getActivity().getSupportFragmentManager().findFragmentByTag(key);
		if (f == null) {
			f = new FavoriteDetailFragment();
		}
		NCSApp app = NCSApp.getInstance();
		// On low-end devices the thumbnail loader's memory cache is cleared before the full-size
		// view opens.
		if (app.isLowEndDevice()) {
			NCSApp.getInstance().thumbLoader.clearMemoryCache();
		}

		((FavoriteDetailFragment) f).setItem(position, hasDescription);

		getFragmentManager().beginTransaction().
				replace(R.id.empty, f, key).addToBackStack(key).commit();
	}

	private void bindAdapter() {
		// Uses the real grid with updateColumns when favorites exist, and otherwise one column so
		// the placeholder spans the full width.
		if (getItemCount() > 0) {
			updateColumns();
			gridView.setAdapter(adapter);
			adapter.notifyDataSetChanged();
		} else {
			gridView.setNumColumns(1);
			gridView.setAdapter(placeholderAdapter);
			placeholderAdapter.notifyDataSetChanged();
		}
	}

	@Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		placeholderAdapter = new FavoritesPlaceholderAdapter();
		bindAdapter();
		return view;
	}
}
