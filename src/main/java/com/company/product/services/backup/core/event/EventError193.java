/*
 * Builds a critical, persistent notification that a repository action produced an alert. The title
 * names the capitalized action and the repository, the description carries only the given alert
 * text, and the inherited lParam keeps the repository id.
 */
package com.company.product.services.backup.core.event;

import com.company.product.services.backup.core.BackupService;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;

@EventObject(uuid = "8A9E9EB53A3021E1013A402D57940273", id = "error193",
    isTransient = false, isCritical = true, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO,
        PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class EventError193 extends AbstractRepositoryEvent {
  public EventError193(BackupRepository br, BackupService.REPO_ACTION action, String alertText) {

    // The action is resolved to text once and used only in the title. alertText goes into the
    // description unchanged.
    String actionText = getDescription(action);

    setL7Title("notification.error193.title", capitalize(actionText), br.getName());
    setL7Description("notification.error193.text", alertText);

    this.lParam = br.getId();
  }
}
