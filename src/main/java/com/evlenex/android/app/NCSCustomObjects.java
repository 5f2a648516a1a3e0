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
		
		String make = null;
		String model = null;
		int year = 0;
		int count = 0;
		/**
		 * -1 marks "no slot yet"; isValid rejects any negative position.
		 */
		int position = -1;
		boolean hasDescription = false;
		
		// construct a NCSFavObject from parcel
		public NCSFavObject(Parcel pc)
		{
			String[] strs = new String[2];
			pc.readStringArray(strs);
			make = strs[0];
			model = strs[1];
			// Array order is year, count, position, matching writeIntArray below; swapping
			// them silently swaps the values.
			int[] ints = new int[3];
			pc.readIntArray(ints);
			year = ints[0];
			count = ints[1];
			position = ints[2];
			boolean[] flags = new boolean[1];
			pc.readBooleanArray(flags);
			hasDescription = flags[0];
		}
		
		// fully specified constructor
		public NCSFavObject(String make, String model, int year,
				int position, int count, boolean hasDescription)
		{
			this.make = make;
	        this.model = model;
	        this.year = year;
	        this.position = position;
	        this.count = count;
	        this.hasDescription = hasDescription;
		}
		
		// copy constructor
		public NCSFavObject(NCSFavObject o)
		{
			make = o.make;
			model = o.model;
			year = o.year;
			position = o.position;
			count = o.count;
			hasDescription = o.hasDescription;
		}

        public void setPosition(int pos)
        {
            position = pos;
        }

        public boolean isValid()
        {
            // Throws NullPointerException if make or model is null, which the parcel constructor
            // can produce.
            return (make.length() != 0 && model.length() != 0
                    && year != 0 && count != 0 && position >= 0);
        }

		@Override
		public int describeContents()
		{
			// unused
			return 0;
		}

		/**
		 * Compares every field including position and hasDescription, so the same model at another
		 * slot is not equal. No matching hashCode override is shown, so hashed collections may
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
				// make equality
				if (!make.equals(o.make))
					sameQ = false;
				// model equality
				else if (!model.equals(o.model))
					sameQ = false;
				// year equality
				else if (year != o.year)
					sameQ = false;
				// count equality
				else if (count != o.count)
					sameQ = false;
				// position equality
				else if (position != o.position)
					sameQ = false;
				else if (hasDescription != o.hasDescription)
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
			pc.writeStringArray(new String[] {make, model});
			// Order here defines the parcel layout read back by the parcel constructor.
			pc.writeIntArray(new int[] {year, count, position});
			pc.writeBooleanArray(new boolean[] {hasDescription});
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
		
		String make = null;
		String model = null;
		int year = 0;
		int count = 0;
		boolean hasDescription = false;
		
		// default constructor
		public NCSListObject()
		{
			// Empty strings instead of null so callers can call string methods without a null
			// check.
			make = "";
			model = "";
		}
		
		// construct a NCSListObject from parcel
		public NCSListObject(Parcel pc)
		{
			String[] strs = new String[2];
			pc.readStringArray(strs);
			make = strs[0];
			model = strs[1];
			
			// Two ints only, unlike NCSFavObject which also carries position.
			int[] ints = new int[2];
			pc.readIntArray(ints);
			year = ints[0];
			count = ints[1];
			
			boolean[] flags = new boolean[1];
			pc.readBooleanArray(flags);
			hasDescription = flags[0];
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
			pc.writeStringArray(new String[] {make, model});
			pc.writeIntArray(new int[] {year, count});
			pc.writeBooleanArray(new boolean[] {hasDescription});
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
