package com.company.product.hypervisors.hpe3par.discovery.core.services;

import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.hpe3par.discovery.core.exception.Hpe3ParServiceException;
import com.company.product.hypervisors.hpe3par.discovery.core.model.Hpe3ParDiscoveryItem;
import com.company.product.hypervisors.hpe3par.discovery.core.model.Hpe3ParVolume;
import com.company.product.services.core.dao.GenericResolver;
import com.hp.hpsd.wsapi.accessor.APIAccessor;
import com.hp.hpsd.wsapi.base.VLUN;
import com.hp.hpsd.wsapi.base.Volume;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * The virtual volumes of HPE 3PAR arrays: the stored ones, and the array calls on them (read,
 * exports to hosts).
 */
@Service
public class Hpe3ParVolumeService {

    @Autowired
    private GenericResolver gr;

    @Autowired
    private Hpe3ParApiService hpe3ParApiService;

    /**
     * The stored volumes of the array, in a list the caller may change.
     */
    public List<Hpe3ParVolume> getByDiscoveryItem(final Hpe3ParDiscoveryItem di) {
        return new ArrayList<>(gr.getMultipleByAttribute(Hpe3ParVolume.class, null, "discoveryItem", di));
    }

    /**
     * The numbers of stored base volumes and of snapshots (virtual copies) of the array.
     */
    public Pair<Integer, Integer> getVolumeCount(final Hpe3ParDiscoveryItem di) {
        int volumes = 0;
        int snapshots = 0;
        for (Hpe3ParVolume volume : gr.getMultipleByAttribute(Hpe3ParVolume.class, null, "discoveryItem", di)) {
            if (volume.getCopyType() == Hpe3ParVolume.COPY_TYPE.VIRTUAL_COPY) {
                snapshots++;
            } else {
                volumes++;
            }
        }
        return new ImmutablePair<>(volumes, snapshots);
    }

    /**
     * The volume on the array, or null when it has none with that name.
     */
    public Volume.Properties getVolume(final Hpe3ParDiscoveryItem di, final String volumeName) throws Hpe3ParServiceException {
        try {
            return accessor(di).getVolume(volumeName);
        } catch (Hpe3ParServiceException e) {
            throw e;
        } catch (Exception e) {
            throw new Hpe3ParServiceException(e);
        }
    }

    /**
     * The hosts the volume is exported to, each with the LUNs it is exported under.
     */
    public Map<String, Set<Integer>> getExportedHosts(final Hpe3ParDiscoveryItem di, final String volumeName) throws Hpe3ParServiceException {
        try {
            Map<String, Set<Integer>> result = new HashMap<>();
            for (VLUN.Properties vlun : accessor(di).getVLUNs()) {
                if (volumeName.equals(vlun.volumeName) && vlun.hostname != null) {
                    result.computeIfAbsent(vlun.hostname, k -> new HashSet<>()).add(vlun.lun);
                }
            }
            return result;
        } catch (Hpe3ParServiceException e) {
            throw e;
        } catch (Exception e) {
            throw new Hpe3ParServiceException(e);
        }
    }

    /**
     * Exports the volume (a snapshot) to the host under a free LUN.
     */
    public VLUN.Properties exportVolumeToHost(final Hpe3ParDiscoveryItem di, final String volumeName, final String hostname)
            throws Hpe3ParServiceException {
        try {
            return accessor(di).createVLUN(volumeName, hostname);
        } catch (Hpe3ParServiceException e) {
            throw e;
        } catch (Exception e) {
            throw new Hpe3ParServiceException(e);
        }
    }

    private APIAccessor accessor(final Hpe3ParDiscoveryItem di) throws Exception {
        return hpe3ParApiService.getApiAccessor(gr.reattach(di));
    }
}
