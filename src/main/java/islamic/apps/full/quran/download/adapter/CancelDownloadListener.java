/*
 * Confirm action of the cancel-download dialog. It cancels the clicked row's surah download for
 * the reciter captured when the dialog opened, then redraws that row and closes the dialog.
 */
package islamic.apps.full.quran.download.adapter;

import islamic.apps.full.quran.download.dialog.StatusDialog;
import islamic.apps.full.quran.download.mediaplayer.DownloadService;

class CancelDownloadListener
        implements StatusDialog.DialogButtonListener {
    final DownloadClickListener clickListener;
    final int reciterId;

    CancelDownloadListener(DownloadClickListener clickListener, int reciterId) {
        super();
        this.clickListener = clickListener;
        this.reciterId = reciterId;
    }

    public void onButtonClick(StatusDialog dialog) {
        DownloadService.cancelDownload(clickListener.adapter.activity, reciterId, clickListener.surah);
        // Re-binding the row lets it swap the progress ring back to the download icon.
        clickListener.adapter.notifyItemChanged(clickListener.position);
        dialog.dismiss();
    }
}
