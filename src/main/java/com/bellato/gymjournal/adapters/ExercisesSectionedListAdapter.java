/*
 * Flat adapter for a sticky-header list: the exercises sit in one list, and each row's header is
 * built from the body part that row's exercise currently targets. Rows that share a body part id
 * share a header id, which is how the sticky-header library forms a section. Rows show the
 * upper-cased title, the usage count, and either a checked or a normal background taken from the
 * inherited checked-position set. initWithData swaps in a new list and removeExercises deletes
 * items, and each ends with a redraw.
 */
package com.bellato.gymjournal.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bellato.gymjournal.R;
import com.bellato.gymjournal.database.entities.BodyPart;
import com.bellato.gymjournal.database.entities.Exercise;
import com.bellato.gymjournal.utils.TypefacesHelper;

import java.util.ArrayList;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class ExercisesSectionedListAdapter extends CheckableBaseAdapter<Exercise>
        implements StickyListHeadersAdapter {

    private final static String TAG = ExercisesSectionedListAdapter.class.getSimpleName();

    private final static int DEFAULT_LIST_CAPACITY = 300;

    public ExercisesSectionedListAdapter(Context context) {
        super(context);
        // Replaces the empty list from the parent constructor with one presized for 300 exercises.
        this.mDataList = new ArrayList<Exercise>(DEFAULT_LIST_CAPACITY);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        ExerciseViewHolder holder;
        // Recycled rows keep their holder in the tag, so only new rows are inflated and searched
        // for their subviews.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.exercises_sectioned_list_item, null);
            holder = new ExerciseViewHolder();

            holder.rootViewGroup = (ViewGroup) convertView.findViewById(R.id.exercises_sectioned_item_root_rl);
            holder.exerciseTitleTextView = (TextView) convertView.findViewById(R.id.exercises_sectioned_item_title_text_view);
            holder.exerciseUsagesTextView = (TextView) convertView.findViewById(R.id.exercises_sectioned_item_usages_text_view);

            convertView.setTag(holder);
        } else {
            holder = (ExerciseViewHolder) convertView.getTag();
        }

        Exercise exercise = getItem(position);
        holder.exerciseTitleTextView.setText(exercise.getTitle().toUpperCase());
        // The usage count is an int, so it is turned into text first; passing the int itself would
        // make setText treat it as a string resource id.
        holder.exerciseUsagesTextView.setText(String.valueOf(exercise.getUsageAmount()));

        // coloring customExercises with PrimaryColor to distinguish them from others
        Resources resources = mContext.getResources();
        // The color is set on every bind because a recycled row may still carry the previous
        // exercise's color.
        int color = exercise.isCustomExercise()
                ? resources.getColor(R.color.primary)
                : resources.getColor(android.R.color.black);
        holder.exerciseTitleTextView.setTextColor(color);

        // set typeface
        Typeface f1 = TypefacesHelper.getTypeface(TypefacesHelper.TypefaceType.GOTHAM_MEDIUM);
        Typeface f2 = TypefacesHelper.getTypeface(TypefacesHelper.TypefaceType.ROBOTO_REGULAR_CONDENSED);
        holder.exerciseTitleTextView.setTypeface(f1);
        holder.exerciseUsagesTextView.setTypeface(f2);

        // --------- setting checked-state background for this item -------
        // changing the background may reset the padding, so it is saved and restored
        int l = holder.rootViewGroup.getPaddingLeft();
        int t = holder.rootViewGroup.getPaddingTop();
        int r = holder.rootViewGroup.getPaddingRight();
        int b = holder.rootViewGroup.getPaddingBottom();
        // Checked positions get a flat highlight color. Other rows get the selector drawable back,
        // which also clears a highlight left on a recycled row.
        if (mCheckedPositionsSet.contains(position)) {
            int bc = mContext.getResources().getColor(R.color.activated_list_item_background);
            holder.rootViewGroup.setBackgroundColor(bc);
        } else {
            holder.rootViewGroup.setBackgroundResource(R.drawable.selector_exercise_list_item_child);
        }
        holder.rootViewGroup.setPadding(l, t, r, b);

        return convertView;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(mContext);

        HeaderViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.exercises_sectioned_list_header, null);
            holder = new HeaderViewHolder();

            holder.headerImageView = (ImageView) convertView.findViewById(R.id.exercises_sectioned_header_image_view);
            holder.headerTitleTextView = (TextView) convertView.findViewById(R.id.exercises_sectioned_header_title_text_view);
            holder.headerUsagesTextView = (TextView) convertView.findViewById(R.id.exercises_sectioned_header_usages_text_view);

            convertView.setTag(holder);
        } else {
            holder = (HeaderViewHolder) convertView.getTag();
        }

        // The header is built from the exercise at the given row, so every row of a section shows
        // the same body part.
        Exercise e = getItem(position);
        BodyPart bodyPart = e.getCurrentlyTargetedBodyPart();
        holder.headerImageView.setImageResource(bodyPart.getMainImageResId());
        holder.headerTitleTextView.setText(bodyPart.getName().toUpperCase());

        // set typeface
        Typeface f1 = TypefacesHelper.getTypeface(TypefacesHelper.TypefaceType.GOTHAM_MEDIUM);
        Typeface f2 = TypefacesHelper.getTypeface(TypefacesHelper.TypefaceType.ROBOTO_REGULAR_CONDENSED);
        holder.headerTitleTextView.setTypeface(f1);
        holder.headerUsagesTextView.setTypeface(f2);

        return convertView;
    }

    @Override
    public long getHeaderId(int position) {
        // Rows whose exercises target the same body part return the same id, which places them
        // under one header; for example, two exercises whose body part id is 3 both return 3.
        Exercise e = getItem(position);
        BodyPart bodyPart = e.getCurrentlyTargetedBodyPart();
        return bodyPart.getBodyPartId();
    }

    public void initWithData(List<Exercise> exerciseList) {
        // Keeps the caller's list itself, so later removals through removeExercises act on that
        // same list.
        mDataList = exerciseList;
        notifyDataSetChanged();
    }

    public void removeExercises(List<Exercise> exercisesToRemove) {
        // An exercise that is not in the list is skipped by the contains check. Otherwise the loop
        // finds the last entry equal to it, removes that entry by index, and repeats until
        // lastIndexOf returns -1, so every duplicate is removed.
        for (Exercise e : exercisesToRemove) {
            if (mDataList.contains(e)) {
                int i = mDataList.lastIndexOf(e);
                while (i != -1) {
                    mDataList.remove(i);
                    i = mDataList.lastIndexOf(e);
                }
            }
        }
        // A single redraw runs after all removals instead of one per item.
        notifyDataSetChanged();
    }

    // ViewHolders

    private static class ExerciseViewHolder {
        ViewGroup rootViewGroup; // this is needed for changing paddings
        TextView exerciseTitleTextView;
        TextView exerciseUsagesTextView;
    }

    private static class HeaderViewHolder {
        /**
         * These are the cached subviews of a section header, looked up once when the header is
         * inflated.
         */
        ImageView headerImageView;
        TextView headerTitleTextView;
        TextView headerUsagesTextView;
    }
}
