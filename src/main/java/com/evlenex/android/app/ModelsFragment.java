/*
 * Shows the models of one make, fetched as an XML list whose name is built from the make and its
 * model count. setMakeAndModelCount must run before the base class asks for getFileName, which
 * lowercases makeName. That pair is also saved to and restored from the instance state. parseItems
 * decodes the XML and gives each model this fragment's makeName, since model elements carry no
 * make. The kept entries go into the shared models array, which bindItem, getThumbUrl and openItem
 * read by position.
 */
package com.evlenex.android.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import com.evlenex.android.app.NCSCustomObjects.NCSListObject;

import com.evlenex.android.R;

/**
 * Lists the models of one make for the make and modelCount set by setMakeAndModelCount. Selecting a
 * model opens its page through an ACTION_VIEW intent.
 */
public class ModelsFragment extends ModelListFragment {

    /**
     * Width 10 * 30 is 300 and height 300 / 5 is 60. Both are passed to the grid in onCreate.
     */
    protected static int thumbWidth = 10 * 30;
    protected static int thumbHeight = thumbWidth / 5;

    /**
     * Set by setMakeAndModelCount or restored in onCreate, then read by getFileName, parseItems
     * and updateTitle.
     */
    protected String makeName;
    protected int modelCount;

    @Override
    protected String getFileName() {
        // The make is lower-cased with Locale.US, so the result does not depend on the device
        // locale. For example, "Audi" with modelCount 7 gives "audi/list64472.xml#7". makeName
        // must be set before this runs, or it throws NullPointerException.
        String fileName = makeName.toLowerCase(Locale.US) + "/list" + Integer.toString(64472) + ".xml#" + String.valueOf(modelCount);
        return fileName;
    }

    @Override
    protected String getThumbUrl(NCSListObject object) {
        NCSApp app = NCSApp.getInstance();
        // For example, "Audi", "A4", 2015 and thumb id "t1" give "Audi-A4_2015_t1_00.jpg".
        String s = object.make + "-" + object.model + "_" + object.year + "_" + app.serverConfig.thumbId + "_00.jpg";
        // The layout matches the make thumbs: protocol, thumb host, encoded name, raw name, then
        // "#" and the picture count, so a count of 4 ends in "#4".
        return NCSCustomObjects.protocol + app.getThumbUrl() + "/" + app.encodeName(s) + "/" + s + "#" + Integer.toString(object.count);
    }

    @Override
    protected void openItem(int position) {
        // The page URL comes from NCSApp.buildCarUrl with the entry's make, model and year, and is
        // opened by whatever app handles ACTION_VIEW for it.
        startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse(
                        NCSApp.getInstance().buildCarUrl(models[position].make, models[position].model, models[position].year))));
    }

    @Override
    protected void bindItem(ModelListFragment.ViewHolder holder, int position) {
        NCSApp app = NCSApp.getInstance();
        // The subtitle shows the year.
        holder.title.setText(app.formatName(models[position].model));
        holder.subtitle.setText(Integer.toString(models[position].year));
        // Exactly 1 uses the singular pic string. Every other count, all above 0 after parsing,
        // uses the plural.
        if (models[position].count == 1) {
            holder.countText.setText(Integer.toString(models[position].count) + " " + app.getString(R.string.pic));
        } else {
            holder.countText.setText(Integer.toString(models[position].count) + " " + app.getString(R.string.pics));
        }
    }

    /**
     * Must be called before the fragment loads, because getFileName and updateTitle dereference
     * makeName.
     */
    public void setMakeAndModelCount(String makeName, int modelCount) {
        this.makeName = makeName;
        this.modelCount = modelCount;
    }

    @Override
    protected boolean parseItems(String xmlData) throws IOException, XmlPullParserException {
        boolean isParsingSuccessful = false;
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
                    // Only model tags between the models start and end tags are read; model tags
                    // anywhere else are ignored.
                    if (name.equals("models")) {
                        parsing = true;
                    } else if (parsing) {
                        int attributeCount = parser.getAttributeCount();
                        if (attributeCount > 0 && name.equals("model")) {
                            NCSListObject obj = new NCSListObject();
                            // Every entry takes its make from this fragment, not from the XML.
                            obj.make = makeName;
                            for (int i = 0; i < attributeCount; i++) {
                                if (parser.getAttributeName(i).equals("year")) {
                                    obj.year = Integer.parseInt(parser.getAttributeValue(i));
                                } else if (parser.getAttributeName(i).equals("name")) {
                                    obj.model = parser.getAttributeValue(i);
                                } else if (parser.getAttributeName(i).equals("d")) {
                                    if (parser.getAttributeValue(i).equals("1")) {
                                        // "d" sets hasDescription only when its value is exactly "1".
                                        // Any other value leaves it false.
                                        obj.hasDescription = true;
                                    }
                                } else if (parser.getAttributeName(i).equals("cnt")) {
                                    obj.count = Integer.parseInt(parser.getAttributeValue(i));
                                }
                            }
                            // An entry needs a name, a year above 0 and a count above 0, while
                            // hasDescription is optional. A missing year or cnt stays 0 and drops
                            // the entry, and a non-numeric one throws NumberFormatException.
                            if (obj.model != null && obj.year > 0 && obj.count > 0) {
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
        // With no kept entries, false is returned and models stays as it was.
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
        if (parent != null && parent instanceof NCSMainActivity) {
            ((NCSMainActivity)parent).setActionBarTitle(NCSCustomObjects.unescapeUnderscores(makeName));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The grid size comes from this class's static fields and is applied once super.onCreate
        // has run.
        super.setGridSize(thumbWidth, thumbHeight);
        if (savedInstanceState != null) {
            // makeName and modelCount are restored only when a make was saved, so values set
            // through setMakeAndModelCount are not overwritten by an empty state.
            if (savedInstanceState.getString("mN") != null) {
                makeName = savedInstanceState.getString("mN");
                modelCount = savedInstanceState.getInt("cN");
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // onCreate reads these keys back. A null makeName is stored as null and then skipped on
        // restore, leaving the current values.
        outState.putString("mN", makeName);
        outState.putInt("cN", modelCount);
    }

}
