/*
 * An empty final class with no members, state or behavior.
 */
package com.att.mobile.android.sdkenhancements.mms;

public final class NotificationInd {
}
