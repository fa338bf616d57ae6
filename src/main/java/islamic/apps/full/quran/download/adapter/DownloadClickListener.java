/*
 * Click handler for a row's download button that picks one of three actions from the surah's state
 * for the last-used reciter. If the surah is downloading, a dialog offers to cancel it through
 * CancelDownloadListener. If its file exists, a dialog offers to delete it through
 * DeleteConfirmListener. Otherwise DownloadService is started for it.
 */
package islamic.apps.full.quran.download.adapter;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import islamic.apps.full.mp3.quran.offline.quran.reading.R;
import islamic.apps.full.quran.download.AppPreferences;
import islamic.apps.full.quran.download.dialog.StatusDialog;
import islamic.apps.full.quran.download.mediaplayer.DownloadService;
import islamic.apps.full.quran.download.mediaplayer.PlayerUtils;

class DownloadClickListener implements View.OnClickListener {
    final SurahAdapter adapter;
    final String surah;
    /**
     * Row in the adapter's shown, possibly filtered, list at bind time; it is only used to redraw
     * that row.
     */
    final int position;
    /**
     * Zero-based, so one less than the number held in surah.
     */
    final int surahIndex;

    DownloadClickListener(
            SurahAdapter adapter,
            String surah,
            int position,
            int surahIndex) {
        super();
        this.adapter = adapter;
        this.surah = surah;
        this.position = position;
        this.surahIndex = surahIndex;
    }

    public void onClick(View v) {
        // Read once, so the dialog listeners act on the reciter seen at click time even if the
        // preference changes while a dialog is open.
        int lastReciter = AppPreferences.getLastReciter();
        if (DownloadService.isDownloading(lastReciter, surah)) {
            StatusDialog dialog = new StatusDialog(adapter.activity, StatusDialog.TYPE_WARNING);
            dialog.setTitleText(adapter.activity.getString(R.string.cancel_download));
            dialog.setConfirmText(adapter.activity.getString(R.string.cancel_yes));
            dialog.setCancelText(adapter.activity.getString(R.string.cancel_no));
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(true);
            dialog.setCancelListener(new StatusDialog.DialogButtonListener() {
                public void onButtonClick(StatusDialog dialog) {
                    dialog.dismiss();
                }
            });
            dialog.setConfirmListener(new CancelDownloadListener(this, lastReciter));
            dialog.show();
        } else if (PlayerUtils.isTrackDownloaded(adapter.activity, lastReciter, surah)) {
            StatusDialog dialog = new StatusDialog(adapter.activity, StatusDialog.TYPE_WARNING);
            dialog.setTitleText(adapter.activity.getString(R.string.delete_title));
            dialog.setConfirmText(adapter.activity.getString(R.string.cancel_yes));
            dialog.setCancelText(adapter.activity.getString(R.string.cancel_no));
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(true);
            dialog.setCancelListener(new StatusDialog.DialogButtonListener() {
                public void onButtonClick(StatusDialog dialog) {
                    dialog.dismiss();
                }
            });
            dialog.setConfirmListener(new DeleteConfirmListener(this, lastReciter));
            dialog.show();
        } else {
            // Cap on parallel downloads. With three entries already in DownloadService.downloads,
            // 3 > 3 is false and a fourth download starts. From four entries on, a warning shows
            // and the method returns without starting the service.
            if (DownloadService.downloads.size() > 3) {
                StatusDialog dialog = new StatusDialog(
                        adapter.activity,
                        StatusDialog.TYPE_WARNING);
                dialog.setTitleText(adapter.activity.getString(R.string._4_allowed));
                dialog.setContentText(adapter.activity.getString(R.string._4_allowed_msg));
                dialog.setCancelable(true);
                dialog.setCanceledOnTouchOutside(true);
                dialog.show();
                return;
            }

            Intent intent = new Intent(adapter.activity, DownloadService.class);
            intent.putExtra("RECITER_KEY", AppPreferences.getLastReciter());
            intent.putExtra("SURAH_KEY", surah);
            intent.putExtra("POSITION_KEY", surahIndex);
            // POSITION_KEY carries the zero-based surah index, not the row position. 300 ms later
            // RefreshRunnable redraws the row, so onBindViewHolder checks isDownloading again and
            // may show the progress ring.
            adapter.activity.startService(intent);
            (new Handler(Looper.getMainLooper()))
                    .postDelayed(new RefreshRunnable(this), 300);
        }
    }
}
