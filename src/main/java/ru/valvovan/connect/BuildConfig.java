package ru.valvovan.connect;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
