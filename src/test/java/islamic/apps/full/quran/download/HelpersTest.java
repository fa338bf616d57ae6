package islamic.apps.full.quran.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import islamic.apps.full.quran.download.loader.SuraLoader;
import islamic.apps.full.quran.download.mediaplayer.PlayerUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

/**
 * The helpers that no screen calls yet, each as its comment describes it.
 */
@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private File file(String path) throws Exception {
        File file = new File(PlayerUtils.getMediaDirectory(context), path);
        file.getParentFile().mkdirs();
        file.createNewFile();
        return file;
    }

    @Test
    public void clearDownloadsRemovesTheFolders0To113() throws Exception {
        File first = file("0/001.mp3");
        File last = file("113/sub/114.mp3");
        File outside = file("114/001.mp3");
        PlayerUtils.clearDownloads(context);
        assertFalse(first.getParentFile().exists());
        assertFalse(last.getParentFile().getParentFile().exists());
        assertTrue(outside.exists());
    }

    @Test
    public void countDownloadedTracksCountsOnlyMp3Files() throws Exception {
        file("5/001.mp3");
        file("5/002.mp3");
        file("5/002.mp3PROGRESS_PREFIX");
        assertEquals(2, PlayerUtils.countDownloadedTracks(context, 5));
        assertEquals(0, PlayerUtils.countDownloadedTracks(context, 6));
    }

    @Test
    public void toNamesKeepsTheOrderOfTheSurahs() {
        SuraLoader loader = new SuraLoader(context);
        List<String> names = loader.toNames(loader.load());
        assertEquals(114, names.size());
        assertEquals("Al-Fatihah", names.get(0));
        assertEquals("An-Nas", names.get(113));
    }
}
