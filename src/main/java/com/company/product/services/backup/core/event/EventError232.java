package com.company.product.services.backup.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * A recovery point planned for removal is still in the repository after the removal. Keyed by the
 * repository (lParam) and the recovery point (rParam), so a later alarm for the same recovery
 * point replaces this one.
 */
@EventObject(uuid = "BAD6EB0156604B7F96544FBE7C2D94B8", id = "error232",
    isTransient = false, dismissible = true, unique = true, supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING,
        PlatformEventConstants.SEVERITY.ERROR})
public class EventError232 extends AbstractEvent implements ParameterAware {
  private final Long lParam;
  private final Long rParam;

  public EventError232(Long repositoryId, Long savepointId, String backupName, String timestamp, String initiatedBy) {
    setL7Title("notification.error232.title", timestamp);
    setL7Description("notification.error232.text", timestamp, backupName, initiatedBy);
    this.lParam = repositoryId;
    this.rParam = savepointId;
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
