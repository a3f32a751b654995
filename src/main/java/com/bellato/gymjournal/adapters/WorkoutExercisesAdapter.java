/*
 * Shows the exercises of one workout in a RecyclerView. Each row has the exercise title, a
 * one-line summary of its sets and coloured body-part labels, and the list ends with one empty
 * footer row. Once updateWithExerciseList or addExercise hands over the exercise list and the
 * exercise-to-body-parts map, the adapter owns them and reads them by adapter position while
 * binding. Row buttons go through the holder. Add set reaches AddSetButtonClickListener, and the
 * overflow button opens a popup whose actions edit the list in place, send the matching notify
 * call and then inform OnExerciseActionCallback. The mode decides whether set-editing controls
 * appear and how tall the footer is, and the getters compute workout totals from the current list.
 */
package com.bellato.gymjournal.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.bellato.gymjournal.R;
import com.bellato.gymjournal.database.entities.BodyPart;
import com.bellato.gymjournal.database.entities.Exercise;
import com.bellato.gymjournal.database.entities.Set;
import com.bellato.gymjournal.database.entities.WorkoutExercise;
import com.bellato.gymjournal.model.WorkoutExerciseAdapterMode;
import com.bellato.gymjournal.utils.CommonUtils;
import com.bellato.gymjournal.utils.PreferenceUtil;
import com.bellato.gymjournal.utils.TypefacesHelper;
import com.bellato.gymjournal.views.AffectedBodyPartTextView;
import com.bellato.gymjournal.views.BodyPartsFlowLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WorkoutExercisesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Row kinds returned by getItemViewType: one regular row per exercise plus one footer as the
     * last position.
     */
    private static final int ITEM_TYPE_REGULAR = 0;
    private static final int ITEM_TYPE_FOOTER = 1;

    /**
     * Receives the exercise at the tapped row's current adapter position, not the one it had when
     * the row was bound.
     */
    public interface AddSetButtonClickListener {
        void onClick(WorkoutExercise workoutExercise);
    }

    /**
     * Each method is called only after the adapter has already changed its data and sent its
     * notify call. The handler therefore sees the updated list, and onLastSetRemoved gets the id
     * the set had before it was removed.
     */
    public interface OnExerciseActionCallback {
        void onLastSetRemoved(WorkoutExercise workoutExercise, int setId);
        void onSetsCleared(WorkoutExercise workoutExercise);
        void onExerciseRemoved(int workoutExerciseId);
    }

    private Context mContext;
    /**
     * VIEW_PAST_WORKOUT_MODE hides the add-set button and the set-editing menu items, and
     * ACTIVE_WORKOUT_MODE gives the footer its taller height.
     */
    private WorkoutExerciseAdapterMode mMode;

    // list containing exercises that were added to the current workout
    private List<WorkoutExercise> mWorkoutExercisesList;

    // map containing the bodyParts for each exercise in the adapter
    private Map<WorkoutExercise, List<BodyPart>> mBodyPartsMap;

    // callback for the + Add new set button
    private AddSetButtonClickListener mAddSetClickListener;

    // callback for the events when exercise item is changed
    private OnExerciseActionCallback mExerciseActionCallback;

    // current units of measurement from settings
    private String mUnits;

    public WorkoutExercisesAdapter(Context context, WorkoutExerciseAdapterMode mode) {
        mContext = context;
        mMode = mode;
        mWorkoutExercisesList = new ArrayList<>();
        mBodyPartsMap = new HashMap<>();

        // Read once here and again only in updateUnitsOfMeasurement. The text is appended after
        // every non-zero weight in the sets summary.
        mUnits = PreferenceUtil.getUnitsOfMeasurementStringFromSettings();
    }

    private static final class FooterViewHolder extends RecyclerView.ViewHolder {
        private FooterViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Inner (non-static) so the click listeners can reach the adapter's list, listener fields and
     * showPopupMenu.
     */
    private final class ItemViewHolder extends RecyclerView.ViewHolder {
        TextView titleTextView;
        TextView setsTextView;
        View noSetsIndicatorView;
        BodyPartsFlowLayout bodyPartsFlowLayout;
        ImageButton addSetButton;
        ImageButton overflowButton;

        private ItemViewHolder(View itemView) {
            super(itemView);
            titleTextView = (TextView) itemView.findViewById(R.id.doing_exercise_item_title_text);
            setsTextView = (TextView) itemView.findViewById(R.id.doing_exercise_item_sets_text);
            noSetsIndicatorView =
                    itemView.findViewById(R.id.doing_exercise_empty_set_indicator_view);
            bodyPartsFlowLayout = (BodyPartsFlowLayout)
                    itemView.findViewById(R.id.doing_exercise_item_body_parts_view_group);
            addSetButton = (ImageButton) itemView.findViewById(R.id.doing_exercise_item_add_set_button);
            overflowButton = (ImageButton) itemView.findViewById(R.id.doing_exercise_item_overflow_button);
        }

        /**
         * Holders are recycled, so every bind rewrites all text, visibility, labels and listeners
         * from the given exercise instead of relying on what an earlier bind left behind.
         */
        void bindItem(final WorkoutExercise workoutExercise) {
            // Title
            Exercise exercise = workoutExercise.getExercise();
            titleTextView.setText(exercise.getTitle());

            // Setting text like: 8x60 + 8x70 + 8x75
            String setsString = "";
            List<Set> setList = workoutExercise.getSetsList();
            String noSetsString = mContext.getString(R.string.no_sets);
            boolean thereAreSetsAdded = !setList.isEmpty();
            if (thereAreSetsAdded) {
                for (Set set : setList) {
                    // Adds the separator only once something has been written, so it falls between
                    // sets and never before the first.
                    if (setsString.length() > 0 && !setsString.equals(noSetsString)) {
                        setsString = setsString + " + ";
                    }
                    // A zero-weight set is shown as its rep count alone. For example, sets (8
                    // reps, 60) and (12 reps, 0) with units "kg" give "8x60kg + 12".
                    if (set.getWeight() == 0) {
                        setsString = setsString + set.getReps();
                    } else {
                        setsString = setsString + set.getReps() + "x" + set.getWeight() + mUnits;
                    }
                }

                // On Lollipop and later, the indicator view marks an exercise without sets. On
                // older versions the indicator stays hidden and the title colour does the job
                // instead: red when there are no sets, black otherwise.
                if (CommonUtils.hasLollipop()) {
                    noSetsIndicatorView.setVisibility(View.GONE);
                } else {
                    noSetsIndicatorView.setVisibility(View.GONE);
                    titleTextView.setTextColor(ContextCompat.getColor(mContext, android.R.color.black));
                }
            } else {
                setsString = noSetsString;
                if (CommonUtils.hasLollipop()) {
                    noSetsIndicatorView.setVisibility(View.VISIBLE);
                } else {
                    noSetsIndicatorView.setVisibility(View.GONE);
                    titleTextView.setTextColor(ContextCompat.getColor(mContext, R.color.red_text));
                }
            }
            setsTextView.setText(setsString);

            // Filling flow layout with the body parts
            ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);

            // Removing children from the view layout in order not to inflate
            // fields multiple times, when updating single list item view
            if (bodyPartsFlowLayout.getChildCount() > 0) {
                // Without clearing, each rebind of a recycled row would add another copy of the
                // labels.
                bodyPartsFlowLayout.removeAllViews();
            }

            // An exercise with no entry in the map is shown with no body-part labels.
            if (mBodyPartsMap.containsKey(workoutExercise)) {
                List<BodyPart> bodyPartsList = mBodyPartsMap.get(workoutExercise);

                for (BodyPart part : bodyPartsList) {
                    int resId = part.getColorResId();
                    AffectedBodyPartTextView bodyPartTextView = new AffectedBodyPartTextView(mContext, resId);
                    bodyPartTextView.setText(part.getName().toUpperCase());
                    bodyPartTextView.setLayoutParams(lp);
                    bodyPartsFlowLayout.addView(bodyPartTextView);
                }
            }

            // Setting custom fonts
            Typeface gothamFont = TypefacesHelper.getTypeface(TypefacesHelper.TypefaceType.GOTHAM_MEDIUM);
            Typeface robotoRegularFont = TypefacesHelper.getTypeface(TypefacesHelper.TypefaceType.ROBOTO_REGULAR_CONDENSED);

            titleTextView.setTypeface(gothamFont);
            setsTextView.setTypeface(robotoRegularFont);

            // "Add set" button is hidden in the view past workout mode
            if (mMode == WorkoutExerciseAdapterMode.VIEW_PAST_WORKOUT_MODE) {
                addSetButton.setVisibility(View.GONE);
            }

            // Add set button
            addSetButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mAddSetClickListener != null) {
                        // The position is read when the click happens, so the listener still finds
                        // the right exercise after rows above it are inserted or removed.
                        int position = getAdapterPosition();
                        // A row that is being removed has no position any more.
                        if (position == RecyclerView.NO_POSITION) {
                            return;
                        }
                        WorkoutExercise selectedExercise = mWorkoutExercisesList.get(position);
                        mAddSetClickListener.onClick(selectedExercise);
                    }
                }
            });

            // Overflow button
            overflowButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The holder itself is passed so the popup can resolve its position at the
                    // moment it opens.
                    showPopupMenu(ItemViewHolder.this);
                }
            });
        }
    }

    @Override
    public int getItemViewType(int position) {
        // With n exercises, positions 0 to n-1 are regular rows and position n is the footer. For
        // example, 3 exercises give a count of 4 and position 3 is the footer.
        return position == getItemCount() - 1 ? ITEM_TYPE_FOOTER : ITEM_TYPE_REGULAR;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;

        if (viewType == ITEM_TYPE_REGULAR) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.workout_exercise_list_item, parent, false);
            holder = new ItemViewHolder(view);
        } else if (viewType == ITEM_TYPE_FOOTER) {
            // Empty footer view whose height depends on the adapter mode:
            // taller in active workout mode, just a small margin otherwise.
            int footerHeight;
            if (mMode == WorkoutExerciseAdapterMode.ACTIVE_WORKOUT_MODE) {
                // A taller empty footer during an active workout, 72dp against 8dp in other modes,
                // converted to pixels here.
                footerHeight = CommonUtils.dpToPx(72);
            } else {
                footerHeight = CommonUtils.dpToPx(8);
            }

            View view = new View(mContext);
            ViewGroup.LayoutParams lp = new  ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, footerHeight);
            view.setLayoutParams(lp);

            holder = new FooterViewHolder(view);

        } else {
            // Only the two view types from getItemViewType can reach this method, so any other
            // value is rejected.
            throw new IllegalArgumentException("Unknown view type=" + viewType);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int viewType = getItemViewType(position);
        // Footer holders are never bound, because their content is fixed when they are created.
        if (viewType == ITEM_TYPE_REGULAR) {
            WorkoutExercise workoutExercise = mWorkoutExercisesList.get(position);
            ((ItemViewHolder) holder).bindItem(workoutExercise);
        }
    }

    @Override
    public int getItemCount() {
        // An empty list reports zero rows, so the footer exists only while at least one exercise
        // is present.
        return !mWorkoutExercisesList.isEmpty() ? mWorkoutExercisesList.size() + 1 : 0;
    }

    public void setAddSetClickListener(AddSetButtonClickListener listener) {
        mAddSetClickListener = listener;
    }

    public void setExerciseActionCallback(OnExerciseActionCallback callback) {
        mExerciseActionCallback = callback;
    }

    /**
     * The list and map held until now are emptied before the new references are taken. From then
     * on the adapter changes the passed list and map directly through addExercise,
     * addSetToExercise and the popup actions.
     */
    public void updateWithExerciseList(List<WorkoutExercise> exerciseList,
                                       Map<WorkoutExercise, List<BodyPart>> bodyPartsMap) {
        mWorkoutExercisesList.clear();
        mBodyPartsMap.clear();
        mWorkoutExercisesList = exerciseList;
        mBodyPartsMap = bodyPartsMap;
        notifyDataSetChanged();
    }

    /**
     * Rebinds every row so each set summary picks up the new units text.
     */
    public void updateUnitsOfMeasurement() {
        mUnits = PreferenceUtil.getUnitsOfMeasurementStringFromSettings();
        notifyDataSetChanged();
    }

    public void addExercise(WorkoutExercise workoutExercise, List<BodyPart> bodyParts) {
        mWorkoutExercisesList.add(workoutExercise);
        // bindItem looks labels up by this same exercise object as the key, so the exercise's
        // equals and hashCode decide whether they are found.
        mBodyPartsMap.put(workoutExercise, bodyParts);
        // The new exercise takes the last exercise index, which is the slot just before the
        // footer. The first exercise brings the footer with it.
        notifyItemInserted(mWorkoutExercisesList.size() - 1);
        if (mWorkoutExercisesList.size() == 1) {
            notifyItemInserted(1);
        }
    }

    public void addSetToExercise(WorkoutExercise workoutExercise, Set set) {
        // Matches by equals. An exercise not in the list leaves everything unchanged, and
        // otherwise only that row is rebound.
        int position = mWorkoutExercisesList.indexOf(workoutExercise);
        if (position != -1) {
            WorkoutExercise w = mWorkoutExercisesList.get(position);
            w.addSet(set);
            notifyItemChanged(position);
        }
    }

    /**
     * Counts exercises only, unlike getItemCount, which also counts the footer.
     */
    public int getExercisesAmount() {
        return mWorkoutExercisesList.size();
    }

    public int getTotalSetsAmount() {
        int setsAmount = 0;
        for (WorkoutExercise we : mWorkoutExercisesList) {
            setsAmount += we.getSetsAmount();
        }
        return setsAmount;
    }

    /**
     * Sums weight times reps over every set. For example, 8 reps at 60 and 10 reps at 50 give 480
     * + 500 = 980, and zero-weight sets add nothing.
     */
    public int getTotalWeightLifted() {
        int weightLifted = 0;
        for (WorkoutExercise we : mWorkoutExercisesList) {
            List<Set> sets = we.getSetsList();
            for (Set set : sets) {
                weightLifted += set.getWeight() * set.getReps();
            }
        }
        return weightLifted;
    }

    // Checks whether any of the added exercises has no sets
    public boolean containsExercisesWithoutSets() {
        // Returns at the first exercise with zero sets. An empty list gives false.
        for (WorkoutExercise we : mWorkoutExercisesList) {
            int setsAmount = we.getSetsAmount();
            if (setsAmount == 0) {
                return true;
            }
        }
        return false;
    }

    // Returns the exercises of all workout exercises in the adapter
    public List<Exercise> getExercisesList() {
        // A new list in adapter order, holding each row's exercise.
        List<Exercise> list = new ArrayList<>(mWorkoutExercisesList.size());
        for (WorkoutExercise we : mWorkoutExercisesList) {
            Exercise e = we.getExercise();
            list.add(e);
        }
        return list;
    }

    private void showPopupMenu(final ItemViewHolder itemViewHolder) {
        // The position is taken when the menu opens. A row that no longer has a position, such as
        // one being removed, opens no menu.
        final int position = itemViewHolder.getAdapterPosition();
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        // The exercise and position are fixed here, and every menu action later applies to these
        // values.
        final WorkoutExercise workoutExercise = mWorkoutExercisesList.get(position);

        PopupMenu popupMenu = new PopupMenu(mContext, itemViewHolder.itemView);
        popupMenu.getMenuInflater().inflate(R.menu.workout_exercise_popup_menu,
                                            popupMenu.getMenu());

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                boolean handled = true;
                if (menuItem.getItemId() == R.id.workout_exercise_menu_remove_last_set_item) {
                    List<Set> setList = workoutExercise.getSetsList();
                    if (!setList.isEmpty()) {
                        int setAmount = setList.size();
                        // The id is read before removal so the callback can report which set was
                        // deleted.
                        Set lastSet = workoutExercise.getSetsList().get(setAmount - 1);
                        int removedSetId = lastSet.getSetId();
                        setList.remove(lastSet);
                        // The row is rebound before the callback runs, so its summary already
                        // shows one set fewer.
                        notifyItemChanged(position);
                        if (mExerciseActionCallback != null) {
                            mExerciseActionCallback.onLastSetRemoved(workoutExercise, removedSetId);
                        }
                    }
                } else if (menuItem.getItemId() == R.id.workout_exercise_menu_clear_sets_item) {
                    workoutExercise.clearSetList();
                    notifyItemChanged(position);
                    if (mExerciseActionCallback != null) {
                        mExerciseActionCallback.onSetsCleared(workoutExercise);
                    }
                } else if (menuItem.getItemId() == R.id.workout_exercise_menu_remove_exercise_item) {
                    int exerciseId = workoutExercise.getId();
                    // The exercise is removed by object, and the row removal is notified at the
                    // position captured when the menu opened.
                    mWorkoutExercisesList.remove(workoutExercise);
                    notifyItemRemoved(position);

                    // When the last exercise is removed, the footer is removed as well
                    if (mWorkoutExercisesList.isEmpty()) {
                        notifyItemRemoved(0);
                    }
                    if (mExerciseActionCallback != null) {
                        mExerciseActionCallback.onExerciseRemoved(exerciseId);
                    }
                } else {
                    // Any other menu id is reported as not handled.
                    handled = false;
                }
                return handled;
            }
        });

        // Hiding popup menu items when required
        MenuItem removeLastSetItem =
                popupMenu.getMenu().findItem(R.id.workout_exercise_menu_remove_last_set_item);
        MenuItem removeAllSetsItem =
                popupMenu.getMenu().findItem(R.id.workout_exercise_menu_clear_sets_item);

        // Set-editing items are hidden when the exercise has no sets or the workout is past.
        // Remove exercise stays available in every mode.
        if (workoutExercise.getSetsAmount() == 0) {
            removeLastSetItem.setVisible(false);
            removeAllSetsItem.setVisible(false);
        }
        if (mMode == WorkoutExerciseAdapterMode.VIEW_PAST_WORKOUT_MODE) {
            removeLastSetItem.setVisible(false);
            removeAllSetsItem.setVisible(false);
        }

        popupMenu.show();
    }
}
