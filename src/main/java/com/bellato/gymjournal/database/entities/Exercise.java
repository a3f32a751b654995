/*
 * Maps a row of the exercises table through ORMLite and passes it between Android components as a
 * Parcelable. getTitle picks the title to show: a user-edited title first, then the stored title
 * for custom exercises, and otherwise a string resource looked up by name through the
 * GymjournalApplication singleton. equals and hashCode use the generated id and the stored title
 * ignoring case. compareTo and USAGE_COMPARATOR order exercises by displayed title and usage
 * count. A targeted body part can be attached in memory only; it travels in the parcel but is not
 * stored in the row.
 */
package com.bellato.gymjournal.database.entities;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.bellato.gymjournal.GymjournalApplication;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Comparator;
import java.util.Locale;

@DatabaseTable(tableName = "exercises")
public class Exercise implements Parcelable, Comparable<Exercise>  {

    public final static String EXERCISE_ID_FIELD_NAME = "exercise_id";
    public final static String EXERCISE_TITLE_FIELD_NAME = "title";
    public final static String EXERCISE_TITLE_RES_ID_FIELD_NAME = "title_res_id";
    public final static String EXERCISE_UPDATED_TITLE_FIELD_NAME = "updated_title";
    public final static String EXERCISE_USAGE_AMOUNT_FIELD_NAME = "usage_amount";
    public final static String EXERCISE_IS_ZERO_WEIGHT_POSSIBLE_FIELD_NAME = "is_zero_weight_possible";
    public final static String EXERCISE_IS_CUSTOM_EXERCISE_FIELD_NAME = "is_custom_exercise";

    /**
     * Assigned by the database on insert; 0 until then.
     */
    @DatabaseField(columnName = EXERCISE_ID_FIELD_NAME, generatedId = true)
    private int mExerciseId;

    /**
     * Both the stored title and the title resource name are non-null and unique, so every
     * exercise, custom ones included, needs distinct values in both columns.
     */
    @DatabaseField(columnName = EXERCISE_TITLE_FIELD_NAME, canBeNull = false, unique = true)
    private String mTitle;

    @DatabaseField(columnName = EXERCISE_TITLE_RES_ID_FIELD_NAME, canBeNull = false, unique = true)
    private String mTitleResId;

    /**
     * Nullable and not unique, so two exercises may be renamed to the same text; null or empty
     * means no rename.
     */
    @DatabaseField(columnName = EXERCISE_UPDATED_TITLE_FIELD_NAME, canBeNull = true, unique = false)
    private String mUpdatedTitle;

    /**
     * The usage count feeds USAGE_COMPARATOR; new rows start at 0.
     */
    @DatabaseField(columnName = EXERCISE_USAGE_AMOUNT_FIELD_NAME, defaultValue = "0")
    private int mUsageAmount;

    /**
     * Both flags default to 0 in the table, which reads back as false.
     */
    @DatabaseField(columnName = EXERCISE_IS_ZERO_WEIGHT_POSSIBLE_FIELD_NAME, canBeNull = false, defaultValue = "0")
    private boolean mIsZeroWeightPossible;

    @DatabaseField(columnName = EXERCISE_IS_CUSTOM_EXERCISE_FIELD_NAME, canBeNull = false, defaultValue = "0")
    private boolean mIsCustomExercise;

    /**
     * persisted = false keeps this out of the table, so it is null after a load until
     * setCurrentlyTargetedBodyPart is called.
     */
    @DatabaseField(persisted = false)
    private BodyPart mCurrentlyTargetedBodyPart;

    public Exercise() {
        // need for ORMLite
    }

    /**
     * Two exercises are considered as equal if they have equal IDs and equal titles (ignoring case)
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Exercise exercise = (Exercise) o;

        if (mExerciseId != exercise.mExerciseId) {
            return false;
        }

        // Runs only after the ids match; "Squat" and "squat" with the same id are equal.
        return mTitle.equalsIgnoreCase(exercise.mTitle);
    }

    @Override
    public int hashCode() {
        int result = mExerciseId;
        // lower-cased, as equals ignores case
        result = 31 * result + mTitle.toLowerCase(Locale.ROOT).hashCode();
        return result;
    }

    /**
     * Compares exercises by their displayed titles, ignoring case
     */
    @Override
    public int compareTo(Exercise exercise) {
        // Uses the displayed titles, which may come from resources, so two exercises with equal
        // stored titles can still compare by their renamed titles.
        String title = getTitle();
        String otherTitle = exercise.getTitle();
        int comparisonResult = title.compareToIgnoreCase(otherTitle);

        return comparisonResult;
    }

    @Override
    public String toString() {
        String idText = "ID: " + mExerciseId;
        String titleText = ", title: " + mTitle;
        String updatedTitleText = ", updated title: " + mUpdatedTitle;
        String usageText = ", usage amount:" + mUsageAmount;
        String customText = ", is custom: " + mIsCustomExercise;

        return idText + titleText + updatedTitleText + usageText + customText;
    }

    public int getExerciseId() {
        return mExerciseId;
    }

    /**
     * Takes into account is the exercise a custom one or default,
     * and if the exercise was previously updated by user - takes
     * corresponding title value into account
     * @return single (!) exercise title that should be shown
     */
    public String getTitle() {
        String toReturn;

        // TextUtils.isEmpty is true for both null and "", so an empty updated title falls through
        // to the stored or resource title.
        if(!TextUtils.isEmpty(mUpdatedTitle))
            toReturn = mUpdatedTitle;
        else {
            // Custom exercises show their stored title; built-in ones resolve mTitleResId to a
            // localized string.
            if(mIsCustomExercise)
                toReturn = mTitle;
            else
                toReturn = GymjournalApplication.getInstance().getStringValueByResName(mTitleResId);
        }

        return toReturn;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public void setTitleResId(String titleResId) {
        mTitleResId = titleResId;
    }

    public void setUpdatedTitle(String updatedTitle) {
        mUpdatedTitle = updatedTitle;
    }

    public String getUpdatedTitle() {
        return mUpdatedTitle;
    }

    public int getUsageAmount() {
        return mUsageAmount;
    }

    public void setUsageAmount(int usageAmount) {
        mUsageAmount = usageAmount;
    }

    public boolean isZeroWeightPossible() {
        return mIsZeroWeightPossible;
    }

    public void setZeroWeightPossible(boolean possible) {
        mIsZeroWeightPossible = possible;
    }

    public boolean isCustomExercise() {
        return mIsCustomExercise;
    }

    public void setCustomExercise(boolean isCustom) {
        mIsCustomExercise = isCustom;
    }

    // Used to store targeted body part temporarily
    public void setCurrentlyTargetedBodyPart(BodyPart bodyPart) {
        mCurrentlyTargetedBodyPart = bodyPart;
    }

    public BodyPart getCurrentlyTargetedBodyPart() {
        return mCurrentlyTargetedBodyPart;
    }

    /**
     * Used to sort exercises by usage amount (descending) and then
     * alphabetically
     */
    public final static Comparator<Exercise> USAGE_COMPARATOR = new Comparator<Exercise>() {
        @Override
            public int compare(Exercise object1, Exercise object2) {
                 int usageAmount1 = object1.getUsageAmount();
                 int usageAmount2 = object2.getUsageAmount();
                 // Subtracting in this order sorts higher usage first: usage 5 vs 2 gives 2 - 5 =
                 // -3, so object1 comes first.
                 int dif = usageAmount2 - usageAmount1;

            if(dif == 0){
              // Equal usage counts fall back to compareTo, giving alphabetical order ignoring
              // case.
              return object1.compareTo(object2);
            }

            return dif;

            }
    };

    // Parcelable related part
    // =========================================

    public Exercise(Parcel in) {
        mExerciseId = in.readInt();
        mTitle = in.readString();
        mTitleResId = in.readString();
        mUpdatedTitle = in.readString();
        mUsageAmount = in.readInt();
        // Booleans travel as bytes, 1 for true and 0 for false, and any non-zero byte reads back
        // as true.
        mIsZeroWeightPossible = in.readByte() != 0;
        mIsCustomExercise = in.readByte() != 0;
        // Reads with BodyPart's class loader; the order of all reads must match writeToParcel
        // below.
        mCurrentlyTargetedBodyPart = in.readParcelable(BodyPart.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(mExerciseId);
        out.writeString(mTitle);
        out.writeString(mTitleResId);
        out.writeString(mUpdatedTitle);
        out.writeInt(mUsageAmount);
        out.writeByte((byte) (mIsZeroWeightPossible ? 1 : 0));
        out.writeByte((byte) (mIsCustomExercise ? 1 : 0));
        // A null body part is written as a null marker and reads back as null.
        out.writeParcelable(mCurrentlyTargetedBodyPart, 0);
    }

    public static final Parcelable.Creator<Exercise> CREATOR
            = new Parcelable.Creator<Exercise>() {
        public Exercise createFromParcel(Parcel in) {
            return new Exercise(in);
        }

        public Exercise[] newArray(int size) {
            return new Exercise[size];
        }
    };
}
