/*
 * InputFilter that limits text to mMaxLen characters and calls an optional listener whenever input
 * is cut short or rejected.
 */
package com.att.ui.utils;

import android.text.InputFilter;
import android.text.Spanned;

public class EncoreSmsLengthFilter implements InputFilter{
    private int  mMaxLen;
    private OnLengthExceededListener listener;

    public EncoreSmsLengthFilter(int maxLen)
    {
        mMaxLen = maxLen;
        listener = null ;
    }
    
    /**
     * <p/>
     * interface for call back method to listen the EXCEED event..
     */
    public interface OnLengthExceededListener {
    	
        void lengthExceeded();
    }
    
    public void setListener(OnLengthExceededListener lengthListener){
    	
    	this.listener = lengthListener;
    }
    
    
    @Override
    public CharSequence filter(CharSequence source, int start, int end, 
       Spanned dest, int dstart, int dend){
       
        // Room left once the range being replaced is removed. Example with max 160, text length
        // 158 and nothing replaced: keep is 2, so a 5-character insert is cut to its first 2
        // characters and the listener fires.
        int keep = mMaxLen - (dest.length() - (dend - dstart));
        
        if (keep <= 0) {
            
        	if(listener != null){
        		
            	listener.lengthExceeded();
            }
            return "";
        } else if (keep >= end - start) {
            // Returning null tells the framework to accept the input unchanged.
            return null; // keep original
        } else {
            if(listener != null){
            	
            	listener.lengthExceeded();
            }
            return source.subSequence(start, start + keep);
        }
    }

}
