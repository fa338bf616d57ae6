/*
 * Plays surahs in a foreground service whose custom notification buttons send intents back to this
 * same service. onStartCommand copies the surah, display name and playback key from each intent,
 * then acts on the intent's action: it toggles play and pause, starts playback, steps to the next
 * or previous surah, or exits. Each playback change rebuilds the notification through
 * updateForeground and posts a sticky PlayerStateEvent: 2 on play, 1 on pause, 0 on stop. The
 * EventBus subscriptions registered in onCreate let loading state, errors and track completion
 * update the notification or stop the service. The surah and displayName fields are written on the
 * main thread and read by the worker threads that playback starts.
 */
package islamic.apps.full.quran.download.mediaplayer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.IBinder;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import islamic.apps.full.mp3.quran.offline.quran.reading.R;
import islamic.apps.full.quran.download.AppPreferences;
import islamic.apps.full.quran.download.QuranActivity;
import islamic.apps.full.quran.download.model.Sura;
import islamic.apps.full.quran.download.loader.SuraLoader;

import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ForegroundService extends Service {
    // Player instance for audio playback
    private AudioPlayer player;
    // Notification and related components
    private Notification notification;
    /**
     * Created once in onCreate and changed in place afterwards, so visibility, text size and click
     * changes made on these objects carry over into every notification built later.
     */
    private RemoteViews collapsedView;  // Small notification layout
    private RemoteViews expandedView;   // Large notification layout
    private PendingIntent contentIntent; // Intent to open app when notification is tapped
    /**
     * Fetched lazily in buildNotification, and only on Android O and above, where it is needed to
     * create the channel.
     */
    private NotificationManager notificationManager;
    // Number formatter for surah numbers
    private NumberFormat numberFormat = NumberFormat.getInstance();
    // Notification icon bitmap
    private Bitmap smallIcon;
    // Current playback state
    private String surah;           // Current surah number
    /**
     * Set from each command intent, and again from the surah list on the worker thread in
     * startSurahPlayback.
     */
    private String displayName;     // Current surah display name
    /**
     * Read with a default of 0 and only copied from incoming intents into outgoing ones.
     */
    private int playbackKey;        // Playback key passed along in intents
    // List of all surahs
    private List<Sura> surahList;

    @Override
    public void onCreate() {
        // Register for EventBus events
        EventBus.getDefault().register(this);
        // Initialize audio player
        player = new AudioPlayer(this);
        
        // Initialize notification layouts
        collapsedView = new RemoteViews(getPackageName(), R.layout.notif_small);
        expandedView = new RemoteViews(getPackageName(), R.layout.notif_expanded);
        
        // Set up exit button in notification
        Intent exit = new Intent(this, ForegroundService.class);
        // Until buildNotification runs, the collapse button sends this exit intent, which has no
        // extras. buildNotification then rebinds the button to buildExitIntent, which has the same
        // action and component and carries the current track extras.
        exit.setAction("islamic.apps.salah.bukhatir.quran.offline.service.perform.exit");
        PendingIntent pendingIntentExit = PendingIntent.getService(this, 0, exit, 0);
        collapsedView.setOnClickPendingIntent(R.id.status_bar_collapse, pendingIntentExit);
        expandedView.setOnClickPendingIntent(R.id.status_bar_collapse, pendingIntentExit);

        // Load surah list in background
        AppExecutors.getInstance().getDiskExecutor().execute(new Runnable() {
            @Override
            public void run() {
                // Skips the load when startSurahPlayback has already filled the list on another
                // thread.
                if (surahList == null) {
                    surahList = new SuraLoader(ForegroundService.this).load();
                }
            }
        });
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Unregistering stops the bus from delivering events to this destroyed instance; stopping
        // the player ends any playback still running.
        super.onDestroy();
        // Unregister from EventBus
        EventBus.getDefault().unregister(this);
        // Stop player
        player.stop();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    // Handle loading errors
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onLoadingError(ErrorEvent errorEvent) {
        // Runs on an EventBus background thread. Stopping the service removes the notification;
        // any exception is only printed.
        try {
            stopForeground(true);
            stopSelf();
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    // Update notification based on loading state
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoadingEvent(LoadingStateEvent loadingState) {
        try {
            // While loading, the play button gives way to a progress bar. The expanded view uses
            // INVISIBLE, which keeps the button's space, and the collapsed view uses GONE.
            // Re-posting under id 121 makes the change visible. Before the first updateForeground
            // there is no notification yet, so the change first shows at the next build, because
            // the same RemoteViews objects are reused.
            if (loadingState.loading) {
                // Show loading state in notification
                expandedView.setViewVisibility(R.id.play, View.INVISIBLE);
                expandedView.setViewVisibility(R.id.progressBar, View.VISIBLE);
                collapsedView.setViewVisibility(R.id.play, View.GONE);
                collapsedView.setViewVisibility(R.id.progressBar, View.VISIBLE);
                if (notification != null) {
                    startForeground(121, notification);
                }
            } else {
                // Show normal state in notification
                expandedView.setViewVisibility(R.id.play, View.VISIBLE);
                expandedView.setViewVisibility(R.id.progressBar, View.GONE);
                collapsedView.setViewVisibility(R.id.play, View.VISIBLE);
                collapsedView.setViewVisibility(R.id.progressBar, View.GONE);
                if (notification != null) {
                    startForeground(121, notification);
                }
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    // Handle next track event
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onMessageEvent(NextTrackEvent event) {
        // A next-track event ends the service only when nothing is playing at that moment.
        stopIfNotPlaying();
    }

    // Handle service commands
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, or one without an action, changes no state.
        if (intent != null && intent.getAction() != null) {
            // Update current track info
            surah = intent.getStringExtra("SURAH_KEY");
            displayName = intent.getStringExtra("DISPLAY_KEY");
            playbackKey = intent.getIntExtra("PLAYBACK_KEY", 0);
            player.setCurrentTrack(surah);

            // Handle different actions
            switch (intent.getAction()) {
                case "islamic.apps.salah.bukhatir.quran.offline.service.perform.startforeground":
                    // Toggle play/pause
                    switch (player.getState()) {
                        case PAUSED:
                            player.play();
                            updateForeground(true);
                            EventBus.getDefault().postSticky(new PlayerStateEvent(2, surah));
                            break;
                        case PLAYING:
                            player.pause();
                            updateForeground(false);
                            EventBus.getDefault().postSticky(new PlayerStateEvent(1, surah));
                            break;
                        case INITIALIZED:
                            updateForeground(true);
                            // The notification already shows the playing icon before this thread
                            // loads the file. PlayRequestEvent and state 2 are posted only when
                            // loadTrack returns true.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    if (player.loadTrack("mp3/" + PlayerUtils.padToThreeDigits(surah) + ".mp3")) {
                                        EventBus.getDefault().post(new PlayRequestEvent());
                                        EventBus.getDefault().postSticky(new PlayerStateEvent(2, surah));
                                    }
                                }
                            }).start();
                            break;
                    }
                    break;
                case "islamic.apps.salah.bukhatir.quran.offline.service.perform.startforegroundNew":
                    // Start new playback
                    startSurahPlayback();
                    break;
                case "islamic.apps.salah.bukhatir.quran.offline.service.perform.next":
                    // Play next surah
                    String nextSurah = nextSurahNumber();
                    // At the boundary the helper returns null and the command does nothing: next
                    // at 114, prev at 1.
                    if (nextSurah == null) break;
                    surah = nextSurah;
                    startSurahPlayback();
                    break;
                case "islamic.apps.salah.bukhatir.quran.offline.service.perform.prev":
                    // Play previous surah
                    String prevSurah = previousSurahNumber();
                    if (prevSurah == null) break;
                    surah = prevSurah;
                    startSurahPlayback();
                    break;
                case "islamic.apps.salah.bukhatir.quran.offline.service.perform.exit":
                    // Stop playback and exit service
                    EventBus.getDefault().postSticky(new PlayerStateEvent(0, surah));
                    stopForeground(true);
                    stopSelf();
                    break;
            }
        }
        // The system will not recreate the service after killing it, so no restart delivers a null
        // intent here.
        return START_NOT_STICKY;
    }

    // Helper method to start surah playback
    private void startSurahPlayback() {
        // When the disk-thread load has not finished yet, the list is loaded synchronously on the
        // calling thread, which is the main thread when called from onStartCommand.
        if (surahList == null) {
            surahList = new SuraLoader(ForegroundService.this).load();
        }

        // The thread reads the surah field when it runs, not when it is created, so a command that
        // changes surah in between changes which track plays. Index surah - 1 maps "1" to the
        // first list entry.
        new Thread(new Runnable() {
            @Override
            public void run() {
                displayName = surahList.get(Integer.parseInt(surah) - 1).getName();
                player.playTrack(surah);
                // Runs on the worker thread after playTrack returns, so the playing icon appears
                // only once playback has been started.
                updateForeground(true);
                EventBus.getDefault().post(new PlayRequestEvent());
                EventBus.getDefault().postSticky(new PlayerStateEvent(2, surah));
            }
        }).start();
    }

    // Helper methods to create pending intents for notification actions
    private PendingIntent buildStartForegroundIntent() {
        // The four builders differ only in action and all use request code 0. Different actions
        // make them separate PendingIntents, and FLAG_UPDATE_CURRENT refreshes each one's extras
        // with the current surah and name on every rebuild.
        Intent serviceIntent = new Intent(this, ForegroundService.class);
        serviceIntent.putExtra("SURAH_KEY", surah);
        serviceIntent.putExtra("DISPLAY_KEY", displayName);
        serviceIntent.putExtra("PLAYBACK_KEY", playbackKey);
        serviceIntent.putExtra("START_PLAYBACK", false);
        serviceIntent.setAction("islamic.apps.salah.bukhatir.quran.offline.service.perform.startforeground");
        return PendingIntent.getService(this, 0, serviceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private PendingIntent buildExitIntent() {
        Intent serviceIntent = new Intent(this, ForegroundService.class);
        serviceIntent.putExtra("SURAH_KEY", surah);
        serviceIntent.putExtra("DISPLAY_KEY", displayName);
        serviceIntent.putExtra("PLAYBACK_KEY", playbackKey);
        serviceIntent.putExtra("START_PLAYBACK", false);
        serviceIntent.setAction("islamic.apps.salah.bukhatir.quran.offline.service.perform.exit");
        return PendingIntent.getService(this, 0, serviceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private PendingIntent buildNextIntent() {
        Intent serviceIntent = new Intent(this, ForegroundService.class);
        serviceIntent.putExtra("SURAH_KEY", surah);
        serviceIntent.putExtra("DISPLAY_KEY", displayName);
        serviceIntent.putExtra("PLAYBACK_KEY", playbackKey);
        serviceIntent.putExtra("START_PLAYBACK", false);
        serviceIntent.setAction("islamic.apps.salah.bukhatir.quran.offline.service.perform.next");
        return PendingIntent.getService(this, 0, serviceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private PendingIntent buildPreviousIntent() {
        Intent serviceIntent = new Intent(this, ForegroundService.class);
        serviceIntent.putExtra("SURAH_KEY", surah);
        serviceIntent.putExtra("DISPLAY_KEY", displayName);
        serviceIntent.putExtra("PLAYBACK_KEY", playbackKey);
        serviceIntent.putExtra("START_PLAYBACK", false);
        serviceIntent.setAction("islamic.apps.salah.bukhatir.quran.offline.service.perform.prev");
        return PendingIntent.getService(this, 0, serviceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    // Helper methods to get next/previous surah numbers
    private String nextSurahNumber() {
        // Example: "113" gives "114", and "114" gives null because 114 is the last surah.
        int current = Integer.parseInt(surah);
        if (current == 114) return null;
        current++;
        return String.valueOf(current);
    }

    private String previousSurahNumber() {
        // Example: "2" gives "1", and "1" gives null because there is no earlier surah.
        int current = Integer.parseInt(surah);
        if (current == 1) return null;
        current--;
        return String.valueOf(current);
    }

    // Update notification with current playback state
    public Notification buildNotification(boolean isPlaying) {
        // Set up play/pause button
        PendingIntent intentPlay = buildStartForegroundIntent();
        // Every build rebinds all buttons, so their intents always carry the surah and name
        // current at this build.
        collapsedView.setOnClickPendingIntent(R.id.play, intentPlay);
        expandedView.setOnClickPendingIntent(R.id.play, intentPlay);

        // Set up next/previous buttons
        PendingIntent intentNext = buildNextIntent();
        collapsedView.setOnClickPendingIntent(R.id.next, intentNext);
        expandedView.setOnClickPendingIntent(R.id.next, intentNext);

        PendingIntent intentPrev = buildPreviousIntent();
        collapsedView.setOnClickPendingIntent(R.id.prev, intentPrev);
        expandedView.setOnClickPendingIntent(R.id.prev, intentPrev);

        PendingIntent intentExit = buildExitIntent();
        collapsedView.setOnClickPendingIntent(R.id.status_bar_collapse, intentExit);
        expandedView.setOnClickPendingIntent(R.id.status_bar_collapse, intentExit);

        // Update play/pause button icon
        int drawable = isPlaying ? R.drawable.pause_notif : R.drawable.play_notif;
        expandedView.setImageViewResource(R.id.play, drawable);
        collapsedView.setImageViewResource(R.id.play, drawable);

        // Update playback info text
        if (surah != null) {
            // The default-locale NumberFormat is created with the service, so the label follows
            // that locale. For surah "5" in an English locale it reads "5 / 114". The label is
            // left unchanged when surah is null.
            String total = numberFormat.format(114L);
            String number = numberFormat.format(Integer.parseInt(surah));
            String position = number + " / " + total;
            collapsedView.setTextViewText(R.id.status_bar_reciter_name, position);
            expandedView.setTextViewText(R.id.status_bar_reciter_name, position);
        }
        collapsedView.setTextViewText(R.id.status_bar_surah_name, displayName);
        expandedView.setTextViewText(R.id.status_bar_surah_name, displayName);

        // Use larger text sizes for Arabic
        Locale current = Resources.getSystem().getConfiguration().locale;
        if (current.getLanguage().equals(new Locale("ar").getLanguage())) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                expandedView.setTextViewTextSize(R.id.status_bar_surah_name, TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen._20));
                expandedView.setTextViewTextSize(R.id.status_bar_app_name, TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen._22));
            }
        }

        // Save current playback info
        AppPreferences.setLastSurahNumber(surah);
        AppPreferences.setLastSurahName(displayName);
        
        // Create or update notification
        // One channel for every build, so rebuilding the notification registers no new one.
        String notificationChannelId = "player.studio.example.offline.mediaplayer";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (notificationManager == null) {
                notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            }
            NotificationChannel notificationChannel = new NotificationChannel(notificationChannelId, notificationChannelId, NotificationManager.IMPORTANCE_LOW);
            notificationChannel.canShowBadge();
            notificationChannel.setShowBadge(true);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }
        // Decoded once and cached for every later build.
        if (smallIcon == null) smallIcon = BitmapFactory.decodeResource(getResources(), R.drawable.notification_small);

        // The custom views replace the standard layout; the title, text and ticker are set to the
        // display name as well. Ongoing keeps the user from swiping the notification away.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, notificationChannelId);
        builder.setContentText(displayName).setTicker(displayName).setContentTitle(displayName)
                .setCustomContentView(collapsedView)
                .setCustomBigContentView(expandedView)
                .setSmallIcon(R.drawable.notification_small)
                .setLargeIcon(smallIcon)
                .setContentIntent(buildContentIntent())
                .setOngoing(true);
        return builder.build();
    }

    // Handle playback state changes
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onMessageEvent(PlaybackStateChangedEvent event) {
        // Only a COMPLETED state can stop the service; every other state change is ignored here.
        if (event.state == AudioPlayer.PlaybackState.COMPLETED)
            stopIfNotPlaying();
    }

    // Start playback of a specific surah
    public void requestPlayback(String surahNumber, String surahName) {
        // The fields are set first, but onStartCommand overwrites them again from the extras.
        // Because the startforeground action toggles by player state, this call resumes, pauses or
        // loads depending on what the player is doing.
        surah = surahNumber;
        displayName = surahName;

        Intent serviceIntent = new Intent(this, ForegroundService.class);
        serviceIntent.setAction("islamic.apps.salah.bukhatir.quran.offline.service.perform.startforeground");
        serviceIntent.putExtra("SURAH_KEY", surahNumber);
        serviceIntent.putExtra("DISPLAY_KEY", surahName);
        serviceIntent.putExtra("PLAYBACK_KEY", playbackKey);
        startService(serviceIntent);
    }

    // Update foreground notification
    public void updateForeground(boolean isPlaying) {
        // The built notification is kept so onLoadingEvent can re-post it. Using the same id 121
        // each time replaces the shown notification instead of adding another.
        notification = buildNotification(isPlaying);
        startForeground(121, notification);
    }

    // Get or create content intent for notification
    private PendingIntent buildContentIntent() {
        // Built only once and then cached, so the activity intent keeps the surah, name and key
        // from that first build.
        if (contentIntent == null) {
            Intent intent = new Intent(this, QuranActivity.class);
            intent.putExtra("SURAH_KEY", surah);
            intent.putExtra("DISPLAY_KEY", displayName);
            intent.putExtra("PLAYBACK_KEY", playbackKey);
            intent.putExtra("START_PLAYBACK", false);
            intent.setAction("islamic.apps.salah.bukhatir.quran.offline.service.perform.main");
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            contentIntent = PendingIntent.getActivity(this, 0,
                    intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        return contentIntent;
    }

    // Stop service if player is not playing
    private void stopIfNotPlaying() {
        try {
            // Stops when there is no player or it is not playing, posting state 0 first. If
            // isPlaying throws, the catch still stops the service but posts no state.
            if (player == null || !player.isPlaying()) {
                EventBus.getDefault().postSticky(new PlayerStateEvent(0, surah));
                stopForeground(true);
                stopSelf();
            }
        } catch (Exception e) {
            stopForeground(true);
            stopSelf();
        }
    }
}
