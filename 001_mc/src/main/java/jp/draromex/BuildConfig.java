package jp.draromex;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
