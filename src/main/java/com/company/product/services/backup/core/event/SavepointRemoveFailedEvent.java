/*
 * Lists the savepoints of one backup that were planned for removal but are still present: each
 * planned savepoint whose UUID appears in actuallyRemoved is skipped, and the rest add their id to
 * spIdList and their formatted creation time to the description, joined with commas. The event is
 * keyed by lParam, the id of br, and by rParam, the backup repository resource type, which every
 * instance shares.
 */
package com.company.product.services.backup.core.event;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.utils.LocaleUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Recovery points of a backup could not be removed. Only the planned ones that were not removed
 * are listed, with the reason.
 */
@EventObject(uuid = "5BE4EA39433E41959E1C9C9A984A8158", id = "sp.remove.failed",
    isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO,
        PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class SavepointRemoveFailedEvent extends AbstractEvent implements ParameterAware {
  private static Long rParam = ResourceConstants.TYPE.BACKUP_REPOSITORY.getTypeUuid();
  private Long lParam;
  private final List<Long> spIdList;

  // planned, bo and br must not be null, since each is dereferenced. A null actuallyRemoved counts
  // as nothing removed, so every planned savepoint is listed.
  public SavepointRemoveFailedEvent(final List<Savepoint> planned, final Collection<String> actuallyRemoved,
                                    final BackupObject bo, final BackupRepository br, final String reason) {
    List<Object> spNames = new ArrayList<>(1);
    spIdList = new ArrayList<>(planned.size());
    for (Savepoint sp : planned) {
      // Matching is by UUID, not by id. With planned A, B, C and only A's UUID in actuallyRemoved,
      // spIdList ends as the ids of B and C, in that order.
      if (actuallyRemoved != null && actuallyRemoved.contains(sp.getUuid())) {
        continue;
      }
      spIdList.add(sp.getId());
      spNames.add(prettyDate(sp.getCreated(), LocaleUtils.getTimestampFormat3(), LocaleUtils.getTimestampFormat3En()));
    }
    setL7Title("event.sp.remove.failed.title");
    setL7Description("event.sp.remove.failed.text", join(spNames, ","), bo.getName(), br.getName(), getReason(reason));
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

  public List<Long> getSpIdList() {
    return spIdList;
  }
}
