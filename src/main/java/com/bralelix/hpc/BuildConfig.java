package com.bralelix.hpc;

/**
 * Build flags. DEBUG_MODE true is a development build: dev screens and logs are on.
 */
public final class BuildConfig {
    public static final boolean DEBUG_MODE = true;
}
