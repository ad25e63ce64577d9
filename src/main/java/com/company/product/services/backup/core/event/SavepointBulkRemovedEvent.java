package com.company.product.services.backup.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.savepoint.core.model.Savepoint;

import java.util.ArrayList;
import java.util.List;

/**
 * Recovery points of several backups were removed in one bulk removal; listeners drop what they
 * keep about these recovery points (file indexes, recovery sessions).
 */
@EventObject(uuid = "220038EA16924A9BBC3514096420BA36", id = "sp.bulk.removed",
    isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO})
public class SavepointBulkRemovedEvent extends AbstractEvent {

  private final List<Long> spIds;

  public SavepointBulkRemovedEvent(final List<Savepoint> savepoints) {
    spIds = new ArrayList<>(savepoints.size());
    for (Savepoint sp : savepoints) {
      spIds.add(sp.getId());
    }
    setL7Title("event.sp.bulk.removed.title");
    setL7Description("event.sp.bulk.removed.text", spIds.size());
  }

  public List<Long> getSpIds() {
    return spIds;
  }
}
