package com.downloader;

/**
 * Part of the stand-in for PRDownloader (com.mindorks.android:prdownloader), which no reachable
 * registry serves. Called on the main looper when a download ends other than by cancel.
 */
public interface OnDownloadListener {
    void onDownloadComplete();

    void onError(Error error);
}
