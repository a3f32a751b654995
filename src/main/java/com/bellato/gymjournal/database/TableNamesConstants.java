package com.bellato.gymjournal.database;

import java.util.ArrayList;
import java.util.List;

/**
 * This static class is used to define table names. In order to avoid their duplicating in different
 * classes, let's put them here so that if table name has to be changed one can simply modify constant in
 * this class instead of every entity class.
 */
public final class TableNamesConstants {
	
	/**
	 * Only static members exist, so instances are never created.
	 */
	private TableNamesConstants() {
		// nop
	}
	
	public static final String WORKOUTS_TABLE_NAME = "workouts";
	public static final String WORKOUT_EXERCISES_TABLE_NAME = "workout_exercises";
    public static final String SETS_TABLE_NAME = "sets";

    public static final String EXERCISES_TABLE_NAME = "exercises";
    public static final String BODY_PARTS_TABLE_NAME = "body_parts";
    public static final String EXERCISE_BODY_PARTS_TABLE_NAME = "exercise_body_parts";
	
	/* Service */
	
	public static List<String> getNamesList() {
		// A new mutable list is built on every call, so callers may change it without affecting
		// other callers.
		List<String> namesList = new ArrayList<String>(); 
		// The constants are already lower case, so toLowerCase leaves them unchanged.
		namesList.add(WORKOUTS_TABLE_NAME.toLowerCase());
		namesList.add(WORKOUT_EXERCISES_TABLE_NAME.toLowerCase());
		namesList.add(SETS_TABLE_NAME.toLowerCase());
        namesList.add(EXERCISES_TABLE_NAME.toLowerCase());
        namesList.add(BODY_PARTS_TABLE_NAME.toLowerCase());
        namesList.add(EXERCISE_BODY_PARTS_TABLE_NAME.toLowerCase());
		return namesList;
	}
}
