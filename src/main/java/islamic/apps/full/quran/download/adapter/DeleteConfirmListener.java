/*
 * Confirm action of the delete dialog. It removes the clicked row's downloaded file for the
 * reciter captured when the dialog opened, then redraws the row and closes the dialog.
 */
package islamic.apps.full.quran.download.adapter;

import android.content.Intent;

import islamic.apps.full.quran.download.dialog.StatusDialog;
import islamic.apps.full.quran.download.mediaplayer.DownloadService;
import islamic.apps.full.quran.download.mediaplayer.ForegroundService;
import islamic.apps.full.quran.download.mediaplayer.PlayerStateEvent;

import org.greenrobot.eventbus.EventBus;

class DeleteConfirmListener
        implements StatusDialog.DialogButtonListener {
    final DownloadClickListener clickListener;
    final int reciterId;

    DeleteConfirmListener(DownloadClickListener clickListener, int reciterId) {
        super();
        this.clickListener = clickListener;
        this.reciterId = reciterId;
    }

    public void onButtonClick(StatusDialog dialog) {
        // When the file belongs to the selected surah, a PlayerStateEvent for it is posted and
        // ForegroundService is stopped, and only then is the file deleted.
        if (clickListener.adapter.selectedSurah.equals(clickListener.surah)) {
            EventBus.getDefault().post(new PlayerStateEvent(0, clickListener.surah));
            Intent intent = new Intent(clickListener.adapter.activity, ForegroundService.class);
            clickListener.adapter.activity.stopService(intent);
        }
        DownloadService.deleteDownloadedFile(clickListener.adapter.activity, reciterId, clickListener.surah);
        clickListener.adapter.notifyItemChanged(clickListener.position);
        dialog.dismiss();
    }
}
