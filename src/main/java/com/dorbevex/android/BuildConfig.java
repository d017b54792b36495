package com.dorbevex.android;

public final class BuildConfig {}
