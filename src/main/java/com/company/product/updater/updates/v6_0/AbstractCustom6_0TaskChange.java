package com.company.product.updater.updates.v6_0;

import com.company.product.updater.updates.core.AbstractCustomTaskChange;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import liquibase.exception.CustomChangeException;

/**
 * Base of the custom changes that convert data of the 6.0 schema, in which a job's settings lived
 * in a JobProperties row that the job referenced (Jobs.JobPropertiesId).
 */
public abstract class AbstractCustom6_0TaskChange extends AbstractCustomTaskChange {

    /**
     * The id of the job whose JobProperties row has the given id.
     *
     * @throws CustomChangeException when no job references the JobProperties row
     */
    protected Long getJobId(Connection conn, long jobPropertiesId) throws SQLException, CustomChangeException {
        try (PreparedStatement statement = conn.prepareStatement("select ID from Jobs where JobPropertiesId = ?")) {
            statement.setLong(1, jobPropertiesId);
            try (ResultSet rs = statement.executeQuery()) {
                if (rs.next()) {
                    long jobId = rs.getLong(1);
                    if (!rs.wasNull() && jobId != NULL_VALUE) {
                        return jobId;
                    }
                }
            }
        }
        exception("Cannot find the job of JobProperties with ID " + jobPropertiesId);
        return null;
    }
}
