package com.bellato.gymjournal;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import com.bellato.gymjournal.activities.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * What Android does for the app under Robolectric, its host here: runs WorkoutTimerService for the
 * screens that bind to it, starts the launcher activity, and lets the main thread catch up with
 * the app's background work.
 */
public final class AppHost {

    private AppHost() {
    }

    // the running timer service, once launch has started it
    public static WorkoutTimerService timerService;

    public static WorkoutTimerService startTimerService() {
        Application application = RuntimeEnvironment.getApplication();
        timerService = Robolectric.setupService(WorkoutTimerService.class);
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName(application, WorkoutTimerService.class), timerService.onBind(null));
        return timerService;
    }

    /**
     * Starts MainActivity and waits until today's workout is linked with the timer service.
     */
    public static ActivityController<MainActivity> launch() throws Exception {
        final WorkoutTimerService.TimerServiceBinder timer =
                (WorkoutTimerService.TimerServiceBinder) startTimerService().onBind(null);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        waitUntil(timer::isLinkedWithWorkout);
        settle();
        return controller;
    }

    /**
     * Runs the main looper until the app's background tasks have had time to post their results.
     */
    public static void settle() {
        for (int i = 0; i < 30; i++) {
            idle();
            sleep(10);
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

    /**
     * Runs what the main looper has due in the next 20 ms of the app's clock.
     */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
