/*
 * Reads location-service HTTP responses in four ways. getModifiedResponse returns the body as one
 * string with &amp; unescaped and {token} filled in. getMapQuery cuts out the text inside map_url
 * tags. getLocationImageFromResponse decodes the body as a Bitmap. The list parsers run the body
 * through SAX with a LocationXMLHandler. The stream-reading methods log exceptions and return null
 * instead of throwing.
 */
package com.att.uinbox.syncmanager;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.att.logger.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpResponse;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class LocationResponseHelper {

	private static final String TAG = "LocationResponseHelper";
	
	
	public static String getModifiedResponse(HttpResponse response){

		BufferedReader reader = null;
    	StringBuilder str = null;         
    	try { 
    		InputStream in = response.getEntity().getContent();
    		str = new StringBuilder();
    		reader = new BufferedReader(new InputStreamReader(in));
    		
    		String line = null;
    		
    		StringBuilder sbStr = new StringBuilder();;
    		
    		while((line = reader.readLine()) != null){
    			str.append(line + "\n");
    			// Lines are joined with no separator, so line breaks in the body do not appear in
    			// the returned string.
    			sbStr.append(line);
    		}
    		
    		// Turn every "&amp;" into "&"
    		int c = sbStr.indexOf("&amp;");  

    		// Deleting "amp;" leaves the "&". Each pass rescans from the start, so "a&amp;amp;b"
    		// becomes "a&amp;b" and then "a&b".
    		while (c >= 0) {
    		    sbStr.delete(c + 1, c + 5);
    		    c = sbStr.indexOf("&amp;");
    		}    	
    		
    		// Only the first {token} is replaced; 7 is its length.
    		int t = sbStr.indexOf("{token}");    		
    		if(t >= 0){
    			sbStr.replace(t, t+7, "ngm");// Hardcoded the token.
    		}    		
    		Log.d("location", "LocationResponseHelper.getModifiedResponse() sStr = " + sbStr);
    		return sbStr.toString(); 
    		    		    		     		
    	} catch (Exception ex) {
    		// On a read failure the method logs and falls through to return null; the reader is
    		// closed in both cases.
    		Log.e(TAG, ex);
    	} finally {
    			try{
    				if(reader!=null)
    					reader.close();    				
    			} catch(Exception ex){
    				Log.e(TAG, "getModifiedResponse() " + ex.getMessage(), ex);
               }
    		}
    return null;
	} 
	
	/**
	 * For <map_url>abc</map_url>, i is 0 and j is 13, so substring(9, 12) gives abc: 9 skips the
	 * opening tag and j-1 stops before the < of the closing tag. Without an opening tag the whole
	 * string is returned, and null gives Error. An opening tag without a closing one makes j -1,
	 * and substring throws.
	 */
	public static String getMapQuery(String str){      
    
    String sUri = "";
    if(str != null){
    	int i = str.indexOf("<map_url>");
        int j = str.indexOf("/map_url");

        if(i < 0){
        	sUri = str.toString();
        }
        else{
        	sUri = str.substring(i+9, j-1);
        }

    }
    else{
    	sUri = "Error";
    }
    return sUri;
}

    /*
    * Extract the image from the map query.
    */
   public static Bitmap getLocationImageFromResponse(HttpResponse response){

       Bitmap mBitmap = null;

       try{
           InputStream in = response.getEntity().getContent();
           if(in != null) {
        	   // BitmapFactory returns null for data it cannot decode, so callers get null in that
        	   // case, for a null stream and after any exception.
        	   mBitmap = BitmapFactory.decodeStream(in);
        	   in.close();
           }
       }catch(Exception ex){
           Log.e(TAG,"getLocationImageFromResponse", ex);
       }
       return mBitmap;
   }
   
   
	public static ArrayList<?> parseBusinessListFromResponse(HttpResponse response) {
		return parseListFromResponse(response, LocationXMLHandler.TYPE_BUSINESS);
	}

	public static ArrayList<?> parseAlternateLocationListFromResponse(HttpResponse response) {
		return parseListFromResponse(response, LocationXMLHandler.TYPE_ALTERNATE_LOCATION);
	}
	
	public static ArrayList<?> parseListFromResponse(HttpResponse response, int responseType) {
	
		ArrayList<?> list = null;
		try {
		  	SAXParserFactory spf = SAXParserFactory.newInstance();
		  	// The handlers read localName, which a parser fills only with namespaces on.
		  	spf.setNamespaceAware(true);
		  	try {
		  		// Turns off external entities where the parser supports it; a parser that rejects
		  		// the features still runs with its defaults.
		  		spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		  		spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		  	} catch (Exception ignored) {
		  		// parser does not support these features
		  	}
		  	SAXParser sp = spf.newSAXParser();
		  	XMLReader xr = sp.getXMLReader();
			LocationXMLHandler locationXMLHandler = new LocationXMLHandler(responseType);
		  	xr.setContentHandler(locationXMLHandler.getXMLHandler());
		  	xr.parse(new InputSource(response.getEntity().getContent()));
		  	// The list is read only after a full parse; an exception from the parser or a handler
		  	// skips this line, and null is returned.
		  	list = locationXMLHandler.getParsedList();
		} catch (Exception ex) {
			Log.e(TAG, "parseListFromResponse", ex);
		} 
      return list;
	}
}
