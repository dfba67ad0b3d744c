package com.att.ui.utils;

import a_vcard.android.text.TextUtils;

import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.att.android.mobile.attmessages.R;
import com.att.logger.Log;

/**
 * The Class TextUtilities.
 */
public class TextUtilities {

	/** The Constant TAG. */
	public static final String TAG = "TextUtilities";

	/** The Constant dotsStr. */
	private static final String dotsStr = "...";
	
	/** The Constant dotStr. */
	private static final String dotStr = ".";
	
	/** The Constant alternateSeparator. */
	private static final String alternateSeparator = " & ";
	
	/** The Constant moreStr. */
	private static final String moreStr = " &  more";

	/** The Constant digits. */
	private static final String digits="0123456789";
	
	/** The Constant LAYOUT_WIDTH_FOR_LISTVIEW. */
	public static final float  LAYOUT_WIDTH_FOR_LISTVIEW=180;
	
	/** The Constant LAYOUT_WIDTH_FOR_THREADVIEW. */
	public static final float  LAYOUT_WIDTH_FOR_THREADVIEW=230;
	
	/** The Constant LAYOUT_WIDTH_FOR_THREADVIEW_CONVERSATION_INFO. */
	public static final float  LAYOUT_WIDTH_FOR_THREADVIEW_CONVERSATION_INFO=390;

	/**
	 * Adjust text to view.
	 *
	 * @param contactNamesTV the contact names tv
	 * @param contactNames the contact names
	 * @param separator the separator
	 * @param suffix the suffix
	 * @param layoutWidth the layout width
	 * @param namesCount the names count
	 */
	public void adjustToView(TextView contactNamesTV, String contactNames,String separator, String suffix,float layoutWidth,int namesCount) {
		TextPaint tp = contactNamesTV.getPaint();
		// All measured widths and the layout width are scaled by the same density, so the fit test
		// compares like with like. layoutWidth uses the same units as the LAYOUT_WIDTH constants.
		float contactNamesLenP =  tp.measureText(contactNames)*Utils.getDisplayDensity();
		float suffixLenP =  tp.measureText(suffix)*Utils.getDisplayDensity();
		float layoutWidthP = layoutWidth*Utils.getDisplayDensity();

        if ((contactNamesLenP+suffixLenP)<=layoutWidthP){
        	//length of name and status tag fits into available space, no need to adjust 
        	contactNamesTV.setText(contactNames+suffix);
        }else{
        	//names does not fit into needed space, adjustment is needed
        	if (namesCount==1){
        		//single name
        		String updatedContactNames = truncateNameWithDots(tp,contactNames, contactNamesLenP, suffix, suffixLenP, layoutWidthP);
        		// truncateNameWithDots returns the name without dots, so "..." is added here
        		// before the suffix.
        		contactNamesTV.setText(updatedContactNames + dotsStr + suffix);
        	}else{
        		//multiple names
	        	String updatedContactNames = truncateMultipleNamesWithMore(tp,contactNames, contactNamesLenP, separator, suffix, suffixLenP, layoutWidthP, namesCount);
	        	// The multiple-name result already ends with the suffix.
	        	contactNamesTV.setText(updatedContactNames);
        	}
        }
	}
	
	/**
	 * Gets the string adjust to view.
	 *
	 * @param contactNamesTV the contact names tv
	 * @param contactNames the contact names
	 * @param separator the separator
	 * @param suffix the suffix
	 * @param layoutWidth the layout width
	 * @param namesCount the names count
	 * @return the string adjust to view
	 */
	public String getStringAdjustToView(TextView contactNamesTV, String contactNames,String separator, String suffix,float layoutWidth,int namesCount) {
	    String retString = "";
		TextPaint tp = contactNamesTV.getPaint();
		float contactNamesLenP =  tp.measureText(contactNames)*Utils.getDisplayDensity();
		float suffixLenP =  tp.measureText(suffix)*Utils.getDisplayDensity();
		float layoutWidthP = layoutWidth*Utils.getDisplayDensity();

        // This must reach the same decision as adjustToView, so both return the same text for the
        // same input.
        if ((contactNamesLenP+suffixLenP)<=layoutWidthP){
        	//length of name and status tag fits into available space, no need to adjust 
        	retString = contactNames+suffix;
        }else{
        	//names does not fit into needed space, adjustment is needed
        	if (namesCount==1){
        		//single name
        		String updatedContactNames = truncateNameWithDots(tp,contactNames, contactNamesLenP, suffix, suffixLenP, layoutWidthP);
        		retString = updatedContactNames + dotsStr + suffix;
        	} else{
        		//multiple names
	        	String updatedContactNames = truncateMultipleNamesWithMore(tp,contactNames, contactNamesLenP, separator, suffix, suffixLenP, layoutWidthP, namesCount);
	        	retString = updatedContactNames;
        	}
        }
        return retString;
	}
	
	/**
	 * Truncate name with dots.
	 *
	 * @param tp the TextPaint
	 * @param contactNames the contact names
	 * @param contactNamesLenP the contact names len p
	 * @param suffix the suffix
	 * @param suffixLenP the suffix len p
	 * @param layoutWidthP the layout width p
	 * @return the string
	 */
    public String truncateNameWithDots(TextPaint tp, String contactNames, float contactNamesLenP, String suffix, float suffixLenP, float layoutWidthP) {
		int nameLen = contactNames.length();
		float[] charLenP=new float[nameLen];
		float dotsLenP = tp.measureText(dotsStr)*Utils.getDisplayDensity();
		tp.getTextWidths(contactNames, charLenP);
		
		// Width to drop so the kept characters plus "..." plus the suffix fit. With names 200,
		// layout 180, dots 10 and suffix 20 this is 200 - (180 - 30) = 50.
		float lenToRemoveFromNamesP = (contactNamesLenP-(layoutWidthP-(dotsLenP+suffixLenP)));
        float tmpLenP=0;
        //drop characters from the end until enough width is freed
        while ((nameLen>1)&&(tmpLenP<lenToRemoveFromNamesP)){
        	// getTextWidths gives unscaled widths, so each is scaled here to match the
        	// density-scaled totals. The loop never removes the first character, so at least one
        	// character is always returned.
        	tmpLenP += charLenP[nameLen-1]*Utils.getDisplayDensity();
        	nameLen--;
        }
		
		return contactNames.substring(0,nameLen);
    }
    
    
    public static String fileNameTruncate(String actualFileName) {
        String modifiedFileName = actualFileName;
        // Names of 13 characters or fewer are returned unchanged.
        if (!TextUtils.isEmpty(actualFileName) && actualFileName.length() > 13) {
            // Example: "holiday_photo_2.jpeg" keeps "hol", then "...", then the three characters
            // before the dot plus the extension, giving "hol...o_2.jpeg".
            int index = modifiedFileName.lastIndexOf(".");
            // This also covers a name with no dot (-1). With index set to the length,
            // "abcdefghijklmnop" becomes "abc...nop".
            if (index < 3) {
                //no usable extension, keep the last characters of the name instead
                index = modifiedFileName.length();
            }
            StringBuilder fName = new StringBuilder();
            fName.append(modifiedFileName,0, 3);
            fName.append("...");
            fName.append(modifiedFileName,index-3,modifiedFileName.length());
            modifiedFileName = fName.toString();
        }
        return modifiedFileName;
    }
    
    /**
     *  Truncates the title if its length is greater than 13, and adds '...' at the end.
     */
    public static String titleTruncate(String actualTitle) {
        String modifiedTitle = actualTitle;
        if (actualTitle != null && actualTitle.length() > 13) {
            // Titles of 14 or more characters become their first 10 characters plus "...", which
            // is exactly 13 characters. A null title is returned as null.
            modifiedTitle = actualTitle.substring(0, 10) + "...";
        }
        
        return modifiedTitle;
    }
	
	/**
	 * Truncates a list of names based on their measured width: names are removed from the end
	 * until the rest fits, and " & n more" is appended. If only one name is left and it still
	 * does not fit, that name is truncated and followed by "...".
	 *
	 * @param tp the TextPaint
	 * @param contactNames the contact names
	 * @param contactNamesLenP the contact names len p
	 * @param separator the separator
	 * @param suffix the suffix
	 * @param suffixLenP the suffix len p
	 * @param layoutWidthP the layout width p
	 * @param namesCount the names count
	 * @return the string
	 */
	public String truncateMultipleNamesWithMore(TextPaint tp, String contactNames, float contactNamesLenP, String separator, String suffix, float suffixLenP, float layoutWidthP, int namesCount) {		
	    
		//compute length of ' &  more' string
		float moreLenP = tp.measureText(moreStr)*Utils.getDisplayDensity();
		//compute length of '1' digit
		float[] digitsLenP=new float[digits.length()];
		// Only the width of the digit 1 is reserved up front, as if exactly one name will be
		// hidden; the loop below widens this reservation as the hidden count gains digits.
		tp.getTextWidths(digits, digitsLenP);
		float moreDigitsLenP = digitsLenP[1]*Utils.getDisplayDensity();
		//compute amount of Dp we need to reduce from original string
		float lenToRemoveFromNamesP = (contactNamesLenP-(layoutWidthP-(moreLenP+moreDigitsLenP+suffixLenP)));
		float tmpLenP=0;		
		int numberOfNames=namesCount;
		int moreNames=0;
		float prevMoreDigitsLenP=moreDigitsLenP;
		float contactNamesTmpLenP=0;
		while ((tmpLenP<lenToRemoveFromNamesP)&&(numberOfNames>1)){
			//get index of ' & ' string
			int separatorIndex = contactNames.lastIndexOf(alternateSeparator);
			if (separatorIndex<0){
				separatorIndex = contactNames.lastIndexOf(separator);
			}
			//remove the last contact name from set
			String substring = null;
			// If neither separator is found, the string stays as it is but the name still counts
			// as hidden, so the loop ends only when numberOfNames reaches 1 or enough width is
			// freed.
			if (separatorIndex<0){
				Log.e(TAG,"Separator '&' was not found! contact="+contactNames);
				substring=contactNames;
			}else{
				substring = contactNames.substring(0,separatorIndex);
			}
			//measure width of updated string
			contactNamesTmpLenP = tp.measureText(substring)*Utils.getDisplayDensity();
			
			//updated contact names string - this will be returned
			contactNames = substring;
			//compute amount of reduced Dp
			tmpLenP = contactNamesLenP-contactNamesTmpLenP  - (prevMoreDigitsLenP-moreDigitsLenP);
			
			moreNames++;
			numberOfNames--;
			
			prevMoreDigitsLenP = moreDigitsLenP;
			//width of the digits string 
			moreDigitsLenP = 0;
			// One digit width is added for each decimal digit of moreNames+1, so the next removal
			// never outgrows the reserved room; with 9 names hidden, two digits are reserved
			// because the next count is 10.
			int tmpNames = moreNames+1; //the addition of 1 is the count for this string, because we need to reserve enough space for digits + 1
			while( tmpNames > 0 ) {
				moreDigitsLenP+=digitsLenP[tmpNames%10]*Utils.getDisplayDensity();
				tmpNames=tmpNames/10;
			}
		}
	
		
		//if there are no more then one name in the contacts list (or if only 1 contact was filtered), the truncate the name and keep the more string
        if ((numberOfNames==1)&&(tmpLenP<lenToRemoveFromNamesP)) { 
    		// The last remaining name must fit beside the " & n more" text and the suffix, so
    		// their widths are taken off the layout width before truncating.
    		String updatedContactName = truncateNameWithDots(tp,contactNames, contactNamesTmpLenP, suffix, suffixLenP, layoutWidthP-prevMoreDigitsLenP-moreLenP);
    		contactNames = updatedContactName + dotsStr;
        }
       	// The real count is written here; the two spaces in moreStr only stood in for a digit's
       	// width when measuring.
       	String updatedContactNames = contactNames + alternateSeparator + moreNames + " more" + suffix;
        
        return updatedContactNames;
	}
	
	/**
	 * Find all occurances.
	 *
	 * @param separatedList the separated list
	 * @param separator the separator
	 * @return the int
	 */
	public int findAllOccurances(String separatedList,String separator){
		int separatorIndex=0;
		int separatorsCount=0;
		separatorIndex = separatedList.indexOf(separator);
		while (separatorIndex>=0){
			// The search resumes one character after the previous match, so overlapping matches
			// are counted: "aaa" with "aa" gives 2.
			separatorIndex = separatedList.indexOf(separator,separatorIndex+1);
			separatorsCount++;
		}
		return separatorsCount;
	}
	
	/**
	 * Sets the multiple avatar image.
	 *
	 * @param frameLeft the frame left
	 * @param frameRight the frame right
	 * @param namesCount the names count
	 */
	public void setMultipleAvatarImage(ImageView frameLeft, ImageView frameRight,int namesCount) {
		// Frames are only ever made visible here, never hidden. With 0 or 1 names, both views keep
		// whatever image and visibility they already had.
		switch (namesCount) {
		case (0):
		case (1):
			// no frame image needed for zero or one name
			break;

		case (2): {
			frameRight.setImageResource(R.drawable.right_side_1_frame);
			frameRight.setVisibility(View.VISIBLE);
			break;
		}

		case (3): {
			frameRight.setImageResource(R.drawable.right_side_1_frame);
			frameRight.setVisibility(View.VISIBLE);
			frameLeft.setImageResource(R.drawable.left_side_1_frame);
			frameLeft.setVisibility(View.VISIBLE);
			break;
		}

		case (4): {
			frameRight.setImageResource(R.drawable.right_side_2_frames);
			frameRight.setVisibility(View.VISIBLE);
			frameLeft.setImageResource(R.drawable.left_side_1_frame);
			frameLeft.setVisibility(View.VISIBLE);
			break;
		}

		// Five or more names get two frames on each side.
		default: {
			frameRight.setImageResource(R.drawable.right_side_2_frames);
			frameRight.setVisibility(View.VISIBLE);
			frameLeft.setImageResource(R.drawable.left_side_2_frames);
			frameLeft.setVisibility(View.VISIBLE);
			break;
		}
		}
	}

	/**
	 * Gets the length without trailed space.
	 *
	 * @param value the value
	 * @return the length without trailed space
	 */
	public static int getLengthWithoutTrailedSpace(SpannableStringBuilder value) {
		// Only the plain space character is skipped, not tabs or other whitespace. A value made
		// only of spaces gives 0.
		int len = value.length();
		//skip trailing spaces
		while (len > 0 && value.charAt(len-1) == ' ') {
			len--;
		}
		return len;
	}
	
}
