package com.ralletor.cinemate;

public final class BuildConfig {
    /**
     * The Constant DEBUG.
     */
    public final static boolean DEBUG = true;
}
