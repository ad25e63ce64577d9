/*
 * Builds a persistent notification for a repository action. The action becomes a localized key in
 * the title, the repository's inventory id and name appear in the description, and lParam keeps
 * the repository id.
 */
package com.company.product.services.backup.core.event;

import com.company.product.services.backup.core.BackupService;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.inventory.core.type.InventoryTypeService;

@EventObject(uuid = "8A9E9EF03F18B070013F18B070670000", id = "error79",
    isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO,
        PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class EventError79 extends AbstractRepositoryEvent {
  public EventError79(BackupRepository br, BackupService.REPO_ACTION action) {
    String actionText = getDescription(action);

    // The same argument layout as the error78 event, but with its own error79 keys.
    setL7Title("notification.error79.title", i18nKey(actionText), br.getName());
    setL7Description("notification.error79.text", InventoryTypeService.toVid(br), br.getName());

    this.lParam = br.getId();
  }
}
