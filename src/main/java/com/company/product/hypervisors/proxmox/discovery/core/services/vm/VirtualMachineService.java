/*
 * Discovers Proxmox virtual machines into the local inventory and then queries, updates, powers
 * off and destroys them. discover() turns a Proxmox VM config into a saved VirtualMachine by
 * finding the existing record by UUID, taking an exclusive lock and filling in hardware, disk,
 * NIC, IP and support fields. awaitCommittedVm() polls in fresh read transactions until that
 * record can be seen. Calls that change the hypervisor first check that the VM's vmid still maps
 * to the same UUID. The discovery methods set the log prefix on the shared alerter and reset it
 * when they finish.
 */
package com.company.product.hypervisors.proxmox.discovery.core.services.vm;

import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.plugins.proxmox.job.backup.ProxmoxMetadata;
import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.proxmox.constants.ProxmoxConstants;
import com.company.product.hypervisors.proxmox.discovery.core.exception.ProxmoxDiscoveryServiceException;
import com.company.product.hypervisors.proxmox.discovery.core.identification.ProxmoxIdentificationService;
import com.company.product.hypervisors.proxmox.discovery.core.identification.call.FindLocalHostRequest;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxCluster;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxDiscoveryItem;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxHost;
import com.company.product.hypervisors.proxmox.discovery.core.model.VirtualDisk;
import com.company.product.hypervisors.proxmox.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.proxmox.discovery.core.services.ClusterService;
import com.company.product.hypervisors.proxmox.discovery.core.services.VirtualDiskService;
import com.company.product.hypervisors.proxmox.discovery.core.services.VirtualNicService;
import com.company.product.hypervisors.proxmox.discovery.core.services.call.CountVmTypesResponse;
import com.company.product.hypervisors.proxmox.discovery.core.services.call.VmDiscoveryRequest;
import com.company.product.hypervisors.proxmox.discovery.core.services.host.HostIdentityInfo;
import com.company.product.hypervisors.proxmox.discovery.core.services.host.HostService;
import com.company.product.hypervisors.proxmox.discovery.core.services.snapshot.SnapshotService;
import com.company.product.hypervisors.proxmox.util.ProxmoxUtils;
import com.company.product.hypervisors.proxmox.volatiles.ProxmoxVolatileObjectServiceIntegration;
import com.company.product.hypervisors.shared.event.VirtualMachineUpdatedEvent;
import com.company.product.libs.proxmox.exception.ProxmoxException;
import com.company.product.libs.proxmox.exception.ProxmoxNotFoundException;
import com.company.product.libs.proxmox.model.GetNodeRequest;
import com.company.product.libs.proxmox.model.GetVirtualMachineConfigRequest;
import com.company.product.libs.proxmox.model.GetVirtualMachineConfigResponse;
import com.company.product.libs.proxmox.model.GetVirtualMachineNetworkInterfaceRequest;
import com.company.product.libs.proxmox.model.IpAddress;
import com.company.product.libs.proxmox.model.NetworkInterface;
import com.company.product.libs.proxmox.model.Node;
import com.company.product.libs.proxmox.model.VirtualMachineConfig;
import com.company.product.libs.proxmox.model.VirtualMachineRequest;
import com.company.product.libs.proxmox.model.VirtualNic;
import com.company.product.libs.proxmox.service.ProxmoxService;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.event.EventConstants;
import com.company.product.services.hypervisor.interfaces.VmSummaryProvider;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.savepoint.core.call.CreateSavepointMetadataRequest;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.LockUtils;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockRequest;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.services.util.volatiles.VolatileObjectService;
import com.company.product.services.util.volatiles.VolatileObjectServiceException;
import com.company.product.services.util.volatiles.call.ReportObjectCreatedRequest;
import com.company.product.services.util.volatiles.call.ReportObjectRemovedRequest;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.Utils;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("ProxmoxVirtualMachineService")
public class VirtualMachineService {

	/**
	 * Discovery alerter used for all logging here; discover() changes its log prefix per VM and
	 * resets it in its finally block.
	 */
	@Autowired
	@Qualifier("AlerterDiscovery")
	private Alerter alerter;
	@Autowired
	private LockService lockService;
	@Autowired
	private GenericResolver gr;
	@Autowired
	private VirtualDiskService virtualDiskService;
	@Autowired
	private VirtualNicService virtualNicService;
	@Autowired
	private ProxmoxIdentificationService identificationService;
	@Autowired
	private ClusterService clusterService;
	@Autowired
	private HostService hostService;
	@Autowired
	private VolatileObjectService volatileObjectService;
	@Autowired
	private SnapshotService snapshotService;
	@Autowired
	private ProxmoxVirtualMachineDao proxmoxVirtualMachineDao;

	/**
	 * Single lock owner used by both discover() and discoverSavepoints(), so the two exclude each
	 * other on the same VM.
	 */
	private static final LockOwner DEFAULT_LOCK_OWNER =
			LockOwner.create("Proxmox VirtualMachine service");

	/**
	 * awaitCommittedVm() gives up after this long; with the 5000 ms interval below that is about
	 * 60 polls after the first check.
	 */
	private static final long ACCOUNT_WAIT_TIMEOUT_MS = TimeUnit.MINUTES.toMillis(5);
	private static final long ACCOUNT_WAIT_INTERVAL_MS = 5000;

	/**
	 * Identity is checked before locking, and the lock is taken before any field is changed, so a
	 * duplicate UUID fails without touching any record. Any failure, including the duplicate-UUID
	 * exception, is wrapped by the outer catch and the transaction rolls back.
	 */
	@Transactional(readOnly = false, rollbackFor = Throwable.class)
	public VirtualMachine discover(final VmDiscoveryRequest request)
			throws ProxmoxDiscoveryServiceException {
		LockResult lock = null;
		try {
			final VirtualMachineConfig proxmoxVm = request.getProxmoxVmConfig();
			final ProxmoxDiscoveryItem di = request.getDi();
			final ProxmoxHost host = request.getHost();

			final String name = proxmoxVm.getName();
			alerter.setLogPrefix(Options.prefixedBy(di, host));
			alerter.l7info("proxmox.services.vm.start", name, proxmoxVm.toString());

			// Identity holds the Proxmox name, UUID and the MAC of each configured NIC; its UUID
			// drives both the lookup and the lock key.
			VmIdentityInfo identity = gatherIdentityInfo(proxmoxVm);
			boolean clustered = isClusteredVm(di, identity.getUuid(), host);

			VirtualMachine foundVm = identificationService.findLocalVm(identity.getUuid(), di, host, clustered);
			// A local VM with the same UUID but a different vmid means two Proxmox VMs share a
			// UUID, so discovery stops instead of merging them.
			if (foundVm != null && !foundVm.getVmId().equals(proxmoxVm.getVmId())) {
				String message = Lang.get(
						"proxmox.services.discovery.vm.duplicated.uuid",
						proxmoxVm.getName(), proxmoxVm.getVmId(),
						foundVm.getName(), foundVm.getId(), foundVm.getUuid());
				alerter.error(message);
				throw new ProxmoxDiscoveryServiceException(message);
			}

			VirtualMachine vm = foundVm == null ? new VirtualMachine() : foundVm;
			vm.setName(name).setVmId(proxmoxVm.getVmId()).setUuid(proxmoxVm.getUuid());
			alerter.replaceLogPrefix(Options.prefixedBy(di, host, vm));

			// Step: Lock.
			if (vm.getId() != null) {
				lock = lockService.lock(LockRequest.exclusive(vm, DEFAULT_LOCK_OWNER, true,
						LockingConstants.LOCK_REASON.DISCOVER));
			} else {
				String lockUuid = createLockUuid(identity, host);
				LockRequest lockRequest = LockRequest.exclusive(
						lockUuid, DEFAULT_LOCK_OWNER, LockingConstants.LOCK_REASON.DISCOVER);
				lock = lockService.lock(lockRequest);
			}
			// When the lock is held elsewhere a known VM is returned as found and a new one yields
			// null, so callers must handle null.
			if (lock.notGranted()) {
				alerter.l7warn("proxmox.services.discovery.vm.cannot.lock",
						name, LockUtils.getBlockingActivity(lock, gr));
				return vm.getId() != null ? vm : null;
			}

			// Step: Update.
			if (vm.getId() == null) {
				// Common fields for new VM.
				vm.setVirtualDisks(new ArrayList<VirtualDisk>(2))
				    .setVirtualNics(new ArrayList<>(2))
				    .setAdded(request.getTimestamp());
				// Proxmox VM replicas is unavailable.
				vm.setIsReplica(false);
			}

			Hierarchical.CONDITION condition = Hierarchical.CONDITION.NORMAL;
			// A missing memory value is stored as 0. Cores are multiplied by sockets, so 4 cores
			// on 2 sockets give a core count of 8.
			long memoryMb = proxmoxVm.getMemory() == null ? 0L : proxmoxVm.getMemory().longValue();
			int coreCount = proxmoxVm.getCores() * proxmoxVm.getSockets();
			VmSummaryProvider.POWER_STATE powerState = ProxmoxUtils.resolvePowerState(proxmoxVm.getStatus());

			// The power state must be set before updateIpAddresses(), which reads it to decide
			// whether to query the guest agent.
			vm.setCondition(condition);
			vm.setHost(host).setClustered(clustered)
			  .setCoreCount(coreCount).setMemorySize(memoryMb).setPowerState(powerState)
			  .setUpdated(request.getTimestamp());

            // The settings dump is guarded on its own so that a failure while logging the config
            // is only logged and does not stop discovery.
            try {
                alerter.l7info("proxmox.services.vm.settings.dump", proxmoxVm.toString());
            } catch (Throwable t) {
                alerter.error(t);
            }

			if (identity.getUuid() != null) {
				vm.setUuid(identity.getUuid());
			}

			// Disks and NICs are synced first because the size below is the sum of the disks, and
			// the disk service's result feeds the supported flag.
			boolean vmDisksSupported = virtualDiskService.update(
					proxmoxVm, di, vm, request.getTimestamp());
			virtualNicService.update(proxmoxVm, di, vm, request.getTimestamp());
            vm.setSize(getVmSizeInByteByDisks(vm.getVirtualDisks()));

			updateIpAddresses(request.getProxmoxService(), proxmoxVm, vm);

            // supported attribute can be changed by discovery
            // so, we must care about both "true" OR "false"

            vm.setOsType(proxmoxVm.getOsType());

            // Supported is recomputed on every run and needs at least one disk plus support
            // reported by the disk service, so it can go from true to false.
            vm.setSupported(vm.getVirtualDisks().size() > 0 && vmDisksSupported);
            alerter.l7info("proxmox.services.discovery.vm.supported",vm.getSupported());
            vm.setVmTemplate(ProxmoxUtils.isVmTemplate(proxmoxVm));

			gr.save(vm);

			// The update event is raised only when the VM has an id after saving, and it carries
			// the IP list set just above.
			if (vm.getId() != null) {
				alerter.eventInfo(EventConstants.SOURCE.DISCOVERY, new VirtualMachineUpdatedEvent(
						InventoryTypeService.toVid(vm),	vm.getName(), vm.getIpAddresses()));
			}
			return vm;

		} catch (Throwable t) {
			throw new ProxmoxDiscoveryServiceException(t);

		} finally {
			// Runs on every path, including lock refusal and errors, so the lock and the per-VM
			// log prefix never outlive this call.
			lockService.unlock(lock);
			alerter.resetLogPrefix();
		}
	}

// -----------------------------------------------------------------------------------------------
// AWAIT VM COMMITTED

	public VirtualMachine awaitCommittedVm(
			final VmDiscoveryRequest request, final StopListener stopListener
	) throws ProxmoxDiscoveryServiceException {
		// Waits for the VM that another transaction is saving to become visible, and returns it or
		// null on timeout, stop or interrupt.
		try {
			final VirtualMachineConfig proxmoxVm = request.getProxmoxVmConfig();
			final String name = proxmoxVm.getName();

			VmIdentityInfo identity = gatherIdentityInfo(proxmoxVm);
			// The clustered flag is worked out once in its own read transaction. The request's
			// discovery item and host are passed through gr.reattach inside that read.
			final boolean clustered = gr.readAndReturnInNew(new ExecuteAndReturnClosure() {
				@Override
				public <T> T execute() throws Exception {
					return (T) Boolean.valueOf(isClusteredVm(
							gr.reattach(request.getDi()), identity.getUuid(), gr.reattach(request.getHost())));
				}
			});

			alerter.l7info("proxmox.services.vm.account.wait.start", name);
			// The deadline uses System.nanoTime() and is tested by subtraction, so the check holds
			// even if the nano counter wraps.
			long deadline = System.nanoTime()
					+ TimeUnit.MILLISECONDS.toNanos(ACCOUNT_WAIT_TIMEOUT_MS);
			// With a null StopListener only the timeout or a found VM ends the loop.
			while (stopListener == null || !stopListener.isStopped()) {
				VirtualMachine committedVm = gr.readAndReturnInNew(new ExecuteAndReturnClosure() {
					@Override
					public <T> T execute() throws Exception {
						VirtualMachine vm = identificationService.findLocalVm(
								identity.getUuid(),
								gr.reattach(request.getDi()), gr.reattach(request.getHost()), clustered);
						// A VM found by UUID counts only when its vmid matches the config too, so
						// a record with a reused UUID keeps the loop waiting.
						return vm != null && vm.getVmId().equals(proxmoxVm.getVmId())
								? (T)vm : null;
					}
				});
				if (committedVm != null) {
					alerter.l7info("proxmox.services.vm.account.wait.done", name);
					return committedVm;
				}
				// The check comes after the poll, so even at the deadline one last lookup is made
				// before giving up.
				if (System.nanoTime() - deadline >= 0) {
					alerter.l7warn("proxmox.services.vm.account.wait.timeout", name);
					return null;
				}
				Thread.sleep(ACCOUNT_WAIT_INTERVAL_MS);
			}
			return null;

		} catch (InterruptedException t) {
			// The interrupt flag is restored so that callers further up can still see the
			// interruption after null is returned.
			Thread.currentThread().interrupt();
			return null;

		} catch (Throwable t) {
			throw new ProxmoxDiscoveryServiceException(t);
		}
	}

	public String createSnapshot(
            final VirtualMachine vm,
            final String snapshotId,
            String snapshotDescription
	) throws Exception {
		return null;
	}

	public void revertVmToSnapshot(final VirtualMachine vm, String snapshotId) throws Exception {
	}

	public void removeSnapshot(final VirtualMachine vm, final String snapshotId) throws Exception {
	}



    /**
     * Lock key for a VM not yet saved, in the form "<uuid>_<host id>"; for UUID "abc" on host 7 it
     * is "abc_7".
     */
    private String createLockUuid(VmIdentityInfo vmIdentityInfo, ProxmoxHost proxmoxHost) {
        return vmIdentityInfo.getUuid() + "_" + proxmoxHost.getId();
    }

    /**
     * Fills the VM's IP list from the guest agent, keeping only non-loopback IPv4 addresses;
     * errors are logged and never thrown.
     */
    private void updateIpAddresses(ProxmoxService preferProxmoxService, final VirtualMachineConfig proxmoxVm, final VirtualMachine vm) {
        try {
            // Without an enabled agent and a running VM, no addresses can be read, so the list is
            // cleared rather than left stale.
            if (proxmoxVm.isAgentDisabled() || !VmSummaryProvider.POWER_STATE.ON.equals(vm.getPowerState())) {
                vm.setIpAddresses(null);
                alerter.l7warn("proxmox.services.vm.skip.ip", proxmoxVm.getName());
                return;
            }

            List<NetworkInterface> networkInterfaces;
            // When no service is supplied a temporary one is built for the VM and closed by
            // try-with-resources; a supplied one is left open for its owner.
            if (preferProxmoxService == null) {
                try (ProxmoxService proxmoxService = ProxmoxUtils.createProxmoxService(gr, vm)) {
                    networkInterfaces = proxmoxService.getVirtualMachineNetworkInterfaces(
                                    new GetVirtualMachineNetworkInterfaceRequest(vm.getHost().getApiHostId(), vm.getVmId()))
                                    .getNetworkInterfaces();
                }
            } else {
                networkInterfaces =
                        preferProxmoxService.getVirtualMachineNetworkInterfaces(
                                    new GetVirtualMachineNetworkInterfaceRequest(vm.getHost().getApiHostId(), vm.getVmId()))
                                    .getNetworkInterfaces();
            }

            if (CollectionUtils.isNotNullAndNotEmpty(networkInterfaces)) {
                List<String> ipAddresses = new ArrayList<>();

                for (NetworkInterface networkInterface : networkInterfaces) {
                    if (networkInterface.getIpAddresses() == null) {continue;}
                    for (IpAddress ipAddress : networkInterface.getIpAddresses()) {
                        InetAddress inetAddress = InetAddress.getByName(ipAddress.getIpAddress());

                        if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
                            ipAddresses.add(ipAddress.getIpAddress());
                        }
                    }
                }

                // If nothing passes the filter the previous list on the VM is kept unchanged,
                // unlike the skip and error paths, which set it to null.
                if (ipAddresses.size() > 0) {
                    vm.setIpAddresses(ipAddresses);
                }
            }
        } catch (Throwable t) {
            // Any failure, including an address that cannot be parsed, clears the list so that no
            // partial result is saved.
            vm.setIpAddresses(null);
            alerter.l7warn("proxmox.services.vm.error.ip", proxmoxVm.getName(), Utils.getDescription(t));
        }
        alerter.l7info("proxmox.services.discovery.vm.ip", String.valueOf(vm.getIpAddresses()));
    }

	/**
	 * A null filter returns all VMs on the host ordered by Restriction.NAME_ASC_CI; otherwise a
	 * partial-name search is run on the same host.
	 */
	public List<VirtualMachine> getByHost(final ProxmoxHost host, @N final String filter)
			throws ProxmoxDiscoveryServiceException {
		try {
			return filter == null
				? gr.getMultipleByAttribute(
						VirtualMachine.class, Restriction.NAME_ASC_CI, "host", host)
				: gr.searchByPartialName(
						VirtualMachine.class, filter, "host", host);
		} catch (Throwable t) {
			throw new ProxmoxDiscoveryServiceException(t);
		}
	}

	public List<VirtualMachine> getByUuid(String vmUuid)
			throws ProxmoxDiscoveryServiceException {
		try {
			return gr.getMultipleByAttribute(VirtualMachine.class, null, "uuid", vmUuid);
		} catch (Throwable t) {
			throw new ProxmoxDiscoveryServiceException(t);
		}
	}

	/**
	 * Current real state of VM retrieved from underlying hypervisor
	 */
	public boolean isRunning(VirtualMachine vm)
			throws ProxmoxDiscoveryServiceException {
		try {
            // Reads the live config from Proxmox rather than the stored power state, so the answer
            // reflects the hypervisor at call time.
            VirtualMachineConfig proxmoxVm = ProxmoxUtils.createVm(gr, vm);
            VmSummaryProvider.POWER_STATE powerState = ProxmoxUtils.resolvePowerState(proxmoxVm.getStatus());
            return VmSummaryProvider.POWER_STATE.ON.equals(powerState);
		} catch (Throwable t) {
			throw new ProxmoxDiscoveryServiceException(t);
		}
	}

	/**
	 * True only when Proxmox returns a config for the VM's vmid whose UUID equals the local one.
	 * A Proxmox not-found error is logged and gives false; any other error is wrapped.
	 */
	public boolean exists(VirtualMachine vm)
            throws ProxmoxDiscoveryServiceException {
        try {
            try {
                VirtualMachineConfig proxmoxVm = ProxmoxUtils.createVm(gr, vm);
                return proxmoxVm.getUuid().equals(vm.getUuid());
            } catch (ProxmoxException | ProxmoxNotFoundException e) {
                alerter.error(e);
                if (e instanceof ProxmoxNotFoundException) {
                    return false;
                }
                throw e;
            }
        } catch (Throwable t) {
            throw new ProxmoxDiscoveryServiceException(t);
        }
	}

	@Transactional(readOnly = false, rollbackFor = Throwable.class)
	public void setVmCondition(
			VirtualMachine vm, Hierarchical.CONDITION condition,
			@N DateTime currentDatetime
	) throws ProxmoxDiscoveryServiceException {
		try {
			// The VM is reattached first so that the change is saved against the copy bound to
			// this transaction.
			vm = gr.reattach(vm);
			vm.setCondition(condition);
			// A null timestamp falls back to the current time.
			vm.setUpdated(currentDatetime == null ? DatetimeUtils.getCurrentDatetime() : currentDatetime);
			gr.save(vm);

		} catch (Throwable t) {
			throw new ProxmoxDiscoveryServiceException(t);
		}
	}

	/**
	 * Destroys the VM on Proxmox only after two checks: the VM must exist, and the vmid must still
	 * belong to the same UUID.
	 */
	public void destroyVm(final VirtualMachine vm) throws ProxmoxDiscoveryServiceException {
		try {
			alerter.l7info("proxmox.services.vm.destroy.start", vm.getName(), vm.getUuid());

			// exists() returns false for a VM Proxmox reports as not found, which makes destroying
			// an absent VM a logged no-op.
			if (!exists(vm)) {
				alerter.l7info("proxmox.services.vm.destroy.finish2", vm.getName(), vm.getUuid());
				return;
			}

            final ProxmoxHost host = gr.readAndReturn(new ExecuteAndReturnClosure(){
                @Override
                public <T> T execute() throws ProxmoxException {
                    ProxmoxHost localHost = gr.reattach(vm.getHost());
                    return (T) localHost;
                }
            });
            try (ProxmoxService service = ProxmoxUtils.createProxmoxService(gr, host)) {
                GetVirtualMachineConfigResponse response = service.getVirtualMachineConfig(
                        new GetVirtualMachineConfigRequest(host.getApiHostId(), vm.getVmId()));
                // The config is fetched again before destroying, so a vmid that now belongs to a
                // VM with another UUID is left alone and only a warning is logged.
                if (!vm.getUuid().equals(response.getVmConfig().getUuid())) {
                    alerter.l7warn("proxmox.services.vm.destroy.failed1", vm.getUuid(),
                            response.getVmConfig().getUuid(), response.getVmConfig().getSmbios1());
                    return;
                }
                service.destroyVm(new VirtualMachineRequest(host.getApiHostId(), vm.getVmId().toString()), false, false);
                alerter.l7info("proxmox.services.vm.destroy.finish", vm.getName(), vm.getUuid());
            }

		} catch (Throwable t) {
			// Only the localized description of the cause is carried, not the cause itself as a
			// nested exception.
			throw new ProxmoxDiscoveryServiceException(
					Lang.get("proxmox.services.vm.destroy.failed", Utils.getDescription(t)));
		}
	}

	public void remove(VirtualMachine vm, boolean now) throws ProxmoxDiscoveryServiceException {
		try {
			// With now set the removal is flushed at once; otherwise it waits for the surrounding
			// session's normal flush.
			if (now) { gr.removeAndFlush(vm); } else { gr.remove(vm); }

		} catch (Throwable t) {
			throw new ProxmoxDiscoveryServiceException(t);
		}
	}

	public List<VirtualMachine> getByHost(ProxmoxHost host)
			throws ProxmoxDiscoveryServiceException {
		try {
			return gr.getMultipleByAttribute(
					VirtualMachine.class, Restriction.NAME_ASC_CI, "host", host);
		} catch (Throwable t) {
			throw new ProxmoxDiscoveryServiceException(t);
		}
	}

	/**
	 * The whole host list is given as the attribute value, so VMs on any of the hosts are returned
	 * in one query.
	 */
	public List<VirtualMachine> getByHosts(List<ProxmoxHost> hosts)
			throws ProxmoxDiscoveryServiceException {
		try {
			return gr.getMultipleByAttribute(
					VirtualMachine.class, Restriction.NAME_ASC_CI, "host", hosts);
		} catch (Throwable t) {
			throw new ProxmoxDiscoveryServiceException(t);
		}
	}

	public int countByHost(ProxmoxHost host) throws ProxmoxDiscoveryServiceException {
		try {
			// Counts VMs on the host through the "host" alias; it does not load them.
			return gr.getInstanceCount(
					VirtualMachine.class, Restriction.withAlias("host"), "host", host);
		} catch (Throwable t) {
			throw new ProxmoxDiscoveryServiceException(t);
		}
	}

	/**
	 * The third identity argument is always null here. Every NIC's MAC is added in config order,
	 * so the config must have a non-null network list.
	 */
	private VmIdentityInfo gatherIdentityInfo(VirtualMachineConfig proxmoxVm) {
		List<String> macAddresses = new ArrayList<>();
		for(VirtualNic nic : proxmoxVm.getNetworks()){
			macAddresses.add(nic.getMac());
		}
		return new VmIdentityInfo(proxmoxVm.getName(), proxmoxVm.getUuid(), null ,macAddresses);
	}

	/**
	 * Returns true only when a clustered VM has moved to another local host and that change was
	 * saved. Non-cluster discovery items, VMs missing from cluster resources, UUID mismatches and
	 * unchanged hosts all give false.
	 */
	public boolean refreshVmOwnerNode(
			ProxmoxService proxmoxService, VirtualMachine vm
	) throws ProxmoxDiscoveryServiceException {
		try {
			vm = gr.reattach(vm);
			ProxmoxDiscoveryItem di = getDi(vm);
			if (!ProxmoxDiscoveryItem.TYPE.CLUSTER.equals(di.getType())) {
				return false;
			}

			// Try to find VM among VMs reported by cluster which was
			// initially used to state and discover this VM.
			final Long vmId = vm.getVmId();
			// Cluster resources are searched by vmid, and the owning node named there is then
			// asked for the full config, which carries the UUID.
			List<VirtualMachineConfig> clusterVms = proxmoxService
					.getClusterResourceVms().getClusterVMs();
			VirtualMachineConfig clusterVm = clusterVms == null || clusterVms.isEmpty()
					? null
					: clusterVms.stream().filter(v -> v.getVmId().equals(vmId)).findFirst().orElse(null);
			String nodeId = clusterVm != null && clusterVm.getNode() != null
					? clusterVm.getNode() : null;
			clusterVm = nodeId == null ? null : proxmoxService.getVirtualMachineConfig(
					new GetVirtualMachineConfigRequest(nodeId, clusterVm.getVmId())
			).getVmConfig();

			// A UUID mismatch means the vmid now belongs to another VM, so the host is not
			// changed.
			if (clusterVm == null || !vm.getUuid().equals(clusterVm.getUuid())) {
				// Cannot find VM in cluster.resourses.
				alerter.l7info("proxmox.services.discovery.vm.owner.node.no.resource", vm.getUuid());
				return false;
			}

			// Resolve the local host of the node currently owning the VM.
			Node currentNode = proxmoxService.getNode(new GetNodeRequest(nodeId)).getNode();
			// The node's identity is rebuilt the same way host discovery builds it, so
			// findLocalHost() can match it to a stored host in the same discovery item (alien
			// items are not allowed).
			String nodeVersion = ProxmoxUtils.getVersion(proxmoxService.getNodeVersion(currentNode.getNode()));
			HostIdentityInfo identity =
					hostService.gatherIdentityInfo(proxmoxService, currentNode, nodeVersion, di);

			FindLocalHostRequest findRequest = new FindLocalHostRequest().setDi(di)
					.setIdentity(identity).setAllowAlienDi(false);
			ProxmoxHost foundHost = identificationService.findLocalHost(findRequest);

			// For example, a VM stored on host A whose node now maps to host B is moved to B and
			// saved; if the node maps to A or to no local host, nothing changes.
			if (foundHost != null && !foundHost.getId().equals(vm.getHost().getId())) {
				alerter.l7info("proxmox.services.discovery.vm.owner.node.new",
						foundHost.getName(), vm.getName());
				vm.setHost(foundHost);
				gr.save(vm);
				return true;
			}

			alerter.l7info("proxmox.services.discovery.vm.owner.node.start", vm.getName());
            return false;

		} catch (Throwable t) {
			throw new ProxmoxDiscoveryServiceException(t);
		}
	}

	public void powerOnVm(VirtualMachine vm, boolean initiateOnly)
			throws ProxmoxDiscoveryServiceException {
		try {
			alerter.l7info("proxmox.services.vm.power.on.start", vm.getName());
			return;

		} catch (Throwable t) {
			throw new ProxmoxDiscoveryServiceException(t);
		}
	}

	public void powerOffVm(final VirtualMachine vm, boolean initiateOnly)
			throws ProxmoxDiscoveryServiceException {
		try {
			alerter.l7info("proxmox.services.vm.power.off.start", vm.getName());
			// The host is reattached inside a read so that its API host id and connection data can
			// be read before the service is built.
			final ProxmoxHost host = gr.readAndReturn(new ExecuteAndReturnClosure(){
				@Override
				public <T> T execute() throws ProxmoxException {
                    ProxmoxHost localHost = gr.reattach(vm.getHost());
                    return (T) localHost;
				}
			});
			try (ProxmoxService service = ProxmoxUtils.createProxmoxService(gr, host)) {
				GetVirtualMachineConfigResponse response = service.getVirtualMachineConfig(
						new GetVirtualMachineConfigRequest(host.getApiHostId(), vm.getVmId()));
				// As with destroy, power-off is sent only when the vmid still belongs to the
				// stored UUID; otherwise a warning is logged and the call returns.
				if (!vm.getUuid().equals(response.getVmConfig().getUuid())) {
					alerter.l7warn("proxmox.services.vm.power.off.not.exists1",
							vm.getUuid(), response.getVmConfig().getUuid(), response.getVmConfig().getSmbios1());
					return;
				}
				service.powerOffVm(new VirtualMachineRequest(host.getApiHostId(), vm.getVmId().toString()));
				alerter.l7info("proxmox.services.vm.power.off.finish", vm.getName(), vm.getUuid());
			}
		} catch (Throwable t) {
			throw new ProxmoxDiscoveryServiceException(t);
		}
	}

	////////////////////////////////////////////////////////////////

	private boolean isClusteredVm(
			ProxmoxDiscoveryItem di, String vmId, ProxmoxHost currentHost
	) throws ProxmoxDiscoveryServiceException {
		// The VM counts as clustered when clusterService finds a cluster for the discovery item.
		ProxmoxCluster cluster = clusterService.getByDiscoveryItem(di);
		boolean isClustered = cluster != null;

		alerter.l7info("proxmox.services.vm.clustered.state", isClustered);
		return isClustered;
	}

	/**
	 * Reattaches the VM and then its discovery item inside one read, so the item's fields such as
	 * its type can be read by the caller.
	 */
	private ProxmoxDiscoveryItem getDi(final VirtualMachine vm) throws Exception {
		return gr.readAndReturn(new ExecuteAndReturnClosure() {
			@Override
			public <T> T execute() {
				VirtualMachine innerVm = gr.reattach(vm);
				return (T)gr.reattach(innerVm.getDiscoveryItem());
			}
		});
	}

	/**
	 * Returns the inventory vids of the VM's host and every ancestor above it; the VM's own vid is
	 * not included.
	 */
	@Transactional(readOnly = true)
	public Set<String> collectParents(VirtualMachine virtualMachine)
			throws ProxmoxDiscoveryServiceException {
		try {
			Set<String> parents = new HashSet<String>();
			virtualMachine = gr.reattach(virtualMachine);
			collectParentsTo(virtualMachine.getHost(), parents);
			return parents;

		} catch (Throwable t) {
			throw new ProxmoxDiscoveryServiceException(t);
		}
	}

	/**
	 * A null item leaves the set unchanged; otherwise the do-while adds the item first and then
	 * climbs getParent() until it is null.
	 */
	private void collectParentsTo(Hierarchical item, Set<String> parents) {
		if (item == null) { return; }

		do {
			parents.add(InventoryTypeService.toVid((Identifiable)item));
		} while ((item = item.getParent()) != null);
	}

	public List<VirtualMachine> getByDiscoveryItem(ProxmoxDiscoveryItem di, String uuid)
			throws ProxmoxDiscoveryServiceException {
		ProxmoxCluster cluster = clusterService.getByDiscoveryItem(di);
		try {
			// In a clustered discovery item VMs are matched by the hosts' cluster, so a VM that
			// moved between nodes is still found; otherwise they are matched by the hosts'
			// discovery item. The UUID must match in both cases.
			return cluster == null
					? gr.getMultipleByAttribute(
					VirtualMachine.class, Restriction.withAlias("host"),
					"host.discoveryItem", di, "uuid", uuid)
					: gr.getMultipleByAttribute(
					VirtualMachine.class, Restriction.withAlias("host"),
					"host.cluster", cluster, "uuid", uuid);
		} catch (Throwable t) {
			throw new ProxmoxDiscoveryServiceException(t);
		}
	}

	public List<VirtualMachine> getByVmIdExceptCurrentVm(VirtualMachine currentVm) throws ProxmoxDiscoveryServiceException {
		try {
			// Matching is done by UUID; the first entry with the current VM's id is removed, and
			// if none has it the list comes back unchanged.
			List<VirtualMachine> sameVmIdVms = gr.getMultipleByAttribute(VirtualMachine.class, null, "uuid", currentVm.getUuid());
			Iterator<VirtualMachine> iterator = sameVmIdVms.iterator();
			while (iterator.hasNext()) {
				VirtualMachine vm = iterator.next();
				if (vm.getId().equals(currentVm.getId())) {
					iterator.remove();
					break;
				}
			}
			return sameVmIdVms;
		} catch (Throwable t) {
			throw new ProxmoxDiscoveryServiceException(t);
		}
	}



	/**
	 * VMs of the item's cluster come first, then VMs of each host returned for the item. The lists
	 * are concatenated without removing duplicates.
	 */
	public List<VirtualMachine> getAllVmByDiscoveryItem(ProxmoxDiscoveryItem di) throws ProxmoxDiscoveryServiceException {
		try {
			List<VirtualMachine> result = new ArrayList<>();

			ProxmoxCluster clusters = clusterService.getByDiscoveryItem(di);

			if (clusters != null) {
				List<VirtualMachine> vmsCluster = getAllVmByCluster(clusters);
				if (CollectionUtils.isNotNullAndNotEmpty(vmsCluster)) {
					result.addAll(vmsCluster);
				}
			}

			List<ProxmoxHost> hosts = hostService.getByDiscoveryItem(di);

			for (ProxmoxHost host : hosts) {
				List<VirtualMachine> vms = getByHost(host);

				if (CollectionUtils.isNotNullAndNotEmpty(vms)) {
					result.addAll(vms);
				}
			}

			return result;

		} catch (Throwable t) {
			throw new ProxmoxDiscoveryServiceException(t);
		}
	}

	/**
	 * Collects VMs host by host in the order hostService returns the hosts, each host's VMs
	 * ordered by name.
	 */
	public List<VirtualMachine> getAllVmByCluster(ProxmoxCluster cluster) throws ProxmoxDiscoveryServiceException {
		try {
			List<VirtualMachine> result = new ArrayList<>();

			List<ProxmoxHost> hosts = hostService.getByCluster(cluster);

			for (ProxmoxHost host : hosts) {
				List<VirtualMachine> vms = getByHost(host);
				if (CollectionUtils.isNotNullAndNotEmpty(vms)) {
					result.addAll(vms);
				}
			}

			return result;

		} catch (Throwable t) {
			throw new ProxmoxDiscoveryServiceException(t);
		}
	}

	/**
	 * Registers a snapshot as a volatile object under the VM's UUID, using the snapshot id as both
	 * identifier and name. Service errors are only logged.
	 */
	public void createSnapshotVolatileObject(VirtualMachine vm, String snapshotId) {
		try {
            ReportObjectCreatedRequest createRequest = new ReportObjectCreatedRequest()
					.setHvType(CommonConstants.HvType.PROXMOX)
					.setIntegrationObjectType(ProxmoxVolatileObjectServiceIntegration.SERIALIZED_OBJECT_TYPE.GENERIC.toString())
					.setParentType(ProxmoxConstants.TYPE.PROXMOX_VM)
					.setParentIdentifier(vm.getUuid())
					.setObjectType(ProxmoxConstants.TYPE.PROXMOX_SNAPSHOT)
					.setObjectIdentifier(snapshotId)
					.setObjectName(snapshotId)
					.setObsoleteImmediately(false);

			volatileObjectService.create(createRequest);
		} catch (VolatileObjectServiceException e) {
            alerter.error(e);
		}
	}

	/**
	 * Uses the same type, parent and identifier keys as the creation report, so the removal
	 * matches the object created for this snapshot.
	 */
	public void reportSnapshotVolatileObjectRemoval(VirtualMachine vm, String snapshotId) {
		try {
			ReportObjectRemovedRequest removeRequest = new ReportObjectRemovedRequest()
					.setHvType(CommonConstants.HvType.PROXMOX)
					.setIntegrationObjectType(ProxmoxVolatileObjectServiceIntegration.SERIALIZED_OBJECT_TYPE.GENERIC.toString())
					.setParentType(ProxmoxConstants.TYPE.PROXMOX_VM)
					.setParentIdentifier(vm.getUuid())
					.setObjectType(ProxmoxConstants.TYPE.PROXMOX_SNAPSHOT)
					.setObjectIdentifier(snapshotId);

			volatileObjectService.reportRemoval(removeRequest);
		} catch (VolatileObjectServiceException e) {
            alerter.error(e);
		}
	}

    /**
     * Allocated sizes are summed in KB and then multiplied by 1024; disks of 1048576 KB and
     * 2097152 KB give 3145728 KB, which is 3221225472 bytes. An empty list gives 0.
     */
    private static Long getVmSizeInByteByDisks(List<VirtualDisk> disks) {
        Long sizeInKb = 0L;
        for (VirtualDisk disk : disks) {
            sizeInKb += disk.getAllocatedInKb();
        }
        return sizeInKb * 1024;
    }

    /**
     * Copies job, schedule, retention and encryption details from the request, converts the
     * protected policy to the plugin enum, and takes the template flag from the reattached source
     * VM.
     */
    @Transactional(readOnly = true)
    public ProxmoxMetadata collectVmMetadata(CreateSavepointMetadataRequest vmMetadataRequest)
            throws ProxmoxDiscoveryServiceException {
        try {
            VirtualMachine vm = gr.reattach((VirtualMachine)vmMetadataRequest.getSourceObject());
            return new ProxmoxMetadata()
                    .setJobUuid(vmMetadataRequest.getJobUuid())
                    .setJobName(vmMetadataRequest.getJobName())
                    .setJobScheduleName(vmMetadataRequest.getJobScheduleName())
                    .setExpired(vmMetadataRequest.getExpired())
                    .setUseJobRetention(vmMetadataRequest.getUseJobRetention())
                    .setProtectedPolicy(DtoHelperService.convertTo(PluginConstants.SAVEPOINT_PROTECTED_POLICY.class,
                            vmMetadataRequest.getProtectedPolicy()))
                    .setBackupEncryptionInfo(vmMetadataRequest.getBackupEncryptionInfo())
                    .setVmTemplate(vm.isVmTemplate());
        } catch (Throwable t) {
			throw new ProxmoxDiscoveryServiceException(t);
		}
	}

	/**
	 * A null VM is ignored. Snapshots are discovered only while holding the same exclusive
	 * discovery lock that discover() uses, and the lock is released in finally.
	 */
	public void discoverSavepoints(ProxmoxService proxmoxService, VirtualMachine vm)
			throws ProxmoxDiscoveryServiceException {
		LockResult lock = null;
		try {
			if (vm == null) {
				return;
			}

			lock = lockService.lock(LockRequest.exclusive(vm, DEFAULT_LOCK_OWNER, true,
					LockingConstants.LOCK_REASON.DISCOVER));
			if (lock.notGranted()) {
				alerter.l7warn(
						"proxmox.services.discovery.vm.cannot.lock",
						vm.getName(), LockUtils.getBlockingActivity(lock, gr));
				return;
			}

			snapshotService.discoverSnapshots(proxmoxService, vm);

		} catch (Throwable t) {
			throw new ProxmoxDiscoveryServiceException(t);

		} finally {
			lockService.unlock(lock);
		}
	}

	/**
	 * Null or unsaved VMs are returned untouched. Otherwise the replica flag is true exactly when
	 * the reattached VM has at least one savepoint, and the saved entity is returned.
	 */
	@Transactional(readOnly = false, rollbackFor = Throwable.class)
	public VirtualMachine updateIsReplicaFlag(VirtualMachine vm)
			throws ProxmoxDiscoveryServiceException {
		try {
			if (vm == null || vm.getId() == null) {
				return vm;
			}

			vm = gr.reattach(vm);
			if (vm.getSavepoints() != null && vm.getSavepoints().size() > 0) {
				vm.setIsReplica(true);

			} else {
				vm.setIsReplica(false);
			}
			return gr.save(vm);

		} catch (Throwable t) {
			throw new ProxmoxDiscoveryServiceException(t);
		}
	}

	/**
	 * Counting is left entirely to the DAO query for the given vids, in a read-only transaction.
	 */
	@Transactional(readOnly = true)
	public CountVmTypesResponse countVmTypes(List<String> vidList) {
		return proxmoxVirtualMachineDao.countVmTypes(vidList);
	}
}
