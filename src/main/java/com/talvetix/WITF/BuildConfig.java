package com.talvetix.WITF;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
