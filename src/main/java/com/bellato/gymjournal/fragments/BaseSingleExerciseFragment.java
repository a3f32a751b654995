/*
 * Shared base for the screens that create or edit an exercise. It inflates the common layout,
 * keeps the widgets in protected fields for subclasses and applies fonts. Once the activity
 * exists, it loads the full body part list from GlobalData. Subclasses build their body part icons
 * from mAllBodyPartsList and record choices in mMarkedBodyPartsSet. Order matters: the view fields
 * are set only after onCreateView, and the real list is present only after this class's
 * onActivityCreated has run.
 */
package com.bellato.gymjournal.fragments;

import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.bellato.gymjournal.R;
import com.bellato.gymjournal.database.GlobalData;
import com.bellato.gymjournal.database.entities.BodyPart;
import com.bellato.gymjournal.fragments.base.BaseDatabaseFragment;
import com.bellato.gymjournal.utils.CommonUtils;
import com.bellato.gymjournal.utils.TypefacesHelper;
import com.bellato.gymjournal.views.BodyPartsFlowLayout;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Contains common functionality for fragments that create or edit an exercise.
 */
public abstract class BaseSingleExerciseFragment extends BaseDatabaseFragment
{
    private static final String TAG = BaseSingleExerciseFragment.class.getSimpleName();

    /**
     * An empty list until initBodyParts replaces it with the list from GlobalData.
     */
    protected List<BodyPart> mAllBodyPartsList;
    /**
     * Body parts the user has selected. As a set, it holds each part at most once.
     */
    protected Set<BodyPart> mMarkedBodyPartsSet;

    // Views
    protected BodyPartsFlowLayout mBodyPartsFlowLayout;
    protected Button mOkButton;
    protected Button mCancelButton;
    protected SwitchCompat mZeroWeightSwitch;
    protected EditText mExerciseTitleEditText;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Non-null empty containers are created first, so the fields can be read before
        // onActivityCreated.
        mAllBodyPartsList = new ArrayList<>(10);
        mMarkedBodyPartsSet = new HashSet<>(10);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_create_or_edit_exercise, container, false);
        TextView exerciseNameTextView = (TextView)
                view.findViewById(R.id.create_edit_exercise_fragment_name_text_view);
        TextView musclesTextView = (TextView)
                view.findViewById(R.id.create_edit_exercise_fragment_muscles_text_view);
        mOkButton = (Button)
                view.findViewById(R.id.create_edit_exercise_fragment_ok_btn);
        mCancelButton = (Button)
                view.findViewById(R.id.create_edit_exercise_fragment_cancel_btn);
        mZeroWeightSwitch = (SwitchCompat)
                view.findViewById(R.id.create_edit_exercise_zero_weight_switch);
        mExerciseTitleEditText = (EditText)
                view.findViewById(R.id.create_edit_exercise_fragment_name_edit_text);
        mBodyPartsFlowLayout = (BodyPartsFlowLayout)
                view.findViewById(R.id.create_edit_exercise_fragment_flow_layout);

        Typeface typefaceGotham = TypefacesHelper.getTypeface(TypefacesHelper.TypefaceType.GOTHAM_MEDIUM);
        Typeface typefaceRoboto = TypefacesHelper.getTypeface(TypefacesHelper.TypefaceType.ROBOTO_REGULAR_CONDENSED);

        exerciseNameTextView.setTypeface(typefaceRoboto);
        mExerciseTitleEditText.setTypeface(typefaceGotham);
        mZeroWeightSwitch.setTypeface(typefaceRoboto);
        mOkButton.setTypeface(typefaceRoboto);
        mCancelButton.setTypeface(typefaceRoboto);
        musclesTextView.setTypeface(typefaceRoboto);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // The body parts are loaded here, so a subclass must call super.onActivityCreated before
        // it reads mAllBodyPartsList.
        initBodyParts();
    }

    /**
     * Applies grayscale filter on the passed drawable and returns it.
     */
    protected Drawable applyGrayscaleFilter(Drawable drawable)
    {
        // Timing is taken only for the log line below.
        long startTime = System.currentTimeMillis();
        ColorMatrix cm = new ColorMatrix();
        // In ColorMatrix, a saturation of 0 is full gray and 1 leaves colors unchanged. A value of
        // 0.05 keeps a faint trace of color.
        cm.setSaturation(0.05f);
        ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);
        // The filter is set on the drawable object itself. Callers mutate the drawable first so
        // other users of the same resource are not tinted.
        drawable.setColorFilter(f);
        long finishTime = System.currentTimeMillis();
        CommonUtils.logTimingMeasurement("applyGrayscaleFilter: " + (finishTime-startTime) + "ms");
        return drawable;
    }

    private void initBodyParts()
    {
        mAllBodyPartsList = GlobalData.getInstance().getBodyParts();
        // A null or empty list only shows a toast; execution continues with whatever was returned.
        if(mAllBodyPartsList == null || mAllBodyPartsList.size() == 0)
        {
            CommonUtils.showToast(getString(R.string.critical_error));
        }
    }
}
