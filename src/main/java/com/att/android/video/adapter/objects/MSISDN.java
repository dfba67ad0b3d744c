/*
 * Wraps a phone number, keeping the raw string and a lazily computed E.164 form. getE164Msisdn
 * normalizes once on first use and caches the result, even a null one, and equals and hashCode
 * both go through it. Comparisons therefore use the normalized number when one can be derived and
 * fall back to the raw string otherwise. Only the raw string crosses a Parcel, so the E.164 form
 * is worked out again after unparceling.
 */
package com.att.android.video.adapter.objects;

import android.os.Parcel;
import android.os.Parcelable;

import com.att.infra.utils.LogWrapper;
import com.att.infra.utils.e164.E164;
import com.att.infra.utils.e164.InvalidNumberException;

import java.io.Serializable;

public class MSISDN implements Parcelable, Serializable {
    
    private static final String TAG = "MSISDN";

	private static final long serialVersionUID = 6729812370989405124L;
	
    private String mOriginalMsisdn;
    private String mE164Msisdn;
	/**
	 * Marks the cache as filled, so a null mE164Msisdn with this flag set means normalization
	 * failed rather than was never tried.
	 */
	private boolean mIsFormatedToE164;

	public MSISDN(Parcel in) {
		readFromParcel(in);
		mIsFormatedToE164 = false;
	}

	public MSISDN(String msisdn) {
		mOriginalMsisdn = msisdn;
		mIsFormatedToE164 = false;
	}

	public MSISDN(MSISDN msisdn) {
		mOriginalMsisdn = msisdn.mOriginalMsisdn;
		mE164Msisdn = msisdn.mE164Msisdn;
		mIsFormatedToE164 = msisdn.mIsFormatedToE164;
	}

	/**
	 * Returns null when E164.normalizePhone rejects the number.
	 */
	private String E164Formatting() {
        String sNumber = null;
        try {
            sNumber = E164.normalizePhone(mOriginalMsisdn);
        } catch (InvalidNumberException e) {
            // an invalid number leaves the result null
        }
        return sNumber;
    }
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public boolean equals(Object msisdn) {
		boolean isEqual = false;
        
	    if(msisdn != null) {
    	    // A String argument is normalized and compared with this number's E.164 form; an
    	    // invalid string is logged and gives false.
    	    if (msisdn instanceof String) {
    	        try {
    	            String normalized = E164.normalizePhone((String) msisdn);
    	            String e164Msisdn = getE164Msisdn();
    	            isEqual = e164Msisdn != null && e164Msisdn.equals(normalized);
    	        } catch (InvalidNumberException e) {
    	            LogWrapper.e(TAG, "failed to perform E164 on " + msisdn, e);
    	        }
    	    } else if (msisdn instanceof MSISDN) {
    	        // Raw strings are compared only when this number cannot be normalized; otherwise
    	        // E.164 forms are compared.
    	        if(getE164Msisdn() == null) {
    	            if (mOriginalMsisdn != null) {
    	                isEqual = mOriginalMsisdn.equals(((MSISDN) msisdn).mOriginalMsisdn);
    	            }
    	        } else {
    	            isEqual = mE164Msisdn.equals(((MSISDN) msisdn).getE164Msisdn());
    	        }
    	    }
	    }
		return isEqual;
	}

	public String getE164Msisdn() {
	    if(!mIsFormatedToE164) {
	        mE164Msisdn = E164Formatting();
	    	mIsFormatedToE164 = true;
	    }
		return mE164Msisdn;
	}

	public String getOriginalMsisdn() {
		return mOriginalMsisdn;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Follows the same choice as equals: the E.164 hash (31 + hash) when available, else the
		// raw string's hash.
		String e164Msisdn = getE164Msisdn();
		if (e164Msisdn != null) {
			return prime * result + e164Msisdn.hashCode();
		}
		result = prime
				* result
				+ ((mOriginalMsisdn == null) ? 0 : mOriginalMsisdn.hashCode());
		return result;
	}
	
    public void readFromParcel(Parcel in) {
        // Order is important!
        mOriginalMsisdn = in.readString();
      	// A null or empty value is only logged and is still stored.
      	if (mOriginalMsisdn == null || mOriginalMsisdn.isEmpty()) {
   		   LogWrapper.e(TAG, "We can't pasre the original MSISDN");
        }
    }

	/**
	 * Also marks the cache filled, so getE164Msisdn returns this value without normalizing.
	 */
	public void setE164Msisdn(String msisdn) {
		mE164Msisdn = msisdn;
		mIsFormatedToE164 = true;
	}

	/**
	 * Leaves any cached E.164 form in place.
	 */
	public void setOriginalMsisdn(String msisdn) {
		mOriginalMsisdn = msisdn;
	}

	@Override
	public String toString() {
		// Reads the field directly, so the E.164 part shows null until getE164Msisdn or
		// setE164Msisdn has run.
		return "[Original - " + mOriginalMsisdn + "]" + ", [E164 - "
				+ mE164Msisdn + "]";
	}
	
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order is important! 
        dest.writeString(mOriginalMsisdn);
    }
    
    public static final Parcelable.Creator<MSISDN> CREATOR = new Parcelable.Creator<MSISDN>() {
		
        public MSISDN createFromParcel(Parcel in) {
            return new MSISDN(in);
        }
 
        public MSISDN[] newArray(int size) {
            return new MSISDN[size];
        } 
    };
}
