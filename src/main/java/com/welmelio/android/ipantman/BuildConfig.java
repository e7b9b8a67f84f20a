package com.welmelio.android.ipantman;

public final class BuildConfig {
}
