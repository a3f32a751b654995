/*
 * Maps a row of the workouts table through ORMLite and passes it between Android components as a
 * Parcelable. A workout stores a date as a long, its length in seconds and a finished flag.
 * getFormattedDuration turns the seconds into H:mm:ss text with commons-lang DurationFormatUtils.
 * The exercise count lives only in memory and must be set by the caller, yet it is carried in the
 * parcel. Parcel reading and writing use the same field order.
 */
package com.bellato.gymjournal.database.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.apache.commons.lang3.time.DurationFormatUtils;

@DatabaseTable(tableName = "workouts")
public class Workout implements Parcelable{

    public final static String WORKOUT_ID_FIELD_NAME = "workout_id";
    public final static String WORKOUT_DATE_FIELD_NAME = "date";
    public final static String WORKOUT_DURATION_FIELD_NAME = "duration_seconds";
    public final static String WORKOUT_IS_FINISHED_FIELD_NAME = "is_finished";
    /**
     * H is unpadded hours and mm, ss are two-digit minutes and seconds: 3725 seconds formats as
     * "1:02:05".
     */
    private final static String WORKOUT_DURATION_FORMAT = "H:mm:ss";

    @DatabaseField(columnName = WORKOUT_ID_FIELD_NAME, generatedId = true)
    private int mWorkoutId;

    @DatabaseField(columnName = WORKOUT_DATE_FIELD_NAME, canBeNull = false)
    private long mDate;

    @DatabaseField(columnName = WORKOUT_DURATION_FIELD_NAME, canBeNull = false)
    private int mDurationInSeconds;

    /**
     * Defaults to 0 in the table, which reads back as false.
     */
    @DatabaseField(columnName = WORKOUT_IS_FINISHED_FIELD_NAME, canBeNull = false, defaultValue = "0")
    private boolean mIsFinished;

    // not stored in the DB, has to be set manually
    @DatabaseField(persisted = false)
    private int mExercisesAmount;

    public Workout() {
        // need for ORMLite
    }

    /**
     * A new workout has id 0 until inserted and starts with an exercise count of 0.
     */
    public Workout(long date, int duration, boolean isFinished) {
        mDate = date;
        mDurationInSeconds = duration;
        mIsFinished = isFinished;
        mExercisesAmount = 0;
    }

    public Workout(long date, int duration) {
        // Workouts created with only date and duration start unfinished.
        this(date, duration, false);
    }

    @Override
    public String toString() {
        String idText = "ID: " + mWorkoutId;
        String dateText = ", date: " + mDate;
        String durationText = ", duration: " + mDurationInSeconds;
        String finishedText = ", is finished: " + mIsFinished;

        return idText + dateText + durationText + finishedText;
    }

    public int getWorkoutId() {
        return mWorkoutId;
    }

    public long getDate() {
        return mDate;
    }

    /**
     * @return workout duration in seconds
     */
    public int getDuration() {
        return mDurationInSeconds;
    }

    /**
     * @return workout duration as formatted string (H:mm:ss)
     */
    public String getFormattedDuration() {
        String formatted = DurationFormatUtils.
                formatDuration(mDurationInSeconds * 1000, WORKOUT_DURATION_FORMAT);
        return formatted;
    }

    public void setDuration(int duration) {
        mDurationInSeconds = duration;
    }

    public int getExercisesAmount() {
        return mExercisesAmount;
    }

    public void setExercisesAmount(int exercisesAmount) {
        mExercisesAmount = exercisesAmount;
    }

    public boolean isFinished() {
        return mIsFinished;
    }

    public void setFinished(boolean isFinished) {
        mIsFinished = isFinished;
    }

    // Parcelable related part
    // =========================================

    public Workout(Parcel in) {
        mWorkoutId = in.readInt();
        mDate = in.readLong();
        mDurationInSeconds = in.readInt();
        // The finished flag travels as a byte and any non-zero value reads back as true.
        mIsFinished = in.readByte() != 0;
        mExercisesAmount = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Write order must match the Parcel constructor above; adding a field means adding it at
        // the same position in both.
        out.writeInt(mWorkoutId);
        out.writeLong(mDate);
        out.writeInt(mDurationInSeconds);
        out.writeByte((byte) (mIsFinished ? 1 : 0));
        out.writeInt(mExercisesAmount);
    }

    public static final Parcelable.Creator<Workout> CREATOR
            = new Parcelable.Creator<Workout>() {
        public Workout createFromParcel(Parcel in) {
            return new Workout(in);
        }

        public Workout[] newArray(int size) {
            return new Workout[size];
        }
    };
}
