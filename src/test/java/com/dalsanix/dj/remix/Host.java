package com.dalsanix.dj.remix;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Method;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the Android system's part for the app under Robolectric: media that the shadow player
 * can prepare, a real AudioService behind bindService, and started services run as the system
 * would run them.
 */
final class Host {
    static final int TRACK_MS = 3000;

    final Application app = RuntimeEnvironment.getApplication();
    final ServiceController<AudioService> audio;

    Host() {
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(TRACK_MS, 50));
        audio = Robolectric.buildService(AudioService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), audio.get().onBind(new Intent()));
    }

    AudioService service() {
        return audio.get();
    }

    /** Runs every started service's intent, as the system would, until none is left. */
    void deliver() {
        idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idle()) {
            run(intent);
        }
    }

    void run(Intent intent) {
        String name = intent.getComponent().getClassName();
        if (name.equals(AudioService.class.getName())) {
            audio.get().onStartCommand(intent, 0, 1);
            return;
        }
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(name);
            ServiceController<? extends Service> controller = Robolectric.buildService(type, intent).create();
            Service service = controller.get();
            if (service instanceof IntentService) {
                handle((IntentService) service, intent);
            } else {
                service.onStartCommand(intent, 0, 1);
            }
            controller.destroy();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs one intent on an IntentService as its worker would, without idling the main looper. */
    static void handle(IntentService service, Intent intent) throws ReflectiveOperationException {
        Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(service, intent);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets time pass on the main looper, e.g. for the player. */
    static void advance(long ms) {
        ShadowLooper.idleMainLooper(ms, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    /** Waits for background work (AsyncTasks) to post back, up to a few seconds. */
    static void await(java.util.function.BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        idle();
    }

    static <T extends Activity> T launch(Class<T> screen) {
        return Robolectric.buildActivity(screen).setup().get();
    }
}
