/*
 * Builds a persistent notification that a backup object was detached from a repository for a given
 * reason. The reason enum becomes a localized key placed in the description, and the repository id
 * goes into the inherited lParam.
 */
package com.company.product.services.backup.core.event;

import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.backup.repository.model.StateInfo;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.inventory.core.type.InventoryTypeService;

@EventObject(uuid = "8A9E9EF43EE5708A013EE57D0C780001", id = "error45",
    isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO,
        PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventError45 extends AbstractRepositoryEvent {
  public EventError45(BackupRepository br, BackupObject bo, StateInfo.DETACH_REASON reason) {
    String reasonText = getDescription(reason);

    setL7Title("notification.error45.title", bo.getName());
    // The title names only the backup object. The description carries the repository's inventory
    // id, its name and the reason key.
    setL7Description("notification.error45.text", InventoryTypeService.toVid(br), br.getName(), i18nKey(reasonText));

    this.lParam = br.getId();
  }
}
