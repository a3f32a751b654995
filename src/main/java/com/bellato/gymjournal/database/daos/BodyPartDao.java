/*
 * ORMLite data access object for BodyPart rows keyed by Integer ids. Its one extra query loads
 * every row and returns the rows in the natural order that BodyPart defines through Comparable.
 */
package com.bellato.gymjournal.database.daos;

import com.bellato.gymjournal.database.entities.BodyPart;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

//------------------------------------------------------------------------------------------------
// BodyPartDao
//------------------------------------------------------------------------------------------------
public class BodyPartDao extends BaseDaoImpl<BodyPart, Integer> {

    //------------------------------------------------------------------------------------------------
    // Constructors
    //------------------------------------------------------------------------------------------------
    public BodyPartDao(ConnectionSource connectionSource, Class<BodyPart> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    //------------------------------------------------------------------------------------------------
    // Public methods
    //------------------------------------------------------------------------------------------------
    public List<BodyPart> getAllBodyParts() throws SQLException {
        List<BodyPart> bodyPartList = queryForAll();
        // Sorting happens in memory on the list returned by queryForAll, not through an SQL ORDER
        // BY, so the order follows BodyPart's compareTo. An empty table gives an empty list.
        Collections.sort(bodyPartList);
        return bodyPartList;
    }
}
