/*
 * Refreshes hypervisor inventory for the hosts and virtual machines a job touches, as a main-run
 * job action. run collects hosts from each job object's source VM and target container. It
 * refreshes each host directly, or, for a host assigned to a tenant, refreshes the master-tenant
 * copy as the master system and then refreshes tenant inventory for each discovery item vid this
 * returns. Unless skipVmRefresh is set, it then refreshes the job's source and target VMs in one
 * request. Hosts and non-clustered VMs updated within the last three minutes are left out, and
 * errors on single items are reported through alerter without stopping the rest.
 */
package com.company.product.services.job.run.processing.action.job;

import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.progress.DefaultStopListener;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryService;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryServiceException;
import com.company.product.services.hypervisor.core.call.RefreshSourceItemsRequest;
import com.company.product.services.hypervisor.core.call.tenant.RefreshInventoryTenantsRequest;
import com.company.product.services.hypervisor.interfaces.SourceItem;
import com.company.product.services.hypervisor.interfaces.VirtualCluster;
import com.company.product.services.hypervisor.interfaces.VirtualHost;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.MultiTenantUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.call.RunJobActionRequest;
import com.company.product.services.job.run.processing.call.RunJobActionResponse;
import com.company.product.services.job.run.processing.strategy.job.SupportsMainRun;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.core.integration.CanAssignToTenant;
import com.company.product.services.multitenancy.discovery.TenantInventoryDiscoverService;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.ValidationUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives each lookup its own instance, so a value set through setSkipVmRefresh
 * applies only to that instance.
 */
@Scope("prototype")
@Component(RefreshJobVirtualInfrastructure.BEAN_NAME)
public class RefreshJobVirtualInfrastructure extends AbstractJobAction implements SupportsMainRun {
    public static final String BEAN_NAME = "RefreshJobVirtualInfrastructure";
    @Autowired
    private HypervisorDiscoveryService hypervisorDiscoveryService;
    @Autowired
    private TenantInventoryDiscoverService tenantInventoryDiscoverService;
    /**
     * Defaults to false; when true, run still refreshes hosts and tenant inventory but leaves out
     * the VM refresh step.
     */
    private boolean skipVmRefresh = false;

    /**
     * @inheritDoc
     */
    @Override
    public RunJobActionResponse run(RunJobActionRequest request) {
        try {
            // This check comes before any state is added to the context, so a skipped run leaves
            // no RefreshJobVirtualInfrastructureState behind.
            if(jobService.shouldSkipInfrastructureRefresh()) {
                return RunJobActionResponse.skipped();
            }
            final var jobRunContext = request.getContext();
            final var job = jobRunContext.getJob();
            final var stopListener = createStopListener(jobRunContext);

            final var state = new RefreshJobVirtualInfrastructureState();
            // The state is registered before any refresh, so it is in the context even when a
            // later step fails.
            jobRunContext.addActionState(state);

            final var hostList = collectHosts(job);
            // Records the vids of every collected host up front, including hosts whose refresh
            // later fails or is never reached because of a stop.
            state.addRefreshedVidSet(hostList.stream().map(InventoryTypeService::toVid).collect(Collectors.toSet()));
            final List<String> diVidsMaster = new ArrayList<>();
            for(final var host : hostList) {
                // A stop leaves the remaining hosts unrefreshed, but the tenant and VM steps below
                // still run, and the method then reports stopped.
                if(jobRunContext.isStopped()) {
                    break;
                }
                try {
                    // An assigned host is not refreshed itself; its master-tenant host is
                    // refreshed instead, and a null result (multitenancy off or any failure) means
                    // no tenant refresh for it.
                    if(MultiTenantUtils.isAssignedHost(host)) {
                        String diVidMaster = refreshHostInMasterTenantIfHaving(host);
                        if(diVidMaster != null) {
                            diVidsMaster.add(diVidMaster);
                        }
                    } else {
                        hypervisorDiscoveryService.refresh(host);
                    }
                } catch (Exception e) {
                    alerter.error(e);
                }
            }
            // The list keeps duplicates, so a discovery item vid returned for two hosts triggers
            // two tenant refreshes.
            if(CollectionUtils.isNotNullAndNotEmpty(diVidsMaster)) {
                for(String vid : diVidsMaster) {
                    try {
                        final RefreshInventoryTenantsRequest tenantRequest = new RefreshInventoryTenantsRequest();
                        tenantRequest.setAsync(false);
                        // The tenant identifier is read here, before switching to the master
                        // system, so the request names the caller's tenant.
                        tenantRequest.setTenantUuid(MultitenancyInfoService.getTenantIdentifier()).setDiscoverItemVid(vid);
                        new RunAsClosure() {

                            @Override
                            public <T> T execute() throws Exception {
                                tenantInventoryDiscoverService.refreshTenantInventory(tenantRequest);
                                return null;
                            }
                        }.runAsMasterSystem();
                    } catch (Throwable t) {
                        alerter.error(t);
                    }
                }
            }
            if(!skipVmRefresh) {
                try {
                    final var vmList = collectUsedVirtualMachines(job);
                    state.addRefreshedVidSet(vmList.stream().map(InventoryTypeService::toVid).collect(Collectors.toSet()));
                    // All VMs go in a single request together with the stop listener, through
                    // which the job's stop flag can be read during the refresh.
                    hypervisorDiscoveryService.refresh(new RefreshSourceItemsRequest(vmList, stopListener, job));
                } catch (Exception e) {
                    alerter.error(e);
                }
            }
            // Reports stopped whenever the stop flag is set at the end, even if every refresh had
            // already finished.
            return jobRunContext.isStopped() ? RunJobActionResponse.stopped() : RunJobActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            // Reached only for failures outside the per-item handlers, such as collecting hosts;
            // the action fails and is marked non-retryable.
            return RunJobActionResponse.failed(t).setCanRetry(false);
        }
    }

    /**
     * Returns the discovery item vid of the master-tenant copy of an assigned host, or null. It
     * re-checks multitenancy mode and assignment, splits the master vid into type and id, loads
     * and refreshes that host as the master system, and asks the discovery service for its vid;
     * every exception is reported and turns into null.
     */
    private String refreshHostInMasterTenantIfHaving(final VirtualHost assignedHost) {
        try {
            if(!MultitenancyInfoService.isMultitenancyModeEnabled() || !MultiTenantUtils.isAssignedHost(assignedHost)) {
                return null;
            }
            String masterVid = ((CanAssignToTenant)assignedHost).getMasterTenantVid();
            final TypeInfo typeInfo = InventoryTypeService.getTypeInfoFromVid(masterVid);
            final Long id = InventoryTypeService.getIdFromVid(masterVid);
            return new RunAsClosure() {
                @SuppressWarnings("unchecked")
                @Override
                public <T> T execute() {
                    VirtualHost hostMaster = (VirtualHost)gr.get(typeInfo.getClazz(), id);
                    // A missing master host is reported with its id, but the method does not
                    // return here.
                    if(hostMaster == null) {
                        alerter.error(Lang.get("services.mt.refresh.host.not.found", id));
                    }
                    try {
                        hypervisorDiscoveryService.refresh(hostMaster);
                        return (T)hypervisorDiscoveryService.getDiVidFromHost(hostMaster);
                    } catch (Exception e) {
                        alerter.error(e);
                        return null;
                    }
                }
            }.runAsMasterSystem();
        } catch (Throwable t) {
            alerter.error(t);
            return null;
        }
    }

    /**
     * Inside a gr read closure, reattaches the job and resolves each object's source and target
     * vids to VMs, keyed by vid so a VM shared by several objects appears once. Only resolved VMs
     * enter the map, so a vid that resolves to null is looked up again each time it recurs.
     */
    @SuppressWarnings("unchecked")
    private Collection<SourceItem> collectUsedVirtualMachines(final Job initialJob) throws Exception {
        return (Collection<SourceItem>)gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() throws Exception {
                final var job = gr.reattach(initialJob);
                final Map<String, VirtualMachine> vmMap = new HashMap<>();

                for (final var jo : job.getObjects()) {
                    final var sourceVid = jo.getSourceVid();
                    final var targetVid = jo.getTargetVid();
                    if (!vmMap.containsKey(sourceVid)) {
                        final var vm = resolveVm(sourceVid);
                        if(vm != null) {
                            vmMap.put(sourceVid, vm);
                        }
                    }
                    if(vmMap.containsKey(targetVid)) {
                        continue;
                    }
                    final var targetVm = resolveVm(targetVid);
                    if(targetVm != null) {
                        vmMap.put(targetVid, targetVm);
                    }
                }
                return (T) vmMap.values();
            }
        });
    }
    /**
     * Returns null for an invalid or non-VM vid, a VM not found, or a non-clustered VM updated in
     * the last three minutes. Example: updated at 10:00 and checked at 10:02, 10:03 is after now,
     * so the VM is skipped and logged. A clustered VM or one with no update time is always
     * returned.
     */
    private VirtualMachine resolveVm(String vmVid) {
        VirtualMachine vm = null;
        if (ValidationUtils.isValidVid(vmVid) && InventoryTypeService.isVm(vmVid)) {
            vm = InventoryUtils.get(gr, vmVid);
            if(vm != null && vm.getUpdated() != null && !vm.isClustered()) { // 3 minutes
                if (vm.getUpdated().plusMinutes(3).isAfterNow()) {
                    alerter.l7info("services.jobrunner.job.action.refresh.skip", vm.getName(), vm.getUpdated());
                    vm = null;
                }
            }
        }
        return vm;
    }

    /**
     * Inside a gr read closure, gathers the host of each object's source VM and the object found
     * at its target vid, which may be a host or a cluster, keyed by host vid so each host is
     * refreshed once.
     */
    @SuppressWarnings("unchecked")
    private Collection<VirtualHost> collectHosts(final Job initialJob) throws Exception {
        return (Collection<VirtualHost>)gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() throws Exception {
                final var job = gr.reattach(initialJob);
                final Map<String, VirtualHost> hostMap = new HashMap<>();
                for (final var jo : job.getObjects()) {
                    final var sourceVid = jo.getSourceVid();
                    if (InventoryTypeService.isVm(sourceVid)) {
                        var sourceVm = InventoryUtils.<VirtualMachine>get(gr, sourceVid);
                        var host = sourceVm == null ? null : sourceVm.getHost();
                        if (host != null) {
                            addHostToMap(hostMap, host);
                        }
                    }
                    final var targetLuVid = jo.getTargetLuVid();
                    // A target object that is neither a cluster nor a host is ignored by
                    // addHostToMap.
                    Identifiable targetLuObject = InventoryUtils.get(gr, targetLuVid);
                    if (targetLuObject != null) {
                        addHostToMap(hostMap, targetLuObject);
                    }
                }
                return (T) hostMap.values();
            }
        });
    }

    /**
     * A cluster is expanded into its hosts through the discovery service; a single host is taken
     * as is. A host already in the map is not checked again, and shouldRefresh decides whether a
     * new one is added.
     */
    private void addHostToMap(final Map<String, VirtualHost> hostMap, Identifiable container) throws HypervisorDiscoveryServiceException {
        if (container instanceof VirtualCluster) {
            @SuppressWarnings({"unchecked","rawtypes"})
            Collection<? extends VirtualHost> listHosts = (Collection) hypervisorDiscoveryService.getClusterContents((VirtualCluster)container);
            for (VirtualHost host : listHosts) {
                var hostVid = InventoryTypeService.toVid(host);
                if (!hostMap.containsKey(hostVid) && shouldRefresh(host)) {
                    hostMap.put(hostVid, host);
                }
            }

        } else if (container instanceof VirtualHost) {
            var hostVid = InventoryTypeService.toVid(container);
            if (!hostMap.containsKey(hostVid) && shouldRefresh((VirtualHost)container)) {
                hostMap.put(hostVid, (VirtualHost)container);
            }
        }
    }
    /**
     * Returns false only when the host was updated within the last three minutes, logging the
     * skip; a null host or one with no update time returns true.
     */
    private boolean shouldRefresh(VirtualHost virtualHost) {
        if(virtualHost != null && virtualHost.getUpdated() != null) { // 3 minutes
            if (virtualHost.getUpdated().plusMinutes(3).isAfterNow()) {
                alerter.l7info("services.jobrunner.job.action.refresh.skip", virtualHost.getName(), virtualHost.getUpdated());
                return false;
            }
        }
        return true;
    }

    /**
     * Reads the run context's flag on every call, so a stop requested after creation is still
     * seen.
     */
    private StopListener createStopListener(final JobRunContext jobRunContext) {
        return new DefaultStopListener() {

            @Override
            public boolean isStopped() {
                return jobRunContext.isStopped();
            }

        };
    }

    @Override
    public int getRunWeight(JobRunContext jobRunContext) {
       return 1;
    }

    /**
     * Returns this so the setting can be chained right after the bean is obtained.
     */
    public RefreshJobVirtualInfrastructure setSkipVmRefresh(boolean value) {
        this.skipVmRefresh = value;
        return this;
    }

}
