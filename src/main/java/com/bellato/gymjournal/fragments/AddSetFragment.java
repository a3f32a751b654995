/*
 * Dialog that lets the user pick a rep count and a weight for one set, then passes the pair to a
 * registered listener. A factory packs the exercise title, the zero-weight flag and, optionally,
 * the previous set's reps and weight into the arguments bundle. onCreate reads these back along
 * with the unit setting, and onCreateView sizes and preselects the two pickers from them. The
 * listener must be supplied through setOnSetCreationListener and is cleared on detach. Neither
 * button handler dismisses the dialog itself.
 */
package com.bellato.gymjournal.fragments;

import android.app.Dialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.bellato.gymjournal.R;
import com.bellato.gymjournal.database.entities.Set;
import com.bellato.gymjournal.model.UnitsOfMeasurement;
import com.bellato.gymjournal.utils.PreferenceUtil;
import com.bellato.gymjournal.utils.TypefacesHelper;

import net.simonvt.numberpicker.NumberPicker;

public class AddSetFragment extends DialogFragment
{
    private static final String EXERCISE_TITLE_ARGS_KEY = "exercise_title";
    private static final String PREV_SET_REPS_ARGS_KEY = "prev_set_reps";
    private static final String PREV_SET_WEIGHT_ARGS_KEY = "prev_weight_reps";
    private static final String IS_ZERO_WEIGHT_POSSIBLE = "zero_weight_possible";

    private static final int REPS_MAX_VALUE = 50;
    private static final int REPS_MIN_VALUE = 1;
    /**
     * The upper weight bound depends on the unit setting: 300 for kilograms and 600 otherwise.
     */
    private static final int MAX_WEIGHT_IN_KG = 300;
    private static final int MAX_WEIGHT_IN_LBS = 600;

    private String mExerciseTitle;
    private boolean mIsZeroWeightPossible;
    private UnitsOfMeasurement mUnits;
    /**
     * Zero doubles as "no previous value", so these fields are only applied to the pickers when
     * they are non-zero.
     */
    private int mPrevSetReps;
    private int mPrevSetWeight;
    private OnSetCreationListener mListener;

    public static AddSetFragment newInstance(String exerciseTitle, boolean isZeroWeightPossible)
    {
        AddSetFragment fragment = new AddSetFragment();
        final Bundle args = new Bundle();
        args.putString(EXERCISE_TITLE_ARGS_KEY, exerciseTitle);
        args.putBoolean(IS_ZERO_WEIGHT_POSSIBLE, isZeroWeightPossible);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * previousSet is dereferenced at once, so it must not be null. Its reps and weight are added
     * to the same bundle the shorter factory built.
     */
    public static AddSetFragment newInstance(String exerciseTitle, boolean isZeroWeightPossible,
                                             Set previousSet)
    {
        AddSetFragment fragment = newInstance(exerciseTitle, isZeroWeightPossible);
        Bundle args = fragment.getArguments();
        args.putInt(PREV_SET_REPS_ARGS_KEY, previousSet.getReps());
        args.putInt(PREV_SET_WEIGHT_ARGS_KEY, previousSet.getWeight());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mUnits = PreferenceUtil.getUnitsOfMeasurementFromSettings();
        // Reset on every create, so a missing key leaves 0, meaning "nothing to preselect".
        mPrevSetReps = 0;
        mPrevSetWeight = 0;
        Bundle args = getArguments();
        // Without arguments the title stays null and zero weight is not allowed.
        if(args != null)
        {
            mExerciseTitle = getArguments().getString(EXERCISE_TITLE_ARGS_KEY);
            mIsZeroWeightPossible = getArguments().getBoolean(IS_ZERO_WEIGHT_POSSIBLE);
            if(args.containsKey(PREV_SET_REPS_ARGS_KEY)) mPrevSetReps = args.getInt(PREV_SET_REPS_ARGS_KEY);
            if(args.containsKey(PREV_SET_WEIGHT_ARGS_KEY)) mPrevSetWeight = args.getInt(PREV_SET_WEIGHT_ARGS_KEY);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final View view = inflater.inflate(R.layout.fragment_add_set, container, false);
        TextView titleTextView = (TextView) view.findViewById(R.id.add_set_fragment_exercise_title);
        TextView repsLabelTextView = (TextView) view.findViewById(R.id.add_set_fragment_reps_label_text_view);
        TextView weightLabelTextView = (TextView) view.findViewById(R.id.add_set_fragment_weight_label_text_view);
        final NumberPicker repsPicker = (NumberPicker) view.findViewById(R.id.add_set_fragment_reps_picker);
        final NumberPicker weightPicker = (NumberPicker) view.findViewById(R.id.add_set_fragment_weight_picker);
        final Button okButton = (Button) view.findViewById(R.id.add_set_fragment_ok_button);
        final Button cancelButton = (Button) view.findViewById(R.id.add_set_fragment_cancel_button);

        repsPicker.setMinValue(REPS_MIN_VALUE);
        repsPicker.setMaxValue(REPS_MAX_VALUE);
        // For example, with zero weight not allowed and kilograms selected, the range is 1..300.
        // With zero weight allowed in pounds, it is 0..600.
        int minWeight = mIsZeroWeightPossible ? 0 : 1;
        int maxWeight = mUnits == UnitsOfMeasurement.KILOGRAMS ? MAX_WEIGHT_IN_KG : MAX_WEIGHT_IN_LBS;
        weightPicker.setMinValue(minWeight);
        weightPicker.setMaxValue(maxWeight);
        // Wrapping lets the wheel scroll from the maximum straight back to the minimum, and the
        // other way round.
        repsPicker.setWrapSelectorWheel(true);
        weightPicker.setWrapSelectorWheel(true);

        if(mPrevSetReps != 0)
        {
            // preselect values of the previous set, if one was passed
            repsPicker.setValue(mPrevSetReps);
        }
        // A previous weight of 0 counts as absent here, so the picker keeps its default position
        // instead of showing 0.
        if(mPrevSetWeight != 0)
        {
            weightPicker.setValue(mPrevSetWeight);
        }
        titleTextView.setText(mExerciseTitle);

        // Apply correct typefaces to widgets
        final Typeface robotoTypeface =
                TypefacesHelper.getTypeface(TypefacesHelper.TypefaceType.ROBOTO_REGULAR_CONDENSED);
        final Typeface robotoLightTypeface =
                TypefacesHelper.getTypeface(TypefacesHelper.TypefaceType.ROBOTO_LIGHT_CONDENSED);
        titleTextView.setTypeface(robotoTypeface);
        repsLabelTextView.setTypeface(robotoLightTypeface);
        weightLabelTextView.setTypeface(robotoLightTypeface);
        okButton.setTypeface(robotoTypeface);
        cancelButton.setTypeface(robotoTypeface);

        // Bind listeners
        okButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Without a listener the tap is ignored.
                if(mListener != null)
                {
                    int reps = repsPicker.getValue();
                    // The weight is a whole number in the unit chosen in settings, with no
                    // conversion.
                    int weight = weightPicker.getValue();
                    mListener.onSetCreated(reps, weight);
                }
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if(mListener != null)
                {
                    mListener.onCreationCancelled();
                }
            }
        });
        return view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // The title bar is removed and the window background made transparent, so only the
        // inflated layout's own background shows.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        return dialog;
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        // mListener is not kept in the arguments or saved state. After reattaching or re-creation,
        // the caller must set it again, or the buttons do nothing.
        mListener = null;
    }

    public void setOnSetCreationListener(OnSetCreationListener listener)
    {
        mListener = listener;
    }

    /**
     * Callback for the dialog's two buttons; the weight is reported as the raw picker value.
     */
    public interface OnSetCreationListener
    {
        void onSetCreated(int reps, int weight);
        void onCreationCancelled();
    }
}
