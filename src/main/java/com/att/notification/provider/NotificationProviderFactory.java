/*
 * Chooses a notification builder by API level: Lollipop or newer gets the Lollipop implementation,
 * and anything older gets the compat-based one. A new instance is created on each call.
 */
package com.att.notification.provider;

import android.os.Build;

public class NotificationProviderFactory {

    public static NotificationProvaider getNotificationFactoryByBuild(int version) {
        NotificationProvaider notificationProvaider = null;
        if (version >= Build.VERSION_CODES.LOLLIPOP) {
            notificationProvaider = new NotificationProviderLolipopImpl();
        } else {
            notificationProvaider = new NotificationProviderPreLolipopImpl();
        }
        return notificationProvaider;
    }
}
