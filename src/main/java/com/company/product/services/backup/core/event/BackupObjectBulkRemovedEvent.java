/*
 * Builds a persistent info event for a set of backups removed together. The constructor copies
 * each backup's id and name, copies the recovery point ids, and keeps the flag that marks a
 * removal done as part of removing their repository. Listeners read the two id lists and the flag
 * through the getters.
 */
package com.company.product.services.backup.core.event;

import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * Several backups were removed in one go (a bulk removal, or the removal of their repository when
 * beforeRepositoryRemoval); listeners drop what they keep about them and their recovery points.
 */
@EventObject(uuid = "90B2E1801F9449A2AF781BEFB492179D", id = "bo.bulk.removed",
    isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO})
public class BackupObjectBulkRemovedEvent extends AbstractEvent {

  // The ids are stored in the same order as the backups passed in.
  private final List<Long> boIds;
  private final List<Long> savepointIdList;
  private final boolean beforeRepositoryRemoval;

  public BackupObjectBulkRemovedEvent(final List<BackupObject> backupObjects, final List<Long> savepointIdList,
                                      final boolean beforeRepositoryRemoval) {
    // A single pass fills the ids and the display names in parallel; backupObjects must not be
    // null.
    this.boIds = new ArrayList<>(backupObjects.size());
    List<Object> names = new ArrayList<>(backupObjects.size());
    for (BackupObject bo : backupObjects) {
      boIds.add(bo.getId());
      names.add(bo.getName());
    }
    // A null list becomes an empty one and a non-null list is copied, so later changes to the
    // caller's list do not reach the event.
    this.savepointIdList = savepointIdList == null ? new ArrayList<>() : new ArrayList<>(savepointIdList);
    this.beforeRepositoryRemoval = beforeRepositoryRemoval;
    // The title gets the number of backups, for example 3 for three removed backups; the
    // description gets their names joined by ", ".
    setL7Title("event.bo.bulk.removed.title", boIds.size());
    setL7Description("event.bo.bulk.removed.text", join(names, ", "));
  }

  public List<Long> getBoIds() {
    return boIds;
  }

  public List<Long> getSavepointIdList() {
    return savepointIdList;
  }

  public boolean isBeforeRepositoryRemoval() {
    return beforeRepositoryRemoval;
  }
}
