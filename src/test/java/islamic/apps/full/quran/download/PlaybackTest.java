/*
 * Drives surah playback through QuranActivity and its ForegroundService under Robolectric,
 * checking the player bar, the service notification, audio-focus handling, load errors and
 * EventBus commands against the shadow players that QuranScreen records. Each test taps a row, a
 * bar button or a notification action, then waits with host.await until the UI, the saved last
 * surah and the newest shadow player agree. The tests expect the shown position to move forward by
 * the milliseconds passed to host.play. awaitPlaying is the shared checkpoint, and player() always
 * means the newest player, so comparing it with a saved reference shows whether the app built a
 * new one.
 */
package islamic.apps.full.quran.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SeekBar;

import islamic.apps.full.mp3.quran.offline.quran.reading.R;
import islamic.apps.full.quran.download.mediaplayer.ForegroundService;
import islamic.apps.full.quran.download.mediaplayer.PauseRequestEvent;
import islamic.apps.full.quran.download.mediaplayer.PlayerStateEvent;
import islamic.apps.full.quran.download.mediaplayer.PlayerStateRequestEvent;
import islamic.apps.full.quran.download.mediaplayer.PlayerUtils;
import islamic.apps.full.quran.download.mediaplayer.ReleaseRequestEvent;
import islamic.apps.full.quran.download.mediaplayer.ResetRequestEvent;
import islamic.apps.full.quran.download.mediaplayer.SeekRequestEvent;
import islamic.apps.full.quran.download.mediaplayer.StartProgressRequestEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PlaybackTest extends QuranScreen {

    /**
     * Waits until the bar shows the pause icon, the preferences hold this surah, and the newest
     * player is STARTED on this surah's file. Either source counts: the first reciter's stream URL
     * or the downloaded copy for reciter 0. The players.isEmpty check runs before player(), which
     * would fail on an empty list.
     */
    private void awaitPlaying(String surah) {
        // Surah "2" becomes "002.mp3", the name used both under the reciter's base URL and in the
        // media directory.
        String file = PlayerUtils.padToThreeDigits(surah) + ".mp3";
        List<DataSource> sources = List.of(
                DataSource.toDataSource(ApplicationMain.getReciters().get(0).getBaseUrl() + file),
                DataSource.toDataSource(track(0, Integer.parseInt(surah)).getAbsolutePath()));
        // The conditions are joined with && so player() is only reached once at least one player
        // exists.
        host.await("surah " + surah + " playing", () -> playIcon().equals("pause")
                && AppPreferences.getLastSurahNumber().equals(surah) && !players.isEmpty()
                && player().getState() == ShadowMediaPlayer.State.STARTED && sources.contains(player().getDataSource()));
    }

    /**
     * Right after the tap, the play button is hidden and the spinner is shown; once streaming
     * starts the spinner is gone.
     */
    @Test
    public void tappedRowStreamsFromReciterUrlThenShowsPlaying() {
        clickView(row(1));
        View bar = activity.findViewById(R.id.player_bar);
        assertEquals(View.INVISIBLE, bar.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, bar.findViewById(R.id.progressBar).getVisibility());

        awaitPlaying("2");
        assertEquals(View.GONE, bar.findViewById(R.id.progressBar).getVisibility());
        assertEquals(DataSource.toDataSource(ApplicationMain.getReciters().get(0).getBaseUrl() + "002.mp3"),
                player().getDataSource());
        assertEquals("Al-Baqarah", bar(R.id.sura_plaing_name));
        // The surah's length is shown as mm:ss, and the test expects playing 5 000 ms to move the
        // start label to 00:05.
        assertEquals("01:00", bar(R.id.end_time));
        host.play(5_000);
        host.await("progress", () -> bar(R.id.start_time).equals("00:05"));
    }

    /**
     * A 16-byte file saved under reciter 0 for surah 3 makes the app play the local path instead
     * of the stream URL.
     */
    @Test
    public void downloadedFileIsPlayedFromDisk() throws Exception {
        File file = saveTrack(0, 3);
        clickView(row(2));
        awaitPlaying("3");
        assertEquals(DataSource.toDataSource(file.getAbsolutePath()), player().getDataSource());
    }

    /**
     * Covers pause and resume, seeking that waits for the finger to lift, and the edges of 1 and
     * 114.
     */
    @Test
    public void playerBarTogglesSeeksOnReleaseAndStepsWithinOneTo114() throws InterruptedException {
        View bar = activity.findViewById(R.id.player_bar);
        clickView(bar.findViewById(R.id.play));
        awaitPlaying("1");
        assertEquals("Al-Fatihah", bar(R.id.sura_plaing_name));

        clickView(bar.findViewById(R.id.play));
        host.await("paused", () -> playIcon().equals("play") && player().getState() == ShadowMediaPlayer.State.PAUSED);
        clickView(bar.findViewById(R.id.play));
        awaitPlaying("1");

        SeekBar seekBar = bar.findViewById(R.id.seekbar);
        SeekBar.OnSeekBarChangeListener seek = shadowOf(seekBar).getOnSeekBarChangeListener();
        // After 10 s of play, a touch that starts and stops with no progress change must not move
        // the position back, hence the >= 10 000 check after the wait.
        host.play(10_000);
        host.await("progress", () -> bar(R.id.start_time).equals("00:10"));
        seek.onStartTrackingTouch(seekBar);
        seek.onStopTrackingTouch(seekBar);
        Thread.sleep(300);
        host.pump();
        assertTrue(player().getCurrentPositionRaw() >= 10_000);
        // While tracking, a change to 30 000 only moves the bar; the player stays below 30 000
        // until onStopTrackingTouch performs the seek.
        seek.onStartTrackingTouch(seekBar);
        seek.onProgressChanged(seekBar, 30_000, true);
        host.play(100);
        assertTrue(player().getCurrentPositionRaw() < 30_000);
        seek.onStopTrackingTouch(seekBar);
        host.await("seek", () -> player().getCurrentPositionRaw() >= 30_000);

        // Prev at surah 1 leaves the last surah at "1"; next then prev walks to 2 and back to 1.
        clickView(bar.findViewById(R.id.prev));
        host.pump();
        assertEquals("1", AppPreferences.getLastSurahNumber());
        clickView(bar.findViewById(R.id.next));
        awaitPlaying("2");
        assertEquals("Al-Baqarah", bar(R.id.sura_plaing_name));
        clickView(bar.findViewById(R.id.prev));
        awaitPlaying("1");

        // Row 113 is surah 114; next there keeps "114" and creates no new player, which is shown
        // by the unchanged players count.
        clickView(row(113));
        awaitPlaying("114");
        int created = players.size();
        clickView(bar.findViewById(R.id.next));
        host.pump();
        assertEquals("114", AppPreferences.getLastSurahNumber());
        assertEquals(created, players.size());
    }

    /**
     * Playing a full track on 113 moves on to 114. Finishing 114 stops the service, shows the play
     * icon and leaves the last surah at 114.
     */
    @Test
    public void completionAdvancesToNextSurahAndEndsAfter114() {
        clickView(row(112));
        awaitPlaying("113");
        host.play(Host.TRACK_MS);
        awaitPlaying("114");
        assertEquals("An-Nas", bar(R.id.sura_plaing_name));
        host.play(Host.TRACK_MS);
        host.await("stopped", () -> host.service(ForegroundService.class) == null);
        assertEquals("play", playIcon());
        assertEquals("114", AppPreferences.getLastSurahNumber());
    }

    /**
     * With repeat on, the same player object restarts from near the start (below half a track) and
     * the surah stays 5.
     */
    @Test
    public void repeatPlaysTheSameSurahAgainAndShuffleARandomOne() {
        shadowOf(activity).clickMenuItem(R.id.repeat);
        assertTrue(AppPreferences.isOnRepeat());
        clickView(row(4));
        awaitPlaying("5");
        ShadowMediaPlayer first = player();
        host.play(Host.TRACK_MS);
        host.await("played again", () -> first.getState() == ShadowMediaPlayer.State.STARTED
                && first.getCurrentPositionRaw() < Host.TRACK_MS / 2);
        assertEquals("5", AppPreferences.getLastSurahNumber());

        // Repeat off and shuffle on: at completion a different player starts. Its stream URL must
        // match whichever surah the app then saved as the last one, because no track was
        // downloaded in this test.
        shadowOf(activity).clickMenuItem(R.id.repeat);
        shadowOf(activity).clickMenuItem(R.id.shuffle);
        host.play(Host.TRACK_MS);
        host.await("random surah", () -> player() != first && player().getState() == ShadowMediaPlayer.State.STARTED);
        assertEquals(DataSource.toDataSource(ApplicationMain.getReciters().get(0).getBaseUrl()
                + PlayerUtils.padToThreeDigits(AppPreferences.getLastSurahNumber()) + ".mp3"), player().getDataSource());
    }

    /**
     * Inflates the big layout of the service's latest foreground notification into a throwaway
     * frame, so its texts and buttons can be read and clicked like normal views.
     */
    private View notification() {
        Notification notification = shadowOf(host.service(ForegroundService.class)).getLastForegroundNotification();
        return notification.bigContentView.apply(activity, new FrameLayout(activity));
    }

    /**
     * The notification's reciter-name field shows the position as "n / 114". Its prev, next, play
     * and collapse buttons drive the same service as the bar.
     */
    @Test
    public void notificationShowsSurahAndItsActionsDriveTheService() {
        clickView(row(1));
        awaitPlaying("2");
        View views = notification();
        assertEquals("2 / 114", AppStart.text(views, R.id.status_bar_reciter_name));
        assertEquals("Al-Baqarah", AppStart.text(views, R.id.status_bar_surah_name));

        views.findViewById(R.id.play).performClick();
        host.await("paused", () -> playIcon().equals("play") && player().getState() == ShadowMediaPlayer.State.PAUSED);
        // Next from the notification plays surah 3 even though playback was paused, and a fresh
        // notification is read after each change.
        notification().findViewById(R.id.next).performClick();
        awaitPlaying("3");
        assertEquals("3 / 114", AppStart.text(notification(), R.id.status_bar_reciter_name));
        // Pausing from the bar must leave both the bar and the notification on the same surah
        // name.
        clickView(activity.findViewById(R.id.player_bar).findViewById(R.id.play));
        host.await("paused", () -> player().getState() == ShadowMediaPlayer.State.PAUSED);
        assertEquals("Al-'Imran", bar(R.id.sura_plaing_name));
        assertEquals("Al-'Imran", AppStart.text(notification(), R.id.status_bar_surah_name));
        notification().findViewById(R.id.prev).performClick();
        awaitPlaying("2");

        // Tapping the notification body opens QuranActivity, and the app registers exactly one
        // notification channel.
        Notification shown = shadowOf(host.service(ForegroundService.class)).getLastForegroundNotification();
        assertEquals(QuranActivity.class.getName(),
                shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());

        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        assertEquals(1, shadowOf(manager).getNotificationChannels().size());

        // Collapse ends the service and resets the bar to play.
        notification().findViewById(R.id.status_bar_collapse).performClick();
        host.await("exit", () -> host.service(ForegroundService.class) == null && playIcon().equals("play"));
    }

    /**
     * The listener is taken from the focus request the app made when playback started.
     */
    @Test
    public void audioFocusPausesResumesDucksAndStopsOnPermanentLoss() {
        clickView(row(0));
        awaitPlaying("1");
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio).getLastAudioFocusRequest().listener;

        // Transient loss pauses and gain resumes.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        host.await("paused", () -> playIcon().equals("play") && player().getState() == ShadowMediaPlayer.State.PAUSED);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        awaitPlaying("1");

        // Ducking lowers the volume to 0.1 while still playing, and gain restores it to 1.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertEquals(0.1f, player().getLeftVolume(), 0f);
        assertEquals(ShadowMediaPlayer.State.STARTED, player().getState());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(1f, player().getLeftVolume(), 0f);

        // Permanent loss stops the service and releases the player, which leaves it in END.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        host.await("stopped", () -> host.service(ForegroundService.class) == null);
        assertEquals(ShadowMediaPlayer.State.END, player().getState());
    }

    /**
     * Row 3 is surah 4, whose stream URL is made to throw on load. The app must show error_loading
     * and stop the service.
     */
    @Test
    public void failedLoadShowsErrorLoadingAndStopsTheService() {
        ShadowMediaPlayer.addException(DataSource.toDataSource(
                ApplicationMain.getReciters().get(0).getBaseUrl() + "004.mp3"), new IOException("bad stream"));
        clickView(row(3));
        host.await("error shown", () -> activity.getString(R.string.error_loading).equals(ShadowToast.getTextOfLatestToast()));
        host.await("stopped", () -> host.service(ForegroundService.class) == null);
        assertEquals("play", playIcon());

        // The toast is reset so the second wait sees a new toast. With no active network,
        // streaming surah 1, which is not downloaded, must fail the same way.
        ShadowToast.reset();
        ConnectivityManager network = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(network).setActiveNetworkInfo(null);
        clickView(row(0));
        host.await("offline error shown", () -> activity.getString(R.string.error_loading).equals(ShadowToast.getTextOfLatestToast()));
        host.await("stopped", () -> host.service(ForegroundService.class) == null);
    }

    /**
     * Collects every PlayerStateEvent posted on the bus. A copy-on-write list lets the await
     * condition stream over it while events are being added.
     */
    public static class StateListener {
        final List<PlayerStateEvent> states = new CopyOnWriteArrayList<>();

        @Subscribe
        public void on(PlayerStateEvent event) {
            states.add(event);
        }
    }

    /**
     * Commands are posted straight to the default EventBus, not through views. The answered state
     * is 2 while playing and 1 when paused.
     */
    @Test
    public void busCommandsReachTheLivePlayer() throws InterruptedException {
        clickView(row(6));
        awaitPlaying("7");
        StateListener listener = new StateListener();
        EventBus.getDefault().register(listener);
        EventBus.getDefault().post(new PlayerStateRequestEvent());
        // Answers for other tracks or states are ignored; any matching one is enough.
        host.await("state answer", () -> listener.states.stream().anyMatch(state -> state.trackName.equals("7") && state.state == 2));
        EventBus.getDefault().unregister(listener);

        host.play(10_000);
        EventBus.getDefault().post(new SeekRequestEvent(40_000));
        host.await("seek", () -> bar(R.id.start_time).equals("00:40"));

        // Release only stops the progress updates. The label stays at 00:40 through 5 s of play
        // and a real 1.5 s wait, then jumps to 00:45 when progress restarts, so playback kept
        // running.
        EventBus.getDefault().post(new ReleaseRequestEvent());
        host.play(5_000);
        Thread.sleep(1_500);
        host.pump();
        assertEquals("00:40", bar(R.id.start_time));
        EventBus.getDefault().post(new StartProgressRequestEvent());
        host.await("progress again", () -> bar(R.id.start_time).equals("00:45"));

        EventBus.getDefault().post(new PauseRequestEvent());
        host.await("paused", () -> player().getState() == ShadowMediaPlayer.State.PAUSED && playIcon().equals("play"));
        StateListener paused = new StateListener();
        EventBus.getDefault().register(paused);
        EventBus.getDefault().post(new PlayerStateRequestEvent());
        host.await("paused answer", () -> paused.states.stream().anyMatch(state -> state.trackName.equals("7") && state.state == 1));
        EventBus.getDefault().unregister(paused);

        // Reset builds a new player, PREPARED on the same data source, with the label back at
        // 00:00.
        ShadowMediaPlayer before = player();
        EventBus.getDefault().post(new ResetRequestEvent());
        host.await("reset", () -> player() != before && player().getState() == ShadowMediaPlayer.State.PREPARED
                && bar(R.id.start_time).equals("00:00"));
        assertEquals(before.getDataSource(), player().getDataSource());
    }
}
