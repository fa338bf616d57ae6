package islamic.apps.full.quran.download;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import islamic.apps.full.quran.download.mediaplayer.PlayerUtils;

import org.greenrobot.eventbus.EventBus;

/**
 * Does the Android host's part that Robolectric leaves out, and no more: each intent that
 * startService / stopService / stopSelf records goes to the one live instance of that service
 * (created on its first start, onStartCommand for each start, destroyed on stop); the
 * ActivityManager reports the live services; and the media player (the device's decoder) knows
 * every data source as a track of {@link #TRACK_MS}.
 */
public final class Host {

    public static final int TRACK_MS = 60_000;

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> live = new LinkedHashMap<>();

    /**
     * A fresh process: no sticky events, and the reciter list pointed at {@link LocalServer}
     * through the copy in the media folder, which PlayerUtils.loadReciters reads first.
     */
    public Host() throws IOException {
        EventBus.getDefault().removeAllStickyEvents();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0));
        String server = "http://127.0.0.1:" + LocalServer.port();
        try (FileWriter out = new FileWriter(new File(PlayerUtils.getMediaDirectory(app), "reciter_main.json"))) {
            out.write("{\"reciters\":["
                    + "{\"id\":\"1\",\"name\":\"First\",\"Server\":\"" + server + "/first/\",\"count\":\"114\"},"
                    + "{\"id\":\"2\",\"name\":\"Second\",\"Server\":\"" + server + "/second/\",\"count\":\"114\"}]}");
        }
    }

    /**
     * Ends the process: every live service is destroyed.
     */
    public void close() {
        for (String name : new ArrayList<>(live.keySet())) {
            destroy(name);
        }
    }

    /**
     * Runs the main looper and hands on recorded service intents until none is left.
     */
    public void pump() {
        ShadowApplication application = shadowOf(app);
        boolean busy = true;
        while (busy) {
            shadowOf(Looper.getMainLooper()).idle();
            busy = false;
            Intent intent;
            while ((intent = application.getNextStoppedService()) != null) {
                busy |= destroy(intent.getComponent().getClassName());
            }
            for (String name : new ArrayList<>(live.keySet())) {
                if (shadowOf(live.get(name).get()).isStoppedBySelf()) {
                    busy |= destroy(name);
                }
            }
            while ((intent = application.getNextStartedService()) != null) {
                start(intent);
                busy = true;
            }
        }
    }

    /**
     * Pumps until the condition holds, letting background threads run in between.
     */
    public void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        pump();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            pump();
        }
    }

    /**
     * Lets the media player's clock run on by the given time.
     */
    public void play(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms));
        pump();
    }

    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = live.get(type.getName());
        return controller == null ? null : (T) controller.get();
    }

    private void start(Intent intent) {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = live.get(name);
        if (controller == null) {
            try {
                controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            live.put(name, controller);
            report();
        }
        controller.withIntent(intent).startCommand(0, 1);
    }

    private boolean destroy(String name) {
        ServiceController<? extends Service> controller = live.remove(name);
        if (controller == null) {
            return false;
        }
        controller.destroy();
        report();
        return true;
    }

    private void report() {
        List<ActivityManager.RunningServiceInfo> running = new ArrayList<>();
        for (String name : live.keySet()) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(app, name);
            running.add(info);
        }
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(running);
    }
}
