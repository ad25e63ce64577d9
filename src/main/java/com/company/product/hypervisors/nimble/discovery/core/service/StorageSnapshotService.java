/*
 * Creates, reads and deletes snapshots directly on a storage array, using connection details taken
 * from a discovery item. Each method builds an API accessor from the item's host, port and
 * credentials. Deletion first checks that the snapshot exists and only alerts when it does not. No
 * snapshot is stored or reported to the volatile object service here.
 */
package com.company.product.hypervisors.nimble.discovery.core.service;

import com.company.product.hypervisors.nimble.discovery.core.model.HpeNimbleDiscoveryItem;
import com.company.product.lib.nimble.api.accessor.NimbleApiAccessor;
import com.company.product.lib.nimble.api.accessor.NimbleApiAccessorFactory;
import com.company.product.lib.nimble.dto.CreateSnapshotCommand;
import com.company.product.lib.nimble.dto.HpeNimbleApiSnapshotDto;
import com.company.product.lib.nimble.dto.HpeNimbleServerDto;
import com.company.product.lib.nimble.dto.HpeNimbleUserDto;
import com.company.product.services.event.EventConstants;
import com.company.product.services.util.logging.Alerter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class StorageSnapshotService {

    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter<EventConstants.SOURCE> alerter;
    @Autowired
    private NimbleApiAccessorFactory accessorFactory;

    public StorageSnapshotService(@Qualifier("AlerterDiscovery") Alerter<EventConstants.SOURCE> alerter,
            NimbleApiAccessorFactory accessorFactory) {
        this.alerter = alerter;
        this.accessorFactory = accessorFactory;
    }

    /**
     * Returns only the array-assigned id of the new snapshot, which can then be passed to
     * reportSnapshotCreatedRequest as identifier and name.
     */
    public String create(HpeNimbleDiscoveryItem discoveryItem, CreateSnapshotCommand command) {
        NimbleApiAccessor apiAccessor = getApiAccessor(discoveryItem);
        HpeNimbleApiSnapshotDto snapshotDto = apiAccessor.createSnapshotFromVolume(command);
        return snapshotDto.getId();
    }

    /**
     * Uses two accessors and two array calls, an existence check and then the delete. A missing
     * snapshot produces an informational alert with the device type name and id rather than an
     * exception.
     */
    public void deleteApiSnapshot(final HpeNimbleDiscoveryItem discoveryItem, String apiSnapshotId) {
        if (isHpeNimbleSnapshotExisted(discoveryItem, apiSnapshotId)) {
            NimbleApiAccessor apiAccessor = getApiAccessor(discoveryItem);
            apiAccessor.deleteSnapshot(apiSnapshotId);
        } else {
            alerter.l7info("hpe.nimble.services.snapshot.volatile.not.found",
                    new Object[]{discoveryItem.getDeviceTypeName(), apiSnapshotId});
        }
    }

    public HpeNimbleApiSnapshotDto getHpeNimbleSnapshot(HpeNimbleDiscoveryItem discoveryItem, String snapshotId) {
        NimbleApiAccessor apiAccessor = getApiAccessor(discoveryItem);
        // An absent snapshot becomes null instead of an Optional, so callers must null-check the
        // result.
        return apiAccessor.getSnapshot(snapshotId).orElse(null);
    }

    /**
     * Package-private; deleteApiSnapshot uses it to avoid deleting a snapshot the array does not
     * report.
     */
    boolean isHpeNimbleSnapshotExisted(HpeNimbleDiscoveryItem discoveryItem, String snapshotId) {
        NimbleApiAccessor apiAccessor = getApiAccessor(discoveryItem);
        return apiAccessor.getSnapshot(snapshotId).isPresent();
    }

    private NimbleApiAccessor getApiAccessor(final HpeNimbleDiscoveryItem discoveryItem) {
        HpeNimbleServerDto serverDto = new HpeNimbleServerDto(discoveryItem.getHost(), discoveryItem.getPort());
        HpeNimbleUserDto userDto = new HpeNimbleUserDto(discoveryItem.getUsername(), discoveryItem.getPassword());
        return accessorFactory.getNimbleApiAccessor(serverDto, userDto);
    }
}
