package com.evlenex.android.app;

import android.os.Parcel;
import android.os.Parcelable;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class NCSCustomObjects
{
    public static int imageQuality = 85;                                //  Image quality
	public static String protocol = "https://";					//	HTTPs protocol prefix
	
	public static class NCSFavObject implements Parcelable
	{
		/**
		 * Read order in the parcel constructor must match writeToParcel exactly: two strings,
		 * three ints, one boolean.
		 */
		public static final Parcelable.Creator<NCSFavObject> CREATOR = new Parcelable.Creator<NCSFavObject>()
		{
    		public NCSFavObject createFromParcel(Parcel pc)
    		{
    			return new NCSFavObject(pc);
    		}
    		
    		public NCSFavObject[] newArray(int size)
    		{
    			return new NCSFavObject[size];
    		}
		};
		
		String title = null;
		String link = null;
		int categoryId = 0;
		int modelId = 0;
		/**
		 * -1 marks "no slot yet"; isValid rejects any negative position.
		 */
		int position = -1;
		boolean enabled = false;
		
		// construct a NCSFavObject from parcel
		public NCSFavObject(Parcel pc)
		{
			String[] strs = new String[2];
			pc.readStringArray(strs);
			title = strs[0];
			link = strs[1];
			// Array order is categoryId, modelId, position, matching writeIntArray below; swapping
			// them silently swaps the values.
			int[] ints = new int[3];
			pc.readIntArray(ints);
			categoryId = ints[0];
			modelId = ints[1];
			position = ints[2];
			boolean[] flags = new boolean[1];
			pc.readBooleanArray(flags);
			enabled = flags[0];
		}
		
		// fully specified constructor
		public NCSFavObject(String title, String link, int categoryId,
				int position, int modelId, boolean enabled)
		{
			this.title = title;
	        this.link = link;
	        this.categoryId = categoryId;
	        this.position = position;
	        this.modelId = modelId;
	        this.enabled = enabled;
		}
		
		// copy constructor
		public NCSFavObject(NCSFavObject o)
		{
			title = o.title;
			link = o.link;
			categoryId = o.categoryId;
			position = o.position;
			modelId = o.modelId;
			enabled = o.enabled;
		}

        public void setPosition(int pos)
        {
            position = pos;
        }

        public boolean isValid()
        {
            // Throws NullPointerException if title or link is null, which the parcel constructor
            // can produce.
            return (title.length() != 0 && link.length() != 0
                    && categoryId != 0 && modelId != 0 && position >= 0);
        }

		@Override
		public int describeContents()
		{
			// unused
			return 0;
		}

		/**
		 * Compares every field including position and enabled, so the same model at another slot
		 * is not equal. No matching hashCode override is shown, so hashed collections may
		 * misbehave.
		 */
		@Override
		public boolean equals(Object object)
		{
			boolean sameQ = false;
			
			// classic equal functions...
			if (this == object)
				sameQ = true;
			else if (object == null)
				sameQ = false;
			else if (getClass() != object.getClass())
				sameQ = false;
			else
			{
				NCSFavObject o = (NCSFavObject)object;
				// title equality
				if (!title.equals(o.title))
					sameQ = false;
				// link equality
				else if (!link.equals(o.link))
					sameQ = false;
				// categoryId equality
				else if (categoryId != o.categoryId)
					sameQ = false;
				// modelId equality
				else if (modelId != o.modelId)
					sameQ = false;
				// position equality
				else if (position != o.position)
					sameQ = false;
				else if (enabled != o.enabled)
					sameQ = false;
				else
					// nothing to be different
					sameQ = true;
			}
			
			return sameQ;
		}

		@Override
		public void writeToParcel(Parcel pc, int flags)
		{
			// write all fields to parcel
			pc.writeStringArray(new String[] {title, link});
			// Order here defines the parcel layout read back by the parcel constructor.
			pc.writeIntArray(new int[] {categoryId, modelId, position});
			pc.writeBooleanArray(new boolean[] {enabled});
		}
		
	}
	
	public static class NCSListObject implements Parcelable
	{
		public static final Parcelable.Creator<NCSListObject> CREATOR = new Parcelable.Creator<NCSListObject>()
		{
    		public NCSListObject createFromParcel(Parcel pc)
    		{
    			return new NCSListObject(pc);
    		}
    		
    		public NCSListObject[] newArray(int size)
    		{
    			return new NCSListObject[size];
    		}
		};
		
		String title = null;
		String link = null;
		int categoryId = 0;
		int modelId = 0;
		boolean expanded = false;
		
		// default constructor
		public NCSListObject()
		{
			// Empty strings instead of null so callers can call string methods without a null
			// check.
			title = "";
			link = "";
		}
		
		// construct a NCSListObject from parcel
		public NCSListObject(Parcel pc)
		{
			String[] strs = new String[2];
			pc.readStringArray(strs);
			title = strs[0];
			link = strs[1];
			
			// Two ints only, unlike NCSFavObject which also carries position.
			int[] ints = new int[2];
			pc.readIntArray(ints);
			categoryId = ints[0];
			modelId = ints[1];
			
			boolean[] flags = new boolean[1];
			pc.readBooleanArray(flags);
			expanded = flags[0];
		}

		@Override
		public int describeContents()
		{
			// unused
			return 0;
		}

		@Override
		public void writeToParcel(Parcel pc, int flags)
		{
			// write all fields to parcel
			pc.writeStringArray(new String[] {title, link});
			pc.writeIntArray(new int[] {categoryId, modelId});
			pc.writeBooleanArray(new boolean[] {expanded});
		}
		
	}
	
    // MD5 checksum function
    static public String md5Hex(String message)
    {
        String hash = "";
        try
        {
        	// compute MD5 hash
            MessageDigest md = MessageDigest.getInstance("MD5");
            // Uses the platform default charset, so non-ASCII input may hash differently across
            // devices.
            md.update(message.getBytes());
            byte[] hashBytes = md.digest();
            
            // hex-ify hash
            StringBuilder sb = new StringBuilder();
            for (byte b : hashBytes)
            {
                // Masking with 0xFF avoids sign extension: byte -1 gives "ff", not "ffffffff";
                // byte 10 gives "a", padded to "0a".
                String hex = Integer.toHexString(0xFF & b);
                while (hex.length() < 2) hex = "0" + hex;
                sb.append(hex);
            }
            hash = sb.toString();
            
        } catch (NoSuchAlgorithmException e)
        {
            e.printStackTrace();
        }
        // Returns an empty string if MD5 is unavailable, so callers cannot tell failure from a
        // hash.
        return hash;
    }

	// replace underscores with spaces for linkified title strings
    public static String unescapeUnderscores(String str)
    {
        return str.replace('_', ' ');
    }
	
}
