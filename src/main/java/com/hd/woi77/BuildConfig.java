package com.hd.woi77;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
