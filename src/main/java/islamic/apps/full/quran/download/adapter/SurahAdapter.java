/*
 * RecyclerView adapter for the surah list, with a name filter and a number-based fast-scroll
 * label. Each bound row shows the surah's names and reference and highlights the selected surah
 * with the theme color. It also shows either a download progress ring or a download/delete icon
 * for the last-used reciter. Row clicks select a surah and hand it to the player on the disk
 * executor, while download-button clicks go to DownloadClickListener. EventBus download progress
 * and completion events redraw the affected row, so unregister() must balance the constructor's
 * registration.
 */
package islamic.apps.full.quran.download.adapter;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.futuremind.recyclerviewfastscroll.SectionTitleProvider;
import com.github.lzyzsd.circleprogress.DonutProgress;

import islamic.apps.full.mp3.quran.offline.quran.reading.R;
import islamic.apps.full.quran.download.AppPreferences;
import islamic.apps.full.quran.download.ApplicationMain;
import islamic.apps.full.quran.download.ColorThemes;
import islamic.apps.full.quran.download.QuranActivity;
import islamic.apps.full.quran.download.model.Sura;
import islamic.apps.full.quran.download.loader.SuraLoader;
import islamic.apps.full.quran.download.mediaplayer.AppExecutors;
import islamic.apps.full.quran.download.mediaplayer.DownloadService;
import islamic.apps.full.quran.download.mediaplayer.IntRange;
import islamic.apps.full.quran.download.mediaplayer.IntTriple;
import islamic.apps.full.quran.download.mediaplayer.LoadingStateEvent;
import islamic.apps.full.quran.download.mediaplayer.PlayerUtils;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SurahAdapter extends RecyclerView.Adapter<SurahAdapter.SurahViewHolder>
        implements SectionTitleProvider, Filterable {

    /**
     * Static, so every instance shares it: the list shown now, replaced by each filter result.
     */
    public static List<Sura> surahs;
    private static final int unselectedColor;
    /**
     * Static full list that the filter searches; only the constructor and setSurahs set it.
     */
    public static List<Sura> filteredSurahs;
    final QuranActivity activity;
    /**
     * Surah number as a string, e.g. "2", compared with the string that onBindViewHolder builds.
     */
    public String selectedSurah;
    private NumberFormat numberFormat = NumberFormat.getInstance();

    /**
     * Registration happens here; pair it with unregister() or the bus keeps holding the adapter
     * and its activity.
     */
    public SurahAdapter(QuranActivity activity, List<Sura> surahs) {
        super();
        EventBus.getDefault().register(this);
        this.activity = activity;
        SurahAdapter.surahs = surahs;
        filteredSurahs = surahs;
        selectedSurah = AppPreferences.getLastSurahNumber();
    }

    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                // A null or empty query yields the full list. Otherwise names are matched against
                // filteredSurahs rather than the shown list, so a new query never searches only
                // the previous results.
                if (constraint != null && constraint.length() != 0) {
                    ArrayList<Sura> filteredResult = new ArrayList<>();
                    for (Sura sura : filteredSurahs) {
                        String suraName = sura.getName();
                        String query = constraint.toString();
                        // Match names ignoring case, apostrophes and hyphens
                        String modifiedSuraName =
                                suraName.toLowerCase().replace("'", "").replace("-", "");
                        String modifiedQuery =
                                query.toLowerCase().replace("'", "").replace("-", "");
                        // Example: the name "Al-Fatiha" becomes "alfatiha" and the query "Al-Fat"
                        // becomes "alfat", which it contains. Spaces are not stripped, so "al fat"
                        // finds nothing.
                        if (modifiedSuraName.contains(modifiedQuery)) {
                            filteredResult.add(sura);
                        }
                    }
                    results.values = filteredResult;
                    results.count = filteredResult.size();
                } else {
                    results.values = filteredSurahs;
                    results.count = filteredSurahs.size();
                }
                return results;
            }

            protected void publishResults(CharSequence constraint, FilterResults resultList) {
                // An empty result shows the activity's no-result view; any other count hides it.
                if (resultList.count == 0) {
                    activity.noResultView.setVisibility(View.VISIBLE);
                } else {
                    activity.noResultView.setVisibility(View.GONE);
                }
                // The result replaces the shown list, and the full redraw rebinds every row at its
                // new position.
                surahs = (ArrayList<Sura>) resultList.values;
                notifyDataSetChanged();
            }
        };
    }

    public int getItemCount() {
        // Zero while no list has been set.
        return surahs == null ? 0 : surahs.size();
    }

    /**
     * Redraws the row at intRange.end only when intRange.start equals the current reciter, since
     * rows show only that reciter's state.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDownloadComplete(IntRange intRange) {
        if (AppPreferences.getLastReciter() == intRange.start) {
            notifyItemChanged(intRange.end);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDownloadProgress(IntTriple intTriple) {
        // Same rule for progress: intTriple.first is matched to the reciter and intTriple.second
        // is the row to redraw, which re-reads the progress when bound.
        if (AppPreferences.getLastReciter() == intTriple.first) {
            notifyItemChanged(intTriple.second);
        }
    }

    @Override
    public String getSectionTitle(int position) {
        // One-based row number in the device's number format: position 0 gives "1".
        return numberFormat.format(position + 1);
    }

    public synchronized SurahViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view =
                inflater.inflate(R.layout.quran_group_item_card, parent, false);
        return new SurahViewHolder(view);
    }

    /**
     * Resets both the shown list and the full list, so any filter in effect is dropped.
     */
    public void setSurahs(List<Sura> surahs) {
        SurahAdapter.surahs = surahs;
        filteredSurahs = surahs;
        this.notifyDataSetChanged();
    }

    public synchronized void onBindViewHolder(SurahViewHolder holder, int position) {
        Sura surahsItem = surahs.get(position);
        // Surah numbers are one-based strings: "2" gives suraIndex 1, and surahNumber below turns
        // it back into "2".
        int suraIndex = Integer.parseInt(surahsItem.getNumber()) - 1;
        holder.surahName.setText(surahsItem.getName());
        if (holder.surahNameArabic != null) {
            // The Arabic name comes from SuraLoader's list by surah index, not from this row's
            // list, so it stays correct when the list is filtered.
            holder.surahNameArabic.setText(SuraLoader.getSuras().get(suraIndex).getName());
        }
        holder.referenceText.setText(surahsItem.getReference().trim());
        String surahNumber = String.valueOf(suraIndex + 1);
        // Both branches set the background, so a re-bound holder never keeps an old highlight.
        if (selectedSurah.equals(surahNumber)) {
            holder.layout.setBackgroundColor(
                    ColorThemes.themes.get(AppPreferences.getLineColor()).color);
        } else {
            holder.layout.setBackgroundColor(unselectedColor);
        }
        int reciterNumber = AppPreferences.getLastReciter();

        // During a download the icon is hidden and the ring shows DownloadService's progress.
        // Otherwise the icon shows delete if the file exists and download if it does not.
        if (DownloadService.isDownloading(reciterNumber, surahNumber)) {
            holder.playButton.setVisibility(View.GONE);
            holder.progressBar.setVisibility(View.VISIBLE);
            holder.progressBar.setProgress(
                    DownloadService.getDownloadProgress(reciterNumber, surahNumber));
        } else {
            holder.playButton.setVisibility(View.VISIBLE);
            holder.progressBar.setVisibility(View.GONE);
            Drawable drawable = ContextCompat.getDrawable(activity,
                    PlayerUtils.isTrackDownloaded(activity, reciterNumber, surahNumber)
                            ? R.drawable.ic_delete_black_24dp
                            : R.drawable.ic_file_download_black_24dp);
            holder.playButton.setImageDrawable(drawable);
        }

        // A new listener is attached on each bind so it carries this row's position and surah.
        holder.downloadLayout.setOnClickListener(
                new DownloadClickListener(this, surahNumber, position, suraIndex));


        // The background must be a GradientDrawable, or the cast throws. Its color is chosen by
        // sura number, not by row; mutate() keeps it from the state all badges share.
        GradientDrawable drawable = (GradientDrawable) holder.referenceText.getBackground().mutate();
        drawable.setColor(ApplicationMain.surahColors.get(suraIndex));

        holder.layout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    // A missing or empty list is reloaded from SuraLoader before the lookup.
                    if (surahs == null || surahs.isEmpty()) {
                        SuraLoader suraLoader = new SuraLoader(activity);
                        surahs = suraLoader.load();
                    }
                    // Reads the holder's position at click time, while surahNumber is the value
                    // captured at bind.
                    final Sura sura = surahs.get(holder.getAdapterPosition());
                    // The choice is saved and a loading event goes to the player controller. The
                    // whole list is then redrawn, so both the old and the new highlight change.
                    AppPreferences.setLastSurahNumber(surahNumber);
                    selectedSurah = surahNumber;
                    AppPreferences.setLastSurahName(sura.getName());
                    activity.playerController.onLoadingEvent(new LoadingStateEvent(true));
                    activity.surahAdapter.notifyDataSetChanged();
                    // switchSurah runs on the disk executor, off the main thread. It uses the
                    // surahNumber and sura captured here.
                    AppExecutors.getInstance()
                            .getDiskExecutor()
                            .execute(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            activity.playerController.switchSurah(surahNumber, sura.getName());
                                        }
                                    });
                } catch (Exception ignored) {
                }
            }
        });
    }

    /**
     * After this, progress and completion events no longer redraw rows.
     */
    public void unregister() {
        EventBus.getDefault().unregister(this);
    }

    public void release() {}

    /**
     * Item ids equal positions.
     */
    public long getItemId(int position) {
        return position;
    }

    /**
     * Each position gets its own view type, so RecyclerView reuses a holder only for the same
     * position.
     */
    @Override
    public int getItemViewType(int position) {
        return position + 1;
    }

    static {
        Color.parseColor("#59DEB651");
        // Background for every row that is not the selected surah.
        unselectedColor = Color.parseColor("#00000000");

        Arrays.asList(
                52520, 6819940, 3906440, 4051200, 2973360, 3152660, 3787680, 1383720,
                2665460, 1853640, 2063100, 1848740, 901320, 985760, 765320, 1954140,
                1587480, 1563700, 981820, 1292120, 1259700, 1304300, 1133900, 1382900,
                937380, 1495300, 1275100, 1481640, 1026440, 867460, 1009500, 447920,
                1439040, 933420, 918100, 786960, 1122500, 883680, 1411040, 1436380, 872180,
                939680, 1045540, 459780, 551380, 650700, 617820, 600380, 379160, 470160,
                435820, 371480, 408200, 390860, 546260, 546540, 639600, 533700, 493660,
                385520, 242620, 182760, 197380, 257020, 292180, 268920, 345320, 374140,
                319800, 258320, 236680, 277460, 208400, 269600, 198600, 270800, 253960,
                229340, 228120, 164940, 118900, 96820, 228680, 129000, 139680, 79740, 76900,
                105120, 171780, 90380, 63680, 90220, 51600, 30960, 44160, 79440, 41900,
                109440, 46260, 60560, 46800, 39780, 19140, 39380, 33680, 28540, 35160,
                17940, 30340, 24420, 29280, 16520, 25260, 36180);
    }

    /**
     * Holds one row's views. surahNameArabic is null when the inflated layout has no such view,
     * and onBindViewHolder checks for that.
     */
    class SurahViewHolder extends RecyclerView.ViewHolder {
        final TextView surahName;
        final DonutProgress progressBar;
        final TextView surahNameArabic;
        final TextView referenceText;
        final View layout;
        final View downloadLayout;
        final ImageView playButton;

        SurahViewHolder(View view) {
            super(view);
            downloadLayout = view.findViewById(R.id.download_layout);
            progressBar = view.findViewById(R.id.progressBar);
            surahName = view.findViewById(R.id.surah_name);
            surahNameArabic = view.findViewById(R.id.surah_name_arabic);
            referenceText = view.findViewById(R.id.txtReference);
            layout = view.findViewById(R.id.eelativeLayout);
            playButton = view.findViewById(R.id.playButton);
        }
    }


}
