/*
 * Builds a transient event announcing that an update of a backup repository was rolled back.
 * Through ParameterAware it exposes two values: the repository id as the left parameter and the
 * backup-repository resource type uuid as the right parameter.
 */
package com.company.product.services.backup.core.event;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(uuid = "8A9E9EB53A3021E1013A3021E1400001", id = "br.rollback.updated",
    isTransient = true, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO,
        PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class BackupRepositoryRollbackUpdateEvent extends AbstractEvent implements ParameterAware {
  private Long lParam;
  // Static, so every instance shares it. It is read once from the resource type constants, which
  // makes getRParam return the same type uuid for all events of this class.
  private static Long rParam = ResourceConstants.TYPE.BACKUP_REPOSITORY.getTypeUuid();

  public BackupRepositoryRollbackUpdateEvent(BackupRepository br) {
    setL7Title("event.br.updated.rollback.title");
    setL7Description("event.br.updated.rollback.text", br.getName());

    // lParam is set last, after the localized text, and holds the repository id that getLParam
    // returns.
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
