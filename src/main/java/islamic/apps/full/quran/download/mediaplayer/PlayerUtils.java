/*
 * Static helpers shared by the media player: surah number padding, time and size formatting,
 * resolving the storage root, and loading reciter lists. Downloads live under getMediaDirectory,
 * in a folder named by the numeric reciter id, as files named by the three-digit surah number. The
 * JSON lists are copied from assets into that root on first use and parsed from there, so an
 * edited copy in storage takes precedence. The remaining helpers check the network, look for the
 * running ForegroundService, count or delete downloads, and hide the keyboard.
 */
package islamic.apps.full.quran.download.mediaplayer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import islamic.apps.full.quran.download.ApplicationMain;
import islamic.apps.full.quran.download.model.Reciter;
import islamic.apps.full.quran.download.model.ReciterCollection;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.util.Locale;

public class PlayerUtils {
    /**
     * "7" becomes "007" and "42" becomes "042". Strings of any other length, including "114" and
     * "", come back unchanged.
     */
    public static String padToThreeDigits(String surahNumber) {
        //if surahNumber is only 1 digit
        if (surahNumber.length() == 1) {
            return "00" + surahNumber;
        } else if (surahNumber.length() == 2) {
            return "0" + surahNumber;
        } else {
            return surahNumber;
        }
    }

    @SuppressLint("DefaultLocale")
    public static String formatDuration(long totalDuration) {
        long seconds = (totalDuration / 1000);
        long minutes = (seconds / 60);
        long hours = (minutes / 60);

        seconds %= 60;
        minutes %= 60;

        if (hours != 0) {
            return String.format("%2d:%02d:%02d", hours, minutes, seconds);
        } else {
            return String.format("%02d:%02d", minutes, seconds);
        }
    }

    /**
     * A null context falls back to the application context. When storage is mounted, the first
     * external files directory is used if it exists, and the internal files directory otherwise.
     */
    public static String getMediaDirectory(Context context) {
        if (context == null) {
            context = ApplicationMain.appContext;
        }
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            File[] dirs = ContextCompat.getExternalFilesDirs(context.getApplicationContext(), null);
            File dir = dirs[0];
            if (dir != null) {
                return dir.getAbsolutePath();
            }
            else return context.getApplicationContext().getFilesDir().getAbsolutePath();
        }
        return context.getApplicationContext().getFilesDir().getAbsolutePath();
    }

    /**
     * Copies the bundled asset into storage only when no copy exists, then parses that copy. A
     * failed copy is only printed, and any read or parse error returns null.
     */
    public static ReciterCollection loadTranslations(Context context) {

        File jsonFile = new File(getMediaDirectory(context) + "/translated.json");

        //copy over default json to storage if does not exist
        if (!fileExistsInStorage(context, "/translated.json")) {
            try {
                InputStream inputStream = context.getAssets().open("translated.json");
                OutputStream outputStream = new FileOutputStream(jsonFile);
                copyStream(inputStream, outputStream);
                inputStream.close();
                outputStream.flush();
                outputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Try-with-resources closes the reader on both success and failure.
        try (FileReader reader = new FileReader(jsonFile)) {
            GsonBuilder gsonBuilder = new GsonBuilder();
            gsonBuilder.registerTypeAdapter(ReciterCollection.class, new ReciterListDeserializer());
            Gson gson = gsonBuilder.create();
            return gson.fromJson(reader, ReciterCollection.class);

        } catch (Exception e) {
            return null;

        }
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Binary megabytes with two decimals: 1572864 and 10485760 give "1.50mb/10.00mb".
     * Locale.ENGLISH keeps the dot as the decimal separator.
     */
    public static String formatSizeRatio(long downloaded, long total) {
        return formatMegabytes(downloaded) + "/" + formatMegabytes(total);
    }

    private static String formatMegabytes(long bytes) {
        return String.format(Locale.ENGLISH, "%.2fmb", bytes / (1024d * 1024d));
    }

    /**
     * The path is <media dir>/<reciter>/<padded surah>.mp3 and the reciter folder is not padded,
     * e.g. reciter 2, surah "5" -> ".../2/005.mp3".
     */
    public static boolean isTrackDownloaded(Context context, int reciterId, String surahNumber) {
        String reciterFolder = reciterId + "";

        String path = PlayerUtils.getMediaDirectory(context);
        path = path + "/" + reciterFolder + "/" + PlayerUtils.padToThreeDigits(surahNumber) + ".mp3";

        File surahFile = new File(path);
        return surahFile.exists();
    }

    /**
     * Scans the running services for one whose class name matches ForegroundService.
     */
    public static boolean isServiceRunning(Activity activity) {
        ActivityManager manager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager != null) {
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (ForegroundService.class.getName().equals(service.service.getClassName())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Deletes the folders named 0 through 113 under the media root, whether or not they exist.
     */
    public static void clearDownloads(Context context) {
        String rootDirectory = getMediaDirectory(context) + "/";
        for (int i = 0; i < 114; i++) {
            String dirName = rootDirectory + i;
            File dir = new File(dirName);
            deleteRecursively(dir);
        }
    }

    /**
     * Follows the same copy-then-parse steps as loadTranslations, on its own file, and also
     * returns null on failure.
     */
    public static ReciterCollection loadReciters(Context context) {
        File jsonFile = new File(getMediaDirectory(context) + "/reciter_main.json");

        //copy over default json to storage if does not exist
        if (!fileExistsInStorage(context, "/reciter_main.json")) {
            try {
                InputStream inputStream = context.getAssets().open("reciter_main.json");
                OutputStream outputStream = new FileOutputStream(jsonFile);
                copyStream(inputStream, outputStream);
                inputStream.close();
                outputStream.flush();
                outputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        try (FileReader reader = new FileReader(jsonFile)) {
            GsonBuilder gsonBuilder = new GsonBuilder();
            gsonBuilder.registerTypeAdapter(ReciterCollection.class, new ReciterListDeserializer());
            Gson gson = gsonBuilder.create();
            return gson.fromJson(reader, ReciterCollection.class);

        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Deletes depth-first so that each directory is empty by the time it is deleted. Any exception
     * ends the walk quietly.
     */
    private static void deleteRecursively(File path) {
        try {
            if ((path != null) && (path.exists())) {
                File[] files = path.listFiles();
                for (File file : files) {
                    if (file.isDirectory()) {
                        deleteRecursively(file);
                        file.delete();
                    } else {
                        file.delete();
                    }
                }
                path.delete();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Counts only names ending in ".mp3"; a missing reciter folder gives 0.
     */
    public static int countDownloadedTracks(Context context, int reciterId) {
        String rootDirectory = getMediaDirectory(context) + "/";

        int trackCount = 0;
        String dirName = rootDirectory + reciterId;
        File dir = new File(dirName);
        String[] trackList = dir.list();
        if (trackList != null) {
            for (String track : trackList) {
                if (track.endsWith(".mp3")) {
                    trackCount++;
                }
            }
        }

        return trackCount;
    }

    /**
     * fileName must begin with "/", because it is appended straight to the root, as in
     * "/reciter_main.json".
     */
    private static boolean fileExistsInStorage(Context context, String fileName) {
        String path = getMediaDirectory(context) + fileName;
        File file = new File(path);
        return file.exists();
    }

    /**
     * Copies in 1 KB chunks until end of stream and closes neither stream, so callers close both.
     */
    private static void copyStream(InputStream is, OutputStream os) throws IOException {
        byte[] buf = new byte[1024];
        int length;
        while ((length = is.read(buf)) != -1) {
            os.write(buf, 0, length);
        }
    }

    /**
     * With nothing focused, a new View stands in so there is a view to take a window token from.
     */
    public static void hideKeyboard(Activity activity) {
        InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View v = activity.getCurrentFocus();
        if (v == null)
            v = new View(activity);
        inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    /**
     * Expects an object with a "reciters" array whose items carry "id", "name", "Server" and
     * "count". Only items whose count parses to 114 are kept, and a non-numeric count is printed
     * and skipped. A missing field throws out of deserialize, and the loaders turn that into null.
     */
    private static class ReciterListDeserializer implements JsonDeserializer<ReciterCollection> {

        @Override
        public ReciterCollection deserialize(JsonElement element, Type type, JsonDeserializationContext context) {
            ReciterCollection reciterCollection = new ReciterCollection();
            JsonArray recitersJson = ((JsonObject) element).get("reciters").getAsJsonArray();
            for (JsonElement jsonElement : recitersJson) {
                String id = jsonElement.getAsJsonObject().get("id").getAsString();
                String name = jsonElement.getAsJsonObject().get("name").getAsString();
                String server = jsonElement.getAsJsonObject().get("Server").getAsString();
                String count = jsonElement.getAsJsonObject().get("count").getAsString();

                try {
                    if (Integer.parseInt(count) == 114) {
                        Reciter reciter = new Reciter(id);
                        reciter.setName(name);
                        reciter.setServer(server);
                        reciter.setCount(count);

                        // Drops duplicates using Reciter's equals, so each item costs a linear
                        // scan of the list.
                        if (!reciterCollection.getReciters().contains(reciter))
                            reciterCollection.getReciters().add(reciter);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return reciterCollection;
        }
    }
}
