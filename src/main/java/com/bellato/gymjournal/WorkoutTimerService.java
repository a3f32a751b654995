package com.bellato.gymjournal;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Counts the duration of the current workout in whole seconds, also while no screen is bound to
 * it, and broadcasts it locally once a second while it runs.
 */
public class WorkoutTimerService extends Service {

    // the action and extra that WorkoutFragment's TimerTickReceiver listens to
    public static final String TIMER_TICK_BROADCAST_ACTION = "timer_tick_broadcast";
    public static final String TIMER_DURATION_EXTRA_KEY = "timer_duration_extra";

    private static final long TICK_INTERVAL_MILLIS = 1000L;
    private static final int NO_LINKED_WORKOUT_ID = -1;

    private final TimerServiceBinder mBinder = new TimerServiceBinder();
    private final Handler mHandler = new Handler();

    private int mDurationInSeconds;
    private boolean mIsRunning;
    private boolean mIsWorkoutActive;
    private int mLinkedWorkoutId = NO_LINKED_WORKOUT_ID;

    private final Runnable mTickRunnable = new Runnable() {
        @Override
        public void run() {
            mDurationInSeconds++;
            Intent intent = new Intent(TIMER_TICK_BROADCAST_ACTION);
            intent.putExtra(TIMER_DURATION_EXTRA_KEY, mDurationInSeconds);
            LocalBroadcastManager.getInstance(WorkoutTimerService.this).sendBroadcast(intent);
            mHandler.postDelayed(this, TICK_INTERVAL_MILLIS);
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        mHandler.removeCallbacks(mTickRunnable);
        super.onDestroy();
    }

    public class TimerServiceBinder extends Binder {

        /**
         * Starts or resumes counting, and makes the workout active.
         */
        public void startTimer() {
            mIsWorkoutActive = true;
            if (!mIsRunning) {
                mIsRunning = true;
                mHandler.postDelayed(mTickRunnable, TICK_INTERVAL_MILLIS);
            }
        }

        /**
         * Stops counting; the duration and the active state stay.
         */
        public void pauseTimer() {
            mIsRunning = false;
            mHandler.removeCallbacks(mTickRunnable);
        }

        /**
         * Ends the workout: the next one starts from zero, unlinked.
         */
        public void stopTimer() {
            pauseTimer();
            mDurationInSeconds = 0;
            mIsWorkoutActive = false;
            mLinkedWorkoutId = NO_LINKED_WORKOUT_ID;
        }

        public boolean isRunning() {
            return mIsRunning;
        }

        public boolean isWorkoutActive() {
            return mIsWorkoutActive;
        }

        public int getWorkoutDuration() {
            return mDurationInSeconds;
        }

        public void setWorkoutDuration(int durationInSeconds) {
            mDurationInSeconds = durationInSeconds;
        }

        public void linkWithWorkout(int workoutId) {
            mLinkedWorkoutId = workoutId;
        }

        public boolean isLinkedWithWorkout() {
            return mLinkedWorkoutId != NO_LINKED_WORKOUT_ID;
        }

        public int getLinkedWorkoutId() {
            return mLinkedWorkoutId;
        }

        public void stopService() {
            stopSelf();
        }
    }
}
