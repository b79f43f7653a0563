package com.obvirio.epaper.market;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
