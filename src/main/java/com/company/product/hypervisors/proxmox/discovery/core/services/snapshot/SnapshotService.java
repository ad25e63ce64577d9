/*
 * Compares the savepoints of a stored VM with the snapshot names the Proxmox server reports for
 * it. The VM and its host are loaded in one resolver read block, and the snapshot list is fetched
 * outside any block. The savepoints are then updated and saved in a separate write block, and a
 * warning goes out only when a savepoint first becomes NOT_FOUND.
 */
package com.company.product.hypervisors.proxmox.discovery.core.services.snapshot;

import com.company.product.hypervisors.proxmox.discovery.core.exception.ProxmoxDiscoveryServiceException;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxHost;
import com.company.product.hypervisors.proxmox.discovery.core.model.VirtualMachine;
import com.company.product.libs.proxmox.model.Snapshot;
import com.company.product.libs.proxmox.service.ProxmoxService;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.DatetimeUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Checks the recovery points of a Proxmox replica VM against the snapshots its server still has.
 * A replica's savepoint names its snapshot in internalSavepointIdentifier.
 */
@Service("ProxmoxSnapshotService")
public class SnapshotService {

    @Autowired
    private GenericResolver gr;

    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;

    /**
     * Savepoints whose snapshot is gone are marked NOT_FOUND; the others are marked checked now.
     */
    public void discoverSnapshots(ProxmoxService proxmoxService, VirtualMachine virtualMachine)
            throws ProxmoxDiscoveryServiceException {
        try {
            VirtualMachine vm = gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                @SuppressWarnings("unchecked")
                public <T> T execute() {
                    // Reattaches the passed VM and initializes its host here, because the host's
                    // API id is read after this block has returned.
                    VirtualMachine local = gr.reattach(virtualMachine);
                    gr.initialize(local.getHost());
                    return (T) local;
                }
            });
            ProxmoxHost host = vm.getHost();
            // The server call runs between the read and the write blocks, not inside either of
            // them.
            List<Snapshot> snapshots = proxmoxService.getSnapshots(host.getApiHostId(), vm.getVmId().toString());
            // The names go into a set so that each savepoint check is a constant-time lookup.
            Set<String> names = new HashSet<>();
            for (Snapshot snapshot : snapshots) {
                names.add(snapshot.getName());
            }
            gr.write(() -> {
                // The VM is reattached again because this is a new resolver block.
                VirtualMachine local = gr.reattach(vm);
                if (local.getSavepoints() == null) {
                    return;
                }
                for (Savepoint savepoint : local.getSavepoints()) {
                    String snapshotName = savepoint.getInternalSavepointIdentifier();
                    // Savepoints without a snapshot name are left untouched and are not saved.
                    if (snapshotName == null) {
                        continue;
                    }
                    if (names.contains(snapshotName)) {
                        savepoint.setChecked(DatetimeUtils.getCurrentDatetime());
                    } else if (savepoint.getCheckState() != Savepoint.CHECK_STATE.NOT_FOUND) {
                        alerter.l7warn("proxmox.services.snapshot.not.found", local.getName(), snapshotName);
                        savepoint.setCheckState(Savepoint.CHECK_STATE.NOT_FOUND);
                    }
                    gr.save(savepoint);
                }
            });
        } catch (Throwable t) {
            throw new ProxmoxDiscoveryServiceException(t);
        }
    }
}
