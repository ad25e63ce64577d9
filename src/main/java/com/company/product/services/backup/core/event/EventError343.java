package com.company.product.services.backup.core.event;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.inventory.core.type.InventoryTypeService;

/**
 * The certificate of a cloud storage endpoint (account of a repository bucket) has expired, so
 * the account and the repositories in its buckets cannot be reached until it is renewed.
 */
@EventObject(uuid = "10782B2E47F9454D8CB573AED87852FD", id = "error343",
    isTransient = false, unique = true, supportedSeverities = {PlatformEventConstants.SEVERITY.ERROR,
        PlatformEventConstants.SEVERITY.WARNING})
public class EventError343 extends AbstractEvent implements ParameterAware {
  private final Long lParam;
  private final Long rParam;

  public EventError343(Identifiable account) {
    setL7Title("notification.error343.title", account.getName());
    setL7Description("notification.error343.text", InventoryTypeService.toVid(account), account.getName());
    this.lParam = account.getId();
    this.rParam = InventoryTypeService.getTypeInfoFromInstance(account).getType().getTypeUuid();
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
