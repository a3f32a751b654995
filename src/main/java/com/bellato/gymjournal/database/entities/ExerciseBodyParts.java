/*
 * Maps a row of exercise_body_parts that links one exercise to one body part. Both foreign columns
 * are non-null and declare ON DELETE CASCADE, so removing an exercise or body part also removes
 * its links. foreignAutoRefresh makes ORMLite load the full Exercise and BodyPart objects when a
 * link row is read.
 */
package com.bellato.gymjournal.database.entities;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "exercise_body_parts")
public class ExerciseBodyParts {

    public final static String EXERCISE_BODY_PARTS_ID_FIELD_NAME = "id";
    public final static String EXERCISE_BODY_PARTS_PARENT_EXERCISE_FIELD_NAME = "exercise_id";
    public final static String EXERCISE_BODY_PARTS_PARENT_PART_FIELD_NAME = "part_id";

    @DatabaseField(columnName = EXERCISE_BODY_PARTS_ID_FIELD_NAME, generatedId = true)
    private int mId;

    /**
     * columnDefinition replaces the column type ORMLite would generate, so the REFERENCES clause
     * and cascade come straight from this text.
     */
    @DatabaseField(columnName = EXERCISE_BODY_PARTS_PARENT_EXERCISE_FIELD_NAME, canBeNull = false,
            columnDefinition = "INTEGER REFERENCES exercises (exercise_id) ON DELETE CASCADE",
            foreign = true, foreignAutoRefresh = true)
    private Exercise mExercise;

    @DatabaseField(columnName = EXERCISE_BODY_PARTS_PARENT_PART_FIELD_NAME, canBeNull = false,
            columnDefinition = "INTEGER REFERENCES body_parts (part_id) ON DELETE CASCADE",
            foreign = true, foreignAutoRefresh = true)
    private BodyPart mBodyPart;

    public ExerciseBodyParts() {
        // need for ORMLite
    }

    /**
     * The link gets its id only when inserted; the exercise and body part should already have
     * their generated ids so the foreign columns get real values.
     */
    public ExerciseBodyParts(Exercise exercise, BodyPart bodyPart) {
        this.mExercise = exercise;
        this.mBodyPart = bodyPart;
    }

    public Exercise getExercise() {
        return this.mExercise;
    }

    public void setExercise(Exercise exercise) {
        this.mExercise = exercise;
    }

    public BodyPart getBodyPart() {
        return this.mBodyPart;
    }

    public void setBodyPart(BodyPart bodyPart) {
        this.mBodyPart = bodyPart;
    }
}
