/*
 * Shows the downloads in progress as a list of rows, one per reciter and surah pair, kept in step
 * with a download service through EventBus events. An IntPair event adds a row, an IntRange event
 * removes the matching row, and an IntTriple event only redraws, since each bind reads progress
 * and size afresh from DownloadService's static getters. The cancel button on a row opens a
 * warning dialog whose confirm button asks DownloadService to cancel that surah. The constructor
 * registers the adapter on the default bus, so unregisterFromBus needs to be called when the list
 * goes away, or the bus keeps delivering events to it.
 */
package islamic.apps.full.quran.download.adapter;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import islamic.apps.full.mp3.quran.offline.quran.reading.R;
import islamic.apps.full.quran.download.QuranActivity;
import islamic.apps.full.quran.download.dialog.StatusDialog;
import islamic.apps.full.quran.download.mediaplayer.DownloadService;
import islamic.apps.full.quran.download.mediaplayer.IntPair;
import islamic.apps.full.quran.download.mediaplayer.IntRange;
import islamic.apps.full.quran.download.mediaplayer.IntTriple;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DownloadAdapter extends RecyclerView.Adapter<DownloadAdapter.DownloadViewHolder> {


    /**
     * Key of one row, the reciter id and the zero-based surah index. equals and hashCode compare
     * both fields, so List.remove can find a row from a newly built item with the same pair.
     */
    class DownloadItem {
        public int reciterId;
        public int surahIndex;

        DownloadItem(int reciterId, int surahIndex) {
            super();
            this.reciterId = reciterId;
            this.surahIndex = surahIndex;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (obj == null || getClass() != obj.getClass()) return false;
            DownloadItem item = (DownloadItem) obj;
            return reciterId == item.reciterId && surahIndex == item.surahIndex;
        }

        @Override
        public int hashCode() {
            // Mixes both fields, e.g. reciter 2 and surah index 5 give 2 * 31 + 5 = 67, and equal
            // items always get equal hashes.
            return reciterId * 31 + surahIndex;
        }
    }

    /**
     * Looks up the row's child views once per inflated layout; the constructor also sets the row
     * background to transparent.
     */
    static class DownloadViewHolder extends RecyclerView.ViewHolder {
        TextView progressText;
        ProgressBar progressBar;
        TextView surahName;
        View cancelButton;
        RelativeLayout parentLayout;

        DownloadViewHolder(View itemView) {
            super(itemView);
            parentLayout = itemView.findViewById(R.id.downloadParent);
            parentLayout.setBackgroundColor(Color.TRANSPARENT);
            progressBar = itemView.findViewById(R.id.progressBarOne);
            progressText = itemView.findViewById(R.id.textViewProgressOne);
            surahName = itemView.findViewById(R.id.textViewSurah);
            cancelButton = itemView.findViewById(R.id.cancel);
        }
    }

    /**
     * Rows in arrival order. A pair added twice appears twice, and a completion event removes only
     * its first match.
     */
    private List<DownloadItem> items = new ArrayList<>();

    QuranActivity activity;

    public DownloadAdapter(QuranActivity quranActivity) {
        EventBus.getDefault().register(this);
        activity = quranActivity;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Delivered on the main thread, so the list changes and notifyDataSetChanged run where
     * RecyclerView reads them. first is taken as the reciter id and second as the surah index.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDownloadAdded(IntPair data) {
        items.add(new DownloadItem(data.first, data.second));
        notifyDataSetChanged();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDownloadComplete(IntRange range) {
        // Removes the row whose reciter id equals range.start and whose surah index equals
        // range.end; when none matches, the list stays as it was but is still redrawn.
        items.remove(new DownloadItem(range.start, range.end));
        notifyDataSetChanged();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDownloadProgress(IntTriple triple) {
        // The event's values are not read: a full redraw makes every bound row ask DownloadService
        // again for its current progress.
        notifyDataSetChanged();
    }

    @Override
    public synchronized void onBindViewHolder(final DownloadViewHolder holder, final int position) {
        final DownloadAdapter.DownloadItem item = items.get(position);


        // The name comes from SurahAdapter's static filteredSurahs list at the row's zero-based
        // index, so it is whatever surah sits at that index in that list.
        String surahName = SurahAdapter.filteredSurahs.get(item.surahIndex).getName();
        holder.surahName.setText(surahName);

        // Surah numbers are 1-based
        String surahId = String.valueOf(item.surahIndex + 1);
        int progress = DownloadService.getDownloadProgress(item.reciterId, surahId);
        holder.progressBar.setProgress(progress);
        String sizeRatio = DownloadService.getDownloadSizeRatio(item.reciterId, surahId);
        holder.progressText.setText(sizeRatio);
        // A new listener is made on each bind, holding this row's item, its one-based id and the
        // position it was bound at.
        holder.cancelButton.setOnClickListener(new DownloadCancelListener(this, item, surahId, position));
    }

    @Override
    public synchronized DownloadViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.setting_download_item, parent, false);

        return new DownloadViewHolder(v);
    }

    public void unregisterFromBus(){
        EventBus.getDefault().unregister(this);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Each position gets its own view type, so RecyclerView only reuses a holder at the position
     * it was created for.
     */
    @Override
    public int getItemViewType(int position) {
        return (position+1);
    }

    class DownloadCancelListener implements View.OnClickListener {
        private final DownloadAdapter adapter;
        private final String surahId;
        private final DownloadItem item;
        private final int position;

        DownloadCancelListener(DownloadAdapter adapter, DownloadItem item, String surahId, int position) {
            this.adapter = adapter;
            this.item = item;
            this.surahId = surahId;
            this.position = position;
        }

        @Override
        public void onClick(View view) {
            StatusDialog dialog = new StatusDialog(adapter.activity, StatusDialog.TYPE_WARNING);
            dialog.setTitleText(adapter.activity.getString(R.string.cancel_download));
            dialog.setConfirmText(adapter.activity.getString(R.string.cancel_yes));
            dialog.setCancelText(adapter.activity.getString(R.string.cancel_no));
            // Back press and a touch outside both close the dialog without cancelling the
            // download.
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(true);
            dialog.setCancelListener(new StatusDialog.DialogButtonListener() {
                @Override
                public void onButtonClick(StatusDialog dialog) {
                    dialog.dismiss();
                }
            });
            dialog.setConfirmListener(new CancelDownloadConfirmListener(this));
            dialog.show();
        }

        /**
         * On confirm, cancels through DownloadService with the activity as context, redraws the
         * row at the position saved at bind time, then closes the dialog. The row itself leaves
         * the list only when a completion event for its pair arrives.
         */
        class CancelDownloadConfirmListener implements StatusDialog.DialogButtonListener {
            private final DownloadCancelListener downloadCancelListener;

            CancelDownloadConfirmListener(DownloadCancelListener downloadCancelListener) {
                this.downloadCancelListener = downloadCancelListener;
            }

            @Override
            public void onButtonClick(StatusDialog dialog) {
                DownloadService.cancelDownload(adapter.activity, item.reciterId, surahId);
                adapter.notifyItemChanged(position);
                dialog.dismiss();
            }
        }
    }
}
