/*
 * Turns a downloaded makes XML document into a list of make entries and shows them in the grid
 * inherited from ModelListFragment. The base class runs the fetch and display flow and calls the
 * overrides here. getFileName names the document, and parseItems decodes and parses it into the
 * shared models array. bindItem, getThumbUrl and openItem then read that array by position. The
 * array is only replaced when parsing yields at least one make, so an empty parse leaves the
 * previous list in place.
 */
package com.evlenex.android.app;

import android.support.v4.app.FragmentActivity;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import com.evlenex.android.app.NCSCustomObjects.NCSListObject;

import com.evlenex.android.R;

/**
 * Lists the makes; selecting one opens a ModelsFragment for that make. Each make's "cnt" is stored
 * in count and shown as its model count.
 */
public class MakesFragment extends ModelListFragment {

    /**
     * Thumbnail cell size is passed to the base grid from the constructor: 8 * 32 + 10 gives a
     * width of 266, with a height of 240.
     */
    protected static int thumbWidth = 8 * 32 + 10;
    protected static int thumbHeight = 240;

    public MakesFragment() {
        super.setGridSize(thumbWidth, thumbHeight);
    }

    @Override
    protected String getFileName() {
        // No state goes into the name, so every call returns "makes64472.xml".
        return "makes" + Integer.toString(64472) + ".xml";
    }

    @Override
    protected String getThumbUrl(NCSListObject object) {
        NCSApp app = NCSApp.getInstance();
        // For example, make "Audi" with thumb id "t1" gives "Audi_t1_00.jpg". That name is
        // encoded for the path and then repeated as the last segment.
        String fileName = object.make + "_" + app.serverConfig.thumbId + "_00.jpg";
        // After the raw name comes "#" and the make's count, so a make with count 12 ends in
        // "#12".
        return NCSCustomObjects.protocol + app.getThumbUrl() + "/" + app.encodeName(fileName) + "/"
                + fileName + "#" + Integer.toString(object.count);
    }

    @Override
    protected void openItem(int position) {
        String tag = ModelsFragment.class.getSimpleName();
        // A ModelsFragment already registered under this tag is reused and given the new make;
        // otherwise a fresh one is created.
        ModelsFragment fragment = (ModelsFragment) getActivity().getSupportFragmentManager().findFragmentByTag(tag);
        if (fragment == null) {
            fragment = new ModelsFragment();
        }
        // The make and its count are handed over as ModelsFragment's make name and modelCount.
        fragment.setMakeAndModelCount(models[position].make, models[position].count);
        // The fragment replaces the R.id.empty container and is added to the back stack under the
        // same tag, so going back returns to the make list.
        getFragmentManager().beginTransaction()
                .replace(R.id.empty, fragment, tag)
                .addToBackStack(tag)
                .commit();
    }

    @Override
    protected void bindItem(ModelListFragment.ViewHolder holder, int position) {
        NCSApp app = NCSApp.getInstance();
        holder.title.setText(NCSCustomObjects.unescapeUnderscores(models[position].make));
        // Only a count of exactly 1 uses the singular string. For example, 3 shows "3 " plus the
        // plural models string, and parseItems keeps only counts above 0.
        if (models[position].count == 1) {
            holder.subtitle.setText(Integer.toString(models[position].count) + " " + app.getString(R.string.model));
        } else {
            holder.subtitle.setText(Integer.toString(models[position].count) + " " + app.getString(R.string.models));
        }
    }

    @Override
    protected boolean parseItems(String xmlData) throws IOException, XmlPullParserException {
        boolean isParsingSuccessful = false;
        ArrayList<NCSListObject> elements = new ArrayList<>();
        XmlPullParserFactory parserFactory;
        parserFactory = XmlPullParserFactory.newInstance();
        parserFactory.setNamespaceAware(true);
        XmlPullParser parser = parserFactory.newPullParser();
        // With namespace processing off, getName returns the tag as written, so "make" and "makes"
        // match only unprefixed tags.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        NCSApp dataManager = NCSApp.getInstance();
        // The raw download is passed through NCSApp.decodeString, and the parser sees only the
        // decoded text.
        String decodedXmlString = dataManager.decodeString(xmlData);
        parser.setInput(new StringReader(decodedXmlString));
        int event = parser.getEventType();
        boolean parsing = false;
        while (event != XmlPullParser.END_DOCUMENT) {
            switch (event) {
                case XmlPullParser.START_TAG:
                    String name = parser.getName();
                    // Only make tags inside a makes element are read: parsing turns on at its
                    // start tag and off at its end tag, so make tags elsewhere are skipped.
                    if (name.equals("makes")) {
                        parsing = true;
                    } else if(parsing) {
                        int attributeCount = parser.getAttributeCount();
                        if (attributeCount > 0 && name.equals("make")) {
                            NCSListObject obj = new NCSListObject();
                            for (int i = 0; i < attributeCount; i++) {
                                // Attributes are matched by name in any order. A non-numeric cnt
                                // makes Integer.parseInt throw NumberFormatException out of this
                                // method.
                                if (parser.getAttributeName(i).equals("name")) {
                                    obj.make = parser.getAttributeValue(i);
                                } else if (parser.getAttributeName(i).equals("cnt")) {
                                    obj.count = Integer.parseInt(parser.getAttributeValue(i));
                                }
                            }
                            // A make with no name, or with a cnt that is zero, negative or missing
                            // (left at 0), is dropped.
                            if (obj.make != null && obj.count > 0) {
                                elements.add(obj);
                            }
                        }
                    }
                    break;
                case XmlPullParser.END_TAG:
                    if (parsing && parser.getName().equals("makes")) {
                        parsing = false;
                    }
                    break;
            }
            event = parser.next();
        }
        // An empty result returns false and leaves the earlier models array untouched.
        if (elements.isEmpty() == false) {
            models = new NCSListObject[elements.size()];
            models = elements.toArray(models);
            isParsingSuccessful = true;
        }
        return isParsingSuccessful;
    }

    @Override
    protected void updateTitle() {
        FragmentActivity parent = getActivity();
        // The title is set only while the fragment is attached to an NCSMainActivity.
        if (parent != null && parent instanceof NCSMainActivity) {
            ((NCSMainActivity)parent).setActionBarTitle(R.string.browse);
        }
    }

}
