/*
 * Keeps stored links from VMware datastores to the HPE 3PAR volume whose WWN equals the
 * datastore's device id. The two scan entry points gather what to compare and hand it to scan,
 * which adds, repoints or drops links in one gr.write. One entry point compares an array's volumes
 * with every reader's datastores; the other compares one vCenter/ESXi host's datastores with all
 * volumes. removeVmwareDatastoreMapping and removeByVolumeIds delete links, and
 * getHpe3ParStorageVolume answers lookups by datastore id.
 */
package com.company.product.hypervisors.hpe3par.discovery.core.services.mapping;

import com.company.product.hypervisors.hpe3par.discovery.core.exception.Hpe3ParDiscoveryServiceException;
import com.company.product.hypervisors.hpe3par.discovery.core.model.Hpe3ParDiscoveryItem;
import com.company.product.hypervisors.hpe3par.discovery.core.model.Hpe3ParVolume;
import com.company.product.hypervisors.hpe3par.discovery.core.model.Hpe3ParVolumeAndVmwareDatastoreMapping;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.hypervisor.core.integration.HypervisorStorageReaderIntegration;
import com.company.product.services.hypervisor.interfaces.Storage;
import com.company.product.services.integration.IntegrationLocatorService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Which VMware datastore lives on which HPE 3PAR volume: a datastore's device (naa.&lt;WWN&gt;)
 * is matched to the volume with that WWN. Backup from storage snapshots uses the mapping to find
 * the volume to snapshot.
 */
@Service
public class Hpe3ParVolumeVmwareDatastoreMappingService {

    @Autowired
    private GenericResolver gr;

    @Autowired
    private IntegrationLocatorService integrationLocatorService;

    /**
     * Maps the volumes of the array to the datastores of every hypervisor.
     */
    public void scanVolumeAndVmwareDatastoreMapping(final Hpe3ParDiscoveryItem discoveryItem) throws Hpe3ParDiscoveryServiceException {
        try {
            List<Storage> storages = new ArrayList<>();
            // Datastores come from every registered HypervisorStorageReaderIntegration through
            // getAllStorage.
            integrationLocatorService.getIntegrations(HypervisorStorageReaderIntegration.class).getIntegrations()
                    .forEach(reader -> storages.addAll(reader.getAllStorage()));
            // Only this array's volumes are passed, so scan drops only links that point at them
            // and keeps links to other arrays.
            scan(gr.getMultipleByAttribute(Hpe3ParVolume.class, null, "discoveryItem", discoveryItem), storages);
        } catch (Throwable t) {
            // Any failure, including one from scan's write, surfaces as
            // Hpe3ParDiscoveryServiceException.
            throw new Hpe3ParDiscoveryServiceException(t);
        }
    }

    /**
     * Maps the datastores of the vCenter/ESXi host to the volumes of every array.
     */
    public void scanVolumeAndVmwareDatastoreMapping(final VmwareDiscoveryItem discoveryItem) throws Hpe3ParDiscoveryServiceException {
        try {
            // All stored volumes are compared with this host's datastores only; datastores of
            // other hosts are not touched.
            scan(gr.getAll(Hpe3ParVolume.class), storagesOf(discoveryItem));
        } catch (Throwable t) {
            throw new Hpe3ParDiscoveryServiceException(t);
        }
    }

    /**
     * Drops the mappings of the datastores of the vCenter/ESXi host (when it is removed).
     */
    public void removeVmwareDatastoreMapping(final VmwareDiscoveryItem discoveryItem) throws Hpe3ParDiscoveryServiceException {
        try {
            List<Long> datastoreIds = new ArrayList<>();
            for (Storage storage : storagesOf(discoveryItem)) {
                datastoreIds.add(storage.getId());
            }
            // With no datastores there is nothing to delete, and no write is opened.
            if (!datastoreIds.isEmpty()) {
                gr.write(() -> gr.removeByAttribute(Hpe3ParVolumeAndVmwareDatastoreMapping.class, null,
                        Hpe3ParVolumeAndVmwareDatastoreMapping.COLUMN_DATASTORE_ID, datastoreIds));
            }
        } catch (Throwable t) {
            throw new Hpe3ParDiscoveryServiceException(t);
        }
    }

    /**
     * Drops the mappings of removed volumes.
     */
    public void removeByVolumeIds(final List<Long> volumeIds) {
        // Null or empty means there are no volumes, so no query runs.
        if (volumeIds == null || volumeIds.isEmpty()) {
            return;
        }
        // Opens no gr.write of its own; RemoveDiscoveryItemOperation calls it inside its write,
        // before it removes the volumes.
        List<Hpe3ParVolumeAndVmwareDatastoreMapping> mappings = gr.getMultipleByAttribute(Hpe3ParVolumeAndVmwareDatastoreMapping.class,
                Restriction.withAlias(Hpe3ParVolumeAndVmwareDatastoreMapping.COLUMN_VOLUME), Hpe3ParVolumeAndVmwareDatastoreMapping.COLUMN_VOLUME_ID, volumeIds);
        gr.remove(mappings);
    }

    /**
     * The volume the datastore lives on, or null.
     */
    public Hpe3ParVolume getHpe3ParStorageVolume(final Long datastoreId) {
        // scan reuses the mapping it finds for a datastore id rather than adding another, so scan
        // leaves at most one per datastore.
        Hpe3ParVolumeAndVmwareDatastoreMapping mapping = gr.getSingleByAttribute(Hpe3ParVolumeAndVmwareDatastoreMapping.class, null,
                Hpe3ParVolumeAndVmwareDatastoreMapping.COLUMN_DATASTORE_ID, datastoreId);
        return mapping == null ? null : mapping.getVolume();
    }

    /**
     * Asks every storage reader integration for the datastores it knows of this item, and merges
     * the results into one list.
     */
    private List<Storage> storagesOf(final VmwareDiscoveryItem discoveryItem) {
        List<Storage> storages = new ArrayList<>();
        integrationLocatorService.getIntegrations(HypervisorStorageReaderIntegration.class).getIntegrations()
                .forEach(reader -> storages.addAll(reader.getStorageByDi(discoveryItem)));
        return storages;
    }

    private void scan(final List<Hpe3ParVolume> volumes, final List<Storage> storages) throws Exception {
        // WWNs are normalized on both sides so that format differences do not block a match.
        // Volumes with no WWN are skipped, and when two volumes share a WWN, the later one in the
        // list wins.
        Map<String, Hpe3ParVolume> byWwn = new HashMap<>();
        for (Hpe3ParVolume volume : volumes) {
            if (volume.getWwn() != null) {
                byWwn.put(normalize(volume.getWwn()), volume);
            }
        }
        gr.write(() -> {
            for (Storage datastore : storages) {
                String device = datastore.getStorageDeviceUuid();
                // A datastore with no device id matches nothing.
                Hpe3ParVolume volume = device == null ? null : byWwn.get(normalize(device));
                Hpe3ParVolumeAndVmwareDatastoreMapping mapping = gr.getSingleByAttribute(Hpe3ParVolumeAndVmwareDatastoreMapping.class, null,
                        Hpe3ParVolumeAndVmwareDatastoreMapping.COLUMN_DATASTORE_ID, datastore.getId());
                // On a match, an existing mapping is repointed to this volume, or a new one is
                // made for the datastore id. With no match, a mapping is removed only when its
                // volume is among those scanned, so one pointing at another array's volume stays.
                if (volume != null) {
                    if (mapping == null) {
                        mapping = new Hpe3ParVolumeAndVmwareDatastoreMapping().setDatastoreId(datastore.getId());
                    }
                    gr.save(mapping.setVolume(volume));
                } else if (mapping != null && volumes.contains(mapping.getVolume())) {
                    // The datastore moved off this array's volumes.
                    gr.remove(mapping);
                }
            }
        });
    }

    /** "naa.60002ac...", "60002AC..." and "60:00:2a:..." all give "60002ac...". */
    private static String normalize(final String id) {
        // Lower-casing first lets an upper-case prefix be stripped too; for example,
        // "NAA.AB:CD-EF" becomes "naa.ab:cd-ef", then "ab:cd-ef", then "abcdef".
        String s = id.toLowerCase();
        if (s.startsWith("naa.")) {
            s = s.substring(4);
        }
        return s.replace(":", "").replace("-", "");
    }
}
