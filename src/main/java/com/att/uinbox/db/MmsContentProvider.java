/*
 * Exposes MMS files on disk through content URIs whose path names a file under the MMS directory.
 * openFile and delete both resolve that path with getFileInDirectory, which refuses paths that
 * land outside the directory. query, getType, insert and update do nothing and return null or 0.
 */
package com.att.uinbox.db;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import com.att.logger.Log;
import com.att.uinbox.protocol.MmsUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class MmsContentProvider extends ContentProvider {
	private static final String TAG = "MmsContentProvider";
	private static final String contentProviderURL = "content://com.att.uinbox.mms";
	public static final Uri CONTENT_URI = Uri.parse(contentProviderURL);
	public static final String authorities = "com.att.uinbox.mms"; 
	
	public static final String DIRECTORY = "/ATTMessages/mms";
	
	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		return null;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int result = 0;
		// delete builds its base directory from external storage plus DIRECTORY, while openFile
		// asks MmsUtils for its directory.
		String dirPath = Environment.getExternalStorageDirectory().toString()+MmsContentProvider.DIRECTORY;
		File file;
		try {
			file = getFileInDirectory(dirPath, uri.getPath());
		} catch (FileNotFoundException e) {
			// A path that cannot be resolved or leaves the directory counts as zero rows deleted
			// rather than an error.
			return result;
		}
		if (file.exists()) {
	         boolean del = file.delete();
	         Log.i(TAG, "#### delete File uri="+uri.toString()+" result="+del);
	         if (del) {
	        	 result = 1;
	         }
	    }
		return result;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		return 0;
	}
	
	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode)  throws FileNotFoundException {
		Log.i(TAG, "#### openFile="+uri.toString()+" mode="+mode+" path="+uri.getPath());
		File file = getFileInDirectory(String.valueOf(MmsUtils.getMmsDirectory()), uri.getPath());
		
		// Only the exact mode "r" opens read-only; any other mode, such as "rw", opens write-only,
		// creating the file or truncating it to empty.
		ParcelFileDescriptor pfd = ParcelFileDescriptor.open(file, TextUtils.equals(mode, "r") ?
                ParcelFileDescriptor.MODE_READ_ONLY :                   
                ParcelFileDescriptor.MODE_WRITE_ONLY|ParcelFileDescriptor.MODE_CREATE|ParcelFileDescriptor.MODE_TRUNCATE);
		return pfd;
	}

	/**
	 * Resolves path under dirPath and compares canonical forms, so .. segments and symbolic links
	 * are resolved before the containment check.
	 */
	private static File getFileInDirectory(String dirPath, String path) throws FileNotFoundException {
		File dir = new File(dirPath);
		File file = new File(dir, path);
		String dirCanonical;
		String fileCanonical;
		try {
			dirCanonical = dir.getCanonicalPath();
			fileCanonical = file.getCanonicalPath();
		} catch (IOException e) {
			throw new FileNotFoundException("Invalid path: " + path);
		}
		// The trailing separator stops a sibling with the same prefix from passing: with dir
		// /x/mms, /x/mms2/a fails, /x/mms/a passes, and the directory itself fails too.
		String prefix = dirCanonical.endsWith(File.separator) ? dirCanonical : dirCanonical + File.separator;
		if (!fileCanonical.startsWith(prefix)) {
			throw new FileNotFoundException("Invalid path: " + path);
		}
		return file;
	}
}
