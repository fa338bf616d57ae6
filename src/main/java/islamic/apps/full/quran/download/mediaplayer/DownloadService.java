package islamic.apps.full.quran.download.mediaplayer;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.downloader.DownloadRequest;
import com.downloader.Error;
import com.downloader.OnCancelListener;
import com.downloader.OnDownloadListener;
import com.downloader.OnPauseListener;
import com.downloader.OnProgressListener;
import com.downloader.OnStartOrResumeListener;
import com.downloader.PRDownloader;
import com.downloader.Progress;

import islamic.apps.full.mp3.quran.offline.quran.reading.R;
import islamic.apps.full.quran.download.ApplicationMain;
import islamic.apps.full.quran.download.QuranActivity;

import java.io.File;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

/**
 * Tracks downloads in static fields, so the map, queue and flag outlive any one service instance
 * and are shared with NotificationReceiver and the static helpers.
 */
public class DownloadService extends Service {
    // Map to track ongoing downloads, keyed by surah + reciter ID
    public static final Map<String, TrackInfo> downloads = new LinkedHashMap<>();
    // Flag to indicate if the service is downloading all tracks sequentially
    public static boolean downloadAll;
    // Queue to manage download order when downloading all tracks
    private static Deque<Integer> downloadQueue;
    
    // Static BroadcastReceiver for handling cancellation actions from notifications
    public static class NotificationReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The action string must match the one in showForegroundNotification and the filter in
            // onCreate.
            if(action != null && action.equals("islamic.apps.full.quran.download.mediaplayer.CANCEL_ALL_ACTION")){
                // Exceptions in cleanup are swallowed, so the event below is posted even if
                // cleanup fails.
                try {
                    // Clean up download queue and downloads when cancellation is requested
                    if (downloadQueue != null) {
                        downloadQueue.clear();
                    }
                    downloadAll = false;
                    downloads.clear();
                    // Cancel all ongoing download tasks
                    PRDownloader.cancelAll();
                } catch (Exception e){
                    // Ignore any exceptions during cleanup
                }
                // Notify UI components that all downloads have been cancelled
                EventBus.getDefault().post(new IntHolder(0));
            }
        }
    }

    // Current reciter ID for the download operation
    private int reciterId;
    // Current surah name for the download operation
    private String surah;
    // Current download position for UI updates
    private int position;
    // Notification manager for handling foreground service notifications
    private NotificationManager notificationManager;
    // Broadcast receiver instance for handling notification actions
    private NotificationReceiver cancelReceiver;

    /**
     * Returns the formatted download progress for a given reciter and surah
     * @param reciterId The ID of the reciter
     * @param surah The surah name
     * @return Formatted progress string or empty string if not downloading
     */
    public static String getDownloadSizeRatio(int reciterId, String surah) {
        // Returns the ratio of the two values the progress listener stores; returns an empty
        // string if the key is not tracked.
        TrackInfo trackInfo = downloads.get(surah+reciterId);
        if (trackInfo != null) {
            return PlayerUtils.formatSizeRatio(trackInfo.downloadedBytes, trackInfo.totalBytes);
        }
        return "";
    }

    /**
     * Creates and displays a foreground notification for the download service
     * Shows progress information and provides cancel functionality
     */
    private void showForegroundNotification() {
        // Create intent to open the main app when notification is tapped
        Intent notificationIntent = new Intent(this, QuranActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Create a unique notification channel ID based on current download state
        String channelId = "islamic.apps.full.quran.offline" + reciterId + position;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Get notification manager if not already initialized
            if (notificationManager == null) {
                notificationManager =
                        (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            }
            // Create notification channel for Android O and above
            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelId, NotificationManager.IMPORTANCE_LOW);
            notificationChannel.canShowBadge();
            notificationChannel.setShowBadge(true);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }
        // Create cancel all action intent
        Intent cancelAllIntent = new Intent();
        cancelAllIntent.setAction("islamic.apps.full.quran.download.mediaplayer.CANCEL_ALL_ACTION");
        PendingIntent cancelAllPendingIntent = PendingIntent.getBroadcast(this, 12345, cancelAllIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        
        // Create cancel all action for notification
        NotificationCompat.Action cancelAllAction = new NotificationCompat.Action(R.drawable.close_notif, getString(R.string.cancel_all_new), cancelAllPendingIntent);
        
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId);
        
        // Build persistent notification showing download progress
        builder.setOngoing(true);
        builder.addAction(cancelAllAction);
        builder.setPriority(NotificationCompat.PRIORITY_MIN);
        builder.setSmallIcon(R.mipmap.ic_launcher);
        builder.setContentTitle(getString(R.string.download_progress, String.valueOf(DownloadService.downloads.size()), ApplicationMain.getReciterName(reciterId)));
        builder.setContentIntent(pendingIntent);

        // Show additional progress info when downloading all tracks
        if(downloadAll){
            // downloadQueue is non-null here because downloadAll only becomes true in
            // onStartCommand right before the queue is built. The count is queue size plus active
            // downloads, e.g. 100 + 3 = 103.
            builder.setContentTitle(getString(R.string.download_progress, String.valueOf(downloadQueue.size() + DownloadService.downloads.size()), ApplicationMain.getReciterName(reciterId)));
        }
        // Start foreground service with the notification
        startForeground(101, builder.build());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        cancelReceiver = new NotificationReceiver();
        IntentFilter filter = new IntentFilter("islamic.apps.full.quran.download.mediaplayer.CANCEL_ALL_ACTION");
        // The cancel broadcast carries only an action, so it arrives through this runtime
        // registration while the service is alive.
        registerReceiver(cancelReceiver, filter);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // The static downloads map is left as is; only the downloadAll flag is reset.
        downloadAll = false;
        unregisterReceiver(cancelReceiver);
    }

    /**
     * Handles service start commands and initiates download operations
     * Supports both single track download and downloading all tracks
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent starts nothing, and the service is not restarted.
        if (intent != null) {
            // Extract download parameters from intent
            reciterId = intent.getIntExtra("RECITER_KEY", 0);
            surah = intent.getStringExtra("SURAH_KEY");
            position = intent.getIntExtra("POSITION_KEY", 0);
            downloadAll = intent.getBooleanExtra("DOWNLOAD_ALL", false);

            if (downloadAll) {
                // Initialize download queue with all 114 surah indices (0-113)
                downloadQueue = new LinkedList<>();
                for (int i = 0; i < 114; i++) {
                    downloadQueue.add(i);
                }

                // Remove surahs that are already downloading from the queue
                for (Map.Entry<String, TrackInfo> entry : downloads.entrySet()) {
                    TrackInfo trackInfo = entry.getValue();
                    // downloadQueue is typed as Deque, which has only remove(Object), so this
                    // removes the matching value, not the element at that index.
                    downloadQueue.remove(trackInfo.getPosition());
                }

                // Start up to (3 - currentDownloads) + 1 new downloads
                int maxAllowed = 3 - downloads.size();
                int start = 0;
                int counter = 0;
                // start counts polls and stops the loop after 114 even if the queue runs dry.
                // Skipped surahs do not raise counter, so up to maxAllowed + 1 downloads start;
                // with one active download, maxAllowed is 2 and up to 3 start.
                while (start < 114 && counter <= maxAllowed) {
                    Integer pollFirst = downloadQueue.pollFirst();
                    if (pollFirst != null) {
                        // The queue holds 0-based indices and surah numbers are 1-based, so index
                        // 0 becomes "1". This overwrites the surah field, which keeps the last
                        // polled number.
                        surah = String.valueOf(pollFirst + 1);
                        boolean downloading = downloads.containsKey(surah + reciterId);

                        // Skip if already downloaded or currently downloading
                        if (PlayerUtils.isTrackDownloaded(DownloadService.this, reciterId, surah) ||
                                downloading) {
                            start++;
                            continue;
                        }
                        startDownload(DownloadService.this, reciterId, surah, pollFirst);
                        counter++;
                    }
                    start++;
                }

            } else {
                // Start single track download if not already downloading
                boolean downloading = downloads.containsKey(surah + reciterId);
                if (!downloading) {
                    startDownload(DownloadService.this, reciterId, surah, position);
                }
            }
        }
        return START_NOT_STICKY; // Don't restart service if killed
    }


    public static boolean isDownloading(int reciterId, String surah) {
        return downloads.containsKey(surah + reciterId);
    }


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Removes a download from the active downloads map and notifies UI
     * Used for cleanup when downloads complete, fail, or are cancelled
     */
    private static void removeDownload(String surah, int reciterId, int position) {
        downloads.remove(surah+reciterId);
        // Post event to update UI with download position change
        EventBus.getDefault().post(new IntRange(reciterId, position));
    }

    /**
     * Deletes a downloaded file from storage and removes any partial download file
     * Runs on background thread to avoid blocking UI
     */
    public static void deleteDownloadedFile(Context context, int reciter, String surah) {
        AppExecutors.executeOnDisk(new Runnable() {
            @Override
            public void run() {
                // Construct file path: mediaDirectory/reciterId/surahFile.mp3
                String filePath = PlayerUtils.getMediaDirectory(context) + "/" + reciter + "/" + PlayerUtils.padToThreeDigits(surah) + ".mp3";
                File file = new File(filePath);
                // Delete main file if it exists
                if (file.exists()) file.delete();
                // Also delete any partial download file
                deletePartialFile(context, reciter, surah);
            }
        });
    }

    /**
     * Returns the download progress percentage for a specific reciter and surah
     * @param reciterId The ID of the reciter
     * @param surah The surah name
     * @return Progress percentage (0-100) or 0 if not downloading
     */
    public static int getDownloadProgress(int reciterId, String surah) {
        TrackInfo trackInfo = downloads.get(surah+reciterId);
        if (trackInfo != null) {
            return trackInfo.getProgress();
        }
        return 0;
    }

    /**
     * Stops the service if no downloads are active, otherwise updates the notification
     * Called when a download completes to determine next action
     */
    public void stopIfIdle() {
        // Can be reached from download listener callbacks. The service stops only once the map is
        // empty.
        if (DownloadService.downloads.size() == 0) {
            // No active downloads: stop service and cleanup
            downloadAll = false;
            EventBus.getDefault().post(new EmptyPlaceholder());
            stopForeground(true);
            stopSelf();
        } else {
            // Update notification to reflect current download status
            showForegroundNotification();
        }
    }

    /**
     * Initiates a download for a specific surah from a reciter
     */
    public void startDownload(Context context, int reciterId, String surah, int position){
        // Tracked from here on the main thread, so a download waiting for a network thread
        // already counts; runDownloadTask gives the entry its download id.
        downloads.put(surah + reciterId, new TrackInfo(surah, reciterId, 0, position));
        AppExecutors.executeOnNetwork(new Runnable() {
            @Override
            public void run() {
                // Ensure download directory exists
                String dirPath = PlayerUtils.getMediaDirectory(context) + "/" + reciterId;
                File directory = new File(dirPath);
                if (!directory.exists()) {
                    directory.mkdirs();
                }
                // Construct download URL using reciter's base URL and padded surah filename
                String fileName = PlayerUtils.padToThreeDigits(surah) + ".mp3";
                // The base URL, the directory and the map key all use the reciterId parameter.
                String url = ApplicationMain.getReciters().get(reciterId).getBaseUrl() +
                        PlayerUtils.padToThreeDigits(surah) + ".mp3";

                // Execute the actual download
                runDownloadTask(context, url, directory.getAbsolutePath(), fileName, surah, reciterId, position);
                // Update notification to show new download progress
                showForegroundNotification();
            }
        });
    }


    /**
     * Executes the actual download
     * Handles download progress, completion, errors, and queue management
     */
    private void runDownloadTask(Context context, String downloadUrl, String destinationDir, String fileName, String surah, int reciterId, int position) {
        // Create download request with special naming for partial files
        DownloadRequest prDownloadRequest = PRDownloader.download(downloadUrl, destinationDir, fileName + "PROGRESS_PREFIX").build();

        prDownloadRequest.setOnStartOrResumeListener(new OnStartOrResumeListener() {
            @Override
            public void onDownloadStartOrResume() {}
        });

        prDownloadRequest.setOnPauseListener(new OnPauseListener() {
            @Override
            public void onPause() {}
        });

        prDownloadRequest.setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel() {
                // Clean up download tracking when cancelled
                removeDownload(surah, reciterId, position);
                // Order matters: the entry is removed first, then the queue advances, then
                // stopIfIdle checks the map size.
                downloadNextInQueue();
                stopIfIdle();
            }
        });

        final String surahKey = surah;
        prDownloadRequest.setOnProgressListener(new OnProgressListener() {
            private int lastPercent;

            @Override
            public void onProgress(Progress progress) {
                // Calculate download percentage
                int percent = (int) (progress.currentBytes * 100 / progress.totalBytes);
                TrackInfo trackInfo = downloads.get(surahKey+reciterId);
                // Progress for a key not in the map is dropped: calls after a cancel-all has
                // cleared the map.
                if (trackInfo != null) {
                    // Update progress tracking
                    trackInfo.setProgress(percent);
                    trackInfo.setDownloadedBytes(progress.currentBytes);
                    trackInfo.setTotalBytes(progress.totalBytes);
                    
                    // Update UI with progress (every 5% or at completion)
                    if (percent == 0 || percent - lastPercent > 5 || percent == 100) {
                        lastPercent = percent;
                        EventBus.getDefault().post(new IntTriple(reciterId, position, percent));
                    }
                }
            }
        });

        int downloadId = prDownloadRequest.start(new OnDownloadListener() {
            @Override
            public void onDownloadComplete() {
                // Handle successful download completion
                String fName = PlayerUtils.getMediaDirectory(context) + "/" + reciterId + "/" + PlayerUtils.padToThreeDigits(surah) + ".mp3";
                // Rename partial file to final file name
                File partialFile = new File(fName + "PROGRESS_PREFIX");
                File destination = new File(fName);
                // The rename happens before removeDownload, so the final file exists by the time
                // the removal event is posted.
                partialFile.renameTo(destination);
                
                // Clean up and continue with next downloads
                removeDownload(surah, reciterId, position);
                downloadNextInQueue();
                stopIfIdle();
                EventBus.getDefault().post(new PreviousTrackEvent());
            }

            @Override
            public void onError(Error error) {
                // If downloading all, cancel everything on error, so no further download of the
                // queue starts.
                if(downloadAll){
                    try {
                        if (downloadQueue != null) {
                            downloadQueue.clear();
                        }
                        downloadAll = false;
                        downloads.clear();
                        // Cancel all download operations
                        PRDownloader.cancelAll();
                    } catch (Exception e){
                        // Ignore cleanup exceptions
                    }
                }

                // Handle download errors and cleanup
                removeDownload(surah, reciterId, position);
                stopIfIdle();
                EventBus.getDefault().post(new Marker());
            }
        });

        // Track the download in active downloads map, unless a cancel removed its entry meanwhile
        if (downloads.replace(surahKey+reciterId, new TrackInfo(surah, reciterId, downloadId, position)) == null) {
            PRDownloader.cancel(downloadId);
        }
        // Notify UI that download has started
        EventBus.getDefault().post(new IntPair(reciterId, position));
    }

    /**
     * Cancels a specific download and removes associated files
     * @param context Context
     * @param reciter Reciter ID
     * @param surah Surah name
     */
    public static void cancelDownload(Context context, int reciter, String surah){
        // The map entry is not removed here. File deletion is queued even though cancellation was
        // only just requested.
        TrackInfo trackInfo = downloads.get(surah+reciter);
        if (trackInfo != null) {
            // Cancel the download task using its download ID
            PRDownloader.cancel(trackInfo.getDownloadId());
            // Delete any downloaded/partial files
            deleteDownloadedFile(context, reciter, surah);
        }
    }

    /**
     * Starts the next queued download when downloading all tracks
     * and posts the overall progress
     */
    public void downloadNextInQueue() {
        // Synchronize on constant to prevent race conditions
        synchronized ("islamic.apps.full.quran.offline") {
            if(downloadAll){
                while (true) {
                    Integer pollFirst = downloadQueue.pollFirst();
                    if (pollFirst != null) {
                        String surah = String.valueOf(pollFirst + 1);
                        boolean downloading = downloads.containsKey(surah + reciterId);

                        // Skip if already downloaded or currently downloading
                        if (PlayerUtils.isTrackDownloaded(DownloadService.this, reciterId, surah) ||
                                downloading) {
                            // continue goes straight to the next poll. The loop ends only at
                            // break, so each call starts at most one download or finds the queue
                            // empty.
                            continue;
                        }
                        startDownload(DownloadService.this, reciterId, surah, pollFirst);
                    } else {
                        // No more items in queue
                        downloadAll = false;
                        EventBus.getDefault().post(new EmptyPlaceholder());
                    }
                    // Update overall progress tracking
                    int value = 114 - (downloadQueue.size() + 3);
                    EventBus.getDefault().post(new IntHolder(value));
                    break;
                }
            }
        }
    }

    /**
     * Deletes partial/incomplete download files
     * Used for cleanup when downloads are cancelled or fail
     */
    private static void deletePartialFile(Context context, int reciter, String surah) {
        String filePath = PlayerUtils.getMediaDirectory(context) + "/" + reciter + "/" + PlayerUtils.padToThreeDigits(surah) + ".mp3" + "PROGRESS_PREFIX";
        File file = new File(filePath);
        if (file.exists()) {
            file.delete();
        }
    }
}
