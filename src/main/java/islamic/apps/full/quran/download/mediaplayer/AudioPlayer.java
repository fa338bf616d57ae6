/*
 * Plays numbered sura MP3 tracks for a foreground service through one MediaPlayer and reports
 * every change over EventBus. loadTrack builds a player for currentTrack from a local file under
 * the last reciter's folder, or streams it from that reciter's base URL when online, then prepares
 * it and posts duration, track info and loading events. Request events (play, pause, seek, reset,
 * progress start and stop, state query) arrive on EventBus background threads and call the same
 * methods, so mediaPlayer, currentTrack and the progress scheduler are shared across threads. On
 * completion, repeat replays the track, shuffle picks a random sura, and otherwise the next sura
 * number goes back to the service through requestPlayback.
 */
package islamic.apps.full.quran.download.mediaplayer;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;

import islamic.apps.full.mp3.quran.offline.quran.reading.R;
import islamic.apps.full.quran.download.AppPreferences;
import islamic.apps.full.quran.download.ApplicationMain;
import islamic.apps.full.quran.download.model.Sura;
import islamic.apps.full.quran.download.loader.SuraLoader;

import java.io.File;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Class responsible for handling audio playback using MediaPlayer.
 * It manages playback state, progress updates, and player initialization.
 */
public class AudioPlayer implements AudioManager.OnAudioFocusChangeListener {

    /**
     * Static, so one generator is shared by every instance; playRandom creates it on first use.
     */
    private static Random random;
    private MediaPlayer mediaPlayer;
    /**
     * Filled by SuraLoader on the first automatic advance or shuffle and read by position, so
     * entry 0 must be sura 1.
     */
    private List<Sura> playlist;
    /**
     * startProgressUpdates creates this and stopProgressUpdates shuts it down and nulls it, so
     * each start after a stop gets a fresh executor.
     */
    private ScheduledExecutorService progressScheduler;
    private Runnable progressTask;
    private ForegroundService service;

    /**
     * Set by the transient-loss cases of onAudioFocusChange and read on AUDIOFOCUS_GAIN to decide
     * whether to resume.
     */
    private boolean wasPlayingBeforeFocusLoss = false;

    /**
     * The last path given to loadTrack; reset and focus regain reload from it.
     */
    private String currentPath;

    private PlaybackState state;

    /**
     * Sura number as a plain decimal string such as "7"; it is padded to "007" for file names and
     * parsed back to an int when the track completes.
     */
    String currentTrack;

    public AudioPlayer(ForegroundService service) {
        this.service = service;
        // Registration comes first so request events reach this instance from the start, then the
        // player is built and audio focus is requested.
        EventBus.getDefault().register(this);
        new AppPreferences(service);
        initPlayer();
        state = PlaybackState.INITIALIZED;
        requestAudioFocus();
    }

    /**
     * Only stop() calls this, as part of shutting the player down for good.
     */
    private void releaseAudioFocus() {
        AudioManager am = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
        if (am != null) {
            am.abandonAudioFocus(this);
        }
    }

    /**
     * Posts loading=false immediately and again 1000 ms later on the main looper, so a subscriber
     * gets the cleared state twice.
     */
    private void postLoadingFinished() {
        EventBus.getDefault().post(new LoadingStateEvent(false));
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                EventBus.getDefault().post(new LoadingStateEvent(false));
            }
        }, 1000); // 1 second delay
    }


    /**
     * Each call makes a new player, so callers release the old one first. The partial wake lock
     * keeps the CPU running while audio plays with the screen off, and completion is routed to
     * onTrackCompleted.
     */
    private void initPlayer() {
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setWakeMode(service.getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                AudioPlayer.this.onTrackCompleted();
            }
        });
    }

    /**
     * Repeat takes priority over shuffle. Otherwise, for example, "113" becomes 114, its name is
     * read from playlist index 113, and the service is asked to play "114". At "114" playback ends
     * instead. Any exception, such as a non-numeric currentTrack, is swallowed and playback simply
     * stops.
     */
    private void onTrackCompleted() {
        try {
            if (AppPreferences.isOnRepeat()) {
                // start() on a player that has completed begins again from the start of the same
                // track.
                play();
            } else if (AppPreferences.isOnShuffle()) {
                playRandom();
            } else {
                int suraNo = Integer.parseInt(currentTrack);
                // 114 is the last sura
                if (suraNo == 114) {
                    // force=true posts a zero-position progress event so listeners show the track
                    // as rewound.
                    stopProgressUpdates(true);
                    EventBus.getDefault().post(new PlaybackStateChangedEvent(PlaybackState.COMPLETED, currentTrack));
                } else {
                    suraNo++;
                    currentTrack = String.valueOf(suraNo);
                    // Leaves a fresh, idle player; loading the new track is left to the service
                    // through requestPlayback.
                    releasePlayer();
                    // load playlist on first use
                    if (playlist == null)
                        playlist = new SuraLoader(service).load();
                    String trackName = playlist.get(suraNo - 1).getName();
                    service.requestPlayback(currentTrack, trackName);
                    EventBus.getDefault().post(new TrackChangedEvent(currentTrack));
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Always finishes by building a new player, so mediaPlayer is non-null afterwards even when
     * stop or release threw.
     */
    private void releasePlayer() {
        try {
            if (mediaPlayer.isPlaying())
                mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        } catch (Exception ignored) {
            mediaPlayer = null;
        }
        initPlayer();
        state = PlaybackState.INITIALIZED;
    }

    // Request audio focus
    private void requestAudioFocus() {
        // Asks for long-term focus on the music stream; the answer arrives later through
        // onAudioFocusChange.
        AudioManager audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            audioManager.requestAudioFocus(this,
                    AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN);
        }
    }

    // Starts sending progress updates
    private void startProgressUpdates() {
        // The executor and task are built lazily. Each call adds one more fixed-rate schedule on
        // the same executor until stopProgressUpdates shuts it down.
        if (progressScheduler == null) {
            progressScheduler = Executors.newSingleThreadScheduledExecutor();
        }
        if (progressTask == null) {
            progressTask = new Runnable() {
                @Override
                public void run() {
                    try {
                        if (mediaPlayer == null) {
                            return; // Exit if mediaPlayer is not ready
                        }
                        // Events are posted only while audio is playing. They are sticky, so a
                        // subscriber registering later still gets the latest position.
                        if (mediaPlayer.isPlaying()) { // Check if mediaPlayer is playing
                            int progress = mediaPlayer.getCurrentPosition(); // Get current position in milliseconds
                            EventBus.getDefault().postSticky(new ProgressEvent(
                                    mediaPlayer.getDuration(),
                                    progress,
                                    currentTrack)
                            ); // Send progress update
                        }
                    } catch (Exception ignored) {

                    }
                }
            };
        }
        // A delay of 0 and a period of 1000 ms send the first update at once and then one every
        // second.
        progressScheduler.scheduleAtFixedRate(progressTask, 0, 1000, TimeUnit.MILLISECONDS);
    }

    /**
     * Only the number is stored; loadTrack later builds the file name and URL from it.
     */
    public void setCurrentTrack(String track) {
        currentTrack = track;
    }

    /**
     * Acts only while playing. If the player is in a state that throws, it falls back to a full
     * stop().
     */
    public void pause() {
        if (mediaPlayer == null) {
            return;
        }
        try {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                EventBus.getDefault().post(new PlaybackStateChangedEvent(PlaybackState.PAUSED, currentTrack));
                state = PlaybackState.PAUSED;
            }
        } catch (Exception ignored) {
            stop();
        }

    }

    /**
     * Does nothing when no player exists or audio is already playing. Each real start also starts
     * progress updates.
     */
    public void play() {
        if (mediaPlayer == null) {
            return;
        }
        try {
            if (!mediaPlayer.isPlaying()) {
                mediaPlayer.start();
                startProgressUpdates();
                EventBus.getDefault().post(new PlaybackStateChangedEvent(PlaybackState.PLAYING, currentTrack));
                state = PlaybackState.PLAYING;
            }
        } catch (Exception ignored) {
        }

    }

    /**
     * Follows the same path as the automatic advance in onTrackCompleted, but chooses the sura
     * number at random.
     */
    public void playRandom() {
        if (random == null) {
            random = new Random();
        }
        // nextInt(114) gives 0..113, so suraNo is 1..114 and may repeat the current sura.
        int suraNo = random.nextInt(114) + 1;
        currentTrack = String.valueOf(suraNo);

        releasePlayer();

        // load playlist on first use
        if (playlist == null)
            playlist = new SuraLoader(service).load();

        String trackName = playlist.get(suraNo - 1).getName();
        service.requestPlayback(currentTrack, trackName);

        EventBus.getDefault().post(new TrackChangedEvent(currentTrack));
    }

    /**
     * Ends playback for good. The player is released without being recreated, focus is abandoned,
     * COMPLETED is posted and this instance leaves EventBus. Afterwards play and pause return
     * early and request events no longer arrive.
     */
    public void stop() {
        if (progressScheduler != null) stopProgressUpdates(false);
        if (mediaPlayer == null) {
            return;
        }
        try {
            mediaPlayer.release();
            mediaPlayer = null;
        } catch (Exception ignored) {
        }

        releaseAudioFocus();
        EventBus.getDefault().post(new PlaybackStateChangedEvent(PlaybackState.COMPLETED, currentTrack));
        EventBus.getDefault().unregister(this);
    }


    /**
     * Answers on a background thread. A null player throws inside the try, which leaves the
     * default value.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void getPlayerState(PlayerStateRequestEvent event) {
        // 2 while playing, 1 while paused, 0 once the player is gone.
        int playerState = 0;
        try {
            playerState = mediaPlayer.isPlaying() ? 2 : 1;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        EventBus.getDefault().post(new PlayerStateEvent(playerState, currentTrack));
    }


    /**
     * Resets the player, reloads currentPath through loadTrack (which builds a new player anyway),
     * then rewinds progress to zero and posts INITIALIZED.
     */
    public void reset() {
        if (mediaPlayer == null) {
            return;
        }
        try {
            mediaPlayer.reset();
        } catch (Exception ignored) {
        }
        loadTrack(currentPath);
        stopProgressUpdates(true);
        EventBus.getDefault().post(new PlaybackStateChangedEvent(PlaybackState.INITIALIZED, currentTrack));
        state = PlaybackState.INITIALIZED;
    }

    /**
     * Unlike releasePlayer, this leaves mediaPlayer null; playTrack depends on loadTrack creating
     * the next player.
     */
    public void stopPlayback() {
        if (mediaPlayer == null) {
            return;
        }
        try {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        mediaPlayer = null;
    }


    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                // Resume playback
                try {
                    // Resumes only if audio was playing when focus was lost for a short time. A
                    // player released by a permanent loss is rebuilt from currentPath first.
                    if (wasPlayingBeforeFocusLoss) {
                        if (mediaPlayer == null) {
                            loadTrack(currentPath);
                        }
                        play();
                        // Restores full volume after the 0.1 level used when ducking.
                        mediaPlayer.setVolume(1.0f, 1.0f); // Full volume
                    }
                } catch (Exception ignored) {
                }
                break;

            case AudioManager.AUDIOFOCUS_LOSS:
                // Lost focus for an unbounded amount of time: stop playback and release media player
                try {
                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.stop();
                    }
                    mediaPlayer.release();
                    mediaPlayer = null;
                } catch (Exception ignored) {
                }
                // Permanent loss also ends the service; stopForeground(true) removes its
                // notification.
                service.stopForeground(true);
                service.stopSelf();
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                // Lost focus for a short time, but we have to stop playback.
                // We don't release the media player because playback could resume soon.
                try {
                    if (mediaPlayer.isPlaying()) {
                        // pause() posts PAUSED; the flag then lets AUDIOFOCUS_GAIN restart
                        // playback.
                        pause();
                        wasPlayingBeforeFocusLoss = true;
                    } else {
                        wasPlayingBeforeFocusLoss = false;
                    }
                } catch (Exception ex) {
                }
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                // Lost focus for a short time, but it's OK to continue playing at a lower volume.
                try {
                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.setVolume(0.1f, 0.1f); // Lower volume
                        wasPlayingBeforeFocusLoss = true;
                    } else {
                        wasPlayingBeforeFocusLoss = false;
                    }
                } catch (Exception ex) {
                }
                break;
            default:
                // Any other focus value clears the flag, so a later gain does not resume playback.
                wasPlayingBeforeFocusLoss = false;
        }
    }

    /**
     * The position is in milliseconds. Seeks are applied only while playing, so a seek sent while
     * paused is dropped.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onMessageEvent(SeekRequestEvent seekEvent) {
        try {
            if (mediaPlayer != null) {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.seekTo(seekEvent.position);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public PlaybackState getState() {
        return state;
    }

    /**
     * For "7" this sets currentTrack and passes "mp3/007.mp3" to loadTrack. NEXT is posted whether
     * or not the load succeeds, and playback does not start until play() is called.
     */
    public void playTrack(String trackNo) {
        stopPlayback();
        currentTrack = trackNo;
        loadTrack("mp3/" + PlayerUtils.padToThreeDigits(trackNo) + ".mp3");
        EventBus.getDefault().post(new PlaybackStateChangedEvent(PlaybackState.NEXT, trackNo));
    }

    /**
     * Returns false when the player is null or in a state where isPlaying throws.
     */
    public boolean isPlaying() {
        try {
            return mediaPlayer.isPlaying();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * The path argument is only stored in currentPath; the file is chosen from currentTrack, which
     * must be set first. Returns true once the player is prepared, and false when the file is
     * missing and there is no network or when any step throws.
     */
    public boolean loadTrack(String path) {
        currentPath = path;
        // Posted before any work; every exit below follows it with postLoadingFinished.
        EventBus.getDefault().post(new LoadingStateEvent(true));

        try {
            if (mediaPlayer != null) {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
                mediaPlayer.release();
                mediaPlayer = null;
            }
        } catch (Exception ignored) {
            mediaPlayer = null;
        }

        try {
            initPlayer();

            // Construct filename like "001.mp3"
            String mp3File = PlayerUtils.padToThreeDigits(currentTrack) + ".mp3";

            // Build full path to check existence
            String fullPath = PlayerUtils.getMediaDirectory(service)
                    + "/" + AppPreferences.getLastReciter()
                    + "/" + mp3File;

            // Check if the file exists locally
            File localFile = new File(fullPath);
            // A local copy always wins, and the network is checked only when none exists.
            if (localFile.exists()) {
                // File is available locally - play from local path
                mediaPlayer.setDataSource(localFile.getAbsolutePath());
            } else {
                if (PlayerUtils.isNetworkConnected(service)) {
                    // The padded file name is appended to the base URL with no separator, so the
                    // URL must already end with one.
                    final String httpPath = ApplicationMain.getReciters()
                            .get(AppPreferences.getLastReciter()).getBaseUrl()
                            + PlayerUtils.padToThreeDigits(currentTrack)
                            + ".mp3";
                    mediaPlayer.setDataSource(httpPath);

                } else {
                    EventBus.getDefault().post(new ErrorEvent(R.string.error_loading));
                    postLoadingFinished();
                    return false;
                }
            }

            // Now prepare the player
            mediaPlayer.prepare();
            // getDuration gives milliseconds; postTrackInfo then posts the same duration together
            // with the track number.
            long dur = mediaPlayer.getDuration();
            // Post a sticky DurationEvent so any late subscriber also receives it
            EventBus.getDefault().postSticky(new DurationEvent(dur));
            postTrackInfo();
            postLoadingFinished();
            return true;
        } catch (Exception ignored) {
        }

        // Notify service or UI about the error
        EventBus.getDefault().post(new ErrorEvent(R.string.error_loading));
        postLoadingFinished();
        return false;
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onMessageEvent(ReleaseRequestEvent event) {
        // Only progress updates stop; the player itself is kept.
        stopProgressUpdates(false);
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onMessageEvent(StartProgressRequestEvent event) {
        startProgressUpdates();
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onMessageEvent(PauseRequestEvent event) {
        pause();
    }

    // Posts the duration of the current track
    public void postTrackInfo() {
        // Sticky, so screens that open later still receive the current duration and track.
        if (mediaPlayer == null) {
            return;
        }
        try {
            int duration = mediaPlayer.getDuration();
            EventBus.getDefault().postSticky(new TrackInfoEvent(duration, currentTrack));
        } catch (Exception ignored) {
        }

    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onMessageEvent(PlayRequestEvent event) {
        play();
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onMessageEvent(ResetRequestEvent event) {
        reset();
    }

    enum PlaybackState {
        /**
         * PlaybackStateChangedEvent carries these values; playTrack posts NEXT, and stop and the
         * end of the last sura post COMPLETED.
         */
        PLAYING, PAUSED, COMPLETED, NEXT, PREV, INITIALIZED
    }


    // Stops sending progress updates
    private void stopProgressUpdates(boolean force) {
        // Nulling the scheduler and task lets the next startProgressUpdates build new ones.
        // force=true also posts position 0 with the current duration, as reset and the end of the
        // last sura need.
        try {
            progressScheduler.shutdownNow();
            progressScheduler = null;
            progressTask = null;
            if (force) {
                EventBus.getDefault().postSticky(new ProgressEvent(mediaPlayer.getDuration(), 0, currentTrack));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
