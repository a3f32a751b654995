/*
 * Screen for adding a user-defined exercise. Each body part is shown as a gray icon that toggles
 * selection when tapped. OK checks the title and the selection, then starts a background task that
 * rejects duplicate titles and inserts the exercise plus one link row per selected body part. On
 * success it returns the exercise and the chosen body parts to the calling activity as its result.
 * Control runs from onViewCreated (button binding) and onActivityCreated (icons) to
 * createExercise, CreateExerciseTask, and finally finalizeExerciseCreation or an error toast.
 * Cancel ends the activity with RESULT_CANCELED.
 */
package com.bellato.gymjournal.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.flurry.android.FlurryAgent;
import com.bellato.gymjournal.R;
import com.bellato.gymjournal.database.DatabaseOpenHelper;
import com.bellato.gymjournal.database.daos.ExerciseBodyPartsDao;
import com.bellato.gymjournal.database.daos.ExerciseDao;
import com.bellato.gymjournal.database.entities.BodyPart;
import com.bellato.gymjournal.database.entities.Exercise;
import com.bellato.gymjournal.database.entities.ExerciseBodyParts;
import com.bellato.gymjournal.utils.CommonUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Fragment that allows user to enter new exercise name and select target
 * body parts. Upon pressing "OK" exercise becomes added to the database.
 */
public class CreateExerciseFragment extends BaseSingleExerciseFragment
{
    /**
     * Extra keys under which the result intent carries the new exercise and its body part list.
     */
    public static final String CREATED_EXERCISE_EXTRA_KEY = "created_exercise";
    public static final String CREATED_EXERCISE_TARGET_MUSCLES_EXTRA_KEY = "target_muscle_groups";

    private static final String TAG = CreateExerciseFragment.class.getSimpleName();

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // The buttons come from the base class's onCreateView, which runs before onViewCreated.
        mOkButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                createExercise();
            }
        });
        mCancelButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // just cancel exercise creation
                getActivity().setResult(Activity.RESULT_CANCELED);
                getActivity().finish();
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // One LayoutParams instance is shared by every icon.
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Runs after super.onActivityCreated, so the list already comes from GlobalData.
        for(final BodyPart part : mAllBodyPartsList)
        {
            final ImageView imageView = new ImageView(getActivity());
            imageView.setLayoutParams(lp);
            final Drawable drawable = getResources().getDrawable(part.getMainImageResId());
            // mutate gives this icon its own drawable state, so adding or clearing its filter does
            // not tint other uses of the same image resource.
            drawable.mutate();
            applyGrayscaleFilter(drawable);
            imageView.setImageDrawable(drawable);
            mBodyPartsFlowLayout.addView(imageView);

            // The BodyPart is stored as the view's tag and read back in the click handler.
            imageView.setTag(part);
            imageView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    BodyPart bodyPart = (BodyPart) view.getTag();
                    // Toggle: a selected part goes back to gray and is removed. An unselected part
                    // loses its filter (full color), is added, and its name is shown briefly.
                    if(mMarkedBodyPartsSet.contains(bodyPart))
                    {
                        applyGrayscaleFilter(drawable);
                        imageView.setImageDrawable(drawable);
                        mMarkedBodyPartsSet.remove(bodyPart);
                    }
                    else
                    {
                        drawable.clearColorFilter();
                        imageView.setImageDrawable(drawable);
                        mMarkedBodyPartsSet.add(bodyPart);
                        CommonUtils.showToastShort(bodyPart.getName());
                    }
                }
            });
        }
    }

    /**
     * Checks preconditions and runs asynchronous task to create exercise in
     * the database.
     */
    private void createExercise()
    {
        // get title from edit text, without surrounding spaces
        String exerciseTitle = mExerciseTitleEditText.getText().toString().trim();

        // check preconditions
        if(exerciseTitle.isEmpty())
        {
            // A title of spaces only is empty once trimmed and rejected as well.
            String errorString = getString(R.string.enter_exercise_title);
            // The error is shown on the title field itself, and no task starts.
            mExerciseTitleEditText.setError(errorString);
            return;
        }
        else
        {
            // Clears an error left by an earlier attempt once a title has been entered.
            mExerciseTitleEditText.setError(null);
        }
        // At least one body part is required; the title check runs first, so both errors never
        // show together.
        if(mMarkedBodyPartsSet.isEmpty())
        {
            String toastString = getString(R.string.select_body_parts);
            CommonUtils.showToast(toastString);
            return;
        }

        // Construct newExercise object and run task to create exercise
        Exercise newExercise = new Exercise();
        newExercise.setTitle(exerciseTitle);
        newExercise.setTitleResId(exerciseTitle); // for non-built-in exercises resid = title
        // The switch state becomes the exercise's zero-weight flag.
        newExercise.setZeroWeightPossible(mZeroWeightSwitch.isChecked());
        newExercise.setCustomExercise(true);             // user-created exercises are custom
        CreateExerciseTask task =
                new CreateExerciseTask(newExercise, mMarkedBodyPartsSet);
        // execute returns at once; the outcome arrives later in onPostExecute on the UI thread.
        task.execute();

        // Flurry analytics
        FlurryAgent.logEvent("CustomExerciseAdded");
    }

    /**
     * Just finished create exercise task, so attach extras to the intent
     * and finish activity.
     */
    private void finalizeExerciseCreation(Exercise createdExercise)
    {
        // Called only after the task has written the exercise and its links.
        String exerciseCreatedString = getString(R.string.exercise_creation_success);
        CommonUtils.showToast(exerciseCreatedString);

        // Pack intent extras and finish activity
        ArrayList<BodyPart> bodyPartList = new ArrayList<>(mMarkedBodyPartsSet.size());
        // The set is copied into an ArrayList because the parcelable list extra needs one. The
        // order follows the set's iteration order.
        bodyPartList.addAll(mMarkedBodyPartsSet);
        Intent dataIntent = new Intent();
        dataIntent.putExtra(CREATED_EXERCISE_EXTRA_KEY, createdExercise);
        dataIntent.putParcelableArrayListExtra(CREATED_EXERCISE_TARGET_MUSCLES_EXTRA_KEY, bodyPartList);
        // RESULT_OK together with the two extras tells the calling activity what was created.
        getActivity().setResult(Activity.RESULT_OK, dataIntent);
        getActivity().finish();
    }

    /**
     * Class that handles exercise creation task. Special attention
     * is paid to the fact that several exercises with the same name
     * can't be created.
     */
    private class CreateExerciseTask extends AsyncTask<Void, Void, Boolean>
    {
        /**
         * Created by createExercise with a validated, trimmed title and at least one body part.
         */
        private Exercise mExerciseToCreate;
        private Set<BodyPart> mTargetedBodyPartsSet;		// to create links between exercise and body parts
        /**
         * The title is captured once at construction for the duplicate check in the background.
         */
        private String mCreatingExerciseTitle;				// to check for duplicated titles
        private ProgressDialog mProgressDialog;

        public CreateExerciseTask(Exercise exerciseToCreate, Set<BodyPart> targetedBodyPartsSet)
        {
            mExerciseToCreate = exerciseToCreate;
            mTargetedBodyPartsSet = targetedBodyPartsSet;
            mCreatingExerciseTitle = exerciseToCreate.getTitle();
            // The dialog needs the activity, so the task must be built while the fragment is
            // attached.
            mProgressDialog = new ProgressDialog(getActivity());
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            String dialogMessage = getString(R.string.creating_exercise_dialog_message);
            // Not cancelable, so the user cannot leave the dialog while the database is being
            // written.
            mProgressDialog.setCancelable(false);
            mProgressDialog.setMessage(dialogMessage);
            mProgressDialog.show();
        }

        @Override
        protected Boolean doInBackground(Void ...params)
        {
            CommonUtils.logDebug(TAG, "Starting to create exercise: " + mExerciseToCreate.toString());
            DatabaseOpenHelper dbHelper = getDatabaseHelper();
            ExerciseDao exerciseDao = dbHelper.getExerciseDao();
            ExerciseBodyPartsDao exerciseBodyPartsDao = dbHelper.getExerciseBodyPartsDao();
            try
            {
                // Check there's no duplicated title
                boolean nameDuplicationDetected = false;
                // Every exercise is loaded and compared in memory, so the check grows with the
                // number of stored exercises.
                List<Exercise> allExercisesList = exerciseDao.queryForAll();
                for(Exercise existingExercise : allExercisesList)
                {
                    // For example, an existing "Squat " matches a new "squat", and the task
                    // returns false.
                    String existingTitle = existingExercise.getTitle();
                    // Case and surrounding spaces are ignored on both sides, so "Squat " and
                    // "squat" match.
                    if(existingTitle.trim().equalsIgnoreCase(mCreatingExerciseTitle.trim()))
                    {
                        // name duplication detected, abort task
                        nameDuplicationDetected = true;
                        CommonUtils.logWarn(TAG, "Detected name duplication, aborting task");
                        break;
                    }
                }
                // A duplicate returns false before anything is written.
                if(nameDuplicationDetected) return false;

                // Create exercise in database
                exerciseDao.create(mExerciseToCreate);

                // Create rows in ExerciseBodyParts table (links between exercise and body parts)
                for(BodyPart bodyPart : mTargetedBodyPartsSet)
                {
                    // One link row per selected body part; for three selected parts, three rows
                    // are created after the exercise row.
                    ExerciseBodyParts exerciseBodyParts = new ExerciseBodyParts(mExerciseToCreate, bodyPart);
                    exerciseBodyPartsDao.create(exerciseBodyParts);
                }
            }
            catch(SQLException ex)
            {
                // Any SQLException makes the task report failure; the message and exception go to
                // the log.
                CommonUtils.logError(TAG, "Failed to create exercise: " + ex.getMessage(), ex);
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean success)
        {
            super.onPostExecute(success);
            // If the fragment has been detached meanwhile, the result is dropped, because
            // getString and getActivity need an attached fragment.
            if(isAdded())
            {
                CommonUtils.logDebug(TAG, "Exercise creation task success: " + success);
                mProgressDialog.dismiss();
                if(success)
                {
                    // The same exercise object that was passed to create is returned to the
                    // caller.
                    finalizeExerciseCreation(mExerciseToCreate);
                }
                else
                {
                    // Both duplicate titles and database errors end here. The activity stays open,
                    // so the user can change the title and retry.
                    String errorMessage = getString(R.string.failed_to_create_or_edit_exercise_error);
                    CommonUtils.showToast(errorMessage);
                }
            }
        }
    }
}
