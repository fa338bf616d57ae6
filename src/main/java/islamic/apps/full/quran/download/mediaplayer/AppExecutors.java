/*
 * Provides one process-wide set of executors: a single background thread for disk work, a pool of
 * three threads for network work, and a main-thread executor that posts to the main looper. The
 * instance is created lazily on first use, and the static executeOn helpers route each runnable
 * through it. Work queued on the disk executor runs one task at a time in submission order.
 */
package islamic.apps.full.quran.download.mediaplayer;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class AppExecutors {

    private final Executor diskExecutor, mainExecutor, networkExecutor;

    /**
     * Volatile so that a thread that sees the field as non-null also sees the executors the
     * constructor assigned.
     */
    private static volatile AppExecutors instance;

    /**
     * Double-checked locking: only the first caller takes the lock and builds the instance, and
     * later calls return without synchronizing.
     */
    public static AppExecutors getInstance() {
        if (instance == null) {
            synchronized (AppExecutors.class) {
                if (instance == null) {
                    instance = new AppExecutors();
                }
            }
        }
        return instance;
    }

    public Executor getDiskExecutor() {
        return diskExecutor;
    }

    public Executor getMainExecutor() {
        return mainExecutor;
    }

    public Executor getNetworkExecutor() {
        return networkExecutor;
    }

    public static void executeOnDisk(Runnable runnable) {
        getInstance().getDiskExecutor().execute(runnable);
    }

    public static void executeOnMain(Runnable runnable) {
        getInstance().getMainExecutor().execute(runnable);
    }

    public static void executeOnNetwork(Runnable runnable) {
        getInstance().getNetworkExecutor().execute(runnable);
    }

    private AppExecutors(Executor diskExecutor, Executor networkExecutor, Executor mainExecutor, Executor imagesExecutor) {
        this.diskExecutor = diskExecutor;
        this.networkExecutor = networkExecutor;
        this.mainExecutor = mainExecutor;
    }

    /**
     * The arguments follow the other constructor's order of disk, network, main, and then a fourth
     * executor.
     */
    private AppExecutors() {
        this(Executors.newSingleThreadExecutor(),
                Executors.newFixedThreadPool(3),
                new MainThreadExecutor(), new CallerThreadExecutor());
    }

    private static class MainThreadExecutor implements Executor {

        /**
         * Posts to the main looper, so commands run on the UI thread after any messages already
         * queued there.
         */
        private Handler handler = new Handler(Looper.getMainLooper());

        @Override
        public void execute(Runnable command) {
            handler.post(command);
        }
    }

    /**
     * Bound to the looper of whichever thread first creates the singleton, or to the main looper
     * when that thread has none.
     */
    private static class CallerThreadExecutor implements Executor {

        private Handler handler = new Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());

        @Override
        public void execute(Runnable command) {
            handler.post(command);
        }
    }
}
