/*
 * Stops discovery cleanup from removing inventory items that S3-compatible backup repositories
 * still reference. removeAdditionalItems loads every repository of that type and passes its actual
 * bucket, its desired bucket and their regions to removeFromList, each with a localized reason.
 * removeFromList deletes the item's id from the per-type candidate set and then walks up through
 * the parents, logging each item it spares. The plannedForRemoval map is changed in place, so
 * whatever ids remain in it are the ones still removed.
 */
package com.company.product.hypervisors.s3compatible.discovery.core.operations;

import com.company.product.hypervisors.s3compatible.discovery.core.model.S3CompatibleBucket;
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

@Component("S3CompatibleFilterRemoveListOperation")
public class FilterRemoveListOperation  extends AbstractFilterRemoveListOperation {

    @Override
    protected void removeAdditionalItems(Map<HasTypeId, Set<Long>> plannedForRemoval) {
        // Both variables are reused for each of the up to four removeFromList calls made per
        // repository.
        String vid;
        String reason;

        final List<BackupRepository> bucketRepositories = gr.getMultipleByAttribute(BackupRepository.class, null, "type", BackupRepository.TYPE.S3_COMPATIBLE);

        for(final BackupRepository bucketRepository : bucketRepositories) {
            S3CompatibleBucket actualBucket   = bucketRepository.getS3CompatibleBucket();
            S3CompatibleBucket bucketDesired = bucketRepository.getS3CompatibleBucketDesired();

            if (actualBucket != null) {
                vid = InventoryTypeService.toVid(actualBucket);
                reason = Lang.get("services.discovery.ict.reason5", new Object[]{bucketRepository.getName()});
                removeFromList(vid, plannedForRemoval, reason);

                // The bucket's region is spared as well, with a reason that names the repository,
                // the region uuid and the bucket name.
                vid = InventoryTypeService.toVid(actualBucket.getRegion());
                reason = Lang.get("services.discovery.ict.reason7",
                        new Object[]{bucketRepository.getName(), actualBucket.getRegion().getUuid(), actualBucket.getName()});
                removeFromList(vid, plannedForRemoval, reason);

            }

            // Handled only if the desired bucket is not the one already spared above. For example,
            // actual id 5 and desired id 5 skip this block, while actual id 5 and desired id 7
            // also spare bucket 7 and its region, using reason8.
            if (bucketDesired != null && (actualBucket == null || !actualBucket.getId().equals(bucketDesired.getId()))) {
                vid = InventoryTypeService.toVid(bucketDesired);
                reason = Lang.get("services.discovery.ict.reason5", new Object[]{bucketRepository.getName()});
                removeFromList(vid, plannedForRemoval, reason);

                vid = InventoryTypeService.toVid(bucketDesired.getRegion());
                reason = Lang.get("services.discovery.ict.reason8",
                        new Object[]{bucketRepository.getName(), bucketDesired.getRegion().getUuid(), bucketDesired.getName()});
                removeFromList(vid, plannedForRemoval, reason);
            }
        }
    }

    // Spares the item and, walking up, each parent that is also planned for removal
    @Override
    protected void removeFromList(final String vid, Map<HasTypeId, Set<Long>> plannedForRemoval, String reason) {
        // A null vid or a null map leaves nothing to spare.
        if (vid == null || plannedForRemoval == null) {
            return;
        }
        String currentVid = vid;
        // Works as a queue: each step adds at most one entry, the parent, so it never holds more
        // than one vid.
        final List<String> vidList = new ArrayList<>(1);

        vidList.add(currentVid);
        do {
            currentVid = vidList.get(0);
            vidList.remove(0);
            if (currentVid != null) {
                final TypeInfo typeInfo = InventoryTypeService.getTypeInfoFromVid(currentVid);
                // Candidates are grouped by the item's type; if that type has no set or an empty
                // one, the walk ends here without visiting parents.
                final Set<Long> candidates = plannedForRemoval.get(typeInfo.getType());
                if (candidates != null && !candidates.isEmpty()) {
                    Identifiable item = (Identifiable)InventoryUtils.get(gr, currentVid);
                    // Only Hierarchical items are spared, because sparing continues through
                    // getParent; any other item ends the walk.
                    if (item instanceof Hierarchical) {
                        // remove returns false when the id was not planned, and that also stops
                        // the climb. For example, if a bucket is not planned but its region is,
                        // the region is not reached from the bucket; removeAdditionalItems covers
                        // this by passing the region separately.
                        if (candidates.remove(item.getId())) {
                            alerter.l7info(
                                    Options.prefixedBy(item),
                                    (currentVid.equals(vid)) ? "s3compatible.services.discovery.ict.sparing1" : "s3compatible.services.discovery.ict.sparing4",
                                    reason);
                            // The parent's vid is queued for the next pass; a null parent leaves
                            // the queue empty, which ends the loop.
                            item = (Identifiable) ((Hierarchical) item).getParent();
                            if (item != null) {
                                vidList.add(InventoryTypeService.toVid(item));
                            }
                        }
                    }
                }
            }
        } while (vidList.size() > 0);
    }

}
