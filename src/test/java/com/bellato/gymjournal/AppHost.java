package com.bellato.gymjournal;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import com.bellato.gymjournal.activities.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Callable;

/**
 * What Android does for the app under Robolectric, its host here: runs WorkoutTimerService for the
 * screens that bind to it, starts the launcher activity, and lets the main thread catch up with
 * the app's background work.
 */
public final class AppHost {

    private AppHost() {
    }

    public static WorkoutTimerService startTimerService() {
        Application application = RuntimeEnvironment.getApplication();
        WorkoutTimerService service = Robolectric.setupService(WorkoutTimerService.class);
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName(application, WorkoutTimerService.class), service.onBind(null));
        return service;
    }

    public static ActivityController<MainActivity> launch() {
        startTimerService();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        return controller;
    }

    /**
     * Runs the main looper until the app's background tasks have had time to post their results.
     */
    public static void settle() {
        for (int i = 0; i < 20; i++) {
            idle();
            sleep(15);
        }
        idle();
    }

    /**
     * Runs the main looper until the condition holds, or fails after five seconds.
     */
    public static void waitUntil(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 5000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("condition not met in time");
            }
            idle();
            sleep(10);
        }
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
