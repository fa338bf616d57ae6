package com.downloader;

/**
 * Part of the stand-in for PRDownloader (com.mindorks.android:prdownloader): a download that
 * failed with an HTTP error status or an I/O failure.
 */
public class Error {
    private final String message;

    Error(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return message;
    }
}
