/*
 * Shows the main menu as a grid of labelled icons from NCSApp.menuTitles and menuIcons, in one
 * column in portrait and two otherwise, with cells sized to fill the grid's height. A tap passes
 * the position to onMenuSelected, which swaps a content fragment into the R.id.empty container or,
 * for any position past 3, has NCSMainActivity show its loading view and schedule content. The
 * options menu adds an about entry that opens AboutFragment the same way. onCreateView must run
 * before the grid is used, since it creates the grid, its adapter and the spacing value.
 */
package com.evlenex.android.app;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.evlenex.android.R;

public class MenuFragment extends Fragment {

    private GridView grid;
    /**
     * Column count last set by updateColumns, read by MenuAdapter when it sizes cells.
     */
    private int columns;
    /**
     * Three density-independent pixels converted to screen pixels, taken off each cell height.
     */
    private float spacing;


    private void updateColumns() {

        NCSApp core = NCSApp.getInstance();
        int columns;
        // One column in portrait, two otherwise; the count is also kept in the field for cell
        // sizing.
        if (core.isPortrait())
            columns = 1;
        else
            columns = 2;

        this.grid.setNumColumns(columns);
        this.columns = columns;
    }

    public class MenuAdapter extends BaseAdapter {

        private LayoutInflater inflater = LayoutInflater.from(MenuFragment.this.getActivity());

        MenuAdapter() {

        }

        @Override
        public int getCount() {
            // The cell count follows menuTitles; menuIcons is read at the same position and must
            // be at least as long.
            return NCSApp.menuTitles.length;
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

            // check if view exists
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.ncs_mm_item, parent, false);
                assert convertView != null;
            }

            TextView t = (TextView) convertView.findViewById(R.id.mm_text);
            // A cell's height is a quarter of the grid's inner height times the column count,
            // minus spacing. For example, an inner height of 800 px with one column and 6 px
            // spacing gives 800 / 4 = 200 and 200 - 6 = 194. The division is integer, so 802 px
            // also gives 200. With two columns each cell takes half the height.
            int mh = (int) Math.round(Math.floor(((parent.getHeight() - parent.getPaddingTop() - parent.getPaddingBottom()) / 4) * columns) - spacing);
            convertView.setMinimumHeight(mh);
            t.setText(NCSApp.menuTitles[index]);
            t.setCompoundDrawablesWithIntrinsicBounds(NCSApp.menuIcons[index], 0, 0, 0);
            return convertView;
        }

    }

    protected void updateTitle() {
        FragmentActivity parent = this.getActivity();
        if (parent != null && parent instanceof NCSMainActivity)
            ((NCSMainActivity) parent).setupActionBarLogo();
    }

    protected void onMenuSelected(int index) {
        // Positions 0 to 3 map to fixed fragments. Each fragment is looked up by its class's
        // simple name, so an existing instance is reused. It then replaces the container content
        // and goes on the back stack under the same tag, so Back returns to the menu.
        if (index == 0) {
            String tag = LatestFragment.class.getSimpleName();
            Fragment fragment = this.getActivity().getSupportFragmentManager().findFragmentByTag(tag);
            if (fragment == null)
                fragment = new LatestFragment();

            this.getFragmentManager().beginTransaction().replace(R.id.empty, fragment, tag).addToBackStack(tag).commit();

        } else if (index == 1) {
            String tag = MakesFragment.class.getSimpleName();
            Fragment fragment = this.getActivity().getSupportFragmentManager().findFragmentByTag(tag);
            if (fragment == null)
                fragment = new MakesFragment();
            this.getFragmentManager().beginTransaction().replace(R.id.empty, fragment, tag).addToBackStack(tag).commit();
        } else if (index == 2) {
            String tag = FavoritesFragment.class.getSimpleName();

            Fragment fragment = this.getActivity().getSupportFragmentManager().findFragmentByTag(tag);
            if (fragment == null)
                fragment = new FavoritesFragment();

            this.getFragmentManager().beginTransaction().replace(R.id.empty, fragment, tag).addToBackStack(tag).commit();

        } else if (index == 3) {
            String tag = SearchFragment.class.getSimpleName();
            Fragment fragment = this.getActivity().getSupportFragmentManager().findFragmentByTag(tag);
            if (fragment == null)
                fragment = new SearchFragment();
            this.getFragmentManager().beginTransaction().replace(R.id.empty, fragment, tag).addToBackStack(tag).commit();
        }
        else {
            // Any position past 3 hands control to the main activity, which shows its loading view
            // and schedules its content.
            FragmentActivity parent = this.getActivity();
            if (parent != null && parent instanceof NCSMainActivity) {
                ((NCSMainActivity) parent).showLoadingView();
                ((NCSMainActivity) parent).scheduleContent();
            }
        }
    }

    protected void openAbout() {
        // Uses the same tag lookup and back stack step as the menu entries.
        String tag = AboutFragment.class.getSimpleName();
        Fragment fragment = this.getActivity().getSupportFragmentManager().findFragmentByTag(tag);
        if (fragment == null)
            fragment = new AboutFragment();

        this.getFragmentManager().beginTransaction().replace(R.id.empty, fragment, tag).addToBackStack(tag).commit();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.ncs_phone_menu, container, false);
        // Needed for onCreateOptionsMenu to be called for this fragment.
        setHasOptionsMenu(true);
        updateTitle();
        this.grid = (GridView) view.findViewById(R.id.mm_grid);
        this.grid.setAdapter(new MenuAdapter());
        this.grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                MenuFragment.this.onMenuSelected(i);
            }
        });

        // MenuAdapter reads spacing and columns only when it builds cells during layout, after
        // this method returns, so setting them after setAdapter is in time.
        this.spacing = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, getResources().getDisplayMetrics());

        // Must follow the grid assignment, since it sets the column count on this.grid.
        updateColumns();

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.ncs_main_screen, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        // The about item is handled here and reported as consumed; other items go to the default
        // handling.
        switch (item.getItemId()) {
            case R.id.action_about:
                this.openAbout();
                break;
            default:
                ret = super.onOptionsItemSelected(item);
        }

        return ret;
    }
}
