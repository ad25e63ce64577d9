/*
 * Rewrites every Activity row so that initiatorId holds the USER initiator's string form, a hyphen
 * and the row's userId, then commits. Rows are read in one pass and updated one at a time on the
 * same connection; any failure is wrapped in a CustomChangeException before the commit is reached.
 */
package com.company.product.updater.updates.v7_0;

import com.company.product.services.core.request.AbstractRequest;
import com.company.product.updater.updates.core.AbstractCustomTaskChange;
import com.ibm.icu.text.MessageFormat;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import liquibase.database.Database;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.CustomChangeException;

/**
 * Task that converts user column to Activity.initiatorId column
 */
public class ActivityConvertUserToInitiator extends AbstractCustomTaskChange {

  @Override
  public void execute(Database database) throws CustomChangeException {
    try {
      Connection conn = ((JdbcConnection) database.getConnection()).getUnderlyingConnection();
      applyChanges(conn);
      conn.commit();
    } catch (Exception e) {
      throw new CustomChangeException(e);
    }
  }

  private void applyChanges(Connection conn) throws SQLException {
    log("converts userId -> initiatorId in activity table.");
    CallableStatement call = conn.prepareCall("select id, userId from Activity");
    boolean hasResult = call.execute();
    int count = 0;
    if (hasResult && call.getResultSet() != null) {
      ResultSet rs = call.getResultSet();
      while (rs.next()) {
        long id = rs.getLong(1);
        // getLong returns 0 for a NULL userId, so such a row gets the USER prefix followed by -0;
        // userId 42 gives the USER prefix followed by -42.
        long userId = rs.getLong(2);
        log("processing Activity with ID: " + id);
        try (PreparedStatement stmt = conn.prepareStatement(MessageFormat.format("update Activity set InitiatorId={0} where id={1}", wrapValue(AbstractRequest.INITIATOR.USER.toString() + "-" + userId), wrapValue(id)))) {
          stmt.executeUpdate();
        }
        log(MessageFormat.format("convert userid {0} to intiatorId ''{1}''", userId, (AbstractRequest.INITIATOR.USER.toString() + "-" + userId)));
        count++;
      }
    }

    // count only feeds this log line, so an empty table just logs and returns.
    if (count == 0)
      log("nothing to convert.");

    call.close();
  }

}
