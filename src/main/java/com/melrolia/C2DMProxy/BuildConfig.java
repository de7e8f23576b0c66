package com.melrolia.C2DMProxy;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
