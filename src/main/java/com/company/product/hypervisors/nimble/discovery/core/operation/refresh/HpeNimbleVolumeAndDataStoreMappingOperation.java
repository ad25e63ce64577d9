/*
 * Links datastores to Nimble volumes by matching a datastore's storage device UUID against a
 * volume's serial number, keeping one mapping row per datastore. createMappingObject pulls
 * datastores from every registered storage reader and returns the mappings unsaved for the caller
 * to persist. scanVolumeAndDatastoreMapping works on a datastore list it is given, deletes the
 * mappings of datastores that no longer match any volume, and saves the rest itself. Both methods
 * reuse a datastore's existing row before creating one, so a rescan re-points a mapping rather
 * than adding a second. The removal methods delete rows by datastore id.
 */
package com.company.product.hypervisors.nimble.discovery.core.operation.refresh;

import com.company.product.hypervisors.nimble.discovery.core.model.HpeNimbleVolume;
import com.company.product.hypervisors.nimble.discovery.core.model.HpeNimbleVolumeAndDatastoreMapping;
import com.company.product.hypervisors.vmware.discovery.core.operations.DatastoreMappingRemoveOperation;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.hypervisor.core.integration.HypervisorStorageReaderIntegration;
import com.company.product.services.hypervisor.interfaces.Storage;
import com.company.product.services.integration.IntegrationLocatorService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class HpeNimbleVolumeAndDataStoreMappingOperation implements DatastoreMappingRemoveOperation {

    @Autowired
    private IntegrationLocatorService integrationLocatorService;

    @Autowired
    private GenericResolver gr;

    public HpeNimbleVolumeAndDataStoreMappingOperation(IntegrationLocatorService integrationLocatorService,
                                                       GenericResolver gr) {
        this.integrationLocatorService = integrationLocatorService;
        this.gr = gr;
    }

    /**
     * Builds the mappings (new and unsaved, or the datastore's existing one re-pointed) for every
     * datastore, from any registered storage reader, whose storage device UUID equals a volume
     * serial number. Several datastores may map to the same volume.
     */
    public List<HpeNimbleVolumeAndDatastoreMapping> createMappingObject(final List<HpeNimbleVolume> volumes) {
        // Datastores from all reader integrations are pooled into one list, with no de-duplication
        // across readers.
        List<Storage> storages = new ArrayList<>();
        integrationLocatorService.getIntegrations(HypervisorStorageReaderIntegration.class)
                .getIntegrations()
                .forEach(storageReader -> storages.addAll(storageReader.getAllStorage()));

        Map<String, HpeNimbleVolume> volumeMap = createVolumeMapBySerialNumber(volumes);

        List<HpeNimbleVolumeAndDatastoreMapping> result = new ArrayList<>();
        for (Storage datastore : storages) {
            // Example: a datastore whose UUID is "abc" and a volume with serial number "abc" and
            // id 12 give a mapping from that datastore's id to 12. A datastore whose UUID matches
            // no serial number is skipped, and its existing mapping is left untouched.
            HpeNimbleVolume volume = volumeMap.get(datastore.getStorageDeviceUuid());
            if (volume != null) {
                // a datastore mapped already (by an earlier refresh or the vCenter's) keeps its one mapping
                HpeNimbleVolumeAndDatastoreMapping mappingObject = getByDatastoreId(datastore.getId());
                if (mappingObject == null) {
                    mappingObject = createVolumeAndDatastoreMappingObject(datastore, volume);
                } else {
                    mappingObject.setNimbleVolumeId(volume.getId());
                }
                result.add(mappingObject);
            }
        }
        return result;
    }

    /**
     * Unlike createMappingObject, this method persists its own result and removes stale rows. It
     * only acts on the datastores passed in, so a datastore left out of the list keeps whatever
     * mapping it had.
     */
    public void scanVolumeAndDatastoreMapping(final List<HpeNimbleVolume> volumes, final List<Storage> storages) {
        Map<String, HpeNimbleVolume> volumeMap = createVolumeMapBySerialNumber(volumes);

        List<HpeNimbleVolumeAndDatastoreMapping> result = new ArrayList<>();

        for (Storage datastore : storages) {
            // The existing row is looked up before matching because both branches need it: it is
            // re-pointed on a match and deleted on a miss.
            HpeNimbleVolumeAndDatastoreMapping mappingObject = getByDatastoreId(datastore.getId());
            HpeNimbleVolume volume = volumeMap.get(datastore.getStorageDeviceUuid());
            if (volume != null) {
                if (mappingObject == null) {
                    mappingObject = createVolumeAndDatastoreMappingObject(datastore, volume);
                } else {
                    mappingObject.setNimbleVolumeId(volume.getId());
                }

                result.add(mappingObject);
                continue;
            }
            // A datastore that matches no volume loses its mapping at once, removed by row id.
            // Matched rows, both new and re-pointed, are saved together in the one call after the
            // loop.
            if (mappingObject != null) {
                gr.removeByAttribute(HpeNimbleVolumeAndDatastoreMapping.class, null,
                        new Object[]{"id", mappingObject.getId()});
            }
        }
        gr.save(result);
    }

    private HpeNimbleVolumeAndDatastoreMapping getByDatastoreId(Long datastoreId) {
        return gr.getSingleByAttribute(HpeNimbleVolumeAndDatastoreMapping.class, null,
                new Object[]{"datastoreId", datastoreId});
    }

    private HpeNimbleVolumeAndDatastoreMapping createVolumeAndDatastoreMappingObject(final Storage datastore,
                                                                                     final HpeNimbleVolume volume) {
        HpeNimbleVolumeAndDatastoreMapping mappingObject = new HpeNimbleVolumeAndDatastoreMapping();
        mappingObject.setDatastoreId(datastore.getId());
        mappingObject.setNimbleVolumeId(volume.getId());
        return mappingObject;
    }

    /**
     * Keyed by serial number. If two volumes share a serial number, the later one in the list
     * replaces the earlier, which can then never be matched.
     */
    private Map<String, HpeNimbleVolume> createVolumeMapBySerialNumber(final List<HpeNimbleVolume> volumes) {
        Map<String, HpeNimbleVolume> volumeMap = new HashMap<>();
        for (HpeNimbleVolume volume : volumes) {
            volumeMap.put(volume.getSerialNumber(), volume);
        }
        return volumeMap;
    }

    /**
     * Converts the datastores to their ids, then removes every mapping whose datastoreId is among
     * them.
     */
    public void removeDatastoreMapping(final List<Storage> mappings) {
        List<Long> datastoreMappingIds = mappings.stream().map(Storage::getId).collect(Collectors.toList());
        removeByDatastoreIds(datastoreMappingIds);
    }

    @Override
    public void removeByDatastoreIds(final List<Long> datastoreIds) {
        gr.removeByAttribute(HpeNimbleVolumeAndDatastoreMapping.class,
                null, new Object[]{"datastoreId", datastoreIds});
    }
}
