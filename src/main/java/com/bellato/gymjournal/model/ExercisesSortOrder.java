package com.bellato.gymjournal.model;

/**
 * Possible modes of sorting for exercises.
 */
public enum ExercisesSortOrder {
    /**
     * Saved by ordinal in PreferenceUtil, so reordering or inserting constants changes what stored
     * settings mean.
     */
    BY_NAME,
    BY_USAGE
}
