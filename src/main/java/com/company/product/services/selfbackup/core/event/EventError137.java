/*
 * Error or warning event for a target repository that the self-backup skipped. The title and
 * description are localized with the repository name and its inventory vid. Through ParameterAware
 * the event exposes the repository id as lParam and the backup-repository type UUID as rParam, so
 * the pair points at the affected object.
 */
package com.company.product.services.selfbackup.core.event;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.inventory.core.type.InventoryTypeService;

/**
 * The self-backup skipped a target repository that is offline (detached or unreachable, and its
 * transporter was not powered off on purpose).
 */
@EventObject(uuid = "630928AE634C4F6F87FD4D4C576D26A9", id = "error137",
    isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.ERROR,
        PlatformEventConstants.SEVERITY.WARNING})
public class EventError137 extends AbstractEvent implements ParameterAware {
  private final Long lParam;
  // This value is static because every instance of this event concerns a backup repository.
  private static final Long rParam = ResourceConstants.TYPE.BACKUP_REPOSITORY.getTypeUuid();

  public EventError137(BackupRepository br) {
    // br must not be null, since its name is read before any field is set.
    setL7Title("notification.error137.title", br.getName());
    setL7Description("notification.error137.text", InventoryTypeService.toVid(br), br.getName());
    this.lParam = br.getId();
  }

  @Override
  public Long getLParam() {
    return lParam;
  }

  @Override
  public Long getRParam() {
    return rParam;
  }
}
