package com.bellato.gymjournal.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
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

public class EditExerciseFragment extends BaseSingleExerciseFragment {

    private static final String TAG = EditExerciseFragment.class.getSimpleName();

    private static final String EXERCISE_TO_EDIT_EXTRA_KEY = "exercise_to_edit";

    // one of the arguments
    private Exercise mEditingExercise;

    /**
     * Create the new instance of EditExerciseFragment with provided Exercise to edit as an extra.
     *
     * @param exerciseToEdit the Exercise to edit in created EditExerciseFragment
     * @return created EditExerciseFragment
     */
    public static EditExerciseFragment newInstance(Exercise exerciseToEdit) {
        EditExerciseFragment result = new EditExerciseFragment();
        Bundle args = new Bundle();
        args.putParcelable(EXERCISE_TO_EDIT_EXTRA_KEY, exerciseToEdit);
        result.setArguments(args);
        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // get the Exercise instance required for editing
        this.mEditingExercise = getArguments().getParcelable(EXERCISE_TO_EDIT_EXTRA_KEY);
        // This fragment cannot work without an exercise, so a missing argument fails right away in
        // onCreate rather than later.
        if (mEditingExercise == null) {
            throw new IllegalArgumentException(TAG + ": must receive "
                    + "EXERCISE_TO_EDIT_EXTRA_KEY as extra.");
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // fill editing title and switch values using mEditingExercise attributes values
        mExerciseTitleEditText.setText(mEditingExercise.getTitle());
        // This places the cursor at the end of the prefilled title.
        mExerciseTitleEditText.setSelection(mExerciseTitleEditText.length());

        mOkButton.setText(getString(R.string.save).toUpperCase());
        mZeroWeightSwitch.setChecked(mEditingExercise.isZeroWeightPossible());

        // initialize listeners
        mOkButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                saveChanges();
            }
        });

        mCancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                cancelEditing();
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // create the set of initially checked body parts for mEditingExercise
        List<BodyPart> bodyPartList = fetchBodyPartsFromDb();
        // The set is filled before the images are built, so each image starts gray or colored to
        // match the stored associations.
        mMarkedBodyPartsSet.addAll(bodyPartList);

        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // display list of all body parts
        for (final BodyPart part : mAllBodyPartsList) {
            final ImageView imageView = new ImageView(getActivity());
            imageView.setLayoutParams(lp);
            final Drawable drawable = getResources().getDrawable(part.getMainImageResId());
            // The drawable is mutated because drawables loaded from the same resource share state,
            // so without it the grayscale filter would also reach every other use of this image.
            drawable.mutate();

            // apply a grayscale color filter to the non-checked item image
            if (!mMarkedBodyPartsSet.contains(part)) {
                applyGrayscaleFilter(drawable);
            }

            imageView.setImageDrawable(drawable);
            mBodyPartsFlowLayout.addView(imageView);

            // set the body part instance as image tag for easier access thanks to getTag() method
            imageView.setTag(part);

            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The part is read back from the tag set below, so the tag must stay a
                    // BodyPart.
                    final BodyPart p = (BodyPart) v.getTag();

                    // A click toggles the part: a marked part is grayed and removed from the set,
                    // and an unmarked one gets its color back and is added. The set, not the
                    // image, is what gets saved.
                    if (mMarkedBodyPartsSet.contains(p)) {
                        // this element is already checked as a responsible body part.
                        // Apply grayscale color filter again.
                        applyGrayscaleFilter(drawable);
                        imageView.setImageDrawable(drawable);
                        mMarkedBodyPartsSet.remove(p);

                    } else {
                        // this element is not checked. Clear all color filters and show it as a
                        // responsible body part.
                        drawable.clearColorFilter();
                        imageView.setImageDrawable(drawable);
                        mMarkedBodyPartsSet.add(p);

                        // also, show body part name to the user
                        CommonUtils.showToastShort(p.getName());
                    }
                }
            });
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.edit_exercise_fragment_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        final int id = item.getItemId();
        // Returning true marks the item as handled. Other items go to the superclass.
        if (id == R.id.report_wrong_translation_item) {
            reportWrongTranslation();
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    // set of body parts for mEditingExercise
    private List<BodyPart> fetchBodyPartsFromDb() {

        final long startTime = System.currentTimeMillis();

        DatabaseOpenHelper dbHelper = getDatabaseHelper();
        ExerciseBodyPartsDao exerciseBodyPartsDao = dbHelper.getExerciseBodyPartsDao();

        // On failure the list stays empty, so no body part starts marked.
        List<BodyPart> exerciseBodyPartsList = new ArrayList<>();
        try {
            exerciseBodyPartsList = exerciseBodyPartsDao.getBodyPartsForExercise(mEditingExercise);
            final long finishTime = System.currentTimeMillis();
            CommonUtils.logTimingMeasurement("Body parts for editing exercise were fetched for: " +
                    (finishTime - startTime) + "ms");
        } catch (SQLException e) {
            CommonUtils.logError(TAG, "Unable to fetch body parts: " + e.getMessage(), e);
        }

        return exerciseBodyPartsList;
    }

    private void saveChanges() {
        // The body-part check runs first, so with no parts marked the title is not validated at
        // all.
        if (mMarkedBodyPartsSet.isEmpty()) {
            // show a toast that notifies the user that he must select at least one body part for
            // the excercise
            String toastString = getString(R.string.select_body_parts);
            CommonUtils.showToast(toastString);

        } else {
            // validate name
            String title = mExerciseTitleEditText.getText().toString().trim();
            // The trimmed title is tested for emptiness, so a title of spaces is rejected.
            if (title.isEmpty()) {
                // show error for title edit text
                String errorString = getString(R.string.enter_exercise_title);
                mExerciseTitleEditText.setError(errorString);

            } else {
                // save or update exercise
                UpdateExerciseTask task = new UpdateExerciseTask();
                task.execute();
            }
        }
    }

    // Updates all changes (title and responsible body parts) for edited exercise by persisting them
    // to database.
    // If there is already an exercise with provided title, data wouldn't be saved and user would be
    // informed about that.
    private class UpdateExerciseTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * The dialog is built when the task is constructed, so the task must be created while the
         * fragment is attached to an activity.
         */
        private ProgressDialog mProgressDialog = new ProgressDialog(getActivity());
        private boolean mIsTitleUpdated = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            String message = getString(R.string.saving_changes_dialog_message);
            mProgressDialog.setMessage(message);
            // The dialog cannot be dismissed, so the user cannot edit the form while the save
            // runs.
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();

            // compare old title with new and update
            String newTitle = mExerciseTitleEditText.getText().toString().trim();
            String oldTitle = mEditingExercise.getTitle();
            // The title comparison and the writes to mEditingExercise run on the UI thread, before
            // doInBackground reads them. Only a changed title is checked for uniqueness, so saving
            // an unchanged title does not clash with the exercise itself.
            mIsTitleUpdated = !newTitle.equals(oldTitle);
            if (mIsTitleUpdated) {
                mEditingExercise.setUpdatedTitle(newTitle);
            }
            mEditingExercise.setZeroWeightPossible(mZeroWeightSwitch.isChecked());
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean success = true;

            DatabaseOpenHelper dbHelper = getDatabaseHelper();
            ExerciseDao exerciseDao = dbHelper.getExerciseDao();
            ExerciseBodyPartsDao exerciseBodyPartsDao = dbHelper.getExerciseBodyPartsDao();

            try {
                if (mIsTitleUpdated) {
                    // check that there is no exercise with such title
                    String title = mEditingExercise.getUpdatedTitle();
                    // Two checks must both pass: isTitleFree, then an exact match against
                    // getTitle() of every stored exercise. Either match stops the save before
                    // anything is written.
                    if (!exerciseDao.isTitleFree(title)) {
                        // another exercise with such title exists.
                        CommonUtils.logWarn(TAG, "Cannot use title '" + title
                                + "': another exercise already use the same mUpdatedTitle");
                        return false;
                    } else {
                        // check in all exercises as well
                        List<Exercise> allExercises = exerciseDao.queryForAll();
                        // The loop uses String.equals, so titles that differ only in letter case
                        // do not count as a clash.
                        for (Exercise e : allExercises) {
                            String t = e.getTitle();
                            if (title.equals(t)) {
                                CommonUtils.logWarn(TAG, "Cannot use title '" + title
                                        + "': another exercise already use the same title");
                                return false;
                            }
                        }
                    }
                }

                // update Exercise
                exerciseDao.update(mEditingExercise);

                // remove all associations between Exercise and BodyPart
                exerciseBodyPartsDao.removeAssociatedBodyParts(mEditingExercise);

                // create all necessary associations
                for (BodyPart bodyPart : mMarkedBodyPartsSet) {
                    ExerciseBodyParts exerciseBodyParts =
                            new ExerciseBodyParts(mEditingExercise, bodyPart);
                    exerciseBodyPartsDao.create(exerciseBodyParts);
                }
            } catch (SQLException e) {
                CommonUtils.logError(TAG, "Failed to save edited exercise: "
                        + e.getMessage(), e);
                success = false;
            }
            return success;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);

            CommonUtils.logDebug(TAG, "Exercise editing finished. Success ? " + success);

            // The fragment may be detached by the time the task finishes, and then getActivity()
            // would return null. In that case nothing in the UI is touched.
            if (isAdded()) {
                // detach progress dialog
                mProgressDialog.dismiss();
                finalizeEditing(success);
            }
        }
    }

    // Finalize editing of existing exercise by providing final success status and finishing
    // the host activity.
    private void finalizeEditing(boolean success) {
        // On failure the activity stays open, so the user can change the title and try again.
        if (!success) {
            CommonUtils.showToast(getString(R.string.failed_to_create_or_edit_exercise_error));
        } else {
            // save success result to parent activity and exit
            getActivity().setResult(Activity.RESULT_OK);
            getActivity().finish();
        }
    }

    private void cancelEditing() {
        // dismiss the host activity
        getActivity().setResult(Activity.RESULT_CANCELED);
        getActivity().finish();
    }

    // Report wrong translation for current exercise.
    private void reportWrongTranslation() {
        String emailSubject = getString(R.string.report_wrong_translation_subject);
        String emailText = mEditingExercise.getTitle();

        // ACTION_SENDTO with a mailto URI limits the choice of handlers to email apps. The
        // exercise title is put in the message body.
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO,
                Uri.fromParts("mailto", "feedback@journal.example", null));
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
        emailIntent.putExtra(Intent.EXTRA_TEXT, emailText);
        try {
            startActivity(emailIntent);
        } catch (ActivityNotFoundException e) {
            // no email app on the device
            CommonUtils.logError(TAG, "Unable to report wrong translation: " + e.getMessage(), e);
        }
        // flurry event
        FlurryAgent.logEvent("ReportWrongTranslationAttempt");
    }
}
