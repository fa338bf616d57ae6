/*
 * Drives a player bar inside a QuranActivity and keeps it in step with ForegroundService through
 * EventBus. The constructor finds the views, preloads the sura list on the disk executor, wires
 * the button and seek bar listeners, restores the last name and end time from AppPreferences, and
 * registers for events. Commands go out as start and stop intents carrying the surah number,
 * display name and playback mode, and as posted seek and next-track events. Incoming subscribers
 * record each event's track in currentSurahKey, ignore events for other tracks, and update the
 * icon, seek bar, time labels and adapter rows. release must be called to unregister.
 */
package islamic.apps.full.quran.download.mediaplayer;

import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import islamic.apps.full.mp3.quran.offline.quran.reading.R;
import islamic.apps.full.quran.download.AppPreferences;
import islamic.apps.full.quran.download.QuranActivity;
import islamic.apps.full.quran.download.loader.SuraLoader;
import islamic.apps.full.quran.download.model.Sura;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PlayerController {

    /**
     * Overwritten by every subscriber with the event's track name. startPlaybackService compares
     * it with surahNumber to decide whether the running service must be stopped first.
     */
    public volatile String currentSurahKey;
    private final View nextButton;
    private final View prevButton;
    private final TextView surahNameView;
    private final TextView startTimeView;
    /**
     * A 1-based surah number kept as a string, for example "3". It is parsed and reduced by one
     * for adapter rows and list indexes, so "3" maps to row 2.
     */
    private String surahNumber;
    private String displayName;
    private boolean isPlaying;
    private final SeekBar seekBar;
    private final ImageView playButton;
    private final TextView endTimeView;
    private final QuranActivity activity;
    /**
     * True while the user drags the seek bar. During that time ProgressEvent updates are dropped
     * so the thumb stays under the finger.
     */
    private boolean isSeeking;
    /**
     * Sent to the service as the PLAYBACK_KEY extra on every start intent.
     */
    private int playbackMode;
    private List<Sura> surahList;
    private final ProgressBar loadingBar;

    /**
     * Static, so every controller shares these two animation objects and their settings.
     */
    private static final Animation rotateAnimation = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
    private static final Animation fadeAnimation = new AlphaAnimation(0.0f, 1.0f);

    static {
        // The rotation turns one full circle per second, forever, at constant speed. The fade runs
        // alpha from 0 to 1 in 500 ms and then reverses, which makes a view blink.
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        rotateAnimation.setRepeatMode(Animation.RESTART);
        rotateAnimation.setInterpolator(new LinearInterpolator());
        rotateAnimation.setDuration(1000);

        fadeAnimation.setDuration(500);
        fadeAnimation.setStartOffset(20);
        fadeAnimation.setRepeatMode(Animation.REVERSE);
        fadeAnimation.setRepeatCount(Animation.INFINITE);
    }

    public PlayerController(QuranActivity activity, View container, String surahNumber, String displayName) {
        container.findViewById(R.id.mask);
        nextButton = container.findViewById(R.id.next);
        prevButton = container.findViewById(R.id.prev);
        seekBar = container.findViewById(R.id.seekbar);
        startTimeView = container.findViewById(R.id.start_time);
        // formatDuration(0) gives "00:00".
        startTimeView.setText(PlayerUtils.formatDuration(0L));
        endTimeView = container.findViewById(R.id.end_time);
        surahNameView = container.findViewById(R.id.sura_plaing_name);
        playButton = container.findViewById(R.id.play);
        loadingBar = container.findViewById(R.id.progressBar);

        this.activity = activity;
        this.surahNumber = surahNumber;
        this.displayName = displayName;
        this.isPlaying = false;

        // Loads the sura list off the main thread. playSurahAt and playSurahByNumber load it
        // synchronously themselves if this task has not yet filled the field.
        AppExecutors.getInstance().getDiskExecutor().execute(new Runnable() {
            @Override
            public void run() {
                if (surahList == null)
                    surahList = new SuraLoader(PlayerController.this.activity).load();
            }
        });

        // Attaches the click and seek listeners before any text is restored.
        updateControls();
        // Until the play button has been tapped once, the end label shows a fixed 52020 ms, which
        // formats as "00:52". An empty display name is replaced by the first sura's name, loaded
        // synchronously and saved as the last name.
        if (!AppPreferences.isExtracted()) {
            endTimeView.setText(PlayerUtils.formatDuration(52020L));
            if (displayName.equals("")) {
                displayName = this.displayName = new SuraLoader(this.activity).load().get(0).getName();
                AppPreferences.setLastSurahName(displayName);
            }
        }

        // Otherwise falls back to the end time that onDurationEvent saved last time.
        if (TextUtils.isEmpty(endTimeView.getText())) {
            endTimeView.setText(AppPreferences.getLastSurahNameEndTime());
        }
        surahNameView.setText(displayName);

        // Comes last because registering delivers the latest sticky events at once, and their
        // handlers need every view and field already set.
        EventBus.getDefault().register(this);
    }

    /**
     * Sticky, so the state posted last reaches a newly registered controller. State 2 with the
     * service running restores the playing look, and the current sticky TrackInfoEvent and
     * ProgressEvent fill in the seek bar max and position. State 0 resets the bar, and any other
     * state only clears the flag.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void getIsPlayingResponse(PlayerStateEvent event) {
        currentSurahKey = event.trackName;
        // currentSurahKey is updated before this check, so it follows the service even when the
        // event is for another track.
        if (!currentSurahKey.equals(surahNumber)) return;

        if (PlayerUtils.isServiceRunning(activity) && event.state == 2) {
            isPlaying = true;
            playButton.setImageResource(R.drawable.pause);
            try {
                TrackInfoEvent trackInfoEvent = EventBus.getDefault().getStickyEvent(TrackInfoEvent.class);
                if (trackInfoEvent != null) {
                    seekBar.setMax(trackInfoEvent.duration);
                }
                ProgressEvent progressEvent = EventBus.getDefault().getStickyEvent(ProgressEvent.class);
                if (progressEvent != null) {
                    // The animated setProgress(int, boolean) overload exists only from API 24, and
                    // older devices jump without animation.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        seekBar.setProgress(progressEvent.position, true);
                    } else {
                        seekBar.setProgress(progressEvent.position);
                    }
                    String startTime = PlayerUtils.formatDuration(progressEvent.position);
                    startTimeView.setText(startTime);
                }
            } catch (Exception ignored) {
            }
        } else if (event.state == 0) {
            // The seek bar and start label are zeroed 200 ms later on the main looper, while the
            // flag, the row and the icon change at once.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    seekBar.setProgress(0);
                    startTimeView.setText(PlayerUtils.formatDuration(0L));
                }
            }, 200);
            isPlaying = false;
            // Redraws the list row of this surah, whose position is the number minus one.
            activity.surahAdapter.notifyItemChanged(Integer.parseInt(surahNumber) - 1);
            playButton.setImageResource(R.drawable.play);
        } else {
            isPlaying = false;
        }
    }

    /**
     * Not filtered by track: any duration updates the end label and is saved so the constructor
     * can show it on the next launch. switchSurah posts DurationEvent(0), which resets it to
     * "00:00".
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onDurationEvent(DurationEvent message) {
        String endTime = PlayerUtils.formatDuration(message.duration);
        endTimeView.setText(endTime);
        AppPreferences.setLastSurahNameEndTime(endTime);//save for next time
    }

    /**
     * Swaps the play button for the spinner while loading. INVISIBLE keeps the button's layout
     * space, so the bar does not shift when it returns.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoadingEvent(LoadingStateEvent event) {
        try {
            if (event.loading) {
                playButton.setVisibility(View.INVISIBLE);
                loadingBar.setVisibility(View.VISIBLE);
            } else {
                playButton.setVisibility(View.VISIBLE);
                loadingBar.setVisibility(View.GONE);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * NEXT and PREV are handled before the track filter, because their track name is the new surah
     * and differs from surahNumber. playSurahByNumber then adopts it as the current surah.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(PlaybackStateChangedEvent event) {
        currentSurahKey = event.trackName;
        if (event.state.equals(AudioPlayer.PlaybackState.NEXT) || event.state.equals(AudioPlayer.PlaybackState.PREV)) {
            playButton.setImageResource(R.drawable.pause);
            startTimeView.clearAnimation();
            playSurahByNumber(Integer.parseInt(event.trackName));
            isPlaying = true;
            return;
        }

        if (!event.trackName.equals(surahNumber)) return;

        switch (event.state) {
            case PAUSED:
                playButton.setImageResource(R.drawable.play);
                // Starts the shared blinking fade on the elapsed time while paused.
                startTimeView.startAnimation(fadeAnimation);
                isPlaying = false;
                activity.surahAdapter.notifyItemChanged(Integer.parseInt(surahNumber) - 1);
                break;

            case PLAYING:
                playButton.setImageResource(R.drawable.pause);
                startTimeView.clearAnimation();
                isPlaying = true;
                activity.surahAdapter.notifyItemChanged(Integer.parseInt(surahNumber) - 1);
                break;

            // On completion the icon returns to play, the blink stops, and both the time label and
            // the seek bar go back to zero.
            case COMPLETED:
                playButton.setImageResource(R.drawable.play);
                startTimeView.clearAnimation();
                startTimeView.setText(PlayerUtils.formatDuration(0L));
                isPlaying = false;
                activity.surahAdapter.notifyItemChanged(Integer.parseInt(surahNumber) - 1);
                seekBar.setProgress(0);
                break;

            default:
                startTimeView.clearAnimation();
                break;
        }
    }

    /**
     * Adopts the announced track with no filter. The list comes from SuraLoader on each call, and
     * number N reads index N-1, so "1" gives the first item.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPlayShuffledEvent(TrackChangedEvent event) {
        surahNumber = event.trackName;
        AppPreferences.setLastSurahNumber(surahNumber);
        int suraNo = Integer.parseInt(event.trackName);
        List<NamedItem> suras = new SuraLoader(activity).toDownloadItems();
        NamedItem sura = suras.get(suraNo - 1);
        displayName = sura.getName();
        AppPreferences.setLastSurahName(sura.getName());
        activity.surahAdapter.selectedSurah = event.trackName;
        activity.surahAdapter.notifyDataSetChanged();
        activity.scrollToSurah(suraNo - 1);
        surahNameView.setText(sura.getName());
    }

    /**
     * Each listener reads surahNumber at click time, so later changes to the field steer which
     * surah it acts on.
     */
    private void updateControls() {

        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // After this first tap, later constructions skip the placeholder end time and name
                // setup.
                AppPreferences.markExtracted();

                startPlaybackService();
                // A local toggle only. The service's later state events set isPlaying from the
                // real playback state.
                isPlaying = !isPlaying;
                activity.surahAdapter.notifyItemChanged(Integer.parseInt(surahNumber) - 1);
            }
        });

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            // The last value the user dragged to, and the position sent when the touch ends.
            int progress = 0;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progressValue, boolean fromUser) {
                // Ignores changes made by code, such as ProgressEvent calling setProgress, so only
                // drags are recorded.
                if (!fromUser) return;

                progress = progressValue;
                isSeeking = true;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // A release without a move seeks to where the thumb already is.
                progress = seekBar.getProgress();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                isSeeking = false;
                // One seek request per release, in the seek bar's units, which TrackInfoEvent sets
                // through its duration as the max.
                EventBus.getDefault().post(new SeekRequestEvent(progress));
            }
        });

        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // get current sura number
                int playingSuraNo = Integer.parseInt(surahNumber);

                // Numbers stay within 1 to 114: previous does nothing at 1, and next does nothing
                // at 114.
                if (playingSuraNo == 1) return;

                // decrement the sura number by 1
                playingSuraNo--;
                // Set before playSurahAt, whose background task reads the field to save and switch
                // the surah.
                surahNumber = String.valueOf(playingSuraNo);
                playSurahAt(playingSuraNo);
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // get current sura number
                int playingSuraNo = Integer.parseInt(surahNumber);
                if (playingSuraNo == 114) return;

                // increment the sura number by 1
                playingSuraNo++;
                surahNumber = String.valueOf(playingSuraNo);
                playSurahAt(playingSuraNo);
            }
        });
    }

    /**
     * A running service playing a different track is stopped first so the new start begins fresh.
     * For the same track the start intent reaches the service that is already running.
     */
    private void startPlaybackService() {
        if (PlayerUtils.isServiceRunning(activity) && !surahNumber.equals(currentSurahKey)) {

            Intent serviceIntent = new Intent(activity, ForegroundService.class);
            activity.stopService(serviceIntent);
        }

        Intent serviceIntent = new Intent(activity, ForegroundService.class);
        serviceIntent.setAction("islamic.apps.salah.bukhatir.quran.offline.service.perform.startforeground");
        serviceIntent.putExtra("SURAH_KEY", surahNumber);
        serviceIntent.putExtra("DISPLAY_KEY", displayName);
        serviceIntent.putExtra("PLAYBACK_KEY", playbackMode);
        surahNameView.setText(displayName);

        activity.startService(serviceIntent);
    }

    /**
     * Always stops and then restarts the service for the given surah. It can be called off the
     * main thread, as playSurahAt does from the disk executor, so the view resets are posted to
     * the main looper.
     */
    public void switchSurah(String surahNumber, String displayName) {
        this.surahNumber = surahNumber;
        this.displayName = displayName;
        Intent serviceIntent = new Intent(activity, ForegroundService.class);
        serviceIntent.setAction("islamic.apps.salah.bukhatir.quran.offline.service.perform.startforeground");
        serviceIntent.putExtra("SURAH_KEY", this.surahNumber);
        serviceIntent.putExtra("DISPLAY_KEY", this.displayName);
        serviceIntent.putExtra("PLAYBACK_KEY", playbackMode);

        // stopService matches the service by its component, so the extras set above play no part
        // in stopping it.
        activity.stopService(serviceIntent);


        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // The sticky zero duration lets onDurationEvent reset the end label to "00:00" and
                // save that value.
                EventBus.getDefault().postSticky(new DurationEvent(0L));
                seekBar.setProgress(0);
                startTimeView.setText(PlayerUtils.formatDuration(0L));
                startTimeView.clearAnimation();
                surahNameView.setText(PlayerController.this.displayName);

            }
        });

        activity.startService(serviceIntent);
    }

    /**
     * Looks up the sura and switches the service on the disk executor. Selection, redraw and
     * scroll happen right away on the calling thread. For example, surah 5 reads index 4 and
     * scrolls to row 4.
     */
    private void playSurahAt(int playingSuraNo) {
        //load all surah name & number
        if (surahList == null)
            surahList = new SuraLoader(activity).load();

        AppExecutors.executeOnDisk(new Runnable() {
            @Override
            public void run() {
                Sura sura = surahList.get(playingSuraNo - 1);
                AppPreferences.setLastSurahNumber(surahNumber);
                AppPreferences.setLastSurahName(sura.getName());

                activity.playerController.switchSurah(surahNumber, sura.getName());
            }
        });

        activity.surahAdapter.selectedSurah = surahNumber;
        activity.surahAdapter.notifyDataSetChanged();
        activity.scrollToSurah(playingSuraNo - 1);
    }

    public void setSeeking(boolean isSeeking) {
        this.isSeeking = isSeeking;
    }

    /**
     * Unregisters before posting, so this controller does not receive the event it posts and stops
     * updating views after teardown.
     */
    public void release() {
        EventBus.getDefault().unregister(this);
        EventBus.getDefault().post(new NextTrackEvent());
    }

    /**
     * Updates only local state, preferences and the list, and sends nothing to the service. It is
     * used when the service itself reports NEXT or PREV.
     */
    private void playSurahByNumber(int number) {
        //load all surah name & number
        if (surahList == null)
            surahList = new SuraLoader(activity).load();

        surahNumber = String.valueOf(number);

        Sura sura = surahList.get(number - 1);
        displayName = sura.getName();

        AppPreferences.setLastSurahNumber(surahNumber);
        AppPreferences.setLastSurahName(sura.getName());
        surahNameView.setText(sura.getName());

        activity.surahAdapter.selectedSurah = surahNumber;
        activity.surahAdapter.notifyDataSetChanged();
        activity.scrollToSurah(number - 1);
    }

    /**
     * Sticky, so the duration already known is applied when the controller registers. The seek
     * bar's range becomes the track duration, in the same units as ProgressEvent positions.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onMessageEvent(TrackInfoEvent event) {
        currentSurahKey = event.trackName;
        if (!currentSurahKey.equals(surahNumber)) return;

        seekBar.setMax(event.duration);
    }

    /**
     * MAIN_ORDERED always queues delivery on the main thread, even when posted from the main
     * thread, so updates arrive in order after the current work. Updates are skipped while the
     * user is seeking.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED, sticky = true)
    public void onMessageEvent(ProgressEvent event) {
        try {
            currentSurahKey = event.trackName;
            if (!event.trackName.equals(surahNumber)) return;

            if (isSeeking) return;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                seekBar.setProgress(event.position, true);
            } else {
                seekBar.setProgress(event.position);
            }

            String startTime = PlayerUtils.formatDuration(event.position);
            startTimeView.setText(startTime);
        } catch (Exception ignored) {
        }
    }
}
