/*
 * Static helpers for copying streams, writing a string to a file, reading an asset into a string
 * and choosing a working directory path. The private constructor throws, so the class cannot be
 * instantiated.
 */
package com.att.ui.utils;

import android.content.res.AssetManager;
import android.os.Environment;

import com.att.android.mobile.attmessages.EncoreApplication;
import com.att.logger.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {
    private FileUtils() {
        throw new AssertionError();
    }
    /** {@value} */
    public static final int READ_BUFFER_SIZE = 1024;
    private static final String TAG = "FileUtils";
    /**
     * Copies in 1024-byte chunks until read returns 0 or -1; neither stream is closed, so the
     * caller keeps ownership of both.
     */
    public static void copyFile(InputStream from, OutputStream to) throws IOException {
        byte[] buffer = new byte[READ_BUFFER_SIZE];
        int count;
        while ((count = from.read(buffer)) > 0) {
            to.write(buffer, 0, count);
        }
    }
    
    /**
     * FileWriter truncates the file, so the text replaces any old contents. IO errors are logged,
     * not thrown, and the writer is closed in finally.
     */
    public static void writeTextToFile(File file, String text) {
        BufferedWriter bufferedWriter = null;
        try {       
            bufferedWriter = new BufferedWriter(new FileWriter(file));
            bufferedWriter.write(text);
            bufferedWriter.flush();
        } catch (IOException e) {
            Log.e(e.toString());
        }finally{
        	if(bufferedWriter!=null){
        		try {
					bufferedWriter.close();
				} catch (IOException e) {
					Log.e(TAG, "writeTextToFile", e);
				}
        	}
        	
        }
    }
    
    /**
     * Sizes the buffer from available() and fills it with one read, then decodes with the platform
     * default charset. On an IO error the empty string is returned.
     */
    public static String readAssetFile(String fileName){
    	String result = "";
    	try {
    		AssetManager assetManager = EncoreApplication.getContext().getAssets();
			InputStream fStream = assetManager.open(fileName);
			int size = fStream.available();
			byte[] buffer = new byte[size];
			fStream.read(buffer);
			fStream.close();
			result = new String(buffer);
		} catch (IOException e) {
			Log.e(e);
		}
    	return result;
    }
    
    /**
     * Returns a path under external storage when it is mounted, otherwise under the data
     * directory; the directory itself is not created.
     */
    public static String getTempDirecory(){
    	String tempDir = "";
    	if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
    		tempDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Encore";
    	}else{
    		tempDir = Environment.getDataDirectory().getAbsolutePath() + "/Encore";
    	}
    	
		return tempDir;
    }
}
