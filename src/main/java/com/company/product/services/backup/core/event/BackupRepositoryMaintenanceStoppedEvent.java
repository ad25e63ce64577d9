/*
 * Builds a persistent event reporting that maintenance on a backup repository has stopped. The
 * constructor turns the repository action into a description text and fills the localized title
 * and description from it, the repository name, the elapsed time and the reason. It then records
 * the repository id and a caller-supplied uuid, which getUuid returns later.
 */
package com.company.product.services.backup.core.event;

import com.company.product.services.backup.core.BackupService;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.annotations.N;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.utils.RenderingUtils;

@EventObject(uuid = "2C9094394F2C50DD014F2C50DD3B0000", id = "br.maintenance.stopped",
    isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO,
        PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class BackupRepositoryMaintenanceStoppedEvent extends AbstractRepositoryEvent {
  private String uuid;

  public BackupRepositoryMaintenanceStoppedEvent(BackupRepository br, int secondsSpent, BackupService.REPO_ACTION action, String uuid,
      @N Object reason) {
    String actionText = getDescription(action);

    // The title gets the action text wrapped as an i18n key, while the description gets it
    // capitalized. secondsSpent is passed through prettySeconds, and the @N-marked reason is
    // rendered by getReason.
    setL7Title("event.br.maintenance.stopped.title", i18nKey(actionText), br.getName());
    setL7Description("event.br.maintenance.stopped.text", capitalize(actionText), br.getName(),
        RenderingUtils.prettySeconds(secondsSpent), getReason(reason));

    // lParam is the inherited field, set to the repository id so the event stays linked to that
    // repository.
    this.lParam = br.getId();
    this.uuid = uuid;
  }

  public String getUuid() {
    return uuid;
  }
}
