package com.hg.dynamitefishingnobilling;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
