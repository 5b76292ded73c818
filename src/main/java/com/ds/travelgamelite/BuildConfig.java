package com.ds.travelgamelite;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
