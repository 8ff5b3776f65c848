package com.wellator.xearn;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
