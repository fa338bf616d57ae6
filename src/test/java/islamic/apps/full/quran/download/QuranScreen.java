/*
 * Base class for the screen tests: each test gets a fresh Host and QuranActivity built as at
 * launch, and every shadow MediaPlayer the app creates is recorded. It also offers helpers to
 * reach surah rows, read the player bar, and write downloaded tracks.
 */
package islamic.apps.full.quran.download;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import islamic.apps.full.mp3.quran.offline.quran.reading.R;
import islamic.apps.full.quran.download.mediaplayer.PlayerUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * QuranActivity opened as the launcher opens it, with {@link Host} doing the host's part.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class QuranScreen {

    protected Host host;
    protected ActivityController<QuranActivity> controller;
    protected QuranActivity activity;
    /**
     * Every media player the app created, newest last.
     */
    protected final List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>();

    @Before
    public void open() throws IOException {
        // The create listener is set before the activity is built, so players made during setup
        // are recorded too.
        host = new Host();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        controller = Robolectric.buildActivity(QuranActivity.class).setup();
        activity = controller.get();
        // Runs the work the activity queued while starting before any test reads the screen.
        host.pump();
    }

    @After
    public void close() {
        // Tears the activity down in lifecycle order before closing the host, then pumps so queued
        // work from the teardown runs.
        controller.pause().stop().destroy();
        host.close();
        host.pump();
    }

    /**
     * Scrolls to the position, pumps, and forces a layout. Without the layout the view holder for
     * that position may not exist yet and the lookup returns null.
     */
    protected View row(int position) {
        RecyclerView list = activity.findViewById(R.id.list);
        list.scrollToPosition(position);
        host.pump();
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    protected String bar(int id) {
        return AppStart.text(activity.findViewById(R.id.player_bar), id);
    }

    protected String playIcon() {
        return AppStart.icon(activity.findViewById(R.id.player_bar).findViewById(R.id.play));
    }

    /**
     * Newest player; this fails if none was created yet.
     */
    protected ShadowMediaPlayer player() {
        return players.get(players.size() - 1);
    }

    /**
     * For example, reciter 0 and surah 3 give <media dir>/0/003.mp3.
     */
    protected File track(int reciter, int surah) {
        return new File(PlayerUtils.getMediaDirectory(activity) + "/" + reciter + "/"
                + PlayerUtils.padToThreeDigits(String.valueOf(surah)) + ".mp3");
    }

    /**
     * Creates the reciter folder if needed and writes 16 zero bytes, which is enough for the app
     * to treat the surah as downloaded.
     */
    protected File saveTrack(int reciter, int surah) throws IOException {
        File file = track(reciter, surah);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[16]);
        return file;
    }

    /**
     * Unlike performClick, this refuses a view that is not shown and enabled.
     */
    protected void clickView(View view) {
        shadowOf(view).checkedPerformClick();
    }
}
