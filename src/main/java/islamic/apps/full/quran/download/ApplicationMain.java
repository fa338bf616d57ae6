package islamic.apps.full.quran.download;

import android.app.Application;
import android.content.Context;

import islamic.apps.full.quran.download.mediaplayer.PlayerUtils;
import islamic.apps.full.quran.download.model.Reciter;
import islamic.apps.full.quran.download.model.ReciterCollection;

import java.util.ArrayList;
import java.util.List;

public class ApplicationMain extends Application {

    public static Context appContext;

    /**
     * The number badge colour of each surah, 114 in all.
     */
    public static final List<Integer> surahColors = new ArrayList<>(114);

    /**
     * Loaded on first use, then kept.
     */
    private static ArrayList<Reciter> reciters;

    static {
        int[] palette = {0xFF2E7D32, 0xFF1565C0, 0xFF6A1B9A, 0xFFC62828, 0xFFEF6C00, 0xFF00838F};
        for (int i = 0; i < 114; i++) {
            surahColors.add(palette[i % palette.length]);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = this;
        new AppPreferences(this);
    }

    /**
     * The reciters of reciter_main.json followed by the translation entries of translated.json.
     */
    public static synchronized ArrayList<Reciter> getReciters() {
        if (reciters == null) {
            ArrayList<Reciter> list = new ArrayList<>();
            for (ReciterCollection collection : new ReciterCollection[]{
                    PlayerUtils.loadReciters(appContext), PlayerUtils.loadTranslations(appContext)}) {
                if (collection != null) {
                    list.addAll(collection.getReciters());
                }
            }
            reciters = list;
        }
        return reciters;
    }

    public static String getReciterName(int index) {
        return getReciters().get(index).getName();
    }
}
