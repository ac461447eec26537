package com.fenlalin.somerset.fiveways;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
}
