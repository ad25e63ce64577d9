/*
 * Manages storage volumes on an array reached through a discovery item, mixing direct array API
 * calls with stored volume records. The methods that touch the array each build an accessor from
 * the item's host, port, username and password, then clone, look up or delete a volume. The
 * methods that touch stored records delegate directly to the CRUD operation. Deleting a volume
 * checks first that it exists and only logs an informational alert when it is already gone.
 */
package com.company.product.hypervisors.nimble.discovery.core.service;

import com.company.product.hypervisors.nimble.discovery.core.dto.CloneHpeNimbleVolumeResponse;
import com.company.product.hypervisors.nimble.discovery.core.model.HpeNimbleDiscoveryItem;
import com.company.product.hypervisors.nimble.discovery.core.model.HpeNimbleVolume;
import com.company.product.hypervisors.nimble.discovery.core.operation.CrudHpeNimbleVolumeOperation;
import com.company.product.lib.nimble.api.accessor.NimbleApiAccessor;
import com.company.product.lib.nimble.api.accessor.NimbleApiAccessorFactory;
import com.company.product.lib.nimble.dto.CloneVolumeCommand;
import com.company.product.lib.nimble.dto.HpeNimbleApiVolumeDto;
import com.company.product.lib.nimble.dto.HpeNimbleServerDto;
import com.company.product.lib.nimble.dto.HpeNimbleUserDto;
import com.company.product.services.event.EventConstants;
import com.company.product.services.util.logging.Alerter;

import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class HpeNimbleVolumeService {

    @Autowired
    private CrudHpeNimbleVolumeOperation volumeCrudOperation;

    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter<EventConstants.SOURCE> alerter;

    @Autowired
    private NimbleApiAccessorFactory apiAccessorFactory;

    /**
     * Assigns the same three collaborators that the field annotations name, so the service can
     * also be built outside the container.
     */
    public HpeNimbleVolumeService(CrudHpeNimbleVolumeOperation volumeCrudOperation,
            @Qualifier("AlerterDiscovery") Alerter<EventConstants.SOURCE> alerter,
            NimbleApiAccessorFactory apiAccessorFactory) {
        this.volumeCrudOperation = volumeCrudOperation;
        this.alerter = alerter;
        this.apiAccessorFactory = apiAccessorFactory;
    }

    /**
     * Sends the clone command to the array named by the discovery item. It copies the returned
     * volume's id, name, serial number, snapshot count and target name into a response that also
     * carries the item. Nothing is stored or reported to the volatile service here.
     */
    public CloneHpeNimbleVolumeResponse cloneHpeNimbleVolume(final HpeNimbleDiscoveryItem discoveryItem, CloneVolumeCommand command) {
        NimbleApiAccessor apiAccessor = getApiAccessor(discoveryItem);
        HpeNimbleApiVolumeDto apiVolumeDto = apiAccessor.cloneVolume(command);

        return new CloneHpeNimbleVolumeResponse().setDiscoveryItem(discoveryItem)
                .setApiVolumeId(apiVolumeDto.getId())
                .setName(apiVolumeDto.getName())
                .setSerialNumber(apiVolumeDto.getSerialNumber())
                .setSnapshotCount(apiVolumeDto.getSnapShotCount())
                .setTargetName(apiVolumeDto.getTargetName());
    }


    /**
     * Builds fresh server and user descriptors from the item on every call; any reuse of accessors
     * is left to the factory.
     */
    private NimbleApiAccessor getApiAccessor(final HpeNimbleDiscoveryItem discoveryItem) {
        HpeNimbleServerDto serverDto = new HpeNimbleServerDto(discoveryItem.getHost(), discoveryItem.getPort());
        HpeNimbleUserDto userDto = new HpeNimbleUserDto(discoveryItem.getUsername(), discoveryItem.getPassword());
        return apiAccessorFactory.getNimbleApiAccessor(serverDto, userDto);
    }

    /**
     * Makes two array calls, a lookup through isHpeNimbleVolumeExisted and then the delete, each
     * with its own accessor. A volume already missing is logged at info level with the device type
     * name and id instead of being treated as an error.
     */
    public void deleteApiVolume(HpeNimbleDiscoveryItem discoveryItem, String apiVolumeId) {
        if (isHpeNimbleVolumeExisted(discoveryItem, apiVolumeId)) {
            NimbleApiAccessor apiAccessor = getApiAccessor(discoveryItem);
            apiAccessor.deleteVolume(apiVolumeId);
        } else {
            alerter.l7info("hpe.nimble.services.volume.volatile.not.found",
                    new Object[]{discoveryItem.getDeviceTypeName(), apiVolumeId});
        }
    }

    /**
     * This and the remaining delegating methods work only on stored records through the CRUD
     * operation, never on the array itself.
     */
    public Optional<HpeNimbleVolume> getVolumeByVolumeVid(String volumeVid) {
        return volumeCrudOperation.getVolumeByVolumeVid(volumeVid);
    }

    /**
     * True only when the array returns a volume for the given id.
     */
    public boolean isHpeNimbleVolumeExisted(HpeNimbleDiscoveryItem discoveryItem, String volumeId) {
        NimbleApiAccessor apiAccessor = getApiAccessor(discoveryItem);
        return apiAccessor.getVolume(volumeId).isPresent();
    }

    public Optional<HpeNimbleVolume> getVolumeByDatastoreId(Long datastoreId) {
        return volumeCrudOperation.getVolumeByDatastoreId(datastoreId);
    }

    public void deleteHpeNimbleVolume(HpeNimbleVolume volume) {
        volumeCrudOperation.deleteHpeNimbleVolume(volume);
    }

    public List<HpeNimbleVolume> getAllVolumes() {
        return volumeCrudOperation.getAllVolumes();
    }
}
