package com.seltedor.czzp;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
