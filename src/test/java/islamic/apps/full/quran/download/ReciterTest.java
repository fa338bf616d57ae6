/*
 * Tests the reciter picker opened from QuranActivity's menu: its list, search, and the result it
 * hands back. Each test opens ReciterActivity from the intent QuranActivity started, taps a row,
 * and delivers the result back by hand. It also covers the confirmation shown when downloads are
 * running, and the parsing of the reciter JSON.
 */
package islamic.apps.full.quran.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.text.Spanned;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import islamic.apps.full.mp3.quran.offline.quran.reading.R;
import islamic.apps.full.quran.download.dialog.StatusDialog;
import islamic.apps.full.quran.download.mediaplayer.DownloadService;
import islamic.apps.full.quran.download.mediaplayer.PlayerUtils;
import islamic.apps.full.quran.download.model.Reciter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

public class ReciterTest extends QuranScreen {

    /**
     * The menu item must start ReciterActivity for a result; the test then builds that activity
     * from the same intent.
     */
    private ReciterActivity openReciters() {
        shadowOf(activity).clickMenuItem(R.id.reciter);
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(ReciterActivity.class.getName(), intent.getComponent().getClassName());
        ReciterActivity reciters = Robolectric.buildActivity(ReciterActivity.class, intent).setup().get();
        host.pump();
        return reciters;
    }

    /**
     * No scroll is needed here because the list holds only four reciters, but a layout is still
     * forced so the view holder exists.
     */
    private View reciterRow(ReciterActivity reciters, int position) {
        RecyclerView list = reciters.findViewById(R.id.list);
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Taps a reciter and hands the result back to QuranActivity, as the system does.
     */
    private Intent choose(ReciterActivity reciters, int position) {
        // The picker is expected to finish within 220 ms of the tap.
        clickView(reciterRow(reciters, position));
        host.play(220);
        assertTrue(reciters.isFinishing());
        Intent result = shadowOf(reciters).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(reciters).getResultCode());
        // Delivers the result to QuranActivity and then re-reads the activity from the controller,
        // so later calls use the instance the controller now holds.
        shadowOf(activity).receiveResult(new Intent(activity, ReciterActivity.class), Activity.RESULT_OK, result);
        host.pump();
        activity = controller.get();
        return result;
    }

    @Test
    public void reciterScreenListsFiltersAndReturnsTheChoice() throws Exception {
        ReciterActivity reciters = openReciters();
        RecyclerView list = reciters.findViewById(R.id.list);
        assertEquals(4, list.getAdapter().getItemCount());
        View first = reciterRow(reciters, 0);
        assertEquals("1", AppStart.text(first, R.id.tvReciterNum));
        assertEquals("First", AppStart.text(first, R.id.tvReciterName));
        assertEquals(ColorThemes.themes.get(0).color,
                ((GradientDrawable) first.getBackground()).getColor().getDefaultColor());
        // Row 2's name starts with "English - ", and only "English" is underlined, so the span
        // ends at 7.
        TextView english = reciterRow(reciters, 2).findViewById(R.id.tvReciterName);
        Spanned name = (Spanned) english.getText();
        assertTrue(name.toString().startsWith("English - "));
        UnderlineSpan underline = name.getSpans(0, name.length(), UnderlineSpan.class)[0];
        assertEquals("English".length(), name.getSpanEnd(underline));
        assertEquals("3", AppStart.text(reciterRow(reciters, 2), R.id.tvReciterNum));

        EditText search = reciters.findViewById(R.id.search);
        // Matching ignores case ("URDU"). A filtered row shows an empty number label.
        search.setText("URDU");
        host.await("filtered", () -> list.getAdapter().getItemCount() == 1);
        assertEquals("", AppStart.text(reciterRow(reciters, 0), R.id.tvReciterNum));
        search.setText("xyz");
        host.await("no result", () -> reciters.noResultView.getVisibility() == View.VISIBLE);
        search.setText("");
        host.await("all again", () -> list.getAdapter().getItemCount() == 4);

        // Reciter 1 already has surah 1 saved, so after choosing it row 0 shows the delete icon
        // instead of the download one. The result asks for a restart and no cancelling of
        // downloads.
        saveTrack(1, 1);
        Intent result = choose(reciters, 1);
        assertTrue(result.getBooleanExtra("restart", false));
        assertFalse(result.getBooleanExtra("cancelAllDownloads", true));
        assertEquals(1, AppPreferences.getLastReciter());
        assertEquals("ic_delete_black_24dp", AppStart.icon(row(0).findViewById(R.id.playButton)));
    }

    @Test
    public void changingReciterDuringDownloadAllAsksThenCancelsAll() {
        // Holding makes each local download stop after half its bytes, so all four downloads stay
        // running while the reciter is changed.
        LocalServer.hold = true;
        shadowOf(activity).clickMenuItem(R.id.download_all);
        host.await("four running", () -> DownloadService.downloads.size() == 4);

        ReciterActivity reciters = openReciters();
        // With downloads running, the tap opens a confirmation naming the current reciter, and the
        // reciter preference stays 0 until it is confirmed.
        clickView(reciterRow(reciters, 1));
        StatusDialog dialog = (StatusDialog) ShadowDialog.getLatestDialog();
        View content = dialog.findViewById(R.id.content_text);
        assertEquals(reciters.getString(R.string.downloads_in_progress_msg, "First"), ((TextView) content).getText().toString());
        assertEquals(0, AppPreferences.getLastReciter());
        dialog.findViewById(R.id.confirm_button).performClick();

        // After confirming, the result carries cancelAllDownloads. Handling it clears downloadAll
        // and the running list.
        host.play(220);
        Intent result = shadowOf(reciters).getResultIntent();
        assertTrue(result.getBooleanExtra("cancelAllDownloads", false));
        shadowOf(activity).receiveResult(new Intent(activity, ReciterActivity.class), Activity.RESULT_OK, result);
        host.pump();
        assertFalse(DownloadService.downloadAll);
        assertTrue(DownloadService.downloads.isEmpty());
        // Clearing the static flag lets the held server answers finish, so the download service
        // can stop.
        LocalServer.hold = false;
        host.await("stopped", () -> host.service(DownloadService.class) == null);
        activity = controller.get();
    }

    /**
     * Writes its own reciter_main.json into the media directory. Only entries with count "114" are
     * kept, and only the first entry for each id: Part (30), Repeat (duplicate id 1) and Bad
     * ("all") are dropped.
     */
    @Test
    public void reciterListKeepsOnlyFullReciterEntriesOnce() throws Exception {
        try (FileWriter out = new FileWriter(new File(PlayerUtils.getMediaDirectory(activity), "reciter_main.json"))) {
            out.write("{\"reciters\":["
                    + "{\"id\":\"1\",\"name\":\"Kept\",\"Server\":\"http://127.0.0.1/a/\",\"count\":\"114\"},"
                    + "{\"id\":\"2\",\"name\":\"Part\",\"Server\":\"http://127.0.0.1/b/\",\"count\":\"30\"},"
                    + "{\"id\":\"1\",\"name\":\"Repeat\",\"Server\":\"http://127.0.0.1/c/\",\"count\":\"114\"},"
                    + "{\"id\":\"3\",\"name\":\"Bad\",\"Server\":\"http://127.0.0.1/d/\",\"count\":\"all\"},"
                    + "{\"id\":\"4\",\"name\":\"Also\",\"Server\":\"http://127.0.0.1/e/\",\"count\":\"114\"}]}");
        }
        List<String> names = new ArrayList<>();
        for (Reciter reciter : PlayerUtils.loadReciters(activity).getReciters()) {
            names.add(reciter.getName());
        }
        assertEquals(List.of("Kept", "Also"), names);
    }
}
