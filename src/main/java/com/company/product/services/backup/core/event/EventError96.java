/*
 * Builds a persistent notification for a repository action on any Identifiable. The action key
 * appears in both title and description, the entity's inventory id and name appear in the
 * description, and lParam holds the entity's id.
 */
package com.company.product.services.backup.core.event;

import com.company.product.services.backup.core.BackupService;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.inventory.core.type.InventoryTypeService;

@EventObject(uuid = "8A9E9EF342E76C170142E8D75F320003", id = "error96",
    isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO,
        PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class EventError96 extends AbstractRepositoryEvent {
  public EventError96(Identifiable br, BackupService.REPO_ACTION action) {
    String actionText = getDescription(action);

    setL7Title("notification.error96.title", i18nKey(actionText));
    // The same actionText is wrapped twice as an i18n key so that title and description show the
    // same translated action.
    setL7Description("notification.error96.text", i18nKey(actionText), InventoryTypeService.toVid(br), br.getName());

    this.lParam = br.getId();
  }
}
