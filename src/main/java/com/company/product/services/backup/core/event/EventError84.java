/*
 * Builds a critical, unique, persistent notification about a backup repository. A boolean autorun
 * selects one of two description clauses. The event exposes the repository id and the shared
 * backup-repository type uuid as its parameters.
 */
package com.company.product.services.backup.core.event;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;

@EventObject(uuid = "8A9E9EF241CBF94D0141CBF94D980000", id = "error84",
    isTransient = false, unique = true, isCritical = true, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO,
        PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class EventError84 extends AbstractEvent implements ParameterAware {
  private Long lParam;
  // Static, non-final field shared by every instance, so reassigning it would change getRParam for
  // all of them.
  private static Long rParam = ResourceConstants.TYPE.BACKUP_REPOSITORY.getTypeUuid();

  public EventError84(BackupRepository br, boolean autorun) {
    setL7Title("notification.error84.title");
    // autorun=true selects text.2 and false selects text.1. The chosen clause is converted with
    // Lang.toKey so it is localized, and it follows the inventory id and desired name.
    setL7Description("notification.error84.text", InventoryTypeService.toVid(br), br.getNameDesired(),
        Lang.toKey(autorun ? "notification.error84.text.2" : "notification.error84.text.1"));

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
