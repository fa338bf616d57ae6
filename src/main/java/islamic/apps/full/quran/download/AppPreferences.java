package islamic.apps.full.quran.download;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's saved choices. The constructor opens the shared preferences that the static
 * accessors read and write; ApplicationMain creates it at start.
 */
public class AppPreferences {

    private static SharedPreferences preferences;

    public AppPreferences(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences("app_preferences", Context.MODE_PRIVATE);
    }

    /**
     * An index into ApplicationMain.getReciters().
     */
    public static int getLastReciter() {
        return preferences.getInt("last_reciter", 0);
    }

    public static void setLastReciter(int reciter) {
        preferences.edit().putInt("last_reciter", reciter).apply();
    }

    public static String getLastSurahNumber() {
        return preferences.getString("last_surah_number", "1");
    }

    public static void setLastSurahNumber(String number) {
        preferences.edit().putString("last_surah_number", number).apply();
    }

    /**
     * Empty until a surah was chosen; PlayerController then shows the first surah's name.
     */
    public static String getLastSurahName() {
        return preferences.getString("last_surah_name", "");
    }

    public static void setLastSurahName(String name) {
        preferences.edit().putString("last_surah_name", name).apply();
    }

    public static String getLastSurahNameEndTime() {
        return preferences.getString("last_surah_end_time", "");
    }

    public static void setLastSurahNameEndTime(String endTime) {
        preferences.edit().putString("last_surah_end_time", endTime).apply();
    }

    /**
     * False until the play button was first pressed.
     */
    public static boolean isExtracted() {
        return preferences.getBoolean("extracted", false);
    }

    public static void markExtracted() {
        preferences.edit().putBoolean("extracted", true).apply();
    }

    public static boolean isOnRepeat() {
        return preferences.getBoolean("repeat", false);
    }

    public static void setOnRepeat(boolean repeat) {
        preferences.edit().putBoolean("repeat", repeat).apply();
    }

    public static boolean isOnShuffle() {
        return preferences.getBoolean("shuffle", false);
    }

    public static void setOnShuffle(boolean shuffle) {
        preferences.edit().putBoolean("shuffle", shuffle).apply();
    }

    /**
     * An index into ColorThemes.themes.
     */
    public static int getLineColor() {
        return preferences.getInt("line_color", 0);
    }
}
