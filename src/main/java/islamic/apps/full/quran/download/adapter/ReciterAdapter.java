/*
 * Lists the reciters in a searchable RecyclerView and lets the user pick one, saving the choice in
 * AppPreferences and closing ReciterActivity with a result. The filter swaps the shown list
 * between the full list from ApplicationMain and a matching subset, and updates selectedIndex, the
 * shown position to highlight. A row click goes straight to selectReciter, unless DownloadService
 * reports a download-all run; then a warning dialog asks first and, on confirm, flags that all
 * downloads should be cancelled. selectReciter locks further clicks and, after a short delay,
 * returns restart and cancelAllDownloads extras to the caller and finishes the activity.
 */
package islamic.apps.full.quran.download.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import islamic.apps.full.mp3.quran.offline.quran.reading.R;
import islamic.apps.full.quran.download.AppPreferences;
import islamic.apps.full.quran.download.ApplicationMain;
import islamic.apps.full.quran.download.ColorThemes;
import islamic.apps.full.quran.download.ReciterActivity;
import islamic.apps.full.quran.download.dialog.StatusDialog;
import islamic.apps.full.quran.download.model.Reciter;
import islamic.apps.full.quran.download.mediaplayer.DownloadService;
import islamic.apps.full.quran.download.mediaplayer.PlayerUtils;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

public class ReciterAdapter extends RecyclerView.Adapter<ReciterAdapter.ReciterViewHolder> implements Filterable {

    /**
     * Shown position of the highlighted row, or -1 while a search is active. It starts at the
     * saved reciter's full-list index, which equals its shown position while the full list is
     * shown.
     */
    private int selectedIndex = AppPreferences.getLastReciter();
    /**
     * The list rows are bound from: the full reciter list or the latest filter result.
     */
    private List<Reciter> reciters;
    /**
     * Last query given to the filter; when it is null or empty, rows show their numbers.
     */
    private CharSequence filterText;
    private static final int TRANSPARENT_COLOR = Color.parseColor("#00000000");
    /**
     * Set on the first selection and cleared only in the constructor, so each adapter handles one
     * selection.
     */
    boolean clickLocked;
    /**
     * Set when the user confirms switching during a download-all run, and sent back in the result
     * intent.
     */
    boolean cancelAllDownloads;
    /**
     * Formats row numbers in the device's default locale.
     */
    private NumberFormat numberFormat = NumberFormat.getInstance();
    ReciterActivity activity;

    class ReciterViewHolder extends RecyclerView.ViewHolder {
        View parentView;
        TextView nameView;
        TextView numberView;

        ReciterViewHolder(View itemView) {
            super(itemView);
            parentView = itemView.findViewById(R.id.reciterParent);
            nameView = itemView.findViewById(R.id.tvReciterName);
            numberView = itemView.findViewById(R.id.tvReciterNum);
        }
    }

    public ReciterAdapter(ReciterActivity reciterActivity) {
        activity = reciterActivity;
        reciters = ApplicationMain.getReciters();
        clickLocked = false;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                // performFiltering runs on a background thread, so this field holds the new query
                // before the matching list is published.
                filterText = charSequence;
                FilterResults results = new FilterResults();
                final List<Reciter> fullList = ApplicationMain.getReciters();
                if (filterText == null || filterText.length() == 0) {
                    // The full list shows the saved reciter's row highlighted again.
                    selectedIndex = AppPreferences.getLastReciter();
                    results.values = fullList;
                    results.count = fullList.size();
                } else {
                    // No row is highlighted while searching, as shown positions no longer line up
                    // with full-list indices.
                    selectedIndex = -1;
                    int count = 0;
                    final ArrayList<Reciter> values = new ArrayList<>();

                    // Apostrophes and hyphens are ignored when matching
                    for (Reciter reciter : fullList) {
                        // Both sides are lowercased with apostrophes and hyphens dropped, e.g. a
                        // name "Ab-C'd" becomes "abcd", so the query "b-c", reduced to "bc",
                        // matches it.
                        String item = reciter.getName().toLowerCase().replace("'", "").replace("-", "");
                        String query = filterText.toString().toLowerCase().replace("'", "").replace("-", "");
                        if (item.contains(query)) {
                            values.add(reciter);
                            count++;
                        }
                    }
                    results.values = values;
                    results.count = count;
                }
                return results;
            }

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // An empty result restores the saved highlight and shows the no-result view; the
                // empty list is still published, so no rows remain.
                if (filterResults.count == 0) {
                    selectedIndex = AppPreferences.getLastReciter();
                    ReciterAdapter.this.activity.noResultView.setVisibility(View.VISIBLE);
                } else {
                    ReciterAdapter.this.activity.noResultView.setVisibility(View.GONE);
                }
                // From here on, bound positions index into this list instead of the full one.
                reciters = (ArrayList<Reciter>) filterResults.values;
                notifyDataSetChanged();
            }
        };
    }

    @Override
    public int getItemCount() {
        return reciters.size();
    }

    @Override
    public synchronized ReciterViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.reciter_item, parent, false);

        return new ReciterViewHolder(v);
    }

    /**
     * Does nothing while a selection is already under way. The shown position is mapped to the
     * reciter's index in the full list and saved, e.g. shown row 0 of a filtered list that holds
     * full-list reciter 12 saves 12.
     */
    final void selectReciter(final int pos) {
        if (clickLocked)
            return;
        clickLocked = true;
        // Map the position in the shown list to the index in the full list
        Reciter reciter = reciters.get(pos);
        final int previous = AppPreferences.getLastReciter();
        final int next = ApplicationMain.getReciters().indexOf(reciter);
        AppPreferences.setLastReciter(next);

        // Redraws the new highlight and the previous one, so the old row loses its color.
        notifyItemChanged(next);
        notifyItemChanged(selectedIndex);
        selectedIndex = next;

        // Posting with a 220 ms delay on the main looper lets the redrawn rows appear before
        // finish() closes the activity.
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent();
                // restart is true only when the chosen reciter differs from the one saved before
                // this call.
                if (previous != next) {
                    intent.putExtra("restart", true);
                } else {
                    intent.putExtra("restart", false);
                }
                intent.putExtra("cancelAllDownloads", cancelAllDownloads);

                activity.setResult(Activity.RESULT_OK, intent);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Failures while hiding the keyboard are ignored, so finish() still runs.
                        try {
                            PlayerUtils.hideKeyboard(activity);
                        } catch (Exception ignored) {
                        }
                    }
                });
                activity.finish();
            }
        }, 220);

    }

    /**
     * Underlines the leading language word and makes it 10% larger when the name starts with one
     * of the listed words; only the first matching word is styled and other names come back plain.
     * For a name starting with "English", characters 0 to 7 get both spans.
     */
    private SpannableString formatReciterName(String reciterName) {
        SpannableString spanString = new SpannableString(reciterName);
        if (reciterName.startsWith("Urdu")) {
            spanString.setSpan(new UnderlineSpan(), 0, "Urdu".length(), 0);
            spanString.setSpan(new RelativeSizeSpan(1.1f), 0, "Urdu".length(), 0);

        } else if (reciterName.startsWith("Türk")) {
            spanString.setSpan(new UnderlineSpan(), 0, "Türk".length(), 0);
            spanString.setSpan(new RelativeSizeSpan(1.1f), 0, "Türk".length(), 0);


        } else if (reciterName.startsWith("русский")) {
            spanString.setSpan(new UnderlineSpan(), 0, "русский".length(), 0);
            spanString.setSpan(new RelativeSizeSpan(1.1f), 0, "русский".length(), 0);


        } else if (reciterName.startsWith("Française")) {
            spanString.setSpan(new UnderlineSpan(), 0, "Française".length(), 0);
            spanString.setSpan(new RelativeSizeSpan(1.1f), 0, "Française".length(), 0);


        } else if (reciterName.startsWith("Española")) {
            spanString.setSpan(new UnderlineSpan(), 0, "Española".length(), 0);
            spanString.setSpan(new RelativeSizeSpan(1.1f), 0, "Española".length(), 0);


        } else if (reciterName.startsWith("English")) {
            spanString.setSpan(new UnderlineSpan(), 0, "English".length(), 0);
            spanString.setSpan(new RelativeSizeSpan(1.1f), 0, "English".length(), 0);

        } else if (reciterName.startsWith("Deutsche")) {
            spanString.setSpan(new UnderlineSpan(), 0, "Deutsche".length(), 0);
            spanString.setSpan(new RelativeSizeSpan(1.1f), 0, "Deutsche".length(), 0);

        } else if (reciterName.startsWith("Bosanski")) {
            spanString.setSpan(new UnderlineSpan(), 0, "Bosanski".length(), 0);
            spanString.setSpan(new RelativeSizeSpan(1.1f), 0, "Bosanski".length(), 0);

        }

        return spanString;
    }


    @Override
    public synchronized void onBindViewHolder(ReciterViewHolder reciterViewHolder, int position) {
        Reciter reciter = reciters.get(position);
        String filteredName = reciter.getName();
        SpannableString spanString = formatReciterName(filteredName);

        if (filterText == null || filterText.length() == 0) {
            // Numbers are one-based shown positions, e.g. position 0 shows "1"; during a search
            // the number is left empty.
            reciterViewHolder.numberView.setText(numberFormat.format(position + 1));
            reciterViewHolder.nameView.setText(spanString);
        } else {
            reciterViewHolder.numberView.setText("");
            reciterViewHolder.nameView.setText(spanString);
        }

        if (position == selectedIndex) {
            // The row background must be a GradientDrawable, otherwise the cast throws. mutate()
            // keeps each row's color from the state all rows share.
            int lineColor = AppPreferences.getLineColor();
            ((GradientDrawable) reciterViewHolder.parentView.getBackground().mutate()).setColor(
                    ColorThemes.themes.get(lineColor).color);

        } else {
            ((GradientDrawable) reciterViewHolder.parentView.getBackground().mutate()).setColor(TRANSPARENT_COLOR);
        }

        // Each bind makes a listener holding the shown position this row was bound at.
        reciterViewHolder.parentView.setOnClickListener(new ReciterClickListener(this, position));
    }

    class ReciterClickListener implements android.view.View.OnClickListener {
        private final ReciterAdapter adapter;
        private final int position;

        ReciterClickListener(ReciterAdapter reciterAdapter, int pos) {
            adapter = reciterAdapter;
            position = pos;
        }

        @Override
        public void onClick(View view) {
            // While DownloadService.downloadAll is set, switching needs confirming; the message
            // names the saved reciter, found by its full-list index.
            if (DownloadService.downloadAll) {
                StatusDialog dialog = new StatusDialog(adapter.activity, StatusDialog.TYPE_WARNING);
                dialog.setTitleText(adapter.activity.getString(R.string.downloads_in_progress));
                Reciter currentReciter = ApplicationMain.getReciters().get(AppPreferences.getLastReciter());
                String reciterName = currentReciter.getName();
                String downloadsInProgress = adapter.activity.getString(R.string.downloads_in_progress_msg, reciterName);
                dialog.setContentText(downloadsInProgress);
                dialog.setConfirmText(adapter.activity.getString(R.string.cancel_yes));
                dialog.setCancelText(adapter.activity.getString(R.string.cancel_no));
                // Closing the dialog by any way but confirm leaves the selection unchanged.
                dialog.setCancelable(true);
                dialog.setCanceledOnTouchOutside(true);
                dialog.setCancelListener(new StatusDialog.DialogButtonListener() {
                    @Override
                    public void onButtonClick(StatusDialog dialog) {
                        dialog.dismiss();
                    }
                });
                dialog.setConfirmListener(new DownloadsInProgressListener(this));
                dialog.show();
            } else {
                adapter.selectReciter(position);
            }
        }

        class DownloadsInProgressListener implements StatusDialog.DialogButtonListener{
            final ReciterClickListener owner;


            DownloadsInProgressListener(ReciterClickListener reciterClickListener) {
                owner = reciterClickListener;
            }

            /**
             * Sets cancelAllDownloads before selecting, so the result intent built after the delay
             * carries true.
             */
            @Override
            public void onButtonClick(StatusDialog dialog) {
                owner.adapter.cancelAllDownloads = true;
                dialog.dismiss();
                owner.adapter.selectReciter(owner.position);
            }
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Each position gets its own view type, so holders are never reused across positions.
     */
    @Override
    public int getItemViewType(int position) {
        return (position+1);
    }
}
