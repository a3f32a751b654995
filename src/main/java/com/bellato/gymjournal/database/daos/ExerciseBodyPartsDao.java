/*
 * Reads and clears the link table that pairs exercises with body parts. Each of the two lookups
 * filters link rows on one foreign-key column, takes the object on the other side of every
 * matching link, and sorts those objects by their natural order. Callers can go from a body part
 * to its exercises, or from an exercise to its body parts. The removal deletes every link row for
 * one exercise by its id and leaves the Exercise and BodyPart rows themselves in place.
 */
package com.bellato.gymjournal.database.daos;

import com.bellato.gymjournal.database.entities.BodyPart;
import com.bellato.gymjournal.database.entities.Exercise;
import com.bellato.gymjournal.database.entities.ExerciseBodyParts;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

//------------------------------------------------------------------------------------------------
// ExerciseBodyPartsDao
//------------------------------------------------------------------------------------------------
public class ExerciseBodyPartsDao extends BaseDaoImpl<ExerciseBodyParts, Integer> {

    //------------------------------------------------------------------------------------------------
    // Constructors
    //------------------------------------------------------------------------------------------------
    public ExerciseBodyPartsDao(ConnectionSource connectionSource, Class<ExerciseBodyParts> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    //------------------------------------------------------------------------------------------------
    // Public methods
    //------------------------------------------------------------------------------------------------
    public List<Exercise> getExercisesByBodyPart(BodyPart forBodyPart) throws SQLException {
        // Get list of general instances
        QueryBuilder<ExerciseBodyParts, Integer> queryBuilder = queryBuilder();
        // The BodyPart object itself is given for "part_id", and ORMLite matches a foreign object
        // by its id. removeAssociatedBodyParts passes the raw id instead.
        queryBuilder.where().eq("part_id", forBodyPart);
        PreparedQuery<ExerciseBodyParts> preparedQuery = queryBuilder.prepare();
        List<ExerciseBodyParts> exercisesBodyPartsList = query(preparedQuery);

        // Get list of exercises
        List<Exercise> exercisesList = new ArrayList<>();
        // Each link row adds one entry, so an exercise linked twice to the same body part appears
        // twice in the result. No links gives an empty list.
        for (ExerciseBodyParts exerciseBodyPart : exercisesBodyPartsList) {
            Exercise exercise = exerciseBodyPart.getExercise();
            exercisesList.add(exercise);
        }

        // Return sorted list
        Collections.sort(exercisesList);
        return exercisesList;
    }

    public List<BodyPart> getBodyPartsForExercise(Exercise forExercise) throws SQLException {
        // Get list of general instances
        QueryBuilder<ExerciseBodyParts, Integer> queryBuilder = queryBuilder();
        // The Exercise object is matched on "exercise_id" by its id, in the same way the body part
        // is matched above.
        queryBuilder.where().eq("exercise_id", forExercise);
        PreparedQuery<ExerciseBodyParts> preparedQuery = queryBuilder.prepare();
        List<ExerciseBodyParts> exerciseBodyPartsList = query(preparedQuery);

        // Get list of body parts
        List<BodyPart> bodyPartsList = new ArrayList<>();
        for (ExerciseBodyParts exerciseBodyPart : exerciseBodyPartsList) {
            BodyPart bodyPart = exerciseBodyPart.getBodyPart();
            bodyPartsList.add(bodyPart);
        }

        // Return sorted list
        Collections.sort(bodyPartsList);
        return bodyPartsList;
    }

    public int removeAssociatedBodyParts(Exercise exercise) throws SQLException {
        DeleteBuilder<ExerciseBodyParts, Integer> deleteBuilder = deleteBuilder();
        deleteBuilder.where().eq("exercise_id", exercise.getExerciseId());
        // Returns the number of link rows deleted, so 0 means the exercise had no associated body
        // parts.
        return delete(deleteBuilder.prepare());
    }
}
