package de.pritadex.soltau;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
