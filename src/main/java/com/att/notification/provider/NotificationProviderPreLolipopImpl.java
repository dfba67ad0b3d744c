/*
 * Builds the message notification with the support library's NotificationCompat.Builder for
 * releases before Lollipop, setting the icon, title, text and tap intent. It ignores nm and
 * contactUri, so no contact photo appears.
 */
package com.att.notification.provider;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.media.AudioManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

public class NotificationProviderPreLolipopImpl implements
        NotificationProvaider {

    @Override
    public Notification build(Context context,
            NotificationManager nm, int iconResourceId,
            String titleTextResource, String tickerTextResource,
            String textAndBody, PendingIntent contentIntent,
            Uri contactUri) {

        final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context);

        notificationBuilder.setSmallIcon(iconResourceId);
        // The ticker and timestamp are set only when textAndBody is non-null, and the ticker shows
        // the title rather than that text.
        if (textAndBody != null) {
            notificationBuilder.setTicker(titleTextResource);
            notificationBuilder.setWhen(System.currentTimeMillis());
        }
        notificationBuilder.setContentTitle(titleTextResource);
        notificationBuilder.setContentText(tickerTextResource);

        notificationBuilder.setContentIntent(contentIntent);
        Notification notification = notificationBuilder.build();
        // Uses the older stream-type field, which routes any sound to the notification stream.
        notification.audioStreamType = AudioManager.STREAM_NOTIFICATION;
        return notification;
    }

}
