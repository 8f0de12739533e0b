package cn.com.melrolix.mmxx;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
