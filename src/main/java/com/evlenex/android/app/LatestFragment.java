/*
 * Shows the latest model entries as a grid by filling in the hooks of ModelListFragment: a fixed
 * cache file name, a parser for the XML data, thumbnail URLs, cell text and opening an entry
 * through a view intent. The base class drives loading and calls parseItems on cached or
 * downloaded text, and the parsed array in models then feeds bindItem, getThumbUrl and openItem by
 * index. A global force-refresh flag in NCSApp makes getLoadState ask for a download that skips
 * the cache, and onDataLoaded clears it once a download has been parsed and stored.
 */
package com.evlenex.android.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import com.evlenex.android.R;

public class LatestFragment extends ModelListFragment {

    /**
     * Base column width handed to setGridSize in onCreate; above density 1 it is scaled there, not
     * used as is.
     */
    protected static int baseWidth = 300;

    /**
     * Page size handed to setGridSize; the base class passes it to the cache read and the cache
     * check.
     */
    protected static int pageSize = 15;
	

	@Override
	protected String getFileName() {
		// The same name is used as the cache file name and as the file requested by fetchFile.
		return "latest" + Integer.toString(64472) + ".xml";
	}

	@Override
	protected String getThumbUrl(NCSCustomObjects.NCSListObject object) {
		NCSApp core = NCSApp.getInstance();
		String fileName = object.make + "-" + object.model + "_" + object.year + "_" + core.serverConfig.thumbId + "_00.jpg";
		// The thumbnail name appears twice in the URL, first passed through encodeName and then as
		// is, and the picture count follows '#' as a URL fragment.
		return NCSCustomObjects.protocol + core.getThumbUrl() + "/" + core.encodeName(fileName) + "/" + fileName + "#" + Integer.toString(object.count);
	}

	@Override
	protected void openItem(int index) {
        // Opens the URL from buildCarUrl with ACTION_VIEW, so whichever activity handles that URL
        // shows the entry.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(NCSApp.getInstance().buildCarUrl(models[index].make,models[index].model,models[index].year))));

	}

	@Override
	protected void bindItem(ViewHolder holder, int index) {
		NCSApp core = NCSApp.getInstance();
		holder.title.setText( core.formatName( models[index].model ));
		holder.subtitle.setText(NCSCustomObjects.unescapeUnderscores(models[index].make) + ", " + Integer.toString(models[index].year));
		// The singular text is used only for a count of exactly 1; every other count takes the
		// plural resource.
		if( models[index].count == 1 )
			holder.countText.setText(Integer.toString( models[index].count) + " " + core.getString(R.string.pic));
		else
			holder.countText.setText(Integer.toString( models[index].count) + " " + core.getString(R.string.pics));
	}

	@Override
	protected boolean parseItems(String xmlData) throws IOException, XmlPullParserException {

		boolean success = false;
		// Entries collect here first, so models is replaced only when at least one valid entry was
		// found.
		ArrayList<NCSCustomObjects.NCSListObject> list = new ArrayList<NCSCustomObjects.NCSListObject>();
		
		// True between the opening and closing models tags; model tags outside that element are
		// skipped.
		boolean parsing = false;
		
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		factory.setNamespaceAware(true);
		XmlPullParser xpp = factory.newPullParser();
		xpp.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
		xpp.setInput(new StringReader(NCSApp.getInstance().decodeString(xmlData)));
		int eventType = xpp.getEventType();
		
		while (eventType != XmlPullParser.END_DOCUMENT) {
		    if (eventType == XmlPullParser.START_TAG) { 
		        String name = xpp.getName();
		        
		        if(name.equals("models") ){
		        	parsing = true;
		        }
		        else if( parsing == true ) {

		        	int count = xpp.getAttributeCount();
		        	
		        	
		        	// Only model tags that carry attributes become entries; other tags inside
		        	// models are ignored.
		        	if( count > 0 && name.equals("model")) {
		        		
		        		NCSCustomObjects.NCSListObject m = new NCSCustomObjects.NCSListObject();
		        		
		        		for (int i = 0; i < count; i++) {
			    			
			    			if( xpp.getAttributeName(i).equals("year") ){
			    				// A year or cnt value that is not an integer makes parseInt throw
			    				// NumberFormatException out of this method; both callers in
			    				// ModelListFragment catch Exception.
			    				m.year = Integer.parseInt( xpp.getAttributeValue(i) );
			    			}
			    			else if( xpp.getAttributeName(i).equals("make") ){
			    				m.make = xpp.getAttributeValue(i) ;
			    			}
			    			else if( xpp.getAttributeName(i).equals("name") ){
			    				m.model = xpp.getAttributeValue(i);
			    			}
			    			else if( xpp.getAttributeName(i).equals("d") ){
			    				// d counts only with the exact value 1; any other value leaves
			    				// hasDescription at its default.
			    				if( xpp.getAttributeValue(i).equals("1") )
			    					m.hasDescription = true;
			    			}
			    			else if( xpp.getAttributeName(i).equals("cnt") ){
			    				m.count =  Integer.parseInt( xpp.getAttributeValue(i) );
			    			}
			    			
			    	    }
		        		
		        		// Entries without make or name, or with year or cnt not above 0, are
		        		// dropped.
		        		if( m.make != null && m.model != null && m.year > 0 && m.count > 0) {
		        			list.add(m);
		        		}
		        		
		        	}
		        	
		        }
		        
		    } else if(eventType == XmlPullParser.END_TAG) {
		    	String name = xpp.getName();
		    	if( parsing == true && name.equals("models") ){
		        	parsing = false;
		        }
		    }
		    
		    eventType = xpp.next();
		}
		
        // On an empty result the previous models stay in place and false is returned, so the
        // caller fetches again or shows the error cell.
        if (!list.isEmpty()) {
            this.models = new NCSCustomObjects.NCSListObject[list.size()];
            this.models = list.toArray( this.models );
            success = true;
        }
		
		return success;
	}

	@Override
	protected int getLoadState() {
		if( NCSApp.isForceRefresh() ){
			// State 2 makes onResume call loadItems with forceRefresh set, which skips the cached
			// copy.
			return 2;
		}
		else
			return super.getLoadState();
		
	}

	@Override
	protected void onDataLoaded() {
		super.onDataLoaded();
		if( NCSApp.isForceRefresh() ){
			// The adapter is set again so the grid redraws from the new models; clearing the flag
			// here means only a stored download ends the forced refresh.
			if( grid != null && gridAdapter != null )
				grid.setAdapter( gridAdapter );
			
			//reset
			NCSApp.setForceRefresh(false);
			NCSApp.getInstance().cancelNotifications();
		}
		
	}

	@Override
	protected void updateTitle() {
		FragmentActivity parent = this.getActivity();
        if( parent != null && parent instanceof  NCSMainActivity )
            ((NCSMainActivity)parent).setTitle( R.string.latest );

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs in onCreate so the column width is set before onCreateView calls updateColumns.
		super.setGridSize( baseWidth, pageSize );
	}

}
