package com.finance.palmfinance;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
