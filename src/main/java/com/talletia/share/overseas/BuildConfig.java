package com.talletia.share.overseas;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
