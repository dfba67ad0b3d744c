package com.att.uinbox.db;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import com.att.logger.Log;

/**
 * Asks the media scanner to scan a path again (e.g. a folder that has just got a ".nomedia" file,
 * so that the gallery drops its media). It connects on creation, scans once and disconnects.
 */
class MediaScannerNotifier implements MediaScannerConnection.MediaScannerConnectionClient {

	private static final String TAG = "MediaScannerNotifier";

	private final MediaScannerConnection connection;
	private final String path;
	private final String mimeType;

	MediaScannerNotifier(Context context, String path, String mimeType) {
		this.path = path;
		this.mimeType = mimeType;
		connection = new MediaScannerConnection(context, this);
		connection.connect();
	}

	@Override
	public void onMediaScannerConnected() {
		connection.scanFile(path, mimeType);
	}

	@Override
	public void onScanCompleted(String scannedPath, Uri uri) {
		Log.d(TAG, "onScanCompleted " + scannedPath);
		connection.disconnect();
	}
}
