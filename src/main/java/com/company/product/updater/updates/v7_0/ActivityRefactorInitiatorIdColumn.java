/*
 * Splits each Activity's text initiatorId, such as the USER prefix plus -42 written by the user
 * conversion, into an ordinal initiator column and a numeric userId, updating rows one by one and
 * committing at the end. The part before the first hyphen is converted to the request initiator
 * enum and mapped onto Activity's own initiator enum. The part after it becomes userId only for
 * user initiators. An unsupported initiator throws, and execute wraps that in a
 * CustomChangeException, so the commit is not reached.
 */
package com.company.product.updater.updates.v7_0;

import com.company.product.services.activity.core.model.Activity;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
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
 * Task to refactor InitiatorId column in activity table into Initiator(int) & UserId(long) columns.
 */
public class ActivityRefactorInitiatorIdColumn extends AbstractCustomTaskChange {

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
    log("refactor initiator-id column in activity table.");
    CallableStatement call = conn.prepareCall("select id, initiatorId from Activity");
    boolean hasResult = call.execute();
    int count = 0;
    if (hasResult && call.getResultSet() != null) {
      ResultSet rs = call.getResultSet();
      while (rs.next()) {
        long id = rs.getLong(1);
        String initiatorId = rs.getString(2);
        // For a value like USER-42 this yields two elements, the initiator text and 42; a value
        // without a hyphen yields a single element.
        String[] initiatorIds = initiatorId.split("-");
        AbstractRequest.INITIATOR requestInitiator = DtoHelperService.convertTo(AbstractRequest.INITIATOR.class, initiatorIds[0]);
        Activity.INITIATOR initiator = null;
        // SYSTEM is stored as AUTOMATIC; every other request initiator stops the whole task with
        // an exception.
        switch (requestInitiator) {
        case USER:
          initiator = Activity.INITIATOR.USER;
          break;
        case SYSTEM:
          initiator = Activity.INITIATOR.AUTOMATIC;
          break;
        case SCHEDULE:
          initiator = Activity.INITIATOR.SCHEDULE;
          break;
        default:
          throw new FeatureNotSupportedException("Activity initiator not support: " + requestInitiator.toString());
        }

        Long userId = null;
        // Non-user initiators store a NULL userId; for example SCHEDULE-7 gives initiator SCHEDULE
        // and userId null.
        if (initiator == Activity.INITIATOR.USER) {
          userId = (initiatorIds[1] != null) ? Long.valueOf(initiatorIds[1]) : null;
        }

        log("processing Activity with ID: " + id);
        // The enum ordinal is stored, so the order of constants in Activity.INITIATOR fixes the
        // numbers written here; reordering them changes what migrated rows mean.
        try (PreparedStatement stmt = conn.prepareStatement(MessageFormat.format("update Activity set initiator={0}, userId = {1} where id={2}", wrapValue(initiator.ordinal()), wrapValue(userId), wrapValue(id)))) {
          stmt.executeUpdate();
        }
        log(MessageFormat.format("refactored initiatorId {0} to initiator ''{1}'' & userId {2}", initiatorId, initiator.toString(), userId));
        count++;
      }
    }

    if (count == 0)
      log("nothing to convert.");

    call.close();
  }

}
