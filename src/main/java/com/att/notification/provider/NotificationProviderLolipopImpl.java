package com.att.notification.provider;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract.Contacts;
import android.provider.MediaStore;

import com.att.android.mobile.attmessages.R;
import com.att.logger.Log;

import java.io.IOException;

public class NotificationProviderLolipopImpl implements NotificationProvaider {

	private final static String TAG = "NotificationProviderLolipopImpl";

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	@Override
	public Notification build(Context context, NotificationManager nm,
			int iconResourceId, String titleTextResource,
			String tickerTextResource, String textAndBody,
			PendingIntent contentIntent, Uri contactUri) {
		// The ticker repeats the title, while the content text carries tickerTextResource.
		// Auto-cancel removes the notification once it is tapped.
		Notification.Builder builder = new Notification.Builder(context)
				.setSmallIcon(iconResourceId)
				.setCategory(Notification.CATEGORY_MESSAGE)
				.setPriority(Notification.PRIORITY_HIGH)
				.setContentTitle(titleTextResource)
				.setContentText(tickerTextResource).setAutoCancel(true)
				.setTicker(titleTextResource);

		// May be null if the contact query fails or the photo cannot be decoded.
		Bitmap photoBitmap = loadBitmapFromContactUri(contactUri, context);
		builder.setLargeIcon(photoBitmap);

		Notification notification = builder.setContentIntent(contentIntent)
				.build();
		// Assigned on the built Notification, so it replaces any audio attributes the builder set.
		notification.audioAttributes = new AudioAttributes.Builder()
				.setUsage(8).build();
		return notification;
	}

	/*
	 * Load photo icon that corresponds with contact uri. If there is no special
	 * icon for the given uri load default contact icon. The uri can also point
	 * to a nonexistent contact. In that case default contact icon is loaded.
	 */
	private Bitmap loadBitmapFromContactUri(Uri contactUri, Context context) {
		// Returns null when the photo cannot be decoded or any other exception occurs. The cursor
		// is closed on every path, including the early return.
		Cursor cursor = null;
		Bitmap result = null;
		try {
			ContentResolver contentResolver = context.getContentResolver();
			cursor = contentResolver.query(contactUri, null, null, null, null);
			// Bad address. No such contact. Loading default icon
			if (cursor == null || !cursor.moveToFirst()) {
				result = loadDefaultContactIcon(context);
				return result;
			}

			final int columnIndexPhotoId = cursor
					.getColumnIndex(Contacts.Photo.PHOTO_ID);
			// A null photo id means the contact has no photo of its own. The photo is read from
			// the contact's photo subdirectory, not by this id.
			final String photoIdStr = cursor.getString(columnIndexPhotoId);
			final Uri photoUri = Uri.withAppendedPath(contactUri,
					Contacts.Photo.CONTENT_DIRECTORY);

			// The contact has its own photo. Loading it
			if (photoIdStr != null) {
				try {
					result = MediaStore.Images.Media.getBitmap(contentResolver, photoUri);
				} catch (IOException e) {
					// The photo could not be loaded. No icon is returned.
					Log.e(TAG, String.format("Failed to load resource. Uri %s", photoUri),e);
				}
			} else {
				// If there is no specific icon. Load default icon
				result = loadDefaultContactIcon(context);
			}
		} catch (Exception e) {
			Log.e(TAG,e.toString());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return result;
	}

	/**
	 * Loads the default contact avatar.
	 */
	private Bitmap loadDefaultContactIcon(Context context) {
		Bitmap result;
		// The cast assumes notification_avatar is a bitmap resource. Any other drawable type
		// throws ClassCastException here.
		final Drawable defaultContactDrawable = context.getResources()
				.getDrawable(R.drawable.notification_avatar);
		result = ((BitmapDrawable) defaultContactDrawable).getBitmap();
		return result;
	}

}
