/*
 * Builds a persistent notification for a repository action. The action is shown as a localized key
 * in the title, the repository's inventory id and name appear in the description, and the
 * repository id goes into lParam.
 */
package com.company.product.services.backup.core.event;

import com.company.product.services.backup.core.BackupService;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.inventory.core.type.InventoryTypeService;

@EventObject(uuid = "8A9E9EF03ED08B51013ED08B51440000", id = "error78",
    isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO,
        PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventError78 extends AbstractRepositoryEvent {
  public EventError78(BackupRepository br, BackupService.REPO_ACTION action) {
    String actionText = getDescription(action);

    // The action text is wrapped as an i18n key, so it is translated rather than printed raw.
    setL7Title("notification.error78.title", i18nKey(actionText), br.getName());
    setL7Description("notification.error78.text", InventoryTypeService.toVid(br), br.getName());

    this.lParam = br.getId();
  }
}
