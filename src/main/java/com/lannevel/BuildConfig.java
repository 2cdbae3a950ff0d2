package com.lannevel;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
