/*
 * Builds a critical, persistent notification that backup data of a repository is either corrupted
 * or missing, selected by a flag. The text carries a count, the repository's inventory id and its
 * desired name. ParameterAware exposes the repository id and the backup-repository type uuid.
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

@EventObject(uuid = "8A9E9EF14391CF66014391CF66280000", id = "error103",
    isTransient = false, isCritical = true, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO,
        PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class EventError103 extends AbstractEvent implements ParameterAware {
  private final Long lParam;
  // Final and static: a single type uuid shared by all instances and returned by getRParam.
  private static final Long rParam = ResourceConstants.TYPE.BACKUP_REPOSITORY.getTypeUuid();

  public EventError103(int newCount, BackupRepository br, boolean corrupted) {
    // The flag selects the corrupted or missing type key, and Lang capitalizes it. The same value
    // goes into both title and description, so the two always name the same problem type.
    Object type = Lang.capitalize(corrupted ?
        "notification.error103.type.corrupted" : "notification.error103.type.missing");
    setL7Title("notification.error103.title", type, br.getNameDesired());
    // Argument order is newCount, type, the inventory id from toVid, then the desired name (not
    // getName).
    setL7Description("notification.error103.text", newCount, type, InventoryTypeService.toVid(br), br.getNameDesired());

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
