package com.hg.dynamitefishing;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
