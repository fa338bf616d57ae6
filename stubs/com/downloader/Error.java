package com.downloader;

/**
 * Part of the stand-in for PRDownloader (com.mindorks.android:prdownloader): a download that
 * failed with an HTTP error status or an I/O failure.
 */
public class Error {
}
