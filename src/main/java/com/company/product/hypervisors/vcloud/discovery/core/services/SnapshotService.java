/*
 * Keeps VM snapshots on the vSphere side in step with the Savepoint records held on the VM entity,
 * matching each snapshot's unescaped name against a savepoint UUID. Create and revert go through
 * the vCloud plugin's ESX management service, while removal and snapshot listing use a vSphere
 * ServiceInstance opened for each call and closed before returning. Database reads and writes run
 * inside gr.read and gr.write callbacks on a VM reattached with gr.reattach, so the remote vSphere
 * work sits between those callbacks. Every public method wraps any Throwable in
 * SnapshotServiceException, though the list-based remove first logs and absorbs errors from its
 * remote phase.
 */
package com.company.product.hypervisors.vcloud.discovery.core.services;

import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.plugins.vcloud.common.VcloudHypervisorHostInfo;
import com.company.product.api.plugin.plugins.vcloud.management.EsxManagementService;
import com.company.product.api.plugin.plugins.vcloud.management.call.CreateVmSnapshotRequest;
import com.company.product.api.plugin.plugins.vcloud.management.call.CreateVmSnapshotResponse;
import com.company.product.api.plugin.plugins.vcloud.management.call.RevertVmFromSnapshotRequest;
import com.company.product.api.plugin.plugins.vcloud.management.call.RevertVmFromSnapshotResponse;
import com.company.product.api.plugin.plugins.vcloud.plugin.VcloudPlugin;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualCenter;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualCenterHostInfo;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vcloud.discovery.core.services.call.CreateSnapshotRequest;
import com.company.product.hypervisors.vcloud.discovery.core.services.call.RevertFromSnapshotRequest;
import com.company.product.hypervisors.vcloud.discovery.core.services.exception.SnapshotServiceException;
import com.company.product.hypervisors.vcloud.plugin.VcloudPluginDtoHelperService;
import com.company.product.hypervisors.vcloud.util.VcloudUtils;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.plugin.core.PluginService;
import com.company.product.services.plugin.core.PluginServiceException;
import com.company.product.services.plugin.core.services.PluginLogServiceImpl;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.StringUtils;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.VirtualMachineSnapshotTree;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.Task;
import com.vmware.vim25.mo.VirtualMachineSnapshot;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("VcloudSnapshotService")
public class SnapshotService{

	/**
	 * Discovery alerter: progress messages and caught errors go here, and it is also handed to
	 * each plugin log service together with alerterDump.
	 */
	@Autowired
	@Qualifier("AlerterDiscovery")
	private Alerter alerter;

	/**
	 * Used only as the second logger of the PluginLogServiceImpl built for each plugin call.
	 */
	@Autowired
	@Qualifier("AlerterDump")
	private Alerter alerterDump;

	/**
	 * gr.reattach(vm) gives a copy of the passed VM bound to the current read or write callback;
	 * changes are persisted with gr.save.
	 */
	@Autowired
	private GenericResolver gr;

	@Autowired
	private PluginService pluginService;

	@Autowired
	private VcloudPluginDtoHelperService vcloudPluginDtoHelperService;

	/**
	 * Deletes the snapshots behind the given savepoints and returns the UUIDs actually removed.
	 * Candidates are first narrowed to savepoints still attached to the VM in the database, then
	 * removed one by one, stopping at the first failed removal task. Example: candidates {a, b,
	 * c}, a removed, b's task fails: the loop breaks, c is untouched, and only a is dropped from
	 * the VM and returned. The order of the set is not defined, so which candidates get tried
	 * before a failure can vary.
	 */
	public List<String> remove(final VirtualMachine vm, final List<Savepoint> savepoints) throws SnapshotServiceException{
		try{
			List<String> removedUuids = new ArrayList<>(savepoints.size());
			try {
				// Duplicate savepoint UUIDs collapse to one here; the read callback below narrows
				// this set in place with retainAll.
				Set<String> candidateUuids = savepoints.stream().map(Savepoint::getUuid).collect(Collectors.toSet());

				// One-element array lets the lambda hand the host info out, since captured locals
				// must be effectively final.
				VirtualCenterHostInfo[] hostInfo = new VirtualCenterHostInfo[1];

				gr.read(() -> {
					final VirtualMachine localVm = gr.reattach(vm);
					// A VM with no savepoint list gives an empty set, which empties the candidates
					// so nothing is removed remotely.
					Set<String> actualUuids = localVm.getSavepoints() == null
									? Collections.emptySet()
									: localVm.getSavepoints().stream().map(Savepoint::getUuid).collect(Collectors.toSet());

					/* Keep only candidates that are still attached to the VM. */
					candidateUuids.retainAll(actualUuids);

					// Host info is read from the reattached VM's virtual center while inside the
					// read callback.
					hostInfo[0] = VcloudUtils.toHostInfo(localVm.getVirtualCenter());
				});

				try(ServiceInstance si = VcloudUtils.createServiceInstance(hostInfo[0])){
					com.vmware.vim25.mo.VirtualMachine vmwareVm = VcloudUtils.createVm(vm.getMorId(), si);

					// A snapshot missing from the tree counts as removed, so its savepoint is
					// dropped as well; only a failed removal task stops the loop.
					for(String uuid : candidateUuids){
						if(!removeSnapshot(vmwareVm, uuid)){
							break;
						}
						removedUuids.add(uuid);
					}
				}
			}
			catch(Throwable t){alerter.error(t);}

			// Errors in the lookup or removals above were only logged, so snapshots already
			// deleted before an error still lose their savepoints here; when nothing was removed
			// the database is not touched.
			if(!removedUuids.isEmpty()){
				gr.write(() -> {
					final VirtualMachine localVm = gr.reattach(vm);
					if(localVm.getSavepoints() != null){
						// Savepoints are matched by UUID, and the VM is saved only when it has a
						// savepoint list.
						localVm.getSavepoints().removeIf(sp -> removedUuids.contains(sp.getUuid()));
						gr.save(localVm);
					}
				});
			}

			return removedUuids;
		}
		catch(Throwable t){throw new SnapshotServiceException(t);}
	}

	/**
	 * The connection only resolves the VM's reference and name; the snapshot itself is made by the
	 * ESX management service in createSnapshot. A failed creation returns false rather than
	 * throwing.
	 */
	public boolean create(CreateSnapshotRequest request) throws SnapshotServiceException{
		try(ServiceInstance si = VcloudUtils.createServiceInstance(request.getHostInfo())){
			com.vmware.vim25.mo.VirtualMachine vmwareVm = VcloudUtils.createVm(request.getVmMorId(), si);
			return createSnapshot(request.getHostInfo(), vmwareVm, request.getSnapshotName(), request.getSnapshotDescription());
		}
		catch(Throwable t){throw new SnapshotServiceException(t);}
	}

	/**
	 * Returns which of the given names exist as snapshots on the VM, in the map's iteration order
	 * rather than the input order. Example: names [x, y] against a tree holding x and z gives [x];
	 * a VM without snapshots gives an empty list.
	 */
	public List<String> getPhysicalExistenceSnapshots(String vmMor, VirtualCenter vc, List<String> snapshotNames) throws SnapshotServiceException{
		try(ServiceInstance si = VcloudUtils.createServiceInstance(vc)){
			com.vmware.vim25.mo.VirtualMachine vmwareVm = VcloudUtils.createVm(vmMor, si);

			// Missing snapshot info and an empty root list both mean there is nothing to match.
			VirtualMachineSnapshotTree[] snapTree = vmwareVm.getSnapshot() != null ? vmwareVm.getSnapshot().getRootSnapshotList() : null;
			List<String> existingUuids = new ArrayList<>();

			if(snapTree != null && snapTree.length > 0){
				Map<Long, VirtualMachineSnapshotTree> snapshots = new HashMap<>(20);
				// Flattens the whole tree into the map; snapshots sharing a creation millisecond
				// appear only once.
				getAllSnapshots(snapTree, snapshots);

				for(VirtualMachineSnapshotTree snapshot : snapshots.values()){
					String name = getName(snapshot);
					// contains scans the caller's list once per snapshot.
					if(snapshotNames.contains(name)){
						existingUuids.add(name);
					}
				}
			}

			return existingUuids;
		}
		catch(Throwable t){throw new SnapshotServiceException(t);}
	}

	/**
	 * Removes one snapshot, then the first savepoint with the same UUID, inside a transaction that
	 * is not rolled back on any Throwable. A failed ESX task returns early without touching the
	 * database, while a snapshot not found in the tree still gets its savepoint dropped. Connects
	 * with the virtual center's short host name, port and credentials rather than a host info
	 * object.
	 */
	@Transactional(readOnly = false, noRollbackFor = Throwable.class)
	public void remove(final VirtualMachine vm, final String snapshotName) throws SnapshotServiceException{
		ServiceInstance si = null;
		try{
			// Reattached only to read the VM's virtual center in the current session.
			VirtualCenter vc = gr.reattach(vm).getVirtualCenter();
			si = VcloudUtils.createServiceInstance(vc.getShortHostName(), vc.getPort(),
							vc.getUsername(), vc.getPassword());

			com.vmware.vim25.mo.VirtualMachine vmwareVm = VcloudUtils.createVm(vm.getMorId(), si);
			if(!removeSnapshot(vmwareVm, snapshotName)){
				return;
			}

			gr.write(() -> {
				VirtualMachine localVm = gr.reattach(vm);
				// Only the first matching savepoint is removed, and the VM is saved even when none
				// matched.
				Iterator<Savepoint> iterator = localVm.getSavepoints().iterator();
				Savepoint sp;
				while(iterator.hasNext()){
					sp = iterator.next();
					if(sp.getUuid().equals(snapshotName)){
						iterator.remove();
						break;
					}
				}
				gr.save(localVm);
			});
		}
		catch(Throwable t){throw new SnapshotServiceException(t);}
		finally{
			// Closed in finally because the connection is not in a try-with-resources; si stays
			// null when connecting failed.
			if(si != null){si.close();}
		}
	}

	/**
	 * Reverts through the plugin's ESX management service, using the vSphere connection only for
	 * the VM's reference value and name. A failed response is logged with its exception and the
	 * method still returns normally; only thrown errors become SnapshotServiceException.
	 */
	public void revert(RevertFromSnapshotRequest request) throws SnapshotServiceException{
		ServiceInstance si = null;
		try{
			// The plugin instance is created first, so a failure here leaves si null and nothing
			// is closed.
			EsxManagementService esxMgmtService = getEsxManagementService();

			si = VcloudUtils.createServiceInstance(request.getHostInfo());
			com.vmware.vim25.mo.VirtualMachine vmwareVm = VcloudUtils.createVm(request.getVmMorId(), si);

			RevertVmFromSnapshotRequest requestRevert = new RevertVmFromSnapshotRequest(
							vcloudPluginDtoHelperService.toPluginType(request.getHostInfo()),
							vmwareVm.getMOR().getValue(), request.getSnapshotName());

			alerter.l7info("vcloud.services.job.execution.snapshot.revert",
							new Object[]{request.getSnapshotName(), vmwareVm.getName()});

			RevertVmFromSnapshotResponse response = esxMgmtService.revertVmFromSnapshot(requestRevert);
			if(response.isSuccess()){
				alerter.l7info("vcloud.services.job.execution.snapshot.revert.success",
								new Object[]{request.getSnapshotName(), vmwareVm.getName()});
			}
			else{
				alerter.l7info("vcloud.services.job.execution.snapshot.revert.failed",
								new Object[]{request.getSnapshotName(), vmwareVm.getName()});
				alerter.error(response.getException());
			}
		}
		catch(Throwable t){
			throw new SnapshotServiceException(t);
		}
		finally{
			if(si != null){si.close();}
		}
	}

	/**
	 * Marks savepoints against the snapshots actually on vmwareVm. A found savepoint in CORRUPTED
	 * is reset to NEUTRAL; a missing one not yet CORRUPTED becomes CORRUPTED. Each change is
	 * stamped with one shared check time, saved and logged. Example: a (CORRUPTED) and b (NEUTRAL)
	 * with a tree holding only a: a becomes NEUTRAL with "found back", b becomes CORRUPTED with
	 * "not found". Savepoints already in the right state are left alone, so repeated runs log
	 * nothing new.
	 */
	public void update(final VirtualMachine vm, com.vmware.vim25.mo.VirtualMachine vmwareVm) throws SnapshotServiceException{
		try{
			final List<Savepoint> accountedSavepoints = new ArrayList<>();
			// Savepoints are copied out in a read so the snapshot tree walk below runs outside any
			// callback.
			gr.read(() -> {
				VirtualMachine localVm = gr.reattach(vm);
				if(localVm.getSavepoints() != null){
					accountedSavepoints.addAll(localVm.getSavepoints());
				}
			});

			// With no savepoints there is nothing to mark, so the VM's snapshot tree is never
			// fetched.
			if(accountedSavepoints.isEmpty()){return;}

			// Taken once so every savepoint changed in this pass gets the same check time.
			final DateTime now = DatetimeUtils.getCurrentDatetime();

			Set<String> existingUuids = new HashSet<>(10);
			VirtualMachineSnapshotTree[] snapTree = vmwareVm.getSnapshot() != null ? vmwareVm.getSnapshot().getRootSnapshotList() : null;

			if(snapTree != null && snapTree.length > 0){
				Map<Long, VirtualMachineSnapshotTree> snapshots = new HashMap<>(20);
				getAllSnapshots(snapTree, snapshots);

				for(VirtualMachineSnapshotTree snapshot : snapshots.values()){
					String name = getName(snapshot);
					existingUuids.add(name);
				}
			}

			gr.write(() -> {
				// These savepoints were loaded in the earlier read and are saved one by one with
				// gr.save inside this write.
				for(Savepoint sp : accountedSavepoints){
					if(existingUuids.contains(sp.getUuid())){
						if(Savepoint.CHECK_STATE.CORRUPTED.equals(sp.getCheckState())){
							sp.setChecked(now).setCheckState(Savepoint.CHECK_STATE.NEUTRAL);
							gr.save(sp);

							alerter.l7info(Options.prefixedBy(new Identifiable[]{vm}), "vcloud.services.discovery.snapshot.found.back",
											new Object[]{sp.getUuid()});
						}
					}
					else{
						if(!Savepoint.CHECK_STATE.CORRUPTED.equals(sp.getCheckState())){
							sp.setChecked(now).setCheckState(Savepoint.CHECK_STATE.CORRUPTED);
							gr.save(sp);

							alerter.l7info(Options.prefixedBy(new Identifiable[]{vm}), "vcloud.services.discovery.snapshot.not.found",
											new Object[]{sp.getUuid()});
						}
					}
				}
			});
		}
		catch(Throwable t){throw new SnapshotServiceException(t);}
	}

	/**
	 * Builds the plugin request from the host info in the plugin's type and the VM's reference
	 * value. It logs the start and the outcome, and on failure reports the response's exception
	 * through the alerter instead of throwing.
	 */
	private boolean createSnapshot(VcloudHypervisorHostInfo hostInfo, com.vmware.vim25.mo.VirtualMachine vmwareVm, String snapshotName, String snapshotDescription) throws PluginServiceException{
		alerter.l7info("vcloud.services.job.execution.snapshot.create", new Object[]{snapshotName, vmwareVm.getName()});

		EsxManagementService esxMgmtService = getEsxManagementService();

		CreateVmSnapshotRequest request = new CreateVmSnapshotRequest(
						vcloudPluginDtoHelperService.toPluginType(hostInfo), vmwareVm.getMOR().getValue(),
						snapshotName, snapshotDescription);

		CreateVmSnapshotResponse response = esxMgmtService.createVmSnapshot(request);

		if(response.isSuccess()){
			alerter.l7info("vcloud.services.job.execution.snapshot.create.success",
							new Object[]{snapshotName, vmwareVm.getName()});
		}
		else{
			alerter.l7info("vcloud.services.job.execution.snapshot.create.failed",
							new Object[]{snapshotName, vmwareVm.getName()});
			alerter.error(response.getException());
		}

		return response.isSuccess();
	}

	/**
	 * Depth-first walk that puts each node into the map keyed by creation time in milliseconds. A
	 * node whose time is already present is skipped along with its whole subtree. Example: root A
	 * at 1000 ms with child B at 2000 ms, and root C at 1000 ms, gives {1000: A, 2000: B}, and C
	 * is dropped.
	 */
	private void getAllSnapshots(VirtualMachineSnapshotTree[] snapTree, Map<Long, VirtualMachineSnapshotTree> snapshots){
		for(VirtualMachineSnapshotTree node : snapTree){
			long timeInMillis = node.getCreateTime().toGregorianCalendar().getTimeInMillis();
			if(!snapshots.containsKey(timeInMillis)){
				snapshots.put(timeInMillis, node);
				final VirtualMachineSnapshotTree[] childTree = node.getChildSnapshotList();
				if(childTree!=null){
					getAllSnapshots(childTree, snapshots);
				}
			}
		}
	}

	/**
	 * Returns false only when the removal task ran and failed. A snapshot not found by name is
	 * logged as a warning and returns true, which callers treat as removed.
	 */
	private boolean removeSnapshot(com.vmware.vim25.mo.VirtualMachine vmwareVm, String snapshotName) throws RemoteException, InterruptedException, PluginServiceException{
		alerter.l7info("vcloud.services.job.execution.savepoint.remove", new Object[]{snapshotName, vmwareVm.getName()});

		VirtualMachineSnapshot vmsnap = getSnapshotInTree(vmwareVm, snapshotName);
		if(vmsnap != null){
			String error = removeFromEsx(vmsnap);
			if(error == null){
				alerter.l7info("vcloud.services.job.execution.savepoint.task.success",
								new Object[]{snapshotName, vmwareVm.getName()});
				return true;
			}
			else{
				alerter.l7warn("vcloud.services.job.execution.savepoint.task.failed",
								new Object[]{snapshotName, vmwareVm.getName(), error});
				return false;
			}
		}
		else{
			alerter.l7warn("vcloud.services.job.execution.savepoint.no.snapshot",
							new Object[]{snapshotName, vmwareVm.getName()});
			return true;
		}
	}

	private String removeFromEsx(VirtualMachineSnapshot vmsnap)throws RemoteException, InterruptedException{
		// Passing false removes only this snapshot, not its children; waitForTask blocks until the
		// task finishes.
		Task task = vmsnap.removeSnapshot_Task(false);
		String result = task.waitForTask();
		// Null means success: the task result is compared to "success" case-insensitively, and
		// anything else yields the failure reason from VcloudUtils.
		return "success".equalsIgnoreCase(result) ? null : VcloudUtils.getTaskFailureReason(task);
	}

	/**
	 * Finds the snapshot by name and wraps its reference on the VM's own server connection.
	 * Returns null for a null VM or name, or when no node matches.
	 */
	private VirtualMachineSnapshot getSnapshotInTree(com.vmware.vim25.mo.VirtualMachine vm, String snapshotName){
		if(vm == null || snapshotName == null){return null;}
		VirtualMachineSnapshotTree[] snapshotTrees = vm.getSnapshot() != null ? vm.getSnapshot().getRootSnapshotList() : null;
		ManagedObjectReference mor = null;

		if(snapshotTrees != null){
			mor = findSnapshotInTree(snapshotTrees,snapshotName);
			if(mor != null){
				return new VirtualMachineSnapshot(vm.getServerConnection(),mor);
			}
		}
		return null;
	}

	/**
	 * Each node is checked before its children, and the first match wins, so with duplicate names
	 * the earliest in that order is chosen.
	 */
	private ManagedObjectReference findSnapshotInTree(VirtualMachineSnapshotTree[] snapshotTrees, String snapshotName) {
		for (VirtualMachineSnapshotTree node : snapshotTrees) {
			String name = getName(node);
			if (snapshotName.equals(name)) {
				return node.getSnapshot();
			} else {
				VirtualMachineSnapshotTree[] childTree = node.getChildSnapshotList();
				if (childTree != null) {
					ManagedObjectReference mor = findSnapshotInTree(childTree, snapshotName);
					if (mor != null) {
						return mor;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Every lookup and listing in this class compares names after
	 * StringUtils.unescapeVmwareUrlChars, so they all use the same form of a name.
	 */
	private String getName(VirtualMachineSnapshotTree node){
		return StringUtils.unescapeVmwareUrlChars(node.getName());
	}

	/**
	 * A fresh plugin instance is built for each call, logging through both alerters; the cast
	 * relies on the VCLOUD plugin type creating a VcloudPlugin.
	 */
	private EsxManagementService getEsxManagementService() throws PluginServiceException{
		PluginLogServiceImpl pluginLogService = new PluginLogServiceImpl(alerter, alerterDump);
		VcloudPlugin plugin = (VcloudPlugin) pluginService.createPluginInstance(PluginConstants.PLUGIN_TYPE.VCLOUD, pluginLogService);
		return plugin.getEsxManagementService();
	}
}
