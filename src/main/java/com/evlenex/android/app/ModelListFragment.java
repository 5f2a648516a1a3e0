/*
 * Base class for fragments that show a grid of model entries parsed from an XML file; subclasses
 * supply the file name, parser, thumbnail URL, cell binding and tap action. onResume picks a load
 * state, and loadItems tries the cached copy. A missing, unparsable or skipped cache leads to
 * fetchFile. When a download succeeds, LoadCallback parses it, stores it and calls onDataLoaded.
 * When a download fails, RetryListener tries the cache once more and otherwise shows the error
 * cell. All paths share the models array, which ModelAdapter reads by position, and the grid,
 * which switches between ModelAdapter and the one-cell MessageAdapter.
 */
package com.evlenex.android.app;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParserException;

import com.evlenex.android.R;

public abstract class ModelListFragment extends Fragment {

    /**
     * Filled by parseItems, read by position in ModelAdapter and openItem, and kept across
     * recreation under the key theList.
     */
    protected NCSCustomObjects.NCSListObject[] models;

    /**
     * Created anew by each showError call; onDataLoaded compares the grid's adapter with it.
     */
    protected MessageAdapter messageAdapter;

    protected ModelAdapter gridAdapter;

    /**
     * Every ViewHolder that ModelAdapter creates, so onDestroyView can release their thumbnails.
     */
    private ArrayList<ViewHolder> holders;

    /**
     * Defaults used until a subclass calls setGridSize.
     */
    private int columnWidth = 300;

    private int pageSize = 240;

    protected GridView grid;

    DisplayImageOptions imageOptions;


    private void showProgress() {
        FragmentActivity parent = this.getActivity();
        if (parent != null && parent instanceof NCSMainActivity)
            ((NCSMainActivity) parent).showLoadingView();

    }


    protected abstract String getFileName();

    protected abstract String getThumbUrl(NCSCustomObjects.NCSListObject object);

    protected abstract void openItem(int index);

    public void setGridSize(int base, int pageSize) {
        NCSApp core = NCSApp.getInstance();

        // Above density 1 the width is (base - 160) scaled by density plus the thumbnail width.
        // For example, base 300, density 2 and thumb width 100 give round(140 * 2) + 100 = 380. At
        // density 1 or below, base is used as is.
        this.columnWidth = (core.density > 1) ? Math.round((base - 160) * core.density) + core.serverConfig.thumbWidth : base;
        this.pageSize = pageSize;
    }

    protected abstract void bindItem(ViewHolder holder, int index);

    protected void refresh(boolean error) {

        this.loadItems(error, false);
    }

    protected void loadItems(boolean error, boolean forceRefresh) {


        String cacheFile = getFileName();
        NCSApp core = NCSApp.getInstance();
        // After a failed download the cache read gets 0 in place of the page size.
        int fetchPage = (error) ? 0 : getPageSize();


        // A forced refresh or a subclass that is not cacheable skips the read, and the empty
        // string leads straight to fetching.
        String xmlData = ((!forceRefresh) && isCacheable()) ? core.dataStore.read(cacheFile, fetchPage, core.getApplicationContext()) : "";
        if (xmlData.length() > 0) {

            try {

                // With error set, no new download is started, so a failed download leads at most
                // to one more cache attempt and then the error cell, never to a loop of fetches.
                if (!this.parseItems(xmlData))
                    if (!error)
                        fetchFile(cacheFile);
                    else
                        showError();
            } catch (Exception e) {
                // Parser exceptions, including a bad number, take the same route as a false
                // result.
                if (!error)
                    fetchFile(cacheFile);
                else
                    showError();
            }
        } else if (!error)
            fetchFile(cacheFile);
        else
            showError();
    }

    protected abstract boolean parseItems(String xmlData) throws IOException, XmlPullParserException;

    protected int getLoadState() {
        NCSApp core = NCSApp.getInstance();
        // Returns 1 when nothing is loaded, 2 when entries exist and the cache holds the file, and
        // 0 when entries exist without a cached copy.
        int ret = (this.models == null || this.models.length == 0) ? 1 : (core.dataStore.isCached(getFileName(), getPageSize(), core.getApplicationContext())) ? 2 : 0;
        return ret;
    }

    public void fetchFile(String file) {
        // Shows the main activity's loading view before the download starts.
        this.showProgress();
        NCSApp core = NCSApp.getInstance();
        ContentDownloader.fetchPrimary(core.getCoreUrl(), false, file, new LoadCallback(), new RetryListener());
    }

    /**
     * Hook run after a download parses and before it is written to the cache; empty here.
     */
    protected void onBeforeSave() {

    }

    protected void onDataLoaded() {
        FragmentActivity parent = this.getActivity();
        if (parent != null && parent instanceof NCSMainActivity)
            ((NCSMainActivity) parent).scheduleContent();

        // gridAdapter is only created in onCreateView, so this must not run before the view
        // exists. After showError the grid holds the message in one column; the models get
        // their columns and adapter back.
        if (this.grid.getAdapter() == this.messageAdapter) {
            updateColumns();
            applyAdapter();
        }
        this.gridAdapter.notifyDataSetChanged();
    }

    /**
     * Only the cache read in loadItems checks this; LoadCallback writes downloaded content
     * whatever this returns.
     */
    protected boolean isCacheable() {
        return true;
    }

    protected void updateTitle() {
        FragmentActivity parent = this.getActivity();

        if (parent != null && parent instanceof NCSMainActivity)
            ((NCSMainActivity) parent).setTitle(R.string.evlenex);
    }

    protected int getLayoutId() {
        return R.layout.ncs_grid;
    }

    protected void showError() {
        // Switches to one column holding the single message cell; scheduleContent is then called
        // as after a successful load.
        this.grid.setNumColumns(1);
        this.messageAdapter = new MessageAdapter();
        this.grid.setAdapter(this.messageAdapter);
        this.messageAdapter.notifyDataSetChanged();

        FragmentActivity parent = this.getActivity();
        if (parent != null && parent instanceof NCSMainActivity)
            ((NCSMainActivity) parent).scheduleContent();

    }

    protected void applyAdapter() {
        this.grid.setAdapter(this.gridAdapter);
    }

    /**
     * For example, a 1080 px wide screen and a 380 px column give 1080 / 380 = 2 columns.
     */
    protected void updateColumns() {
        NCSApp core = NCSApp.getInstance();
        // A column width wider than the screen gives 0, which is raised to 1.
        int columns = core.getScreenWidth() / getColumnWidth();
        columns = (columns == 0) ? 1 : columns;
        this.grid.setNumColumns(columns);
    }

    protected int getColumnWidth() {
        return this.columnWidth;
    }

    protected int getPageSize() {
        return this.pageSize;
    }

    public class RetryListener implements ContentDownloader.FailureCallback {

        @Override
        public void onFailure() {
            // A failed download reloads with error set, which reads the cache once more and
            // otherwise shows the error cell.
            ModelListFragment.this.refresh(true);
        }

    }

    public class LoadCallback implements ContentDownloader.ContentValidator {
        @Override
        public boolean validate(String content, String file) {
            // Returns true only when content parsed into at least one entry and was written to the
            // cache. When parsing fails, nothing is stored and models keeps its earlier value.
            boolean ret = false;

            try {
                NCSApp core = NCSApp.getInstance();

                if (ModelListFragment.this.parseItems(content)) {
                    ModelListFragment.this.onBeforeSave();
                    core.dataStore.write(file, content, core.getApplicationContext());
                    ret = true;
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            // onDataLoaded runs only after a successful parse and write, so the grid refreshes
            // only for new entries.
            if (ret)
                ModelListFragment.this.onDataLoaded();

            return ret;

        }
    }


    /**
     * Views of one grid cell, kept in the cell's tag so recycled cells skip the lookups.
     */
    static class ViewHolder {
        ImageView thumb;
        TextView title;
        TextView subtitle;
        TextView countText;
        ProgressBar progress;


    }


    public class ModelAdapter extends BaseAdapter {

        private LayoutInflater inflater = LayoutInflater.from(ModelListFragment.this.getActivity());

        ModelAdapter() {

        }

        @Override
        public int getCount() {
            // The grid is empty while models is null.
            return (ModelListFragment.this.models != null) ? ModelListFragment.this.models.length : 0;
        }

        @Override
        public Object getItem(int index) {
            return null;
        }

        @Override
        public long getItemId(int index) {
            return index;
        }

        @Override
        public View getView(int index, View convertView, ViewGroup parent) {
            NCSApp core = NCSApp.getInstance();

            ViewHolder holder;
            if (convertView == null) {
                // For a new cell the view is inflated and the thumbnail is sized to the server's
                // thumb size. The holder is then registered for release in onDestroyView and
                // stored in the tag.
                convertView = inflater.inflate(R.layout.ncs_list_item, parent, false);
                holder = new ViewHolder();
                assert convertView != null;
                holder.thumb = (ImageView) convertView.findViewById(R.id.ma_img_th);
                holder.thumb.setBackgroundResource(R.drawable.iv_border);
                ViewGroup.LayoutParams lp = holder.thumb.getLayoutParams();
                lp.height = core.serverConfig.thumbHeight;
                lp.width = core.serverConfig.thumbWidth;
                holder.thumb.setLayoutParams(lp);
                holder.progress = (ProgressBar) convertView.findViewById(R.id.ma_thumb_pb);
                holder.title = (TextView) convertView.findViewById(R.id.ma_txt);
                holder.subtitle = (TextView) convertView.findViewById(R.id.ma_txt_b);
                holder.countText = (TextView) convertView.findViewById(R.id.ma_txt_c);


                ModelListFragment.this.holders.add(holder);
                convertView.setTag(holder);
            } else
                holder = ((ViewHolder) convertView.getTag());

            ModelListFragment.this.bindItem(holder, index);

            // The listeners below use this final copy of the holder.
            final ViewHolder finalHolder = holder;

            // Loads the thumbnail with the options from onCreate. The progress bar is shown from 0
            // when loading starts and hidden on success or failure.
            core.thumbLoader.displayImage(ModelListFragment.this.getThumbUrl(models[index]), holder.thumb, ModelListFragment.this.imageOptions, new SimpleImageLoadingListener() {

                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    ViewHolder holder = finalHolder;
                    holder.progress.setProgress(0);
                    holder.progress.setVisibility(View.VISIBLE);

                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    finalHolder.progress.setVisibility(View.GONE);
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    finalHolder.progress.setVisibility(View.GONE);
                }
            }, new ImageLoadingProgressListener() {
                @Override
                public void onProgressUpdate(String imageUri, View view, int current, int total) {
                    // Float math keeps the fraction: current 512 of total 2048 gives round(25.0) =
                    // 25, where integer division would give 0.
                    finalHolder.progress.setProgress(Math.round(100.0f * current / total));

                }
            });

            return convertView;
        }
    }

    public class MessageAdapter extends BaseAdapter {

        private LayoutInflater inflater = LayoutInflater.from(ModelListFragment.this.getActivity());

        MessageAdapter() {

        }

        @Override
        public int getCount() {
            // There is always one cell, the message item.
            return 1;
        }

        @Override
        public Object getItem(int index) {
            return null;
        }

        @Override
        public long getItemId(int index) {
            return index;
        }

        @Override
        public boolean isEnabled(int index) {
            // The message cell is disabled, so tapping it does not reach openItem.
            return false;
        }

        @Override
        public View getView(int index, View convertView, ViewGroup parent) {

            // check if view exists
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.ncs_msg_item, parent, false);
                assert convertView != null;
            }


            // The cell is at least as tall as the grid's inner height, so the message fills the
            // area.
            convertView.setMinimumHeight(parent.getHeight() - parent.getPaddingTop() - parent.getPaddingBottom());

            return convertView;
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restores entries saved by onSaveInstanceState. If the cast fails, models stays null and
        // getLoadState reports 1, which reloads the data.
        if (savedInstanceState != null && savedInstanceState.containsKey("theList")) {
            try {
                models = (NCSCustomObjects.NCSListObject[]) savedInstanceState.getParcelableArray("theList");
            } catch (Exception e) {
                models = null;
            }
        }
        holders = new ArrayList<ViewHolder>();
        // Failed thumbnails show the error drawable. The view is cleared before each load, and
        // images stay unscaled and are cached in memory and on disk.
        imageOptions = new DisplayImageOptions.Builder()
                .showImageOnFail(R.drawable.ncs_err)
                .resetViewBeforeLoading(true)
                .imageScaleType(ImageScaleType.NONE)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        View view = inflater.inflate(getLayoutId(), container, false);

        updateTitle();

        // The grid must be assigned before updateColumns and applyAdapter, which both use it. The
        // new ModelAdapter reads models on each call, so entries parsed later show up on
        // notifyDataSetChanged.
        this.grid = (GridView) view.findViewById(R.id.ncs_grid);
        this.gridAdapter = new ModelAdapter();

        updateColumns();

        applyAdapter();

        this.grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The tap position indexes models directly, matching the positions ModelAdapter
                // binds.
                ModelListFragment.this.openItem(i);
            }
        });

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Thumbnails are released only on low-end devices; on every device the holders go with
        // the destroyed layout.
        if (holders != null) {
            if (NCSApp.getInstance().isLowEndDevice()) {
                NCSApp core = NCSApp.getInstance();
                for (ViewHolder h : holders) {

                    // The pending load is cancelled before the bitmap is cleared, so it cannot set
                    // an image afterwards.
                    core.thumbLoader.cancelDisplayTask(h.thumb);
                    h.thumb.setImageBitmap(null);
                }
            }
            holders.clear();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                getActivity().onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();

        int loadState = this.getLoadState();
        // State 2 forces a download that skips the cache, state 1 tries the cache first, and state
        // 0 keeps what is shown.
        if (loadState > 0) {

            if (loadState == 2)
                this.loadItems(false, true);
            else
                this.refresh(false);
        }

    }

    @Override
    public void onSaveInstanceState(Bundle saveState) {
        //persist state of fragment here
        super.onSaveInstanceState(saveState);
        // Nothing is saved while models is null, so onCreate finds no key and leaves models null.
        if (this.models != null)
            saveState.putParcelableArray("theList", this.models);
    }
}
