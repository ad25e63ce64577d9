/*
 * Builds a persistent event listing savepoints that were actually removed from a backup object in
 * a repository. The constructor filters the planned savepoints by the uuids that were actually
 * removed and collects their ids and formatted creation dates. The dates go into the text and the
 * ids go into spIdList. ParameterAware exposes the repository id and the backup-repository type
 * uuid.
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

@EventObject(uuid = "94A02D32C9C64E818BB4003D04CCC3B3", id = "sp.removed",
    isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO,
        PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class SavepointRemovedEvent extends AbstractEvent implements ParameterAware {
  // Static, non-final field shared by every instance and returned unchanged by getRParam.
  private static Long rParam = ResourceConstants.TYPE.BACKUP_REPOSITORY.getTypeUuid();
  private Long lParam;
  // Built once in the constructor. getSpIdList returns this same list, not a copy.
  private List<Long> spIdList;

  public SavepointRemovedEvent(final List<Savepoint> planned, final Collection<String> actuallyRemoved,
                               final BackupObject bo, final BackupRepository br) {
    // Starts with capacity 1 and grows as names are added. The id list is sized to
    // actuallyRemoved, which can exceed the number kept.
    List<Object> spNames = new ArrayList<>(1);
    spIdList = new ArrayList<>(actuallyRemoved.size());

    for (Savepoint sp : planned) {
      // Only planned savepoints whose uuid is in actuallyRemoved are kept, in planned order. Uuids
      // with no planned entry are ignored. Example: planned A,B,C with removed {C,A} yields the
      // ids and dates of A then C.
      if (!actuallyRemoved.contains(sp.getUuid())) {
        continue;
      }
      spIdList.add(sp.getId());
      // Each creation date becomes a pretty date with two timestamp formats, one locale-based and
      // one English.
      spNames.add(prettyDate(sp.getCreated(),
          LocaleUtils.getTimestampFormat3(),
          LocaleUtils.getTimestampFormat3En()));
    }

    setL7Title("event.sp.removed.title");
    // The kept dates are passed through join with a comma separator, followed by the object and
    // repository names. If none matched, the list is empty.
    setL7Description("event.sp.removed.text", join(spNames, ","), bo.getName(), br.getName());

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
