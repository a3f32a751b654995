/*
 * Fills a checkable list with one card per past workout, showing date, start time, total duration,
 * exercise count and sorted body-part labels. Workouts come from the superclass data list, and
 * body parts come from a map keyed by workout that is passed at construction. The superclass's
 * checked-positions set decides each card's background colour. removeItems takes workouts out of
 * the list, the map and the checked set, then refreshes the whole list.
 */
package com.bellato.gymjournal.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bellato.gymjournal.R;
import com.bellato.gymjournal.database.entities.BodyPart;
import com.bellato.gymjournal.database.entities.Workout;
import com.bellato.gymjournal.utils.DateTimeUtils;
import com.bellato.gymjournal.utils.TypefacesHelper;
import com.bellato.gymjournal.views.AffectedBodyPartTextView;
import com.bellato.gymjournal.views.BodyPartsFlowLayout;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class WorkoutsHistoryAdapter extends CheckableBaseAdapter<Workout> {

    /**
     * Chosen per workout by comparing its calendar year with the current one. Output is
     * uppercased, for example "FRI, 24 JUL" this year and "24 JUL 2014" for an earlier year.
     */
    private static final String CURRENT_YEAR_DATE_FORMAT = "EEE, d MMM"; // Fri, 24 Jul
    private static final String PREVIOUS_YEARS_DATE_FORMAT = "d MMM yyyy"; // 24 Jul 2014

    /**
     * Body parts affected by each workout, looked up by workout object in getView and
     * getAffectedBodyPartsForWorkout.
     */
    private Map<Workout, Set<BodyPart>> mWorkoutSetMap;

    public WorkoutsHistoryAdapter(Context context, List<Workout> workoutList,
                                  Map<Workout, Set<BodyPart>> workoutSetMap) {
        super(context, workoutList);
        mWorkoutSetMap = workoutSetMap;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        ViewHolder holder;
        LayoutInflater inflater = LayoutInflater.from(mContext);

        // Views are inflated only for a new row, and their looked-up children are cached as the
        // tag. A recycled row reuses its cached holder instead of searching the layout again.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.workouts_history_list_item, viewGroup, false);

            holder.cardView = (CardView) convertView.findViewById(R.id.workouts_history_card_view);
            holder.cardViewGroup = (ViewGroup) convertView.findViewById(R.id.workouts_history_card_rl);

            holder.dateTextView = (TextView) convertView.
                    findViewById(R.id.workouts_history_item_date_text);

            holder.durationTextView = (TextView) convertView.
                    findViewById(R.id.workouts_history_item_duration_text);

            holder.muscleGroupsLabelTextView = (TextView) convertView.
                    findViewById(R.id.workouts_history_item_muscles_text_view);

            holder.startTimeTextView = (TextView) convertView.
                    findViewById(R.id.workouts_history_item_start_time_text_view);

            holder.exercisesAmountTextView = (TextView) convertView.
                    findViewById(R.id.workouts_history_item_exercises_amount_text_view);

            holder.bodyPartsFlowLayout = (BodyPartsFlowLayout)convertView.
                    findViewById(R.id.workouts_history_item_body_parts_view_group);

            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Workout workout = mDataList.get(position);
        long workoutDate = workout.getDate();
        int exercisesAmount = workout.getExercisesAmount();

        // Both calendars use the device's default time zone, so the year comparison and the start
        // time follow local time.
        Calendar curCalendar = new GregorianCalendar();
        Calendar workoutCalendar = GregorianCalendar.getInstance();
        workoutCalendar.setTimeInMillis(workoutDate);
        int currentYear = curCalendar.get(Calendar.YEAR);
        int workoutYear = workoutCalendar.get(Calendar.YEAR);

        // Using different date format for displaying date, depending on the workout year
        SimpleDateFormat dateFormat;
        if (currentYear == workoutYear) {
            dateFormat = new SimpleDateFormat(CURRENT_YEAR_DATE_FORMAT, Locale.getDefault());
        } else {
            dateFormat = new SimpleDateFormat(PREVIOUS_YEARS_DATE_FORMAT, Locale.getDefault());
        }

        String dateString = dateFormat.format(new Date(workout.getDate()));
        holder.dateTextView.setText(dateString.toUpperCase());

        String durationText = mContext.getString(R.string.total_time) + ": " +
                workout.getFormattedDuration();

        // The start time comes from the same timestamp as the date, shown as a time of day.
        String startTimeText = DateTimeUtils.formatTime(workoutCalendar.getTime());

        holder.durationTextView.setText(durationText);

        holder.startTimeTextView.setText(startTimeText);
        holder.exercisesAmountTextView.setText(mContext.getString(R.string.exercises) + ": " +
                exercisesAmount);

        // Muscle groups label is shown only when the workout has exercises
        holder.muscleGroupsLabelTextView.setVisibility(exercisesAmount > 0 ? View.VISIBLE : View.GONE);

        // Filling flow layout with the body parts
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        // Removing children from the viewContainer
        if (holder.bodyPartsFlowLayout.getChildCount() > 0) {
            // A recycled card still holds the labels of the workout it showed before, so they are
            // cleared before the new ones are added.
            holder.bodyPartsFlowLayout.removeAllViews();
        }

        // Inflating TextViews with affected body parts
        // for the current workout
        if(mWorkoutSetMap.containsKey(workout)) {
            Set<BodyPart> affectedPartsSet = mWorkoutSetMap.get(workout);

            // Converting set to the list for sorting purposes
            List<BodyPart> bodyPartList = new ArrayList<>(affectedPartsSet.size());
            bodyPartList.addAll(affectedPartsSet);

            // A set has no order, so sorting gives the labels the same order on every bind. This
            // requires BodyPart to be Comparable.
            Collections.sort(bodyPartList);

            for (BodyPart part : bodyPartList) {
                int resId = part.getColorResId();
                AffectedBodyPartTextView bodyPartTextView = new AffectedBodyPartTextView(mContext, resId);
                bodyPartTextView.setText(part.getName().toUpperCase());

                bodyPartTextView.setLayoutParams(lp);
                holder.bodyPartsFlowLayout.addView(bodyPartTextView);
            }
        }

        Typeface robotoRegular = TypefacesHelper.getTypeface(TypefacesHelper.TypefaceType.ROBOTO_REGULAR_CONDENSED);
        Typeface robotoLight = TypefacesHelper.getTypeface(TypefacesHelper.TypefaceType.ROBOTO_LIGHT_CONDENSED);

        holder.dateTextView.setTypeface(robotoRegular);
        holder.durationTextView.setTypeface(robotoLight);
        holder.muscleGroupsLabelTextView.setTypeface(robotoLight);
        holder.startTimeTextView.setTypeface(robotoRegular);
        holder.exercisesAmountTextView.setTypeface(robotoRegular);

        // The inner group's padding is read before the card background changes and written back
        // afterwards, so the content keeps the same padding in both checked and unchecked states.
        int leftPadding = holder.cardViewGroup.getPaddingLeft();
        int topPadding = holder.cardViewGroup.getPaddingTop();
        int rightPadding = holder.cardViewGroup.getPaddingRight();
        int bottomPadding = holder.cardViewGroup.getPaddingBottom();

        // Change background color when list item is checked, then restore the padding
        if (mCheckedPositionsSet.contains(position)) {
            // Checked positions from the superclass set get the activated colour, and all other
            // cards are reset to white because recycled cards may have been checked before.
            holder.cardView.
                    setCardBackgroundColor(ContextCompat.getColor(mContext, R.color.activated_list_item_background));
        } else {
            holder.cardView.
                    setCardBackgroundColor(ContextCompat.getColor(mContext, android.R.color.white));
        }

        holder.cardViewGroup.setPadding(leftPadding, topPadding, rightPadding, bottomPadding);

        return convertView;
    }

    /**
     * Returns a set of unique body parts that were affected during completion
     * of the workout, displayed on the card at a given position.
     */
    public Set<BodyPart> getAffectedBodyPartsForWorkout(int workoutPosition) {
        // The position must be a valid index into the data list. The result is the map's value for
        // that workout, or null when the map has no entry for it.
        Workout w = mDataList.get(workoutPosition);
        return mWorkoutSetMap.get(w);
    }

    /**
     * Removes the workouts at the given positions from the adapter.
     */
    public void removeItems(List<Integer> positionsList) {
        // Workouts are collected first and removed together afterwards, so each index in
        // positionsList still points at the original item while the loop runs.
        List<Workout> workoutsToRemove = new ArrayList<>(positionsList.size());

        for (Integer position : positionsList) {
            Workout w = mDataList.get(position);
            mWorkoutSetMap.remove(w);

            // The argument is a boxed Integer, so it removes that position value from the checked
            // set rather than an element by index.
            mCheckedPositionsSet.remove(position);

            workoutsToRemove.add(w);
        }

        // removeAll matches by equals, so every list entry equal to a collected workout is
        // dropped.
        mDataList.removeAll(workoutsToRemove);
        notifyDataSetChanged();
    }

    /**
     * Views of one card, looked up once when the row is inflated and stored as that row's tag.
     */
    private static class ViewHolder {
        CardView cardView;
        ViewGroup cardViewGroup;

        TextView dateTextView;
        TextView durationTextView;
        TextView muscleGroupsLabelTextView;
        TextView startTimeTextView;
        TextView exercisesAmountTextView;
        BodyPartsFlowLayout bodyPartsFlowLayout;
    }
}
