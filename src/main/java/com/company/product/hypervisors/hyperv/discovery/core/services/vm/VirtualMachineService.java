/*
 * Records the Hyper-V VMs of a host in the resolver and answers live and stored questions about
 * them. discover reattaches the request's item and host and looks the VM up by GUID among the
 * item's hosts, either directly or through the item's clusters. It takes an exclusive discovery
 * lock: on a name built from the GUID and host id for a VM not yet stored, on the VM itself
 * otherwise. Once the lock is granted, it overwrites the VM's fields, disks and NICs from the
 * WS-Man model and saves. The lock is released only after the surrounding transaction completes,
 * and awaitCommittedVm polls in new read transactions for a VM committed by another activity.
 */
package com.company.product.hypervisors.hyperv.discovery.core.services.vm;

import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.plugins.hyperv.job.backup.HypervMetadata;
import com.company.product.hypervisors.hyperv.discovery.core.exception.HypervDiscoveryServiceException;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervDiscoveryItem;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervHost;
import com.company.product.hypervisors.hyperv.discovery.core.model.Network;
import com.company.product.hypervisors.hyperv.discovery.core.model.VirtualDisk;
import com.company.product.hypervisors.hyperv.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.hyperv.discovery.core.model.VirtualNic;
import com.company.product.hypervisors.hyperv.discovery.core.services.call.VmDiscoveryRequest;
import com.company.product.hypervisors.hyperv.util.HypervUtils;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.hypervisor.interfaces.VmSummaryProvider;
import com.company.product.services.savepoint.core.call.CreateSavepointMetadataRequest;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockRequest;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;

import intel.management.wsman.core.exception.HypervException;
import intel.management.wsman.core.model.hyperv.Msvm_ComputerSystem;
import intel.management.wsman.core.model.hyperv.Msvm_StorageAllocationSettingData;
import intel.management.wsman.core.model.hyperv.Msvm_SyntheticEthernetPortSettingData;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionSynchronization;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * Records Hyper-V VMs as discovered on their hosts and answers questions about them.
 */
@Service("HypervVirtualMachineService")
public class VirtualMachineService {

    /**
     * A single owner identity is shared by every lock this service takes.
     */
    private static final LockOwner DEFAULT_LOCK_OWNER = LockOwner.create("Hyper-V VirtualMachine service");
    /**
     * With a 5-minute timeout and a 5-second pause, awaitCommittedVm reads roughly 60 times before
     * giving up.
     */
    private static final long ACCOUNT_WAIT_TIMEOUT_MS = TimeUnit.MINUTES.toMillis(5);
    private static final long ACCOUNT_WAIT_INTERVAL_MS = 5000;

    @Autowired
    private GenericResolver gr;

    @Autowired
    private LockService lockService;

    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;

    /**
     * Creates or updates the record of one VM of a host, found by its GUID among the VMs of the
     * item's hosts. Returns null when a new VM is being recorded by another activity.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public VirtualMachine discover(VmDiscoveryRequest request) throws HypervDiscoveryServiceException {
        LockResult lock = null;
        try {
            Msvm_ComputerSystem hypervVm = request.getHypervVm();
            HypervDiscoveryItem di = gr.reattach(request.getDi());
            HypervHost host = gr.reattach(request.getHost());
            VirtualMachine vm = findLocalVm(hypervVm.getInstanceId(), di);
            if (vm == null) {
                // A new VM starts with empty mutable disk and NIC lists, because the merge below
                // calls retainAll and add on them.
                vm = new VirtualMachine().setVirtualDisks(new ArrayList<>()).setVirtualNics(new ArrayList<>())
                        .setAdded(request.getTimestamp()).setIsReplica(false);
                // A VM with no row yet has no id to lock on, so the lock is named by the GUID plus
                // the host id. Two activities recording the same new VM on the same host therefore
                // contend for the same lock.
                lock = lockService.lock(LockRequest.exclusive(hypervVm.getInstanceId() + "_" + host.getId(),
                        DEFAULT_LOCK_OWNER, LockingConstants.LOCK_REASON.DISCOVER));
            } else {
                lock = lockService.lock(LockRequest.exclusive(vm, DEFAULT_LOCK_OWNER, true, LockingConstants.LOCK_REASON.DISCOVER));
            }
            // If the lock is refused, a stored VM is returned unchanged. A new VM yields null;
            // awaitCommittedVm is the method that waits for the other activity's commit.
            if (lock.notGranted()) {
                return vm.getId() != null ? vm : null;
            }
            // Holding the lock on a new VM is not enough, because the previous holder may already
            // have committed it. The lookup is repeated in a new read transaction so that such a
            // commit is visible; if found, that VM is returned without being updated.
            if (vm.getId() == null) {
                VirtualMachine committed = gr.readAndReturnInNew(new ExecuteAndReturnClosure() {
                    @Override
                    @SuppressWarnings("unchecked")
                    public <T> T execute() {
                        return (T) findLocalVm(hypervVm.getInstanceId(), gr.reattach(request.getDi()));
                    }
                });
                if (committed != null) {
                    return committed;
                }
            }
            // OSName comes from the KVP exchange map. It is applied only when reported, so a guest
            // that stops reporting keeps the stored OS type.
            String osName = hypervVm.getKvpExchangeComponentsMap().get("OSName");
            vm.setName(hypervVm.getElementName())
              .setUuid(hypervVm.getInstanceId())
              .setHost(host)
              .setCoreCount(hypervVm.getNumberOfProcessors())
              .setMemorySize(hypervVm.getMemoryMb())
              .setConfigVersion(hypervVm.getConfigVersion())
              .setGeneration(hypervVm.getGeneration())
              .setPowerState(toPowerState(hypervVm.getEnabledState()))
              .setClustered(host.getCluster() != null)
              .setSupported(true)
              .setUpdated(request.getTimestamp());
            if (osName != null) {
                vm.setOsType(osName);
            }
            // the guest's addresses, which the integration services report while it runs
            List<String> ips = new ArrayList<>();
            // Addresses from all guest adapters are flattened into one list. An empty result
            // leaves the stored addresses in place instead of clearing them.
            hypervVm.getGuestNetworkAdapterConfigurations().stream().filter(nic -> nic.getIpAddresses() != null)
                    .forEach(nic -> ips.addAll(List.of(nic.getIpAddresses())));
            if (!ips.isEmpty()) {
                vm.setIpAddresses(ips);
            }
            // The effectively final alias lets the lambdas below refer to the VM even though vm is
            // reassigned later.
            final VirtualMachine owner = vm;
            List<VirtualDisk> disks = new ArrayList<>();
            for (Msvm_StorageAllocationSettingData hd : hypervVm.getVirtualHardDisks()) {
                // A disk is matched by its host resource path against the stored fileName,
                // case-insensitively, so the existing row is reused; an unmatched disk becomes a
                // new VirtualDisk. Sizes go from bytes to KB by integer division, e.g. 10737418240
                // / 1024 = 10485760.
                VirtualDisk disk = owner.getVirtualDisks().stream().filter(d -> hd.getHostResource().equalsIgnoreCase(d.getFileName()))
                        .findFirst().orElseGet(VirtualDisk::new);
                disks.add(disk.setInstalledInVm(owner).setMasterTenantVid(owner.getMasterTenantVid()).setName(hd.getElementName())
                        .setUuid(hd.getInstanceId()).setFileName(hd.getHostResource()).setCapacityInKb(hd.getMaxInternalSizeBytes() / 1024)
                        .setAllocatedInKb(hd.getFileSizeBytes() / 1024).setType(VirtualDisk.TYPE.VIRTUAL).setValid(true)
                        .setController(hd.getController()).setScsiId(hd.getAddress()).setUpdated(request.getTimestamp()));
            }
            // retainAll drops stored disks, compared by equals, that are not in this refresh's
            // list. The add step then appends only disks not already present, so reused rows are
            // not duplicated.
            vm.getVirtualDisks().retainAll(disks);
            disks.stream().filter(d -> !owner.getVirtualDisks().contains(d)).forEach(owner.getVirtualDisks()::add);
            // the network adapters, each on the host's network of its switch (none when not connected)
            List<VirtualNic> nics = new ArrayList<>();
            for (Msvm_SyntheticEthernetPortSettingData adapter : hypervVm.getNetworkAdapters()) {
                // NICs are matched the same way, by adapter instance id against the stored uuid,
                // case-insensitively.
                VirtualNic nic = owner.getVirtualNics().stream().filter(n -> adapter.getInstanceId().equalsIgnoreCase(n.getUuid()))
                        .findFirst().orElseGet(VirtualNic::new);
                // The network is the host's network whose uuid equals the adapter's switch id. An
                // adapter without a switch id gets no network.
                nics.add(nic.setInstalledInVm(owner).setMasterTenantVid(owner.getMasterTenantVid()).setName(adapter.getElementName())
                        .setUuid(adapter.getInstanceId()).setMac(adapter.getAddress()).setUpdated(request.getTimestamp())
                        .setNetwork(adapter.getSwitchId() == null ? null : gr.getSingleByAttribute(Network.class, null,
                                Network.COLUMN_HOST, host, Network.COLUMN_UUID, adapter.getSwitchId())));
            }
            vm.getVirtualNics().retainAll(nics);
            nics.stream().filter(n -> !owner.getVirtualNics().contains(n)).forEach(owner.getVirtualNics()::add);
            // The VM size is the sum of the disk capacities in KB, with a null capacity counted as
            // 0, converted to bytes. For example, 10485760 + 2097152 KB = 12582912 KB, which is
            // 12884901888 bytes.
            long sizeKb = 0;
            for (var disk : vm.getVirtualDisks()) {
                sizeKb += disk.getCapacityInKb() == null ? 0 : disk.getCapacityInKb();
            }
            vm.setSize(sizeKb * 1024);
            vm.setCondition(Hierarchical.CONDITION.NORMAL);
            // The saved instance is what gets logged and returned.
            vm = gr.save(vm);
            alerter.l7info(Options.prefixedBy(di, host), "hyperv.services.vm.discovered", vm.getName(), vm.getUuid());
            return vm;
        } catch (Throwable t) {
            throw new HypervDiscoveryServiceException(t);
        } finally {
            // Inside an active transaction, the unlock is deferred to afterCompletion, which runs
            // on both commit and rollback. The lock is therefore held until the VM's row is
            // visible to others. Without a transaction it is released at once.
            final LockResult held = lock;
            if (TransactionSynchronizationManager.isSynchronizationActive()) {
                TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronization() {
                    @Override
                    public void afterCompletion(int status) {
                        lockService.unlock(held);
                    }
                });
            } else {
                lockService.unlock(held);
            }
        }
    }

    /**
     * Waits until another activity has recorded the VM (up to five minutes); null when stopped or
     * timed out.
     */
    public VirtualMachine awaitCommittedVm(final VmDiscoveryRequest request, StopListener stopListener)
            throws HypervDiscoveryServiceException {
        try {
            final String uuid = request.getHypervVm().getInstanceId();
            // The deadline is compared by difference with System.nanoTime, which stays correct
            // even if the counter wraps.
            long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(ACCOUNT_WAIT_TIMEOUT_MS);
            // A null stopListener means only the timeout or an interrupt ends the wait.
            while (stopListener == null || !stopListener.isStopped()) {
                // Each poll reads in a new transaction, so a VM committed by another activity
                // after this method started becomes visible.
                VirtualMachine vm = gr.readAndReturnInNew(new ExecuteAndReturnClosure() {
                    @Override
                    @SuppressWarnings("unchecked")
                    public <T> T execute() {
                        return (T) findLocalVm(uuid, gr.reattach(request.getDi()));
                    }
                });
                if (vm != null) {
                    return vm;
                }
                // The deadline is checked after the read, so at least one read always happens, and
                // a VM that appears right at the deadline is still returned.
                if (System.nanoTime() - deadline >= 0) {
                    return null;
                }
                Thread.sleep(ACCOUNT_WAIT_INTERVAL_MS);
            }
            return null;
        } catch (InterruptedException e) {
            // The interrupt flag is restored before returning null, so callers can still see the
            // interruption.
            Thread.currentThread().interrupt();
            return null;
        } catch (Throwable t) {
            throw new HypervDiscoveryServiceException(t);
        }
    }

    /**
     * The VM with this GUID among the VMs of the item's hosts (directly or through its cluster).
     */
    private VirtualMachine findLocalVm(String uuid, HypervDiscoveryItem di) {
        // Looks first for VMs whose host hangs directly off the item, by GUID.
        List<VirtualMachine> found = gr.getMultipleByAttribute(VirtualMachine.class, Restriction.withAlias("host"),
                VirtualMachine.COLUMN_DI, di, VirtualMachine.COLUMN_UUID, uuid);
        if (found.isEmpty()) {
            // If none are found, the search falls back to the clusters whose discoveryItem is the
            // item, and then to VMs on any host of those clusters.
            List<com.company.product.hypervisors.hyperv.discovery.core.model.HypervCluster> clusters = gr.getMultipleByAttribute(
                    com.company.product.hypervisors.hyperv.discovery.core.model.HypervCluster.class, null, "discoveryItem", di);
            if (!clusters.isEmpty()) {
                found = gr.getMultipleByAttribute(VirtualMachine.class, Restriction.withAlias("host"),
                        "host.cluster", clusters, VirtualMachine.COLUMN_UUID, uuid);
            }
        }
        // When several rows match, the first one the query returns is used.
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * Whether the host still has the VM.
     */
    public boolean exists(VirtualMachine vm) throws HypervDiscoveryServiceException {
        try {
            // A successful lookup on the host means the VM exists. A HypervException, thrown
            // directly or as the cause, means it is gone; any other failure is wrapped and
            // rethrown.
            HypervUtils.createVm(gr, vm);
            return true;
        } catch (Throwable t) {
            if (t instanceof HypervException || t.getCause() instanceof HypervException) {
                return false;
            }
            throw new HypervDiscoveryServiceException(t);
        }
    }

    /**
     * Current power state, read from the host.
     */
    public boolean isRunning(VirtualMachine vm) throws HypervDiscoveryServiceException {
        try {
            // Only the enabled state counts as running; paused, saved and any other state give
            // false.
            return HypervUtils.createVm(gr, vm).getEnabledState() == Msvm_ComputerSystem.ENABLED_STATE_ENABLED;
        } catch (Throwable t) {
            throw new HypervDiscoveryServiceException(t);
        }
    }

    public int countByHost(HypervHost host) throws HypervDiscoveryServiceException {
        try {
            return gr.getInstanceCount(VirtualMachine.class, null, VirtualMachine.COLUMN_HOST, host);
        } catch (Throwable t) {
            throw new HypervDiscoveryServiceException(t);
        }
    }

    public List<VirtualMachine> getByHost(HypervHost host) throws HypervDiscoveryServiceException {
        try {
            return gr.getMultipleByAttribute(VirtualMachine.class, Restriction.NAME_ASC_CI, VirtualMachine.COLUMN_HOST, host);
        } catch (Throwable t) {
            throw new HypervDiscoveryServiceException(t);
        }
    }

    @Transactional(readOnly = true)
    public HypervMetadata collectVmMetadata(CreateSavepointMetadataRequest vmMetadataRequest) throws HypervDiscoveryServiceException {
        try {
            // The savepoint source object must be a VirtualMachine. It is reattached so that its
            // generation can be read inside this read-only transaction. Every other field is
            // copied from the request, and the protected policy is converted to the plugin's enum.
            VirtualMachine vm = gr.reattach((VirtualMachine) vmMetadataRequest.getSourceObject());
            return new HypervMetadata()
                    .setJobUuid(vmMetadataRequest.getJobUuid())
                    .setJobName(vmMetadataRequest.getJobName())
                    .setJobScheduleName(vmMetadataRequest.getJobScheduleName())
                    .setExpired(vmMetadataRequest.getExpired())
                    .setUseJobRetention(vmMetadataRequest.getUseJobRetention())
                    .setProtectedPolicy(DtoHelperService.convertTo(PluginConstants.SAVEPOINT_PROTECTED_POLICY.class,
                            vmMetadataRequest.getProtectedPolicy()))
                    .setBackupEncryptionInfo(vmMetadataRequest.getBackupEncryptionInfo())
                    .setGeneration(vm.getGeneration());
        } catch (Throwable t) {
            throw new HypervDiscoveryServiceException(t);
        }
    }

    /**
     * EnabledState 2 is on, 3 off; others (paused, saved, starting...) are unknown here.
     */
    public static VmSummaryProvider.POWER_STATE toPowerState(int enabledState) {
        // discover uses this mapping to set each recorded VM's power state.
        if (enabledState == Msvm_ComputerSystem.ENABLED_STATE_ENABLED) {
            return VmSummaryProvider.POWER_STATE.ON;
        }
        if (enabledState == Msvm_ComputerSystem.ENABLED_STATE_DISABLED) {
            return VmSummaryProvider.POWER_STATE.OFF;
        }
        return VmSummaryProvider.POWER_STATE.UNKNOWN;
    }
}
