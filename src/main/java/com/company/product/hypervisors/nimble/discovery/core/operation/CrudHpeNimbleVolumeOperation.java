/*
 * Reads and deletes Nimble volume records through the shared GenericResolver. A volume can be
 * found by the datastore it backs or by its vid, or all volumes can be listed. Callers get
 * Optional results instead of nulls or lookup exceptions.
 */
package com.company.product.hypervisors.nimble.discovery.core.operation;

import com.company.product.hypervisors.nimble.discovery.core.model.HpeNimbleVolume;
import com.company.product.hypervisors.nimble.discovery.core.model.HpeNimbleVolumeAndDatastoreMapping;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.ItemNoLongerExistsException;
import com.company.product.services.inventory.core.InventoryUtils;

import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CrudHpeNimbleVolumeOperation {

    @Autowired
    private GenericResolver genericResolver;

    /**
     * Takes two lookups: the mapping row for the datastore gives the volume id, and that volume is
     * then loaded. The result is empty when no mapping exists or when the mapped volume is gone.
     */
    public Optional<HpeNimbleVolume> getVolumeByDatastoreId(Long datastoreId) {
        HpeNimbleVolumeAndDatastoreMapping volumeAndDatastoreMapping =
                genericResolver.getSingleByAttribute(HpeNimbleVolumeAndDatastoreMapping.class, null,
                        new Object[]{"datastoreId", datastoreId});
        if (volumeAndDatastoreMapping != null) {
            Long volumeId = volumeAndDatastoreMapping.getNimbleVolumeId();
            HpeNimbleVolume volume = genericResolver.get(HpeNimbleVolume.class, volumeId);
            return Optional.ofNullable(volume);
        }
        return Optional.empty();
    }

    public List<HpeNimbleVolume> getAllVolumes() {
        return genericResolver.getAll(HpeNimbleVolume.class);
    }

    /**
     * A vid whose item no longer exists yields an empty Optional rather than propagating
     * ItemNoLongerExistsException.
     */
    public Optional<HpeNimbleVolume> getVolumeByVolumeVid(String volumeVid) {
        try {
            return Optional.of((HpeNimbleVolume) InventoryUtils.getExisting(genericResolver, volumeVid));
        } catch (ItemNoLongerExistsException exception) {
            return Optional.empty();
        }
    }

    public void deleteHpeNimbleVolume(HpeNimbleVolume volume) {
        genericResolver.remove(volume);
    }
}
