/*
 * Feeds an expandable list with body parts as groups and, for each one, a list of exercises as
 * children, where group i pairs with entry i of the exercise lists. Group rows show the body part
 * image, its upper-cased name and an up or down arrow for the open state. Child rows show the
 * upper-cased exercise title, colored by whether it is custom. Both row kinds reuse recycled views
 * through holder objects kept in the view tag. sort reorders every child list in place and then
 * tells the list to redraw.
 */
package com.bellato.gymjournal.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bellato.gymjournal.R;
import com.bellato.gymjournal.database.entities.BodyPart;
import com.bellato.gymjournal.database.entities.Exercise;
import com.bellato.gymjournal.model.ExercisesSortOrder;
import com.bellato.gymjournal.utils.TypefacesHelper;

import java.util.Collections;
import java.util.List;

public class ExercisesExpandableListAdapter extends BaseExpandableListAdapter {

    private Context mContext;
    private List<BodyPart> mBodyPartsList;
    private List<List<Exercise>> mExercisesList;

    public ExercisesExpandableListAdapter(Context context, List<BodyPart> bodyPartsList,
                                          List<List<Exercise>> exercisesList) {
        this.mContext = context;
        this.mBodyPartsList = bodyPartsList;
        this.mExercisesList = exercisesList;
        // The two lists are matched by index, so unequal sizes would leave some group without
        // children or some child list without a group; for example, 5 body parts with 4 exercise
        // lists throws here.
        if (bodyPartsList.size() != exercisesList.size())
            throw new IllegalArgumentException("'bodyPartsList' should have the same size as" +
                    " 'exercisesList'");
    }

    @Override
    public int getGroupCount() {
        return mBodyPartsList.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return mExercisesList.get(groupPosition).size();
    }

    @Override
    public BodyPart getGroup(int groupPosition) {
        return mBodyPartsList.get(groupPosition);
    }

    @Override
    public Exercise getChild(int groupPosition, int childPosition) {
        List<Exercise> exercisesList = mExercisesList.get(groupPosition);
        return exercisesList.get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Group ids come from the body part's own id, not from its position.
        BodyPart bp = mBodyPartsList.get(groupPosition);
        return bp.getBodyPartId();
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Child ids are the exercise's id, found through the group index and then the child index.
        Exercise e = mExercisesList.get(groupPosition).get(childPosition);
        return e.getExerciseId();
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        GroupViewHolder groupHolder;
        // With no recycled view, the row is inflated and its subviews are cached in a holder
        // stored as the tag. Otherwise the tag of a view built here earlier returns that holder,
        // which skips findViewById.
        if (convertView == null) {
            groupHolder = new GroupViewHolder();
            convertView = inflater.inflate(R.layout.exercise_list_group_item, null);

            groupHolder.groupImageView = (ImageView) convertView.findViewById(R.id.exercise_group_list_item_body_part_image);
            groupHolder.groupTitleTextView = (TextView) convertView.findViewById(R.id.exercise_list_group_item_text);
            groupHolder.groupIndicatorImageView = (ImageView) convertView.findViewById(R.id.exercise_list_group_item_indicator_image);
            convertView.setTag(groupHolder);
        } else {
            groupHolder = (GroupViewHolder) convertView.getTag();
        }

        BodyPart g = mBodyPartsList.get(groupPosition);
        groupHolder.groupImageView.setImageResource(g.getMainImageResId());
        groupHolder.groupTitleTextView.setText(g.getName().toUpperCase());

        // The arrow points up while the group is open and down while it is closed.
        int groupIndicatorImageResId = isExpanded ? R.drawable.ic_arrow_up : R.drawable.ic_arrow_down;
        groupHolder.groupIndicatorImageView.setImageResource(groupIndicatorImageResId);

        // set typeface
        Typeface f = TypefacesHelper.getTypeface(TypefacesHelper.TypefaceType.GOTHAM_MEDIUM);
        groupHolder.groupTitleTextView.setTypeface(f);

        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        ChildViewHolder childHolder;
        if (convertView == null) {
            childHolder = new ChildViewHolder();
            convertView = inflater.inflate(R.layout.exercise_list_child_item, null);

            childHolder.childTitleTextView = (TextView) convertView.findViewById(R.id.exercise_list_child_item_text);
            convertView.setTag(childHolder);
        } else {
            childHolder = (ChildViewHolder) convertView.getTag();
        }

        Exercise e = mExercisesList.get(groupPosition).get(childPosition);
        String childText = e.getTitle();
        childHolder.childTitleTextView.setText(childText.toUpperCase());

        // coloring custom exercises as primary color
        Resources res = mContext.getResources();
        // Custom exercises get the primary color and others get black. The color is set on every
        // call because a recycled view may still carry the other color.
        int color = e.isCustomExercise()
                    ? res.getColor(R.color.primary)
                    : res.getColor(android.R.color.black);
        childHolder.childTitleTextView.setTextColor(color);

        // set Typeface
        Typeface f = TypefacesHelper.getTypeface(TypefacesHelper.TypefaceType.GOTHAM_MEDIUM);
        childHolder.childTitleTextView.setTypeface(f);

        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Returning true makes every exercise row clickable.
        return true;
    }

    // method to sort exercises
    public void sort(ExercisesSortOrder sortOrder) {
        // Each group's list is sorted in place. BY_NAME uses Exercise's natural ordering and
        // BY_USAGE uses the usage comparator. Any other order leaves the lists unchanged but still
        // triggers a redraw.
        for (List<Exercise> exercisesList : mExercisesList) {
            if (sortOrder == ExercisesSortOrder.BY_NAME) {
                Collections.sort(exercisesList);
            } else if (sortOrder == ExercisesSortOrder.BY_USAGE) {
                Collections.sort(exercisesList, Exercise.USAGE_COMPARATOR);
            }
        }
        notifyDataSetChanged();
    }

    // ViewHolder for Group
    private static class GroupViewHolder {
        /**
         * These are the cached subviews of a group row, looked up once when the row is inflated.
         */
        public ImageView groupImageView;
        public TextView groupTitleTextView;
        public ImageView groupIndicatorImageView;
    }

    // ViewHolder for child
    private static class ChildViewHolder {
        public TextView childTitleTextView;
    }
}
