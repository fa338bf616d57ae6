/*
 * Delayed task that redraws the one row recorded in its click listener by notifying the adapter of
 * a change there.
 */
package islamic.apps.full.quran.download.adapter;

class RefreshRunnable implements Runnable {
    final DownloadClickListener clickListener;

    RefreshRunnable(DownloadClickListener clickListener) {
        super();
        this.clickListener = clickListener;
    }

    public void run() {
        clickListener.adapter.notifyItemChanged(clickListener.position);
    }
}
