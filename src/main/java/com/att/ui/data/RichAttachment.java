/*
 * Extends an attachment with thumbnail bytes, parsed SMIL data and plain text, and turns the
 * thumbnail into drawables for display. getDrawable decodes the bytes into an RGB_565 bitmap and
 * wraps it in a framed drawable with an 8-pixel margin. getHollowDrawable decodes only the image
 * size and returns a transparent drawable with those bounds, which reserves space without holding
 * pixels.
 */
package com.att.ui.data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;

import com.att.android.mobile.attmessages.EncoreApplication;
import com.att.encore.smil.parser.ParsedSmilData;
import com.att.logger.Log;
import com.att.ui.media.FramedImageSpan;

public class RichAttachment extends Attachment{
    
    private static final String TAG = RichAttachment.class.getSimpleName();
        
    
    public byte[] thumbData;
    
    public ParsedSmilData parsedSmilData;
    
    public CharSequence plainTextAttachment;
    
	public boolean isMimeTypeImage(){
		// The mime type must be non-empty and start with "image/", matched case-sensitively:
		// "image/png" passes, while "IMAGE/PNG" and "video/mp4" do not.
		if ( !TextUtils.isEmpty(mimeType) && mimeType.startsWith("image/")){
			return true;
		}
		return false;
	}
	
	public Drawable getDrawable(){
        return getDrawable(false);
    }
	
	private Drawable getDrawable( boolean inJustDecodeBounds){
        Drawable drawable = null;
        
        byte[] data = thumbData;
        
        if ( data != null){
            
            try{
                Log.i(TAG, "attachment data size is = " + data.length);
                BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inJustDecodeBounds = inJustDecodeBounds;
                opts.inPreferredConfig = Bitmap.Config.RGB_565;
                
                Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length, opts);
                
                // In bounds-only mode BitmapFactory returns no bitmap but fills outWidth and
                // outHeight, setting them to -1 on failure. So the hollow path gets the
                // transparent placeholder, and the full path gets the framed bitmap.
                int outWidth = opts.outWidth;
                int outHeight = opts.outHeight;
                if (inJustDecodeBounds && outWidth != -1 && outHeight != -1){
                    drawable = new ColorDrawable(android.graphics.Color.TRANSPARENT);
                    drawable.setBounds(0, 0, outWidth, outHeight);
                }
                if ( bmp != null){
                    Log.i(TAG, "attachment bitmap size is = " + bmp.getByteCount());
                    int margin = 8;
                    
                    drawable = FramedImageSpan.createDrawableFromBitmap(bmp, margin, EncoreApplication.getContext());
                }
            } catch ( Exception e){
                Log.e(TAG, e);
            }
        }
        
        // Null when there is no thumbnail data or it could not be decoded.
        return drawable;
    }
	
	/**
	 * Checks only that the bytes exist, not that they decode.
	 */
	public boolean hasThumbnailData(){
		return (thumbData != null);
	}
	
	public Drawable getHollowDrawable(){
        return getDrawable(true);        
    }
	
	public Uri getUri(){
		return mUri;
	}
}
