/*
 * Declares the single operation that turns an icon, texts, a tap intent and a contact Uri into a
 * new-message Notification; NotificationProviderFactory selects the implementation.
 */
package com.att.notification.provider;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.net.Uri;

/*
 * Constructs a system notification for a new message
 */
public interface NotificationProvaider {

	Notification build(Context context, NotificationManager nm,
			int iconResourceId, String titleTextResource,
			String tickerTextResource, String textAndBody,
			PendingIntent contentIntent, Uri contactUri);

}
