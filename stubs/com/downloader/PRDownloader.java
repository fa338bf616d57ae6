package com.downloader;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for PRDownloader (com.mindorks.android:prdownloader), which no reachable registry
 * serves: the calls this app makes, doing the real work. Each started request fetches its URL
 * with an HTTP GET into dirPath/fileName on its own thread.
 */
public class PRDownloader {

    private static final AtomicInteger nextId = new AtomicInteger(1);
    private static final Map<Integer, DownloadRequest> running = new ConcurrentHashMap<>();

    public static DownloadRequestBuilder download(String url, String dirPath, String fileName) {
        return new DownloadRequestBuilder(url, dirPath, fileName);
    }

    /**
     * Stops the transfer; the request then removes its file and reports onCancel.
     */
    public static void cancel(int downloadId) {
        DownloadRequest request = running.get(downloadId);
        if (request != null) {
            request.cancel();
        }
    }

    public static void cancelAll() {
        for (DownloadRequest request : new ArrayList<>(running.values())) {
            request.cancel();
        }
    }

    static int add(DownloadRequest request) {
        int id = nextId.getAndIncrement();
        running.put(id, request);
        return id;
    }

    static void remove(int downloadId) {
        running.remove(downloadId);
    }
}
