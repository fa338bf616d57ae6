/*
 * Checks QuranActivity's surah list on first open: 114 rows, per-surah badge colours, the
 * highlight on the last chosen surah, the player bar texts after a recreate, and search filtering.
 * The helpers read a row's background and badge colours through QuranScreen.row, which scrolls and
 * lays out the list first.
 */
package islamic.apps.full.quran.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import islamic.apps.full.mp3.quran.offline.quran.reading.R;

import org.junit.Test;

public class ScreenTest extends QuranScreen {

    private RecyclerView list() {
        return activity.findViewById(R.id.list);
    }

    /**
     * An unhighlighted row reads as colour 0.
     */
    private int highlight(int position) {
        return ((ColorDrawable) row(position).getBackground()).getColor();
    }

    /**
     * The badge colour comes from surahColors at the row's index.
     */
    private int badge(int position) {
        return ((GradientDrawable) row(position).findViewById(R.id.txtReference).getBackground()).getColor().getDefaultColor();
    }

    @Test
    public void opensWith114RowsTheLastChosenOneHighlightedAndThePlayerBar() {
        assertEquals(114, list().getAdapter().getItemCount());
        View first = row(0);
        assertEquals("1", AppStart.text(first, R.id.txtReference));
        assertEquals("Al-Fatihah", AppStart.text(first, R.id.surah_name));
        assertEquals("الفاتحة", AppStart.text(first, R.id.surah_name_arabic));
        assertEquals("ic_file_download_black_24dp", AppStart.icon(first.findViewById(R.id.playButton)));
        assertEquals("An-Nas", AppStart.text(row(113), R.id.surah_name));
        assertEquals((int) ApplicationMain.surahColors.get(0), badge(0));
        assertEquals((int) ApplicationMain.surahColors.get(1), badge(1));
        // By default surah 1 is the last chosen, so row 0 carries the theme colour and the bar
        // shows its name and 00:52.
        assertEquals(ColorThemes.themes.get(0).color, highlight(0));
        assertEquals("Al-Fatihah", bar(R.id.sura_plaing_name));
        assertEquals("00:52", bar(R.id.end_time));
        assertEquals("play", playIcon());

        // After saving surah 3 as the last chosen and recreating the activity, row 2 is the
        // highlighted one and the bar shows the saved name and end time.
        AppPreferences.setLastSurahNumber("3");
        AppPreferences.setLastSurahName("Al-'Imran");
        AppPreferences.setLastSurahNameEndTime("12:34");
        AppPreferences.markExtracted();
        controller.recreate();
        activity = controller.get();
        host.pump();
        assertEquals(ColorThemes.themes.get(0).color, highlight(2));
        assertEquals(0, highlight(0));
        assertEquals("Al-'Imran", bar(R.id.sura_plaing_name));
        assertEquals("12:34", bar(R.id.end_time));
    }

    /**
     * Sets the query and waits for the adapter to hold the expected number of rows.
     */
    private void search(String query, int rows) {
        ((EditText) activity.findViewById(R.id.search)).setText(query);
        host.await("'" + query + "' filtered", () -> list().getAdapter().getItemCount() == rows);
    }

    @Test
    public void searchIgnoresCaseApostrophesAndHyphens() {
        View noResult = activity.findViewById(R.id.no_result);
        search("AL'IMR", 1);
        assertEquals("Al-'Imran", AppStart.text(row(0), R.id.surah_name));
        assertEquals(View.GONE, noResult.getVisibility());
        search("yA'-sin", 1);
        assertEquals("Ya-Sin", AppStart.text(row(0), R.id.surah_name));
        search("xyz", 0);
        assertEquals(View.VISIBLE, noResult.getVisibility());
        search("", 114);
        assertEquals(View.GONE, noResult.getVisibility());
        assertNotEquals(0, highlight(0));
    }
}
