package com.hg.dynamitefishingnobillingfree;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
