package com.downloader;

/**
 * Part of the stand-in for PRDownloader (com.mindorks.android:prdownloader): bytes written so
 * far and the whole length the server announced (-1 when it announced none).
 */
public class Progress {
    public final long currentBytes;
    public final long totalBytes;

    Progress(long currentBytes, long totalBytes) {
        this.currentBytes = currentBytes;
        this.totalBytes = totalBytes;
    }
}
