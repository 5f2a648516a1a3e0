/*
 * Base fragment for screens that show items as a grid of thumbnails: subclasses supply the image
 * loader, each item's image URL, the item count, the title and what a tap does. onCreate builds
 * the display options that every cell shares, and onCreateView inflates the grid, sets the title
 * and sends taps to openItem. onCreateView creates a ThumbnailAdapter but does not set it on the
 * grid, and updateColumns uses gridView, so both rely on onCreateView having run first.
 */
package com.evlenex.android.app;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import com.evlenex.android.R;

/**
 * A grid of thumbnails, one for each of getItemCount() items, loaded through getImageLoader(); a
 * tap opens the item.
 */
public abstract class ThumbnailGridFragment extends Fragment {
	protected GridView gridView;
	protected BaseAdapter adapter;
	protected boolean hasDescription = false;
	/**
	 * Built in onCreate and shared by every cell; it stays null until then, so getView relies on
	 * onCreate having run.
	 */
	private DisplayImageOptions imageOptions;

	protected abstract ImageLoader getImageLoader();

	protected abstract String getItemUrl(int position);

	protected abstract int getItemCount();

	protected abstract void updateTitle();

	protected abstract void openItem(int position);

	/**
	 * Fits as many whole thumb-width columns as the screen allows; for example, a 1080 px screen
	 * with 200 px thumbs gives 5. Math.max keeps a zero thumbWidth from dividing by zero, and a
	 * thumb wider than the screen still gets one column.
	 */
	protected void updateColumns() {
		NCSApp core = NCSApp.getInstance();
		int columns = core.getScreenWidth() / Math.max(1, core.serverConfig.thumbWidth);
		gridView.setNumColumns((columns == 0) ? 1 : columns);
	}

	/**
	 * Each cell is a bare ImageView sized to the configured thumb dimensions. getItem returns
	 * null, so callers go by position, which also serves as the id.
	 */
	public class ThumbnailAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return getItemCount();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			NCSApp core = NCSApp.getInstance();
			ImageView thumb = (ImageView) convertView;
			// A recycled view already has its size and border, so only a new one is set up. The
			// image is loaded either way, because a recycled view may still show another item.
			if (thumb == null) {
				thumb = new ImageView(getActivity());
				thumb.setLayoutParams(new AbsListView.LayoutParams(core.serverConfig.thumbWidth, core.serverConfig.thumbHeight));
				thumb.setBackgroundResource(R.drawable.iv_border);
			}
			getImageLoader().displayImage(getItemUrl(position), thumb, imageOptions);
			return thumb;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Failed loads show the error drawable, and loaded images are kept in memory and on disk,
		// so scrolling back does not fetch them again.
		imageOptions = new DisplayImageOptions.Builder().showImageOnFail(R.drawable.ncs_err).cacheInMemory(true).cacheOnDisk(true).build();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.ncs_grid, container, false);
		// Lets this fragment receive menu selections, including the home action handled in
		// onOptionsItemSelected.
		setHasOptionsMenu(true);
		updateTitle();
		gridView = (GridView) view.findViewById(R.id.ncs_grid);
		adapter = new ThumbnailAdapter();
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
				openItem(i);
			}
		});
		return view;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The up arrow acts like the back key.
		if (item.getItemId() == android.R.id.home) {
			getActivity().onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
