package com.briralio.android;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
