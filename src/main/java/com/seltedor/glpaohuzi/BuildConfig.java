package com.seltedor.glpaohuzi;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
