package com.downloader;

/**
 * Part of the stand-in for PRDownloader (com.mindorks.android:prdownloader), which no reachable
 * registry serves. Called on the main looper.
 */
public interface OnCancelListener {
    void onCancel();
}
