/*
 * Builds a persistent error or warning event about a list of backups. The title gets their count
 * and the description their names. The event does not implement ParameterAware, so it carries no
 * lParam or rParam.
 */
package com.company.product.services.backup.core.event;

import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * Error 365: raised about a list of backups, which it names.
 */
@EventObject(uuid = "3C1E6F0A9B2D4E57A8C4D6F1B0E9A365", id = "error365",
    isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class EventError365 extends AbstractEvent {

  // backupObjects must not be null; an empty list gives a count of 0 and an empty name list.
  public EventError365(final List<BackupObject> backupObjects) {
    List<Object> names = new ArrayList<>(backupObjects.size());
    for (BackupObject bo : backupObjects) {
      names.add(bo.getName());
    }
    // The title gets the size of the list, for example 2 for two backups; the names are joined by
    // ", ".
    setL7Title("notification.error365.title", backupObjects.size());
    setL7Description("notification.error365.text", join(names, ", "));
  }
}
