/*
 * Creates and deletes snapshots on an array through its WSAPI. Each call signs in again with the
 * stored item's credentials, and each success is logged through the discovery alerter.
 */
package com.company.product.hypervisors.hpe3par.discovery.core.services;

import com.company.product.hypervisors.hpe3par.discovery.core.exception.Hpe3ParServiceException;
import com.company.product.hypervisors.hpe3par.discovery.core.model.Hpe3ParDiscoveryItem;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.util.logging.Alerter;
import com.hp.hpsd.wsapi.base.Volume;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Snapshots (read-only virtual copies) of HPE 3PAR volumes, taken for backup from storage
 * snapshots and removed after it.
 */
@Service
public class Hpe3ParStorageSnapshotService {

    @Autowired
    private GenericResolver gr;

    @Autowired
    private Hpe3ParApiService hpe3ParApiService;

    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;

    /**
     * Takes a snapshot of the volume named snapshotId; returns the snapshot's name (its id).
     */
    public String createSnapshot(final Hpe3ParDiscoveryItem di, final String volumeName, final String snapshotId, final String description)
            throws Hpe3ParServiceException {
        try {
            // volumeName is the source; snapshotId and description are passed with it, and the
            // name the array reports back is what gets logged and returned.
            Volume.Properties snapshot = hpe3ParApiService.getApiAccessor(gr.reattach(di)).createSnapshot(volumeName, snapshotId, description);
            alerter.l7info("hpe3par.services.snapshot.created", volumeName, snapshot.name);
            return snapshot.name;
        } catch (Hpe3ParServiceException e) {
            // An error that is already this type passes through unwrapped; anything else arrives
            // wrapped as the cause. That includes a refused login, since
            // Hpe3ParInvalidLoginException is not a Hpe3ParServiceException.
            throw e;
        } catch (Exception e) {
            throw new Hpe3ParServiceException(e);
        }
    }

    public void removeSnapshot(final Hpe3ParDiscoveryItem di, final String snapshotId) throws Hpe3ParServiceException {
        try {
            // The snapshot is deleted as a volume under the name snapshotId.
            hpe3ParApiService.getApiAccessor(gr.reattach(di)).deleteVolume(snapshotId);
            alerter.l7info("hpe3par.services.snapshot.removed", snapshotId);
        } catch (Hpe3ParServiceException e) {
            throw e;
        } catch (Exception e) {
            throw new Hpe3ParServiceException(e);
        }
    }
}
