package com.att.mobile.android.sdkenhancements;

public final class BuildConfig {
	/** Indicates whether or not it's a debug build */
    public static final boolean DEBUG = false;
}
