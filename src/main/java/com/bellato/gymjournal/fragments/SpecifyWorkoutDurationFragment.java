/*
 * A title-less dialog that asks for a workout length in minutes using a number picker limited to
 * 10–180, starting at 60. OK passes the picked value and Cancel reports the cancellation, both to
 * a listener given through setListener rather than taken from the host. The listener is cleared on
 * detach, after which both buttons do nothing. Neither button closes the dialog.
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
import com.bellato.gymjournal.utils.TypefacesHelper;

import net.simonvt.numberpicker.NumberPicker;

public class SpecifyWorkoutDurationFragment extends DialogFragment {

    /**
     * Picker bounds in minutes; DEFAULT_DURATION_VALUE must lie between them.
     */
    private static final int MIN_DURATION_VALUE = 10;
    private static final int MAX_DURATION_VALUE = 180;
    private static final int DEFAULT_DURATION_VALUE = 60;

    public interface SpecifyWorkoutDurationFragmentListener {
        void onWorkoutDurationSpecified(int minutes);
        void onWorkoutDurationDialogCancelled();
    }

    /**
     * Null until setListener is called and again after onDetach; both button handlers check it
     * before use.
     */
    private SpecifyWorkoutDurationFragmentListener mListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_specify_workout_duration, container, false);
        createUI(view);
        return view;
    }

    /**
     * Removes the title and makes the window background transparent, so only the inflated layout
     * is visible.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        return dialog;
    }

    /**
     * Once this has run, a re-attached instance reports nothing until setListener is called again.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public void setListener(SpecifyWorkoutDurationFragmentListener listener) {
        mListener = listener;
    }

    private void createUI(View view) {
        TextView titleTextView = (TextView) view.findViewById(R.id.specify_workout_duration_fragment_title_text_view);
        TextView pickerHintTextView = (TextView) view.findViewById(R.id.specify_workout_duration_fragment_picker_hint_text_view);
        // Declared final so the OK button's click handler can read the picked value.
        final NumberPicker durationPicker = (NumberPicker) view.findViewById(R.id.specify_workout_duration_fragment_duration_picker);
        Button okButton = (Button) view.findViewById(R.id.specify_workout_duration_fragment_ok_button);
        Button cancelButton = (Button) view.findViewById(R.id.specify_workout_duration_fragment_cancel_button);

        durationPicker.setMinValue(MIN_DURATION_VALUE);
        durationPicker.setMaxValue(MAX_DURATION_VALUE);
        // The picker opens at 60 minutes, within the 10 to 180 range set just above.
        durationPicker.setValue(DEFAULT_DURATION_VALUE);

        // initializing fonts
        Typeface robotoTypeface = TypefacesHelper.getTypeface(TypefacesHelper.TypefaceType.ROBOTO_REGULAR_CONDENSED);
        Typeface robotoLightTypeface = TypefacesHelper.getTypeface(TypefacesHelper.TypefaceType.ROBOTO_LIGHT_CONDENSED);
        titleTextView.setTypeface(robotoTypeface);
        pickerHintTextView.setTypeface(robotoLightTypeface);
        okButton.setTypeface(robotoTypeface);
        cancelButton.setTypeface(robotoTypeface);

        // ok button
        okButton.setOnClickListener(new View.OnClickListener() {
            // Reads the picker only on click and reports a value kept within the bounds set above,
            // for example 45 if the user scrolled down from 60.
            @Override
            public void onClick(View view) {
                if (mListener != null) {
                    int duration = durationPicker.getValue();
                    mListener.onWorkoutDurationSpecified(duration);
                }
            }
        });

        // cancel button
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel only notifies the listener and does not dismiss the dialog.
                if (mListener != null) {
                    mListener.onWorkoutDurationDialogCancelled();
                }
            }
        });
    }
}
