/*
 * Clears what a Nimble discovery item owns when the item is removed: first its volume-to-datastore
 * mappings, then its volumes, inside one write block. Any failure raises an alert and is rethrown
 * as a HypervisorDiscoveryServiceException.
 */
package com.company.product.hypervisors.nimble.discovery.core.operation;

import com.company.product.hypervisors.nimble.discovery.core.model.HpeNimbleDiscoveryItem;
import com.company.product.hypervisors.nimble.discovery.core.model.HpeNimbleVolume;
import com.company.product.hypervisors.nimble.discovery.core.model.HpeNimbleVolumeAndDatastoreMapping;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryServiceException;
import com.company.product.services.hypervisor.core.operation.AbstractRemoveOperation;
import com.company.product.services.i18n.Lang;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

@Component("HpeNimbleRemoveDiscoveryItemOperation")
public class RemoveDiscoveryItemOperation extends AbstractRemoveOperation<HpeNimbleDiscoveryItem> {

    @Override
    protected void removeDiscoveryItemContents(final HpeNimbleDiscoveryItem discoveryItem)
            throws HypervisorDiscoveryServiceException {
        try {
            // Mappings go first because they are found through this item's volume ids. Once the
            // volumes are deleted, those ids can no longer be looked up by discovery item.
            gr.write(() -> {
                removeDatastoreMapping(discoveryItem);
                gr.removeByAttribute(HpeNimbleVolume.class, null, new Object[]{"discoveryItem", discoveryItem});
            });
        } catch (Exception exception) {
            String message = Lang.get("hpe.nimble.services.discovery.item.exception.message.remove.discovery.content",
                    new Object[]{discoveryItem});
            alerter.error(message);
            throw new HypervisorDiscoveryServiceException(exception);
        }
    }

    private void removeDatastoreMapping(final HpeNimbleDiscoveryItem discoveryItem) {
        // A null lookup result is treated the same as an item with no volumes.
        List<HpeNimbleVolume> volumes =
                Optional.ofNullable(gr.getMultipleByAttribute(HpeNimbleVolume.class, null,
                        new Object[]{"discoveryItem", discoveryItem})).orElse(Collections.emptyList());

        List<Long> volumeIds = volumes.stream().map(HpeNimbleVolume::getId).collect(Collectors.toList());

        // With no volumes there is nothing to match, so the mapping removal is skipped. Otherwise
        // the whole id list is passed as one attribute value, removing every mapping that points
        // at any of these volumes.
        if (volumeIds.size() > 0) {
            gr.removeByAttribute(HpeNimbleVolumeAndDatastoreMapping.class, null,
                    new Object[]{"nimbleVolumeId", volumeIds});
        }
    }
}
