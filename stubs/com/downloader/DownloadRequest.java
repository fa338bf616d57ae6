/*
 * Runs one download on a new thread. start registers the request with PRDownloader for an id, then
 * the body of an HTTP request to the URL is copied into dirPath/fileName in reads of up to 8 KB.
 * The start, progress, completion, error and cancel callbacks are posted to the main looper, and
 * the id is removed when the thread ends.
 */
package com.downloader;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Part of the stand-in for PRDownloader (com.mindorks.android:prdownloader): one download.
 * Every listener is called on the main looper, so a caller that stores the id returned by start
 * sees it stored before any callback runs.
 */
public class DownloadRequest {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final String url;
    private final String dirPath;
    private final String fileName;
    private OnStartOrResumeListener onStartOrResumeListener;
    private OnPauseListener onPauseListener;
    private OnCancelListener onCancelListener;
    private OnProgressListener onProgressListener;
    private volatile boolean cancelled;

    DownloadRequest(String url, String dirPath, String fileName) {
        this.url = url;
        this.dirPath = dirPath;
        this.fileName = fileName;
    }

    public DownloadRequest setOnStartOrResumeListener(OnStartOrResumeListener listener) {
        onStartOrResumeListener = listener;
        return this;
    }

    /**
     * Kept for the caller's form only: this stand-in never pauses.
     */
    public DownloadRequest setOnPauseListener(OnPauseListener listener) {
        onPauseListener = listener;
        return this;
    }

    public DownloadRequest setOnCancelListener(OnCancelListener listener) {
        onCancelListener = listener;
        return this;
    }

    public DownloadRequest setOnProgressListener(OnProgressListener listener) {
        onProgressListener = listener;
        return this;
    }

    public int start(final OnDownloadListener listener) {
        final int id = PRDownloader.add(this);
        new Thread(() -> {
            try {
                run(listener);
            } finally {
                PRDownloader.remove(id);
            }
        }, "download-" + id).start();
        return id;
    }

    /**
     * The transfer stops after the read under way returns.
     */
    void cancel() {
        cancelled = true;
    }

    private void run(OnDownloadListener listener) {
        File file = new File(dirPath, fileName);
        if (onStartOrResumeListener != null) {
            mainHandler.post(onStartOrResumeListener::onDownloadStartOrResume);
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            int status = connection.getResponseCode();
            if (status >= 400) {
                throw new IOException("HTTP " + status + " for " + url);
            }
            long total = connection.getContentLengthLong();
            long done = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int read;
                while (!cancelled && (read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    done += read;
                    if (onProgressListener != null) {
                        final Progress progress = new Progress(done, total);
                        mainHandler.post(() -> onProgressListener.onProgress(progress));
                    }
                }
            }
            if (!cancelled) {
                mainHandler.post(listener::onDownloadComplete);
                return;
            }
        } catch (IOException e) {
            if (!cancelled) {
                file.delete();
                // The Error passed here carries no detail, unlike the library's Error, which can
                // tell a server error from a connection error.
                mainHandler.post(() -> listener.onError(new Error()));
                return;
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        file.delete();
        if (onCancelListener != null) {
            mainHandler.post(onCancelListener::onCancel);
        }
    }
}
