package com.bellato.gymjournal.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.format.DateUtils;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.bellato.gymjournal.R;
import com.bellato.gymjournal.WorkoutTimerService;
import com.bellato.gymjournal.activities.SelectExerciseActivity;
import com.bellato.gymjournal.adapters.WorkoutExercisesAdapter;
import com.bellato.gymjournal.database.DatabaseOpenHelper;
import com.bellato.gymjournal.database.GlobalData;
import com.bellato.gymjournal.database.daos.ExerciseBodyPartsDao;
import com.bellato.gymjournal.database.daos.ExerciseDao;
import com.bellato.gymjournal.database.daos.SetDao;
import com.bellato.gymjournal.database.daos.WorkoutDao;
import com.bellato.gymjournal.database.daos.WorkoutExerciseDao;
import com.bellato.gymjournal.database.entities.BodyPart;
import com.bellato.gymjournal.database.entities.Exercise;
import com.bellato.gymjournal.database.entities.Set;
import com.bellato.gymjournal.database.entities.Workout;
import com.bellato.gymjournal.database.entities.WorkoutExercise;
import com.bellato.gymjournal.events.UnitsChangedEvent;
import com.bellato.gymjournal.fragments.base.BaseDatabaseFragment;
import com.bellato.gymjournal.fragments.base.IAdFragment;
import com.bellato.gymjournal.model.WorkoutExerciseAdapterMode;
import com.bellato.gymjournal.utils.CommonUtils;
import com.bellato.gymjournal.utils.PreferenceUtil;
import com.bellato.gymjournal.utils.TypefacesHelper;

import de.greenrobot.event.EventBus;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * A Fragment used to control Workout process.
 * <p/>
 * Allows user to add new exercises to a workout, remove them,
 * add/remove sets for each exercise, and obviously, to complete workout :)
 */
public class WorkoutFragment extends BaseDatabaseFragment implements WorkoutExercisesAdapter.OnExerciseActionCallback, IAdFragment {

    // a request code for the 'Add new exercise' Activity (SelectExerciseActivity)
    private static final int SELECT_EXERCISE_ACTIVITY_REQUEST_CODE = 5190;

    private static final String TAG = WorkoutFragment.class.getSimpleName();

    // fragment tags, which are used in the FragmentManager
    private static final String STOP_WORKOUT_WARNING_FRAGMENT_TAG = "StopWorkoutWarningFragment";
    private static final String WORKOUT_HAS_UNFILLED_ITEMS_FRAGMENT_TAG = "WorkoutHasUnfilledItemsFragment";
    private static final String SPECIFY_WORKOUT_DURATION_FRAGMENT_TAG = "WorkoutDurationFragment";
    private static final String ADD_SET_FRAGMENT_TAG = "AddSetFragment";

    // individual constants of two possible workout states
    public static final int WORKOUT_STARTED_CODE = 100;
    public static final int WORKOUT_FINISHED_CODE = 101;

    // local broadcast action and key to send/receive via
    // a LocalBroadcastManager; used to inform the aware components
    // about the workout state's change
    public static final String WORKOUT_START_STOP_BROADCAST_ACTION = "workout_start_stop_action";
    public static final String WORKOUT_STARTED_STOPPED_CODE_EXTRA_KEY = "workout_start_stop_code_key";

    // name of the background thread used for database operations
    private static final String DB_THREAD_NAME = "BackgroundLooperThread";

    // a date format which is used to create
    // Activity's subtitle
    private static final String DATE_FORMAT = "EEE, d MMM";

    // threshold used to determine whether the warning dialogs
    // with hints should still be shown
    private static final int MAX_DIALOG_WITH_HINT_SHOWS = 3;

    // a Broadcast receiver, that is used to receive actions sent
    // from the Background timer service. it updates the
    // chronometer's TextView properly.
    private TimerTickReceiver mTickReceiver;

    // a binder that is used to interact
    // with the background timer service
    private WorkoutTimerService.TimerServiceBinder mServiceBinder;

    // service connection to the WorkoutTimerService
    private ServiceConnection mServiceConnection;

    // a flag indicating whether this Fragment is bound
    // to the WorkoutTimerService instance
    private boolean mIsBindToService;

    // Adapter used to represent data in the RecyclerView
    private WorkoutExercisesAdapter mAdapter;

    // current workout (Workout instance associated with this Workout process)
    private Workout mCurrentWorkout;

    // callback used by Activity to obtain workout statistics data and
    // appropriately update prev workouts and fragment (and it's current state too)
    private OnWorkoutFinishedCallback mOnWorkoutFinishedCallback;

    // View references
    private TextView mExercisesCounterTextView;
    private TextView mWorkoutStateTextView;
    private TextView mWorkoutChronometerTextView;
    private ImageButton mResumeWorkoutButton;
    private ViewGroup mEmptyView;
    private ProgressBar mLoadingProgressBar;

    // a (non-UI) thread and it's handler used to perform
    // database operations
    private Thread mBackgroundThread;
    private Handler mBackgroundHandler;

    // last used weight for each exercise added to this workout
    private Map<Exercise, Integer> mLastWeightsMap;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The database thread lives from onCreate until onDestroy quits its looper.
        startBackgroundLooperThread();

        mTickReceiver = new TimerTickReceiver();

        // In-memory workout timestamped now and not yet in the database. It is saved only when no
        // unfinished workout is resumed; otherwise it is replaced by the restored one.
        mCurrentWorkout = new Workout(System.currentTimeMillis(), 0);
        mServiceConnection = new TimerServiceConnection();
        mIsBindToService = false;

        // written on the database thread and read on the main thread
        mLastWeightsMap = new ConcurrentHashMap<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_workout, container, false);
        createUI(view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        updateAbTitles();
        ActionBar actionBar = getAppCompatActivity().getSupportActionBar();
        actionBar.setElevation(0);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Starting the service, not just binding to it, keeps it alive when the fragment unbinds
        // in onStop.
        startTimerService();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each bind leads to onServiceConnected and a new HandleServiceConnectionTask.
        bindToService();

        // register to 'timer ticks'
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(getActivity());
        IntentFilter intentFilter = new IntentFilter(WorkoutTimerService.TIMER_TICK_BROADCAST_ACTION);
        broadcastManager.registerReceiver(mTickReceiver, intentFilter);

        // Sticky registration also delivers a UnitsChangedEvent that was posted while this
        // fragment was paused.
        EventBus.getDefault().registerSticky(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with registerSticky in onResume.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        final boolean isWorkoutActive = isWorkoutActive();
        final boolean isServiceRunning = (mServiceBinder != null && mServiceBinder.isRunning());
        // The timer service is stopped only when there is no active workout and its timer isn't
        // running. Otherwise it keeps running after unbinding, because onStart started it with
        // startService.
        if (!isWorkoutActive && !isServiceRunning) {
            if (mServiceBinder != null) {
                mServiceBinder.stopService();
            }
        }
        unbindFromService();

        // Paired with the receiver registration in onResume.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mTickReceiver);
    }

    /**
     * Looper.quit discards messages still queued, so database tasks posted shortly before this may
     * never run.
     */
    @Override
    public void onDestroy() {
        // stop background looper thread
        mBackgroundHandler.getLooper().quit();

        mOnWorkoutFinishedCallback = null;
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        CommonUtils.logDebug(TAG, "onActivityResult: requestCode=" + requestCode + ", resultCode=" + resultCode);

        // Any other result, including a cancel, goes to the superclass. The extras are read only
        // on RESULT_OK.
        if (requestCode == SELECT_EXERCISE_ACTIVITY_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            Exercise exercise = data.getParcelableExtra(SelectExerciseActivity.SELECTED_EXERCISE_EXTRA_KEY);
            ArrayList<BodyPart> bodyParts = data.getParcelableArrayListExtra(SelectExerciseActivity.SELECTED_EXERCISE_AFFECTED_BODY_PARTS_EXTRA_KEY);
            addSelectedExercise(exercise, bodyParts);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }

    }

    @Override
    public boolean shouldDisplayAd() {
        // this fragment doesn't display it's own ads,
        // so this method returns false all the time.
        return false;
    }

    @Override
    public void onLastSetRemoved(WorkoutExercise workoutExercise, final int setId) {
        postTaskToBackgroundThread(new Runnable() {
            @Override
            public void run() {
                // remove set from DB
                SetDao setDao = getDatabaseHelper().getSetDao();
                try {

                    // delete set from DB
                    int rowsDeleted = setDao.deleteById(setId);
                    // deleteById is expected to remove exactly one row; any other count is only
                    // logged.
                    if (rowsDeleted != 1) {
                        CommonUtils.logError(TAG, "Failed to remove last set for exercise.");
                    }
                } catch (SQLException e) {
                    CommonUtils.logError(TAG, "SQL exception during attempt to remove set by its ID: " + e.getMessage(), e);
                }
            }
        });
    }

    @Override
    public void onSetsCleared(final WorkoutExercise exercise) {
        // remove all sets from DB
        postTaskToBackgroundThread(new Runnable() {
            @Override
            public void run() {
                SetDao setDao = getDatabaseHelper().getSetDao();
                try {
                    setDao.removeSetsForWorkoutExercise(exercise);
                } catch (SQLException e) {
                    // This failure is logged at debug level only.
                    CommonUtils.logDebug(TAG, "Failed to clear set list for workout: " + e.getMessage());
                }
            }
        });
    }

    @Override
    public void onExerciseRemoved(final int exerciseId) {
        // new Handler() uses the calling thread's looper. The counter and empty view update 300 ms
        // later, and getItemCount is read at that time, not now.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // update UI
                updateExercisesCounter(-1);
                if (mAdapter.getItemCount() == 0) {
                    mEmptyView.setVisibility(View.VISIBLE);
                }
            }
        }, 300L);//delay just slightly
        postTaskToBackgroundThread(new Runnable() {
            @Override
            public void run() {
                WorkoutExerciseDao workoutExerciseDao = getDatabaseHelper().getWorkoutExerciseDao();
                SetDao setDao = getDatabaseHelper().getSetDao();
                try {
                    // The row is loaded by id so that its sets can be deleted before the row
                    // itself, leaving no set pointing at a removed exercise.
                    WorkoutExercise workoutExercise = workoutExerciseDao.queryForId(exerciseId);

                    // delete all sets associated with this exercise
                    setDao.removeSetsForWorkoutExercise(workoutExercise);

                    int rowsDeleted = workoutExerciseDao.delete(workoutExercise);
                    // Zero rows deleted means the row was already gone; this is only logged.
                    if (rowsDeleted == 0) {
                        CommonUtils.logError(TAG, "Failed to find workout exercise in DB " + "{id: " + exerciseId + "}");
                    }
                } catch (SQLException e) {
                    CommonUtils.logError(TAG, "SQL error during attempt to remove workout exercise: " + e.getMessage(), e);
                }
            }
        });
    }

    /**
     * EventBus calls this on the main thread because of the method name.
     */
    public void onEventMainThread(UnitsChangedEvent event) {
        mAdapter.updateUnitsOfMeasurement();

        // removes 'sticky' event from the eventBus's cache,
        // not to let it interfere with future events
        EventBus.getDefault().removeStickyEvent(event);
    }

    /**
     * False until the service is bound and onServiceConnected has run.
     */
    public boolean isWorkoutActive() {
        return mServiceBinder != null && mServiceBinder.isWorkoutActive();
    }


    public void setOnWorkoutFinishedCallback(OnWorkoutFinishedCallback callback) {
        mOnWorkoutFinishedCallback = callback;
    }

    public void showCancelWorkoutWarningDialog() {
        CancelWorkoutWarningDialog dialogFragment = new CancelWorkoutWarningDialog();
        dialogFragment.show(getFragmentManager(), STOP_WORKOUT_WARNING_FRAGMENT_TAG);
    }

    private void updateAbTitles() {
        // Update AB titles to contain info about current date.
        ActionBar actionBar = getAppCompatActivity().getSupportActionBar();
        String currentWorkoutTitle = getString(R.string.todays_workout);
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT, Locale.getDefault());
        String todaysDate = sdf.format(new Date());
        actionBar.setTitle(currentWorkoutTitle.toUpperCase());
        actionBar.setSubtitle(todaysDate.toUpperCase());
    }

    /**
     * Main purpose of this method is to add the information
     * about Exercise that has been selected by the user
     * to the currently displayed Workout. It should
     * create new WorkoutExercise instance and add it to the DB.
     *
     * @param exercise the exercise to add
     */
    private void addSelectedExercise(final Exercise exercise, List<BodyPart> affectedBodyParts) {
        CommonUtils.logDebug(TAG, "addSelectedExercise()");
        WorkoutExercise workoutExercise = new WorkoutExercise(mCurrentWorkout, exercise);

        WorkoutExerciseDao workoutExerciseDao = getDatabaseHelper().getWorkoutExerciseDao();
        final ExerciseDao exerciseDao = getDatabaseHelper().getExerciseDao();
        try {

            // create a workout exercise object in DB and refresh it.
            workoutExerciseDao.create(workoutExercise);
            // Created and refreshed on the calling thread before the adapter sees it, so the
            // adapter gets the stored row with its generated id.
            workoutExerciseDao.refresh(workoutExercise);

            // also we need to manually update adapter contents and display new exercise instantly.
            mAdapter.addExercise(workoutExercise, affectedBodyParts);

            // The counter only grows when the insert succeeded.
            updateExercisesCounter(1);

            CommonUtils.logDebug(TAG, "addSelectedExercise() - workout exercise created and persisted");
        } catch (SQLException e) {
            CommonUtils.logError(TAG, "addSelectedExercise: SQL exception during attempt to persist selected exercise: " + e.getMessage(), e);
        }

        // Runs even if the insert above failed.
        postTaskToBackgroundThread(new Runnable() {
            @Override
            public void run() {
                // let's update usage amount in the background thread.
                CommonUtils.logDebug(TAG, "addSelectedExercise() - update usage amount in a background thread");

                SetDao setDao = getDatabaseHelper().getSetDao();
                try {
                    int lastWeight = setDao.getLastWeightForExercise(exercise);
                    // The map is written from the database thread and read in showAddSetFragment.
                    // Until this runs, a new exercise is prefilled with weight 0.
                    mLastWeightsMap.put(exercise, lastWeight);
                } catch (SQLException e) {
                    CommonUtils.logError(TAG, "addSelectedExercise: Unable to load last weight for exercise: " + e.getMessage(), e);
                }

                try {
                    exerciseDao.increaseUsageAmount(exercise);
                    // request current (upper-level) global data object
                    // to update exercises cache.

                    if (getActivity() != null && isAdded()) {
                        // The cache is invalidated on the UI thread, and only while the fragment
                        // is attached; otherwise the invalidation is skipped.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                GlobalData.getInstance().invalidateExercisesCache();
                            }
                        });
                    }

                } catch (SQLException e) {
                    CommonUtils.logError(TAG, "SQL exception during increasing 'usageAmount' field: " + e.getMessage(), e);
                }
            }
        });
    }

    /**
     * This method starts a background thread used to
     * execute long-lasting SQL operations on a separate Thread.
     * As the thread runs Looper, it can be used to
     * post messages/runnables. See {@link #postTaskToBackgroundThread(Runnable)} method and
     * {@link #onDestroy()} call
     */
    private void startBackgroundLooperThread() {
        mBackgroundThread = new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    Looper.prepare();
                    // The handler binds to the looper of the thread creating it. It must be
                    // created here, after Looper.prepare and on the database thread.
                    mBackgroundHandler = new Handler();
                    Looper.loop();
                } catch (Throwable t) {
                    CommonUtils.logError(TAG, "Background LooperThread halted: " + t.getMessage(), t);
                }
            }
        }, DB_THREAD_NAME);
        mBackgroundThread.start();
    }

    private void postTaskToBackgroundThread(Runnable runnable) {

        // Recreates the thread if it has died. That happens when its loop exits through the catch
        // in run, or after onDestroy has quit its looper.
        if (mBackgroundThread == null || !mBackgroundThread.isAlive()) {
            startBackgroundLooperThread();
        }

        mBackgroundHandler.post(runnable);
    }

    /**
     * Creates and initializes this layout's UI
     *
     * @param view the root view of the layout (that is used to find other
     *             UI elements withing this markup).
     */
    private void createUI(View view) {
        mWorkoutChronometerTextView = (TextView) view.findViewById(R.id.workout_chronometer_text_view);
        mResumeWorkoutButton = (ImageButton) view.findViewById(R.id.resume_workout_button);
        mWorkoutStateTextView = (TextView) view.findViewById(R.id.workout_fragment_elapsed_text);
        mExercisesCounterTextView = (TextView) view.findViewById(R.id.workout_fragment_exercises_amount_text);
        mEmptyView = (ViewGroup) view.findViewById(R.id.exercises_empty_view);
        mLoadingProgressBar = (ProgressBar) view.findViewById(R.id.loading_progress_bar);
        FloatingActionButton addExerciseFAB = (FloatingActionButton) view.findViewById(R.id.workout_fragment_add_exercise_fab);
        RecyclerView exercisesRecyclerView = (RecyclerView) view.findViewById(R.id.exercises_recycler_view);
        ImageButton finishWorkoutButton = (ImageButton) view.findViewById(R.id.finish_workout_button);
        TextView exercisesLabelTextView = (TextView) view.findViewById(R.id.workout_fragment_exercises_label_text);
        TextView emptyViewLabelTextView = (TextView) view.findViewById(R.id.exercises_empty_view_text);

        // The exercise count exists only as this text. Starting at "0" keeps Integer.parseInt in
        // updateExercisesCounter and the finish dialog working.
        mExercisesCounterTextView.setText("0");

        // Create LayoutManager for RecyclerView
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getContext());
        exercisesRecyclerView.setLayoutManager(layoutManager);
        exercisesRecyclerView.setHasFixedSize(false);

        // Create Adapter for RecyclerView
        mAdapter = new WorkoutExercisesAdapter(getActivity(), WorkoutExerciseAdapterMode.ACTIVE_WORKOUT_MODE);
        exercisesRecyclerView.setAdapter(mAdapter);
        mAdapter.setExerciseActionCallback(this);
        mAdapter.setAddSetClickListener(new WorkoutExercisesAdapter.AddSetButtonClickListener() {
            @Override
            public void onClick(WorkoutExercise workoutExercise) {
                showAddSetFragment(workoutExercise);
            }
        });

        // Create Typefaces
        Typeface robotoRegularTypeface = TypefacesHelper.getTypeface(TypefacesHelper.TypefaceType.ROBOTO_REGULAR_CONDENSED);
        Typeface oswaldTypeface = TypefacesHelper.getTypeface(TypefacesHelper.TypefaceType.OSWALD_REGULAR);

        // Apply Typeface object to appropriate TextView objects
        mWorkoutStateTextView.setTypeface(robotoRegularTypeface);
        mExercisesCounterTextView.setTypeface(robotoRegularTypeface);
        mWorkoutChronometerTextView.setTypeface(oswaldTypeface);
        exercisesLabelTextView.setTypeface(robotoRegularTypeface);
        emptyViewLabelTextView.setTypeface(robotoRegularTypeface);


        // add listeners
        mWorkoutChronometerTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // pause workout
                pauseWorkoutTimer();
                showPausedUI(true);
            }
        });
        mResumeWorkoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startWorkoutTimer();
            }
        });
        finishWorkoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleFinishButtonClick();
            }
        });
        addExerciseFAB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleAddExerciseButtonClick();
            }
        });
    }


    private void bindToService() {
        CommonUtils.logDebug(TAG, "Binding to the service...");
        Intent bindIntent = new Intent(getActivity(), WorkoutTimerService.class);
        getActivity().bindService(bindIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
        mIsBindToService = true;
    }


    private void unbindFromService() {
        CommonUtils.logDebug(TAG, "Unbinding from the service...");
        // The flag keeps unbindService from running twice. finishWorkout already unbinds, and
        // onStop unbinds again later; unbinding a connection that is not bound throws
        // IllegalArgumentException.
        if (mIsBindToService) {
            getActivity().unbindService(mServiceConnection);
        }
        mIsBindToService = false;
    }


    private void createWorkoutInDbIfNeeded() {
        CommonUtils.logDebug(TAG, "createWorkoutInDbIfNeeded()");
        // obtain Workout's DAO object
        WorkoutDao workoutDao = getDatabaseHelper().getWorkoutDao();
        try {

            // createIfNotExists writes the generated id into mCurrentWorkout. An unchanged id
            // means the row already existed.
            final int oldId = mCurrentWorkout.getWorkoutId();

            // this method call will also update mCurrentWorkout's id
            workoutDao.createIfNotExists(mCurrentWorkout);

            final int newId = mCurrentWorkout.getWorkoutId();
            if (oldId == newId) {
                CommonUtils.logDebug(TAG, "Workout already exists: " + mCurrentWorkout);
            } else {
                CommonUtils.logDebug(TAG, "The new workout has been created: " + mCurrentWorkout);
            }

        } catch (SQLException e) {
            CommonUtils.logError(TAG, "" + e.getMessage(), e);
            // SQL failures are rethrown unchecked, so a caller's SQLException handler does not see
            // them.
            throw new IllegalStateException("Failed to create Workout in database");
        }
    }


    private void startTimerService() {
        Intent intent = new Intent(getActivity(), WorkoutTimerService.class);
        getActivity().startService(intent);
    }


    /**
     * Method to start workout timer and correctly
     * update state of the UI (e.g. hide "Resume" button, etc)
     */
    private void startWorkoutTimer() {

        // enable clicking the timer text view
        mWorkoutChronometerTextView.setClickable(true);

        // fade out "Resume" button to avoid any flickering
        mResumeWorkoutButton.animate().scaleY(0.8f).scaleX(0.8f)
                .alpha(0.0f).setDuration(150)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // GONE is applied only after the fade ends, so the button stays laid out
                        // while it fades.
                        mResumeWorkoutButton.setVisibility(View.GONE);
                    }
                });


        // Animated (from 'paused' color to white) transition of the chronometer's
        // TextView. It should look like the timer becomes active, and
        // state TextView also has to re-draw itself (in 'ELAPSED' state)
        Context context = getActivity().getApplicationContext();

        Integer colorFrom = ContextCompat.getColor(context, R.color.workout_chronometer_paused);
        final Integer colorTo = ContextCompat.getColor(context, android.R.color.white);
        final ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom, colorTo);

        // The color fade starts 75 ms into the 150 ms button fade-out and lasts 350 ms.
        colorAnimation.setStartDelay(75);
        colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                mWorkoutChronometerTextView.setTextColor((Integer) animator.getAnimatedValue());
            }
        });
        colorAnimation.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // set correct color to the text view (from
                // colorTo instead of an 'interpolated' value)
                mWorkoutChronometerTextView.setTextColor(ContextCompat.getColor(context, android.R.color.white));

                // ...and set proper 'ELAPSED' state.
                mWorkoutStateTextView.setText(getString(R.string.elapsed_time));
            }
        });
        colorAnimation.setDuration(350);
        colorAnimation.start();

        if (!isWorkoutActive()) {
            // START is broadcast only when no workout is active yet, so resuming after a pause
            // sends nothing.
            sendWorkoutStartStopBroadcast(WorkoutStartStopEnum.WORKOUT_START);
        }

        // Relies on mServiceBinder having been set in onServiceConnected.
        mServiceBinder.startTimer();
    }


    private void showPausedUI(boolean withAnimation) {
        // No-op when the Resume button is already visible, so repeated calls, e.g. from each
        // reconnection, don't replay the transition.
        if (mResumeWorkoutButton.getVisibility() != View.VISIBLE) {
            // show "Resume" button (with state change animation, if necessary) and
            // disable clicking text view (pausing workout again)
            Context context = getActivity().getApplicationContext();
            mWorkoutChronometerTextView.setClickable(false);

            final Integer pausedTimerColor = ContextCompat.getColor(context, R.color.workout_chronometer_paused);
            final String pausedLabel = getString(R.string.workout_paused);

            if (withAnimation) {

                Integer colorFrom = ContextCompat.getColor(context, android.R.color.white);
                Integer colorTo = pausedTimerColor;

                final ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom, colorTo);

                colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                    @Override
                    public void onAnimationUpdate(ValueAnimator animator) {
                        mWorkoutChronometerTextView.setTextColor((Integer) animator.getAnimatedValue());
                    }
                });
                colorAnimation.setDuration(400);
                colorAnimation.start();

                // show "Resume" button
                mResumeWorkoutButton.setAlpha(0.0f); //in case if it was hidden before.
                mResumeWorkoutButton.setVisibility(View.VISIBLE);
                // The first phase keeps the button invisible at 0.8 scale for 40 + 200 ms. The end
                // listener then scales it in over 200 ms and switches the label, close to the end
                // of the 400 ms color fade.
                mResumeWorkoutButton.animate().
                        scaleY(0.8f).scaleX(0.8f).alpha(0.0f)
                        .setStartDelay(40).setDuration(200).
                        setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                // setListener(null) matters here. The view's animator keeps its
                                // listener across animate() calls, so without it this end callback
                                // would fire again after this animation and restart itself.
                                mResumeWorkoutButton.animate().alpha(1.0f)
                                        .scaleY(1.0f).scaleX(1.0f)
                                        .setDuration(200).setListener(null);
                                mWorkoutStateTextView.setText(pausedLabel);
                            }
                        });
            } else {
                // simply show final result (no transition)
                mWorkoutChronometerTextView.setTextColor(pausedTimerColor);
                mWorkoutStateTextView.setText(pausedLabel);
                mResumeWorkoutButton.setVisibility(View.VISIBLE);
            }
        }
    }


    /**
     * Method to pause workout timer.
     */
    private void pauseWorkoutTimer() {
        mServiceBinder.pauseTimer();
    }

    private void handleAddExerciseButtonClick() {
        Intent intent = new Intent(getActivity(), SelectExerciseActivity.class);
        startActivityForResult(intent, SELECT_EXERCISE_ACTIVITY_REQUEST_CODE,
                ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity()).toBundle());
    }

    /**
     * Branch order matters. The duration dialog appears only for a workout that isn't active, has
     * items and has none without sets. Unfilled exercises are checked before the empty case. An
     * active, non-empty, fully filled workout gets the confirm dialog.
     */
    private void handleFinishButtonClick() {
        // if the workout isn't active yet, ask the user
        // how long the workout took before finishing it
        if (!isWorkoutActive() && mAdapter.getItemCount() > 0 && !containsUnfilledExercises()) {
            showSpecifyWorkoutDurationDialog();
        } else if (containsUnfilledExercises()) {
            showWorkoutHasUnfilledItemsWarning();
        } else if (mAdapter.getItemCount() == 0) {
            Snackbar.make(getView().findViewById(R.id.workout_fragment_root),
                    R.string.cannot_complete_workout_with_no_exercises,
                    Snackbar.LENGTH_SHORT).show();
        } else {
            // usual behavior: show finish workout dialog
            showFinishWorkoutDialog();
        }
    }

    private void showFinishWorkoutDialog() {
        // shows an alert dialog to confirm finishing workout.
        String positiveButtonMessage = getString(android.R.string.ok);
        String negativeButtonMessage = getString(android.R.string.cancel);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getString(R.string.finish_workout_dialog_message))
                .setPositiveButton(positiveButtonMessage, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // update DB (mark workout as finished).
                        finishWorkout();
                        // Sent after finishWorkout has written the workout and stopped the timer.
                        sendWorkoutStartStopBroadcast(WorkoutStartStopEnum.WORKOUT_STOP);
                        // notify Activity about workout completion.
                        if (mOnWorkoutFinishedCallback != null) {
                            // The exercise count is read back from the counter TextView, so that
                            // text must stay a plain integer.
                            int exercisesAmount = Integer.parseInt(mExercisesCounterTextView.getText().toString());
                            int setsAmount = mAdapter.getTotalSetsAmount();
                            int weightLifted = mAdapter.getTotalWeightLifted();
                            mOnWorkoutFinishedCallback.onWorkoutFinished(mCurrentWorkout, exercisesAmount, setsAmount, weightLifted);
                        }
                    }
                })
                .setNegativeButton(negativeButtonMessage, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // nothing
                    }
                });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    private void finishWorkout() {

        // update workout to mark it as finished
        mCurrentWorkout.setFinished(true);
        mCurrentWorkout.setDuration(mServiceBinder.getWorkoutDuration());

        // persist first to DB
        try {
            WorkoutDao workoutDao = getDatabaseHelper().getWorkoutDao();
            workoutDao.updateWorkoutDuration(mCurrentWorkout, mServiceBinder.getWorkoutDuration());
            workoutDao.markWorkoutAsFinished(mCurrentWorkout);
        } catch (SQLException e) {
            // A failed save is only reported by a toast. The timer still stops, and the broadcast
            // and callback still follow.
            CommonUtils.logError(TAG, "SQL error during attempt to finish workout: " + e.getMessage(), e);
            CommonUtils.showToast(getString(R.string.cannot_save_workout_error));
        }

        // if a workout's duration was longer than 10 minutes
        // we log an event to FlurryAgent
        if (mCurrentWorkout.getDuration() > TimeUnit.MINUTES.toSeconds(10L)) {
            // Duration is in seconds, so this logs only above 600 s; exactly ten minutes does not
            // count.
            FlurryAgent.logEvent("WorkoutFinished");
        }

        // stop the workout timer
        mServiceBinder.stopTimer();

        // unbind from the service
        unbindFromService();
    }

    private void updateExercisesCounter(int delta) {
        // get current amount of exercises
        // and update it by delta
        int currentValue = Integer.parseInt(mExercisesCounterTextView.getText().toString());
        int updatedValue = currentValue + delta;

        // update TextView contents and start animation
        mExercisesCounterTextView.setText(String.valueOf(updatedValue));
        Animation animation = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in);
        // The offset is half the platform medium animation time, e.g. 400 ms gives a 200 ms wait
        // before the 200 ms fade-in.
        animation.setStartOffset((long) (getResources().getInteger(android.R.integer.config_mediumAnimTime) * 0.5));
        animation.setDuration(200L);
        mExercisesCounterTextView.startAnimation(animation);
    }

    private boolean containsUnfilledExercises() {
        return mAdapter.containsExercisesWithoutSets();
    }

    private void sendWorkoutStartStopBroadcast(WorkoutStartStopEnum startStopEnum) {
        // Both enum values map to a code; 0 would only be sent for a value neither branch covers.
        int code = 0;
        if (startStopEnum == WorkoutStartStopEnum.WORKOUT_START) {
            code = WORKOUT_STARTED_CODE;
        } else if (startStopEnum == WorkoutStartStopEnum.WORKOUT_STOP) {
            code = WORKOUT_FINISHED_CODE;
        }

        final Intent intent = new Intent(WORKOUT_START_STOP_BROADCAST_ACTION);
        intent.putExtra(WORKOUT_STARTED_STOPPED_CODE_EXTRA_KEY, code);
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }

    /**
     * The dialog is used while the stored count is below 3, i.e. at counts 0, 1 and 2. After that
     * only a Snackbar appears. The count is raised in the dialog's onCreateDialog.
     */
    private void showWorkoutHasUnfilledItemsWarning() {
        // a warning dialog should be shown only while the number of its
        // previous shows is less than threshold;
        // if it exceeds this number - it means that dialog with hint has been displayed
        // MAX_DIALOG_WITH_HINT_SHOWS times and user definitely knows what he's doing
        if (PreferenceUtil.getWorkoutHasUnfilledItemsDialogShowNumber() < MAX_DIALOG_WITH_HINT_SHOWS) {
            // user is trying to finish workout with workout list containing
            // 'unfilled' exercises (i.e. with no sets).
            // Show the warning dialog.
            WorkoutHasUnfilledItemsWarningDialog dialog = new WorkoutHasUnfilledItemsWarningDialog();
            dialog.show(getFragmentManager(), WORKOUT_HAS_UNFILLED_ITEMS_FRAGMENT_TAG);
        } else {
            // don't show alert dialog, just a normal snack bar
            Snackbar.make(getView().findViewById(R.id.workout_fragment_root),
                    R.string.cannot_complete_workout_warning,
                    Snackbar.LENGTH_SHORT).show();
        }
    }

    /**
     * This method displays the 'SpecifyWorkoutDuration'
     * dialog fragment and sets listener to it.
     * User can specify workout length (in minutes) that will be used
     * as a current duration of this workout instead of
     * duration measured by the timer service.
     */
    private void showSpecifyWorkoutDurationDialog() {
        SpecifyWorkoutDurationFragment fragment = new SpecifyWorkoutDurationFragment();
        fragment.show(getFragmentManager(), SPECIFY_WORKOUT_DURATION_FRAGMENT_TAG);
        fragment.setListener(new SpecifyWorkoutDurationFragment.SpecifyWorkoutDurationFragmentListener() {
            @Override
            public void onWorkoutDurationSpecified(int durationInMinutes) {
                removeFragmentByTag(SPECIFY_WORKOUT_DURATION_FRAGMENT_TAG);
                // Minutes to seconds, e.g. 45 becomes 2700. This overrides the duration measured
                // by the timer before the confirm dialog is shown.
                mServiceBinder.setWorkoutDuration(durationInMinutes * 60);
                // after we've set proper workout duration,
                // ask to confirm finishing the workout.
                showFinishWorkoutDialog();
            }

            @Override
            public void onWorkoutDurationDialogCancelled() {
                removeFragmentByTag(SPECIFY_WORKOUT_DURATION_FRAGMENT_TAG);
            }
        });
    }

    private void showAddSetFragment(final WorkoutExercise workoutExercise) {
        final Exercise exercise = workoutExercise.getExercise();
        boolean noSetsYet = (workoutExercise.getSetsAmount() == 0);
        String exerciseTitle = workoutExercise.getExercise().getTitle();

        AddSetFragment addSetFragment;

        // create 'default' set object (that will be used to prefill
        // fields inside dialog UI)
        if (noSetsYet) {
            int lastWeight = 0;
            if (mLastWeightsMap.containsKey(exercise)) {
                lastWeight = mLastWeightsMap.get(exercise);
            }
            // With no sets yet, the dialog is prefilled with 0 reps and the exercise's last
            // weight, or 0 if that isn't loaded.
            Set defaultSet = new Set(workoutExercise, 0, lastWeight);
            addSetFragment = AddSetFragment.newInstance(exerciseTitle, exercise.isZeroWeightPossible(), defaultSet);
        } else {
            final int setsAmount = workoutExercise.getSetsAmount();
            // Otherwise the last set prefills the dialog, e.g. index 2 when there are 3 sets.
            final Set lastSet = workoutExercise.getSetsList().get(setsAmount - 1);
            addSetFragment = AddSetFragment.newInstance(exerciseTitle, exercise.isZeroWeightPossible(), lastSet);
        }

        // show fragment and attach a listener
        addSetFragment.show(getFragmentManager(), ADD_SET_FRAGMENT_TAG);
        addSetFragment.setOnSetCreationListener(new AddSetFragment.OnSetCreationListener() {
            @Override
            public void onSetCreated(int reps, int weight) {

                // persist a Set instance in DB
                DatabaseOpenHelper dbHelper = getDatabaseHelper();
                WorkoutExerciseDao workoutExerciseDao = dbHelper.getWorkoutExerciseDao();
                SetDao setDao = dbHelper.getSetDao();
                try {
                    // Reloads the workout exercise from the database before the new set references
                    // it.
                    workoutExerciseDao.refresh(workoutExercise);

                    Set set = new Set(workoutExercise, reps, weight);
                    setDao.create(set);
                    // The set reaches the adapter only after it is stored. On failure the dialog
                    // still closes and nothing is added.
                    mAdapter.addSetToExercise(workoutExercise, set);
                } catch (SQLException e) {
                    CommonUtils.logError(TAG, "SQL error during attempt to persist Set: " + e.getMessage(), e);
                }
                removeFragmentByTag(ADD_SET_FRAGMENT_TAG);
            }

            @Override
            public void onCreationCancelled() {
                removeFragmentByTag(ADD_SET_FRAGMENT_TAG);
            }
        });
    }

    /**
     * Removes the fragment only if present, so this is a no-op when the dialog is already gone.
     */
    private void removeFragmentByTag(String fragmentTag) {
        Fragment fragment = getFragmentManager().findFragmentByTag(fragmentTag);
        if (fragment != null) {
            getFragmentManager().beginTransaction().remove(fragment).commit();
        }
    }

    /**
     * Callback used to provide info needed to correctly update workouts list
     * and workout fragment itself
     */
    public interface OnWorkoutFinishedCallback {
        void onWorkoutFinished(Workout workout, int exercisesAmount, int setsAmount, int totalWeight);
    }


    /**
     * Non-static inner dialog classes that call methods and fields of the enclosing fragment.
     */
    @SuppressLint("ValidFragment")
    public class WorkoutHasUnfilledItemsWarningDialog extends DialogFragment {

        @SuppressLint("InflateParams")
        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            // Counted on every dialog creation, which includes recreation of an already shown
            // dialog.
            PreferenceUtil.increaseWorkoutHasUnfilledItemsDialogShowNumber();

            String positiveButtonTitle = getString(android.R.string.ok);
            String messageString = getString(R.string.workout_has_unfilled_items_message);
            String hintPrefixString = getString(R.string.workout_has_unfilled_items_hint_prefix);
            String hintMessageString = getString(R.string.workout_has_unfilled_items_hint_message);

            // Trick to set prefix of hint to blue
            Spannable spannableHintText = new SpannableString(hintPrefixString + " " + hintMessageString);
            int color = ContextCompat.getColor(getActivity().getApplicationContext(), android.R.color.holo_blue_dark);
            // The blue span covers characters 0 up to the prefix length of "prefix + space +
            // message", i.e. the prefix only.
            spannableHintText.setSpan(new ForegroundColorSpan(color), 0, hintPrefixString.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            // Inflate custom alert view (that contains two text views)
            // and assign messages to these text views (to a custom alert)
            LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
            View customAlertView = layoutInflater.inflate(R.layout.dialog_with_hint, null);
            TextView msgTextView = (TextView) customAlertView.findViewById(R.id.dialog_with_hint_message_text_view);
            TextView hintTextView = (TextView) customAlertView.findViewById(R.id.dialog_with_hint_hint_text_view);

            msgTextView.setText(messageString);
            hintTextView.setText(spannableHintText);


            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setView(customAlertView)
                    .setPositiveButton(positiveButtonTitle, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // nothing
                        }
                    });
            return builder.create();
        }

    }


    @SuppressLint("ValidFragment") // non-static inner class for simplicity
    public class CancelWorkoutWarningDialog extends DialogFragment {

        @SuppressLint("InflateParams") // for simplicity (null ViewGroup for custom layout)
        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            // Raised before the check below, so the hint shows while the count is 1 to 3 and is
            // hidden from the fourth show on.
            PreferenceUtil.increaseCancelWorkoutDialogShowNumber();

            String positiveButtonTitle = getString(android.R.string.ok);
            String negativeButtonTitle = getString(android.R.string.cancel);
            String dialogTitle = getString(R.string.cancel_workout_title);
            String messageString = getString(R.string.cancel_workout_message);
            String hintPrefixString = getString(R.string.cancel_workout_hint_prefix);
            String hintMessageString = getString(R.string.cancel_workout_hint_message);

            // Trick to set prefix of hint to blue
            Spannable spannableHintText = new SpannableString(hintPrefixString + " " + hintMessageString);
            int color = ContextCompat.getColor(getActivity().getApplicationContext(), android.R.color.holo_blue_dark);
            spannableHintText.setSpan(new ForegroundColorSpan(color), 0, hintPrefixString.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            // Inflate custom alert view (that contains two text views)
            // and assign messages to these text views (to a custom alert)
            LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
            View customAlertView = layoutInflater.inflate(R.layout.dialog_with_hint, null);
            TextView msgTextView = (TextView) customAlertView.findViewById(R.id.dialog_with_hint_message_text_view);
            TextView hintTextView = (TextView) customAlertView.findViewById(R.id.dialog_with_hint_hint_text_view);

            msgTextView.setText(messageString);
            hintTextView.setText(spannableHintText);

            // simply remove hint from the warning dialog if dialog has already
            // been shown for (more than...) given amount of times
            if (PreferenceUtil.getCancelWorkoutDialogShowNumber() > MAX_DIALOG_WITH_HINT_SHOWS) {
                hintTextView.setVisibility(View.GONE);
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(dialogTitle)
                    .setView(customAlertView)
                    .setPositiveButton(positiveButtonTitle, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // Stops the timer service and closes the host activity. Nothing here
                            // marks the workout finished.
                            mServiceBinder.stopService();
                            getActivity().finish();
                        }
                    })
                    .setNegativeButton(negativeButtonTitle, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // User cancelled the dialog so we need to do nothing.
                        }
                    });
            return builder.create();
        }

    }

    /**
     * Special BroadcastReceiver that listens to broadcasts
     * sent by background service (holding the total workout
     * duration in seconds) and updates the chronometer's TextView.
     */
    private class TimerTickReceiver extends BroadcastReceiver {

        private final int ONE_HOUR = 60; //in minutes (for chronometer's format)

        // reusable buffer for DateUtils.formatElapsedTime(),
        // helps avoid new instances creation on every tick.
        private StringBuilder mRecycle = new StringBuilder(8);
        private boolean mIsTextSizeReduced = false;
        private float mReducedSizeInSp;

        public TimerTickReceiver() {
            // getDimension returns the value already converted to pixels, which is why onReceive
            // applies it with COMPLEX_UNIT_PX.
            mReducedSizeInSp = getResources().getDimension(R.dimen.workout_timer_text_size_reduced);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // receive Intent containing an amount of seconds
            // (total workout's amount)
            int durationInSeconds = intent.getIntExtra(WorkoutTimerService.TIMER_DURATION_EXTRA_KEY, 0);
            // A missing duration extra falls back to 0 and is shown as "00:00". The shared
            // mRecycle buffer is overwritten on every tick.
            String text = DateUtils.formatElapsedTime(mRecycle, durationInSeconds);
            mWorkoutChronometerTextView.setText(text);

            // Runs at most once per receiver. From 60 minutes (3600 s) on,
            // DateUtils.formatElapsedTime switches from "MM:SS" to "H:MM:SS" (e.g. 3725 s gives
            // "1:02:05"), so the text is shrunk to fit the longer string. Nothing here restores
            // the larger size.
            if (TimeUnit.SECONDS.toMinutes(durationInSeconds) >= ONE_HOUR && !mIsTextSizeReduced) {
                // reduce Chronometer text view's size
                mWorkoutChronometerTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mReducedSizeInSp);
                mIsTextSizeReduced = true;
            }
        }
    }


    /**
     * Mapped to WORKOUT_STARTED_CODE and WORKOUT_FINISHED_CODE in sendWorkoutStartStopBroadcast.
     */
    private enum WorkoutStartStopEnum {
        WORKOUT_START, WORKOUT_STOP;
    }

    private class TimerServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            CommonUtils.logDebug(TAG, "onServiceConnected");
            // set service binder handler
            mServiceBinder = (WorkoutTimerService.TimerServiceBinder) iBinder;
            // perform database-related operations in background
            HandleServiceConnectionTask task = new HandleServiceConnectionTask();
            // mServiceBinder is assigned before the task starts, and doInBackground reads it right
            // away.
            task.execute();

        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            CommonUtils.logDebug(TAG, "onServiceDisconnected (componentName=" + componentName + ")");
        }
    }

    private class HandleServiceConnectionTask extends AsyncTask<Void, Void, Void> {

        private Exception exception;

        /**
         * These initializers run when the task is constructed in onServiceConnected, not in
         * doInBackground.
         */
        private DatabaseOpenHelper dbHelper = getDatabaseHelper();
        private WorkoutDao workoutDao = dbHelper.getWorkoutDao();
        private WorkoutExerciseDao workoutExerciseDao = dbHelper.getWorkoutExerciseDao();

        // if user already had a workout, we restore it here
        // and fill this list. (usually it's empty until we find if user
        // has a workout or not).
        private List<WorkoutExercise> mRestoredExerciseList = new ArrayList<>();
        /**
         * Sized from a list that is always empty at this point. Entries are added in
         * restoreWorkoutIfNeeded.
         */
        private Map<WorkoutExercise, List<BodyPart>> mAffectedPartsMap = new HashMap<>(mRestoredExerciseList.size());

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mEmptyView.setVisibility(View.GONE);
            mLoadingProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... voids) {

            final boolean isServiceLinkedWithWorkout = mServiceBinder.isLinkedWithWorkout();
            CommonUtils.logDebug(TAG, "HandleServiceConnectionTask | doInBackground: isLinkedWithWorkout = " + isServiceLinkedWithWorkout);

            try {
                // There are three outcomes. If the service already points at a workout, that
                // workout is reloaded. Otherwise the last unfinished workout is resumed if it has
                // at least one exercise. Failing both, the in-memory workout is saved and linked.
                if (isServiceLinkedWithWorkout) {
                    // the Service is already linked with a Workout,
                    // so we have to re-fetch the Workout instance linked to the Service
                    // and restore adapter's content and UI from that Workout instance.
                    long workoutId = mServiceBinder.getLinkedWorkoutId();

                    // if adapter is empty we need to obtain data from database
                    // and update mAdapter, so workout's previous progress
                    // is correctly displayed
                    restoreWorkoutIfNeeded(workoutId);

                } else {
                    // try to find last workout that is 'unfinished'
                    Workout w = workoutDao.getLastUnfinishedWorkout();
                    CommonUtils.logDebug(TAG, "HandleServiceConnectionTask | doInBackground: last workout = " + w);
                    boolean isRestored = false;
                    if (w != null) {
                        // there is unfinished workout, let's count it's exercises
                        long count = workoutExerciseDao.getExercisesAmountForWorkout(w);
                        CommonUtils.logDebug(TAG, "HandleServiceConnectionTask | doInBackground: last workout exists and contains " + count + " exercise(s)");
                        // An unfinished workout with zero exercises is not resumed; a new row is
                        // created for the in-memory workout instead.
                        if (count > 0) {
                            isRestored = true;
                            mServiceBinder.linkWithWorkout(w.getWorkoutId());

                            // restore workout if it has not been loaded yet
                            // and fill the adapter with fresh data
                            restoreWorkoutIfNeeded(w.getWorkoutId());
                        }
                    }

                    if (!isRestored) {
                        // Must run before linkWithWorkout, since the id is only assigned when the
                        // row is created.
                        createWorkoutInDbIfNeeded();
                        mServiceBinder.linkWithWorkout(mCurrentWorkout.getWorkoutId());
                    }
                }
            } catch (SQLException e) {
                // Only SQLException is caught here. The IllegalStateException thrown by
                // createWorkoutInDbIfNeeded propagates out of doInBackground.
                CommonUtils.logError(TAG, "", e);
                exception = e;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // The connection can finish after the fragment is detached. Views, resources and
            // getString must not be touched then, so the results are discarded.
            if (!isAdded()) {
                CommonUtils.logDebug(TAG, "HandleServiceConnectionTask: fragment isn't attached, ignoring results.");
                // fragment is detached, ignoring results.
                return;
            }

            mLoadingProgressBar.setVisibility(View.GONE);

            // onPreExecute hid the empty view unconditionally. It comes back only when nothing was
            // restored and the adapter is empty.
            if (mRestoredExerciseList.size() == 0 && mAdapter.getItemCount() == 0) {
                // show empty View
                mEmptyView.setVisibility(View.VISIBLE);
            }

            if (exception != null) {
                CommonUtils.showToast(getString(R.string.failed_restore_workout_toast));
            }


            // The adapter is filled only if the user added nothing while the task ran. Otherwise
            // the restored list is dropped and the counter left alone.
            if (mAdapter.getItemCount() == 0) {
                // update adapter with obtained data
                // (effectively showing a restored workout in the UI)
                mAdapter.updateWithExerciseList(mRestoredExerciseList, mAffectedPartsMap);
                updateExercisesCounter(mRestoredExerciseList.size());
            }

            // With the timer not running, the chronometer is set once from the stored duration (in
            // seconds) and the paused UI is shown.
            if (!mServiceBinder.isRunning()) {
                // the timer isn't running but paused instead, so the user
                // is expected to click 'Resume' to start it.
                // actual workout duration should be displayed in the Chronometer's TextView.
                long duration = mServiceBinder.getWorkoutDuration();
                String text = DateUtils.formatElapsedTime(duration);
                mWorkoutChronometerTextView.setText(text);
                showPausedUI(true);
            }
        }

        // loads the workout with the given id into mCurrentWorkout together with its
        // exercises, sets and affected body parts, if the adapter is still empty
        private void restoreWorkoutIfNeeded(long workoutId) throws SQLException {
            boolean isAdapterEmpty = mAdapter == null || mAdapter.getItemCount() == 0;
            CommonUtils.logDebug(TAG, "HandleServiceConnectionTask | restoreWorkoutIfNeeded: " +
                    "workoutId = " + workoutId + ", adapter empty = " + isAdapterEmpty);
            // bindToService runs on every onResume, so this task runs on every reconnection.
            // Skipping when the adapter already holds items keeps the in-memory list, including
            // exercises added since, from being replaced.
            if (isAdapterEmpty) {
                // we'll need SetDao to get individual Set objects (for each WorkoutExercise objects).
                // and ExerciseBodyPartsDao to get list of affected body parts for each WorkoutExercise item
                SetDao setDao = dbHelper.getSetDao();
                ExerciseBodyPartsDao exerciseBodyPartsDao = dbHelper.getExerciseBodyPartsDao();
                // Replaces the workout created in onCreate, so later exercises and the final
                // duration go to the restored row.
                mCurrentWorkout = workoutDao.queryForId((int) workoutId);
                mRestoredExerciseList = workoutExerciseDao.getExercisesForWorkout(mCurrentWorkout);

                // now let's go through each item in this list and fetch sets it contains
                // in order to display them after the activity is completely loaded.
                for (WorkoutExercise we : mRestoredExerciseList) {
                    // Each restored item gets its sets, and the body parts of its exercise are
                    // stored in mAffectedPartsMap keyed by the item.
                    List<Set> setList = setDao.getSetsForWorkoutExercise(we);
                    we.setSetsList(setList);

                    // also for each WorkoutExercise in a list we need to obtain
                    // a List of the Body parts affected by (exercise that is associated with)
                    // that WorkoutExercise item
                    Exercise e = we.getExercise();
                    List<BodyPart> bodyPartList = exerciseBodyPartsDao.getBodyPartsForExercise(e);
                    mAffectedPartsMap.put(we, bodyPartList);
                }
            }
        }
    }

}
