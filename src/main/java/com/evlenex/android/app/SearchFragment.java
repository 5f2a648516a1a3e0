/*
 * Runs a free-text model search from a bar placed in the action bar and shows either a result grid
 * or a single full-height message. updateTitle builds the bar and binds searchField. performSearch
 * cleans the typed text into query through sanitizeQuery and calls refresh, and the base class
 * then fetches the uncached document named by getFileName. parseItems fills models and sets
 * searchStatus, which showResults uses to pick a logo, the result grid or a message. query and
 * searchStatus are kept in the instance state so the same view can be rebuilt.
 */
package com.evlenex.android.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.TextView;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import com.evlenex.android.app.NCSCustomObjects.NCSListObject;

import com.evlenex.android.R;

public class SearchFragment extends ModelListFragment {

    /**
     * Width is 300, and 300 / 60 gives a height of 5.
     */
    protected static int thumbWidth = 10 * 30;
    protected static int thumbHeight = thumbWidth / 60;

    /**
     * Assigned in updateTitle. sanitizeQuery and onCreateView write to it, so updateTitle must
     * have run before either.
     */
    private EditText searchField;
    private SearchAdapter resultsAdapter;
    /**
     * The last query that sanitizeQuery accepted. It is empty until a search succeeds and goes
     * into the file name.
     */
    private String query = "";
    /**
     * 0 before any search, 1 when results were found, 2 when nothing was found and 3 after a load
     * error.
     */
    private int searchStatus = 0;

    /**
     * Returns true and stores a cleaned query only when at least one word of two or more
     * characters remains. Every branch except null or empty input rewrites the field.
     */
    private boolean sanitizeQuery(String s) {
        boolean searchValid = false;
        if (s != null && s.length() > 0) {
            // Each replaceAll collapses pairs, not runs, so three spaces become two. The empty
            // word that split then produces is skipped below, and "---" likewise becomes "--".
            s = s.replaceAll("  ", " ");
            s = s.replaceAll("--", "-");
            s = s.trim();
            // If the text holds characters other than letters, digits, hyphens and spaces, the
            // collapsed and trimmed text goes back into the field and false is returned.
            if (s.length() > 0 && isValidQuery(s)) {
                String[] words = s.split(" ");
                for (int j = 0; j < words.length; j++) {
                    // Strips one leading and one trailing hyphen from each word. For example,
                    // "-audi- a4" gives the words "-audi-" and "a4", which become "audi" and "a4".
                    if (words[j].length() > 0 && words[j].charAt(0) == '-') {
                        words[j] = words[j].substring(1);
                    }
                    if (words[j].length() > 0) {
                        // A word left as a lone hyphen is emptied. For example, "---" collapses to
                        // "--", and dropping its leading hyphen leaves "-".
                        if (words[j].length() == 1 && words[j].charAt(0) == '-') {
                            words[j] = "";
                        } else if (words[j].charAt(words[j].length() - 1) == '-') {
                            words[j] = words[j].substring(0, words[j].length() - 1);
                        }
                    }
                }
                String newText = "";
                // This check counts only words of two or more characters, so "a b" fails and the
                // field is cleared, while "a b4" passes.
                for (int k = 0; k < words.length; k++) {
                    if (words[k].length() > 1) {
                        newText += words[k] + " ";
                    }
                }
                if (newText.length() > 0) {
                    searchValid = true;
                    newText = "";
                    // The stored query keeps single-character words and joins all words with
                    // single spaces, so "a  b4" becomes "a b4" in both query and field.
                    for (int w = 0; w < words.length; w++) {
                        if (words[w].length() >= 1) {
                            newText += words[w] + " ";
                        }
                    }
                    query = newText.trim();
                    searchField.setText(query);
                } else {
                    searchField.setText(newText);
                }
            } else {
                searchField.setText(s);
            }
        }
        return searchValid;
    }

    private void showResults() {
        // Results use the base grid adapter with columns from updateColumns. Every other status
        // switches to one column and the one-row SearchAdapter.
        if (searchStatus == 1) {
            updateColumns();
            grid.setAdapter(gridAdapter);
            gridAdapter.notifyDataSetChanged();
        } else {
            grid.setNumColumns(1);
            grid.setAdapter(resultsAdapter);
            resultsAdapter.notifyDataSetChanged();
        }
    }

    private void hideKeyboard() {
        try {
            Activity activity = getActivity();
            if (activity != null) {
                InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                // getCurrentFocus returns null when no view has focus. The NullPointerException
                // this causes is caught, and the keyboard is left as it is.
                inputManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
            }
        } catch (NullPointerException e) {
            /* Do nothing */
        }
    }

    private void performSearch() {
        // This local query shadows the field, and only sanitizeQuery updates the field.
        String query = searchField.getText().toString();
        if (sanitizeQuery(query)) {
            hideKeyboard();
            // The base reload runs only for an accepted query. Rejected input changes nothing but
            // the field text.
            refresh(false);
        }
    }

    @Override
    protected String getFileName() {
        // The query is appended unencoded, so "audi a4" gives "search64472.xml?q=audi a4".
        // sanitizeQuery limits it to letters, digits, hyphens and single spaces.
        return "search" + Integer.toString(64472) + ".xml?q=" + query;
    }

    @Override
    protected String getThumbUrl(NCSListObject object) {
        NCSApp app = NCSApp.getInstance();
        String s = object.make + "-" + object.model + "_" + object.year + "_" + app.serverConfig.thumbId + "_00.jpg";
        return NCSCustomObjects.protocol + app.getThumbUrl() + "/" + app.encodeName(s) + "/" + s + "#" + Integer.toString(object.count);
    }

    @Override
    protected void openItem(int position) {
        startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse(
                        NCSApp.getInstance().buildCarUrl(models[position].make, models[position].model, models[position].year))));
    }

    @Override
    protected void bindItem(ModelListFragment.ViewHolder holder, int position) {
        NCSApp app = NCSApp.getInstance();
        holder.title.setText(app.formatName(models[position].model));
        // The subtitle joins the unescaped make and the year, as in "Audi, 2015".
        holder.subtitle.setText(NCSCustomObjects.unescapeUnderscores(models[position].make) + ", " + Integer.toString(models[position].year));
        if (models[position].count == 1) {
            holder.countText.setText(Integer.toString(models[position].count) + " " + app.getString(R.string.pic));
        } else {
            holder.countText.setText(Integer.toString(models[position].count) + " " + app.getString(R.string.pics));
        }
    }

    @Override
    protected boolean parseItems(String xmlData) throws IOException, XmlPullParserException {
        ArrayList<NCSListObject> elements = new ArrayList<>();
        XmlPullParserFactory parserFactory;
        parserFactory = XmlPullParserFactory.newInstance();
        parserFactory.setNamespaceAware(true);
        XmlPullParser parser = parserFactory.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        NCSApp dataManager = NCSApp.getInstance();
        String decodedXmlString = dataManager.decodeString(xmlData);
        parser.setInput(new StringReader(decodedXmlString));
        int event = parser.getEventType();
        boolean parsing = false;
        while (event != XmlPullParser.END_DOCUMENT) {
            switch (event) {
                case XmlPullParser.START_TAG:
                    String name = parser.getName();
                    if (name.equals("models")) {
                        parsing = true;
                    } else if (parsing) {
                        int attributeCount = parser.getAttributeCount();
                        if (attributeCount > 0 && name.equals("model")) {
                            // Unlike the model list, the make comes from each element's make
                            // attribute, so results can span several makes.
                            NCSListObject obj = new NCSListObject();
                            for (int i = 0; i < attributeCount; i++) {
                                if (parser.getAttributeName(i).equals("year")) {
                                    obj.year = Integer.parseInt(parser.getAttributeValue(i));
                                } else if (parser.getAttributeName(i).equals("make")) {
                                    obj.make = parser.getAttributeValue(i);
                                } else if (parser.getAttributeName(i).equals("name")) {
                                    obj.model = parser.getAttributeValue(i);
                                } else if (parser.getAttributeName(i).equals("d")) {
                                    if (parser.getAttributeValue(i).equals("1")) {
                                        obj.hasDescription = true;
                                    }
                                } else if (parser.getAttributeName(i).equals("cnt")) {
                                    obj.count = Integer.parseInt(parser.getAttributeValue(i));
                                }
                            }
                            // An entry needs a make, a name, a year above 0 and a count above 0.
                            if (obj.make != null && obj.model != null && obj.year > 0 && obj.count > 0) {
                                elements.add(obj);
                            }
                        }
                    }
                    break;
                case XmlPullParser.END_TAG:
                    if (parsing && parser.getName().equals("models")) {
                        parsing = false;
                    }
                    break;
            }
            event = parser.next();
        }
        // An empty result is not treated as a failure here. Status 2 shows the nothing-found
        // message, models keeps its earlier contents and true is returned either way.
        if (elements.isEmpty()) {
            searchStatus = 2;
        } else {
            models = new NCSListObject[elements.size()];
            models = elements.toArray(models);
            searchStatus = 1;
        }
        // The view switches from inside parsing, choosing the grid or the message from the status
        // just set.
        showResults();
        return true;
    }

    @Override
    protected int getLoadState() {
        // Returns 1 only for status 1 with a nonempty query and no models; every other combination
        // gives 0.
        if (searchStatus == 1 && query.length() > 0 && (models == null || models.length == 0)) {
            return 1;
        }
        return 0;
    }

    public boolean isValidQuery(String target) {
        // The pattern also matches an empty string, but sanitizeQuery checks the length before
        // calling this.
        return target.matches("^[a-zA-Z0-9\\-\\ ]*$");
    }

    @Override
    protected void updateTitle() {
        Activity activity = getActivity();
        if (activity != null && activity instanceof NCSMainActivity) {
            LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Each call inflates a fresh search bar and rebinds searchField to its text box, so
            // text typed in an earlier bar is not carried over.
            View actionView = inflater.inflate(R.layout.ncs_search_bar, null);
            actionView.findViewById(R.id.search_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    performSearch();
                }
            });
            searchField = (EditText) actionView.findViewById(R.id.search_txt);
            ActionBar actionBar = ((NCSMainActivity)activity).getSupportActionBar();
            if (actionBar != null) {
                // The custom bar replaces the title, home icon and logo, while up navigation stays
                // shown.
                actionBar.setCustomView(actionView);
                actionBar.setDisplayShowHomeEnabled(false);
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setDisplayUseLogoEnabled(false);
                actionBar.setDisplayShowTitleEnabled(false);
                actionBar.setDisplayShowCustomEnabled(true);
            }
        }
    }

    @Override
    protected void applyAdapter() {
        // The base adapter step goes through showResults, so searchStatus decides between grid and
        // message.
        showResults();
    }

    @Override
    protected boolean isCacheable() {
        // Reports false for every query.
        return false;
    }

    @Override
    protected void showError() {
        // Status 3 makes SearchAdapter show err_no_data, and the host activity is then asked to
        // scheduleContent.
        searchStatus = 3;
        showResults();
        FragmentActivity parent = getActivity();
        if (parent != null && parent instanceof NCSMainActivity) {
            ((NCSMainActivity)parent).scheduleContent();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setGridSize(thumbWidth, thumbHeight);
        // State is restored only from a nonempty bundle, and searchStatus falls back to 0 when
        // absent.
        if (savedInstanceState != null && !savedInstanceState.isEmpty()) {
            query = savedInstanceState.getString("searchString");
            searchStatus = savedInstanceState.getInt("searchStatus", 0);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The adapter is built before super.onCreateView, which may call applyAdapter and then
        // showResults.
        resultsAdapter = new SearchAdapter();
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        // This writes to searchField, so updateTitle must already have bound it.
        if (query.length() > 0) {
            searchField.setText(query);
        }
        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("searchString", query);
        outState.putInt("searchStatus", searchStatus);
    }

    /**
     * A single disabled row, stretched to fill the list, shown in place of the grid whenever
     * searchStatus is not 1.
     */
    public class SearchAdapter extends BaseAdapter {

        private LayoutInflater inflater = null;

        SearchAdapter() {
            inflater = LayoutInflater.from(getActivity());
        }

        @Override
        public int getCount() {
            // There is always exactly one row, and isEnabled keeps it from being clicked.
            return 1;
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
        public boolean isEnabled(int position) {
            return false;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // itemType is 0 for the logo (status 0) and 1 for any message.
            int itemType = 1;

            if (searchStatus > 0) {
                itemType = 1;

            } else {
                itemType = 0;
            }

            // A recycled view is reused only when its tag is an Integer equal to itemType. A null
            // view, one tagged with a ViewHolder or one of the other type is inflated again.
            if (convertView == null || (convertView.getTag() instanceof ViewHolder) || ((Integer)convertView.getTag()).intValue() != itemType) {
                if (searchStatus == 0) {
                    convertView = inflater.inflate(R.layout.ncs_search_logo, parent, false);
                    assert convertView != null;
                } else {
                    convertView = inflater.inflate(R.layout.ncs_search_msg, parent, false);
                    assert convertView != null;
                }
            }

            convertView.setTag(Integer.valueOf(itemType));

            // The minimum height is the parent's height minus its top and bottom padding, so the
            // single row fills the visible area.
            convertView.setMinimumHeight(parent.getHeight() - parent.getPaddingTop() - parent.getPaddingBottom());

            if (itemType == 1) {
                TextView searchMessage = (TextView)convertView.findViewById(R.id.search_msg);
                // Status 3 shows err_no_data, and any other message status shows nothing_found.
                if (searchStatus == 3) {
                    searchMessage.setText(R.string.err_no_data);
                } else {
                    searchMessage.setText(R.string.nothing_found);
                }
            }

            return convertView;

        }
    }
}
