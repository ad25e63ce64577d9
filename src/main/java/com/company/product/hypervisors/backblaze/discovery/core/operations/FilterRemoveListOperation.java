/*
 * Removes entries from a map of items planned for deletion (type to id set) so that buckets still
 * used by Backblaze backup repositories survive, along with every ancestor reached by walking up
 * from them. removeAdditionalItems finds each repository's current and desired bucket and calls
 * removeFromList for each. removeFromList climbs the parent chain with a worklist and changes the
 * caller's map in place, so the caller removes only what is left. Each spared item is logged with
 * the given reason.
 */
package com.company.product.hypervisors.backblaze.discovery.core.operations;

import com.company.product.hypervisors.backblaze.discovery.core.model.BackblazeBucket;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.core.operation.AbstractFilterRemoveListOperation;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.util.logging.Options;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.stereotype.Component;

@Component("BackblazeFilterRemoveListOperation")
public class FilterRemoveListOperation extends AbstractFilterRemoveListOperation {

  @Override
  protected void removeAdditionalItems(Map<HasTypeId, Set<Long>> plannedForRemoval) {
    // Only repositories whose type attribute is BACKBLAZE are considered; their referenced buckets
    // must not be removed.
    List<BackupRepository> backupRepositories = gr.getMultipleByAttribute(BackupRepository.class, null,
        "type", BackupRepository.TYPE.BACKBLAZE);
    for (BackupRepository backupRepository : backupRepositories) {
      BackblazeBucket bucket = backupRepository.getBackblazeBucket();
      BackblazeBucket bucketDesired = backupRepository.getBackblazeBucketDesired();
      // The current bucket is spared first, with the repository name as the logged reason.
      if (bucket != null) {
        String bucketVid = InventoryTypeService.toVid(bucket);
        String reason = Lang.get("services.discovery.ict.reason5", backupRepository.getName());
        removeFromList(bucketVid, plannedForRemoval, reason);
      }
      // The desired bucket is handled only when it differs from the current one. If both have id
      // 7, a second call would find id 7 already gone from the set and do nothing.
      if (bucketDesired != null && (bucket == null || !bucket.getId().equals(bucketDesired.getId()))) {
        String bucketDesiredVid = InventoryTypeService.toVid(bucketDesired);
        String reason = Lang.get("services.discovery.ict.reason5", backupRepository.getName());
        removeFromList(bucketDesiredVid, plannedForRemoval, reason);
      }
    }
  }

  @Override
  protected void removeFromList(String vid, Map<HasTypeId, Set<Long>> plannedForRemoval, String reason) {
    // A null vid or map makes the call a no-op.
    if (vid == null || plannedForRemoval == null)
      return;
    String currentVid = vid;
    // Worklist holding at most one vid at a time: each item spared pushes only its parent, and the
    // loop ends once an item is not spared or has no parent.
    List<String> stack = new ArrayList<>(1);
    stack.add(currentVid);
    do {
      currentVid = stack.get(0);
      stack.remove(0);
      // A null vid reaching the worklist is skipped rather than resolved.
      if (currentVid == null)
        continue;
      // remove current item
      TypeInfo typeInfo = InventoryTypeService.getTypeInfoFromVid(currentVid);
      // The candidate set is chosen by the type encoded in the vid. With no set for that type, the
      // climb stops here and ancestors above are not examined.
      Set<Long> candidates = plannedForRemoval.get(typeInfo.getType());
      if (candidates == null || candidates.isEmpty())
        continue;
      Identifiable item = InventoryUtils.get(gr, currentVid);
      // Items that cannot be loaded, or that are not Hierarchical, end the climb because there is
      // no parent to follow.
      if (item == null || !(item instanceof Hierarchical))
        continue;
      // remove returns true only when the id was planned. Only then is the sparing logged and the
      // parent visited. sparing1 marks the starting item and sparing4 marks ancestors reached by
      // climbing.
      if (candidates.remove(item.getId())) {
        alerter.l7info(Options.prefixedBy(item),
            currentVid.equals(vid) ? "backblaze.services.discovery.ict.sparing1" : "backblaze.services.discovery.ict.sparing4", reason);
        // parent of a spared item is spared too - add it to the stack
        @SuppressWarnings("unchecked")
        Hierarchical<Identifiable> hItem = (Hierarchical<Identifiable>) item;
        // The parent's vid is queued, so a planned parent is spared too and the climb continues
        // from it.
        Identifiable parent = hItem.getParent();
        if (parent != null) {
          stack.add(InventoryTypeService.toVid(parent));
        }
      }
    } while (stack.size() > 0);
  }

}
