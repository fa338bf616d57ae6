package islamic.apps.full.quran.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;

import com.github.lzyzsd.circleprogress.DonutProgress;

import islamic.apps.full.mp3.quran.offline.quran.reading.R;
import islamic.apps.full.quran.download.dialog.StatusDialog;
import islamic.apps.full.quran.download.mediaplayer.AppExecutors;
import islamic.apps.full.quran.download.mediaplayer.DownloadService;
import islamic.apps.full.quran.download.mediaplayer.ForegroundService;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.concurrent.CountDownLatch;

/**
 * Downloads from {@link LocalServer}, started from the rows' buttons and the menu as a user
 * starts them.
 */
public class DownloadTest extends QuranScreen {

    @After
    public void finishDownloads() {
        LocalServer.hold = false;
        LocalServer.missing.clear();
        host.await("downloads finished", () -> DownloadService.downloads.isEmpty()
                && host.service(DownloadService.class) == null);
    }

    private File partial(int surah) {
        return new File(track(0, surah) + "PROGRESS_PREFIX");
    }

    private void startDownload(int surah) {
        clickView(row(surah - 1).findViewById(R.id.download_layout));
        host.await("surah " + surah + " half fetched", () -> partial(surah).length() == LocalServer.SIZE / 2
                && DownloadService.getDownloadProgress(0, String.valueOf(surah)) == 50);
        host.pump();
    }

    private boolean noFileOnDisk() {
        for (int surah = 1; surah <= 114; surah++) {
            if (partial(surah).exists() || track(0, surah).exists()) {
                return false;
            }
        }
        return true;
    }

    private String rowIcon(int surah) {
        return AppStart.icon(row(surah - 1).findViewById(R.id.playButton));
    }

    private StatusDialog dialog(int titleId) {
        StatusDialog dialog = (StatusDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(titleId), AppStart.text(dialog.findViewById(R.id.title_text).getRootView(), R.id.title_text));
        return dialog;
    }

    @Test
    public void downloadFetchesTheFileShowsProgressAndThenTheDeleteIcon() {
        LocalServer.hold = true;
        startDownload(1);
        View button = row(0).findViewById(R.id.download_layout);
        assertEquals(View.GONE, button.findViewById(R.id.playButton).getVisibility());
        assertEquals(50, ((DonutProgress) button.findViewById(R.id.progressBar)).getProgress());
        Notification notification = shadowOf(host.service(DownloadService.class)).getLastForegroundNotification();
        assertEquals("Downloading 1 surahs of First", shadowOf(notification).getContentTitle().toString());
        assertEquals(activity.getString(R.string.cancel_all_new), notification.actions[0].title.toString());

        LocalServer.hold = false;
        host.await("downloaded", () -> track(0, 1).length() == LocalServer.SIZE && host.service(DownloadService.class) == null);
        assertFalse(partial(1).exists());
        assertEquals("ic_delete_black_24dp", rowIcon(1));
    }

    @Test
    public void downloadFetchesFromTheRequestedReciter() {
        LocalServer.missing.add("/first/001.mp3");
        activity.startService(new Intent(activity, DownloadService.class)
                .putExtra("RECITER_KEY", 1).putExtra("SURAH_KEY", "1").putExtra("POSITION_KEY", 0));
        host.await("downloaded", () -> track(1, 1).length() == LocalServer.SIZE && host.service(DownloadService.class) == null);
    }

    @Test
    public void serviceStaysForADownloadThatWaitsForANetworkThread() throws Exception {
        LocalServer.hold = true;
        startDownload(1);
        CountDownLatch busy = new CountDownLatch(3);
        CountDownLatch free = new CountDownLatch(1);
        try {
            for (int thread = 0; thread < 3; thread++) {
                AppExecutors.executeOnNetwork(() -> {
                    busy.countDown();
                    try {
                        free.await();
                    } catch (InterruptedException ignored) {
                    }
                });
            }
            busy.await();
            clickView(row(1).findViewById(R.id.download_layout));
            LocalServer.hold = false;
            host.await("surah 1 downloaded", () -> track(0, 1).exists());
            assertTrue(DownloadService.isDownloading(0, "2"));
            assertNotNull(host.service(DownloadService.class));
        } finally {
            free.countDown();
        }
        host.await("surah 2 downloaded", () -> track(0, 2).length() == LocalServer.SIZE && host.service(DownloadService.class) == null);
    }

    @Test
    public void fifthDownloadWhileFourRunOnlyWarns() {
        LocalServer.hold = true;
        for (int surah = 1; surah <= 4; surah++) {
            startDownload(surah);
        }
        clickView(row(4).findViewById(R.id.download_layout));
        dialog(R.string._4_allowed);
        host.pump();
        assertEquals(4, DownloadService.downloads.size());
        assertFalse(DownloadService.isDownloading(0, "5"));
        assertEquals("ic_file_download_black_24dp", rowIcon(5));
    }

    @Test
    public void cancelFromTheRowOrTheDownloadsListRemovesThePartialFile() {
        LocalServer.hold = true;
        startDownload(1);
        clickView(row(0).findViewById(R.id.download_layout));
        dialog(R.string.cancel_download).findViewById(R.id.confirm_button).performClick();
        LocalServer.hold = false;
        host.await("row cancelled", () -> DownloadService.downloads.isEmpty() && !partial(1).exists());
        assertFalse(track(0, 1).exists());
        assertEquals("ic_file_download_black_24dp", rowIcon(1));

        LocalServer.hold = true;
        startDownload(2);
        RecyclerView list = activity.findViewById(R.id.download_list);
        assertEquals(1, list.getChildCount());
        clickView(list.getChildAt(0).findViewById(R.id.cancel));
        dialog(R.string.cancel_download).findViewById(R.id.confirm_button).performClick();
        LocalServer.hold = false;
        host.await("list cancelled", () -> DownloadService.downloads.isEmpty() && !partial(2).exists()
                && list.getChildCount() == 0);
        assertFalse(track(0, 2).exists());
        assertEquals("ic_file_download_black_24dp", rowIcon(2));
    }

    @Test
    public void deletingTheSelectedSurahStopsPlaybackFirst() throws Exception {
        File file = saveTrack(0, 2);
        clickView(row(1));
        host.await("playing", () -> playIcon().equals("pause"));
        assertEquals("ic_delete_black_24dp", rowIcon(2));

        clickView(row(1).findViewById(R.id.download_layout));
        dialog(R.string.delete_title).findViewById(R.id.confirm_button).performClick();
        host.await("deleted", () -> !file.exists() && host.service(ForegroundService.class) == null);
        host.pump();
        assertEquals("play", playIcon());
        assertEquals("ic_file_download_black_24dp", rowIcon(2));
    }

    @Test
    public void downloadAllFetchesEverySurahFourAtATime() throws Exception {
        saveTrack(0, 3);
        LocalServer.hold = true;
        shadowOf(activity).clickMenuItem(R.id.download_all);
        host.await("four running", () -> DownloadService.downloads.size() == 4);
        Thread.sleep(200);
        host.pump();
        assertEquals(4, DownloadService.downloads.size());
        assertTrue(DownloadService.isDownloading(0, "5"));
        assertFalse(DownloadService.isDownloading(0, "3"));

        LocalServer.hold = false;
        host.await("all downloaded", () -> host.service(DownloadService.class) == null);
        for (int surah = 1; surah <= 114; surah++) {
            assertTrue("surah " + surah, track(0, surah).exists());
        }
        assertFalse(DownloadService.downloadAll);
    }

    @Test
    public void anErrorDuringDownloadAllStopsEveryDownload() {
        LocalServer.missing.add("/first/002.mp3");
        LocalServer.hold = true;
        shadowOf(activity).clickMenuItem(R.id.download_all);
        host.await("stopped", () -> !DownloadService.downloadAll);
        LocalServer.hold = false;
        host.await("all stopped", () -> host.service(DownloadService.class) == null);
        assertFalse(DownloadService.downloadAll);
        assertTrue(DownloadService.downloads.isEmpty());
        host.await("no file left", this::noFileOnDisk);
    }

    @Test
    public void cancelAllFromTheNotificationClearsQueueAndDownloads() throws Exception {
        LocalServer.hold = true;
        shadowOf(activity).clickMenuItem(R.id.download_all);
        host.await("four running and shown", () -> DownloadService.downloads.size() == 4
                && shadowOf(host.service(DownloadService.class)).getLastForegroundNotification() != null);
        Notification notification = shadowOf(host.service(DownloadService.class)).getLastForegroundNotification();
        notification.actions[0].actionIntent.send();
        host.pump();
        LocalServer.hold = false;
        host.await("all cancelled", () -> host.service(DownloadService.class) == null);
        assertFalse(DownloadService.downloadAll);
        host.await("no file left", this::noFileOnDisk);
    }

    @Test
    public void downloadsListShowsARowPerRunningDownload() {
        LocalServer.hold = true;
        startDownload(1);
        startDownload(2);
        RecyclerView list = activity.findViewById(R.id.download_list);
        assertEquals(2, list.getChildCount());
        View first = list.getChildAt(0);
        assertEquals("Al-Fatihah", AppStart.text(first, R.id.textViewSurah));
        assertEquals(50, ((ProgressBar) first.findViewById(R.id.progressBarOne)).getProgress());
        assertEquals("0.03mb/0.06mb", AppStart.text(first, R.id.textViewProgressOne));
        assertEquals(View.VISIBLE, first.findViewById(R.id.cancel).getVisibility());
        assertEquals("Al-Baqarah", AppStart.text(list.getChildAt(1), R.id.textViewSurah));
    }
}
