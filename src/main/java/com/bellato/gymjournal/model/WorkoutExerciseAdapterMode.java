/*
 * Two modes telling an adapter whether a workout is active or past.
 */
package com.bellato.gymjournal.model;

public enum WorkoutExerciseAdapterMode {
    ACTIVE_WORKOUT_MODE,
    VIEW_PAST_WORKOUT_MODE
}
