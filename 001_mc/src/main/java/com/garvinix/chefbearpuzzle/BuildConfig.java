package com.garvinix.chefbearpuzzle;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
