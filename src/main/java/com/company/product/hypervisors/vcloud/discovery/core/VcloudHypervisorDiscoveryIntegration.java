/*
 * Adapts the product's generic hypervisor discovery contract to vCloud. Most operations cast the
 * generic argument to a vCloud model type, hand it to VcloudDiscoveryService, and rethrow any
 * VcloudDiscoveryServiceException as HypervisorDiscoveryServiceException, so callers only see the
 * generic exception. Several operations are unsupported and throw FeatureNotSupportedException,
 * and others return fixed answers. Network destruction takes its own path: it builds the request
 * inside a GenericResolver read closure, then calls the ESX management service of a freshly
 * created vCloud plugin instance.
 */
package com.company.product.hypervisors.vcloud.discovery.core;

import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.misc.HostInfo;
import com.company.product.api.plugin.plugins.vcloud.job.common.TargetHostInfo;
import com.company.product.api.plugin.plugins.vcloud.management.EsxManagementService;
import com.company.product.api.plugin.plugins.vcloud.management.call.DestroyNetworkRequest;
import com.company.product.api.plugin.plugins.vcloud.plugin.VcloudPlugin;
import com.company.product.hypervisors.vcloud.discovery.core.call.DestroySourceItemRequest;
import com.company.product.hypervisors.vcloud.discovery.core.call.RefreshAllDiscoveryItemsRequest;
import com.company.product.hypervisors.vcloud.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.vcloud.discovery.core.model.Host;
import com.company.product.hypervisors.vcloud.discovery.core.model.Vapp;
import com.company.product.hypervisors.vcloud.discovery.core.model.VcloudDiscoveryItem;
import com.company.product.hypervisors.vcloud.discovery.core.services.exception.VcloudDiscoveryServiceException;
import com.company.product.hypervisors.vcloud.plugin.VcloudPluginDtoHelperService;
import com.company.product.hypervisors.vcloud.util.VcloudUtils;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.core.request.misc.OperationCheckResponse;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryServiceException;
import com.company.product.services.hypervisor.core.call.ChangeVmPowerStateRequest;
import com.company.product.services.hypervisor.core.call.CollectSupportInformationForHostsResponse;
import com.company.product.services.hypervisor.core.call.DescribeExceptionResponse;
import com.company.product.services.hypervisor.core.call.DestroyVirtualMachineRequest;
import com.company.product.services.hypervisor.core.call.DoVmSnapshotActionRequest;
import com.company.product.services.hypervisor.core.call.DoVmSnapshotActionResponse;
import com.company.product.services.hypervisor.core.call.GetVirtualMachinesRequest;
import com.company.product.services.hypervisor.core.call.ListTransporterHostResponse;
import com.company.product.services.hypervisor.core.call.RefreshAllRequest;
import com.company.product.services.hypervisor.core.call.RefreshRequest;
import com.company.product.services.hypervisor.core.call.RemoveDiscoveryItemRequest;
import com.company.product.services.hypervisor.core.integration.HypervisorDiscoveryIntegration;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.hypervisor.interfaces.SourceItem;
import com.company.product.services.hypervisor.interfaces.Storage;
import com.company.product.services.hypervisor.interfaces.VirtualCluster;
import com.company.product.services.hypervisor.interfaces.VirtualHost;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.multitenancy.MultitenancyConstants;
import com.company.product.services.plugin.core.PluginService;
import com.company.product.services.plugin.core.PluginServiceException;
import com.company.product.services.plugin.core.services.PluginLogServiceImpl;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Registered as a Spring component; its collaborators are field-injected and are not set by any
 * constructor here.
 */
@Component
public class VcloudHypervisorDiscoveryIntegration implements HypervisorDiscoveryIntegration {

    // Fields.

    // Services.
    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;
    /**
     * Both alerters are used only to build the PluginLogServiceImpl that each new plugin instance
     * receives in getEsxManagementService.
     */
    @Autowired
    @Qualifier("AlerterDump")
    private Alerter alerterDump;
    /**
     * Used only to create a new vCloud plugin instance each time getEsxManagementService runs.
     */
    @Autowired
    private PluginService pluginService;
    /**
     * Provides the read context for building the destroy-network request and reattaches the target
     * entity within it.
     */
    @Autowired
    private GenericResolver gr;
    /**
     * Delegate for nearly every operation; its checked exception is the one wrapped throughout
     * this class.
     */
    @Autowired
    private VcloudDiscoveryService vcloudDiscoveryService;


    // Operations.

    @Override
    public void refreshOrphanedDiscoveryItems(final MultitenancyConstants.STATE_CHANGE_REASON reason) throws HypervisorDiscoveryServiceException {
        try {
            // The state-change reason is passed through unchanged.
            vcloudDiscoveryService.refreshOrphanedDiscoveryItems(reason);
        } catch (VcloudDiscoveryServiceException e) {
            // The wrapper keeps the original exception as its cause, so callers can still inspect
            // the vCloud-specific failure.
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    @Override
    public DescribeExceptionResponse describeException(final Throwable t) {
        // GENERIC is the fallback when neither check below matches.
        DescribeExceptionResponse.EXCEPTION_TYPE exceptionType = DescribeExceptionResponse.EXCEPTION_TYPE.GENERIC;
        // The description is computed for every throwable, whichever type is chosen.
        final String exceptionDescription = Utils.getDescription(t);
        // The connection check runs first, so a throwable that matches both checks is reported as
        // CONNECTION, not AUTHORIZATION.
        if (Utils.isConnectionException(t)) {
            exceptionType = DescribeExceptionResponse.EXCEPTION_TYPE.CONNECTION;
        } else if (VcloudUtils.isNotAuthorizedException(t)) {
            exceptionType = DescribeExceptionResponse.EXCEPTION_TYPE.AUTHORIZATION;
        }
        return new DescribeExceptionResponse(exceptionType, exceptionDescription);
    }

    @Override
    public void refresh(final RefreshRequest request) throws HypervisorDiscoveryServiceException {
        try {
            // copyTo moves the generic request's shared fields into the service request, and then
            // the discovery item is set. A discovery item that is not a VcloudDiscoveryItem fails
            // the cast with a ClassCastException, which this catch does not handle.
            final RefreshDiscoveryItemRequest serviceRequest = request.copyTo(new RefreshDiscoveryItemRequest())
                .setDiscoveryItem((VcloudDiscoveryItem) request.getDiscoveryItem());
            vcloudDiscoveryService.refresh(serviceRequest);
        } catch (final VcloudDiscoveryServiceException e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    @Override
    public void refreshAll(final RefreshAllRequest request) throws HypervisorDiscoveryServiceException {
        try {
            // The same copy as in refresh, but no discovery item is set because the service
            // refreshes every item.
            final RefreshAllDiscoveryItemsRequest serviceRequest = request.copyTo(new RefreshAllDiscoveryItemsRequest());
            vcloudDiscoveryService.refreshAll(serviceRequest);
        } catch (final VcloudDiscoveryServiceException e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    @Override
    public Storage refresh(final Storage storage) throws HypervisorDiscoveryServiceException {
        try {
            return vcloudDiscoveryService.refresh(storage);
        } catch (VcloudDiscoveryServiceException e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    @Override
    public VirtualMachine refresh(final VirtualMachine virtualMachine, final StopListener stopListener) throws HypervisorDiscoveryServiceException {
        try {
            // Only the vCloud VirtualMachine model is accepted; any other implementation, or null,
            // is rejected before the service is called.
            if (!(virtualMachine instanceof com.company.product.hypervisors.vcloud.discovery.core.model.VirtualMachine)) {
                throw new FeatureNotSupportedException();
            }
            return vcloudDiscoveryService.refresh(
                    (com.company.product.hypervisors.vcloud.discovery.core.model.VirtualMachine) virtualMachine, stopListener);
        } catch (VcloudDiscoveryServiceException e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    @Override
    public void refresh(final Collection<SourceItem> sourceItems, final StopListener stopListener) throws HypervisorDiscoveryServiceException {
        try {
            final List<com.company.product.hypervisors.vcloud.discovery.core.model.VirtualMachine> vmList = new ArrayList<>();
            final List<Vapp> vappList = new ArrayList<>();
            // Splits the items by type in one pass. A single item that is neither a vCloud VM nor
            // a Vapp aborts the whole call before anything is refreshed.
            for (SourceItem sourceItem : sourceItems) {
                if (sourceItem instanceof com.company.product.hypervisors.vcloud.discovery.core.model.VirtualMachine) {
                    vmList.add((com.company.product.hypervisors.vcloud.discovery.core.model.VirtualMachine) sourceItem);
                } else if (sourceItem instanceof Vapp) {
                    vappList.add((Vapp) sourceItem);
                } else {
                    throw new FeatureNotSupportedException();
                }
            }
            // vApps are refreshed before VMs. For example, [vm1, vappA, vm2] leads to
            // refreshVapps([vappA]) and then refresh([vm1, vm2]). An empty input makes no service
            // call at all.
            if (vappList.size() > 0) {
                vcloudDiscoveryService.refreshVapps(vappList, stopListener);
            }
            if (vmList.size() > 0){
                vcloudDiscoveryService.refresh(vmList, stopListener);
            }
        } catch (VcloudDiscoveryServiceException e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    @Override
    public boolean exists(final VirtualMachine virtualMachine) throws HypervisorDiscoveryServiceException {
        try {
            // Unlike refresh, this casts without checking the type, so a non-vCloud VM raises a
            // ClassCastException that is not wrapped.
            return vcloudDiscoveryService.exists((com.company.product.hypervisors.vcloud.discovery.core.model.VirtualMachine) virtualMachine);
        } catch (VcloudDiscoveryServiceException e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    @Override
    public boolean isRunning(final SourceItem sourceItem) throws HypervisorDiscoveryServiceException {
        try {
            // The generic SourceItem goes to the service as is, with no cast or type check here.
            return vcloudDiscoveryService.isRunning(sourceItem);
        } catch (VcloudDiscoveryServiceException e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    @Override
    public OperationCheckResponse canRemove(final DiscoveryItem discoveryItem) throws HypervisorDiscoveryServiceException {
        // Has no try/catch, so whatever the service throws reaches the caller unwrapped. A
        // non-vCloud item fails the cast.
        return vcloudDiscoveryService.canRemove((VcloudDiscoveryItem) discoveryItem);
    }

    @Override
    public OperationCheckResponse canRemoveDependentTransporters(final DiscoveryItem discoveryItem) throws HypervisorDiscoveryServiceException {
        try {
            // Always allows removal, with an empty list of blockers. The catch can only see a
            // failure from building the response itself.
            return new OperationCheckResponse(Collections.emptyList(), null, true);
        } catch (Throwable t) {
            throw new HypervisorDiscoveryServiceException(t);
        }
    }

    @Override
    public void remove(final RemoveDiscoveryItemRequest request) throws HypervisorDiscoveryServiceException {
        // Like canRemove, this call is neither guarded nor wrapped here.
        vcloudDiscoveryService.remove((VcloudDiscoveryItem) request.getDiscoveryItem());
    }

    @Override
    public void destroyVirtualMachine(final DestroyVirtualMachineRequest request) throws HypervisorDiscoveryServiceException {
        try {
            // DESTROY_TYPE.BOTH is always requested for VM destruction, and the caller's choice of
            // whether to create a volatile object on failure is carried over.
            final DestroySourceItemRequest destroyVirtualMachineRequest = new DestroySourceItemRequest().setSourceItem(request.getVirtualMachine())
                .setDestroyType(DestroySourceItemRequest.DESTROY_TYPE.BOTH);
            destroyVirtualMachineRequest.setCreateVolatileObjectOnFailure(request.isCreateVolatileObjectOnFailure());
            vcloudDiscoveryService.destroySourceItem(destroyVirtualMachineRequest);
        } catch (VcloudDiscoveryServiceException e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    @Override
    public VirtualHost refresh(final VirtualHost virtualHost) throws HypervisorDiscoveryServiceException {
        try {
            // Only the vCloud Host model is accepted; other VirtualHost implementations and null
            // are rejected.
            if (!(virtualHost instanceof Host)) {
                throw new FeatureNotSupportedException();
            }
            return vcloudDiscoveryService.refresh((Host) virtualHost);
        } catch (VcloudDiscoveryServiceException e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    @Override
    public Collection<? extends VirtualHost> getClusterContents(final VirtualCluster virtualCluster) throws HypervisorDiscoveryServiceException {
        // Unsupported whatever cluster is passed.
        throw new FeatureNotSupportedException();
    }

    @Override
    public void changeVmPowerState(final ChangeVmPowerStateRequest request) throws HypervisorDiscoveryServiceException {
        try {
            // The generic request goes to the service unchanged.
            vcloudDiscoveryService.changeVmPowerState(request);
        } catch (VcloudDiscoveryServiceException e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    @Override
    public void refreshVmPowerState(final VirtualMachine virtualMachine) throws HypervisorDiscoveryServiceException {
        try {
            // Casts without a type check, as exists does, so a non-vCloud VM fails with a
            // ClassCastException.
            vcloudDiscoveryService.refreshVmPowerState((com.company.product.hypervisors.vcloud.discovery.core.model.VirtualMachine) virtualMachine);
        } catch (VcloudDiscoveryServiceException e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    @Override
    public CollectSupportInformationForHostsResponse collectSupportInformationForHosts() throws HypervisorDiscoveryServiceException {
        try {
            return vcloudDiscoveryService.collectSupportInformationForHosts();
        } catch (VcloudDiscoveryServiceException e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    @Override
    public DoVmSnapshotActionResponse doVmSnapshotAction(final DoVmSnapshotActionRequest request) throws HypervisorDiscoveryServiceException {
        try {
            return vcloudDiscoveryService.doVmSnapshotAction(request);
        } catch (VcloudDiscoveryServiceException e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    @Override
    public java.util.List<VirtualMachine> getVirtualMachines(final GetVirtualMachinesRequest request) throws HypervisorDiscoveryServiceException {
        try {
            // The service returns vCloud-typed VMs; CollectionUtils.convertFrom adapts that result
            // to the interface's List<VirtualMachine> return type.
            return CollectionUtils.convertFrom(vcloudDiscoveryService.getVirtualMachines(request));
        } catch (VcloudDiscoveryServiceException e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    @Override
    public void destroyNetwork(Identifiable targetLu, String networkUuid) throws HypervisorDiscoveryServiceException {
        try {
            // The reattach and the discovery-item lookup happen inside the resolver's read
            // closure, while the remote destroy call runs after the closure returns, outside it.
            // The networkUuid argument becomes the request's name.
            final DestroyNetworkRequest destroyNetworkRequest = (DestroyNetworkRequest) gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() throws Exception {
                    return (T) prepareDestroyNetworkRequest(targetLu, networkUuid);
                }
            });
            // The plugin is created only after the request has been prepared, so a failure while
            // preparing the request never creates a plugin instance.
            getEsxManagementService().destroyNetwork(destroyNetworkRequest);
        } catch (Exception e) {
            // Catches Exception broadly, so plugin-creation failures, resolver failures and cast
            // failures are all wrapped in HypervisorDiscoveryServiceException.
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    @Override
    public HostInfo getHostInfoByVid(String vid) {
        // Returns null for every vid, so callers must handle a missing HostInfo.
        return null;
    }

    @Override
    public ListTransporterHostResponse getDependentAssignedTransporters(DiscoveryItem discoveryItem)
        throws HypervisorDiscoveryServiceException {
        // Unsupported; nothing is looked up for the given item.
        throw new FeatureNotSupportedException();
    }

    @Override
    public String getDiFromVirtualHost(VirtualHost host) throws HypervisorDiscoveryServiceException {
        // Unsupported for every host.
        throw new FeatureNotSupportedException();
    }

    @Override
    public boolean isUsedAsTemporaryVm(final String vmName, final String vmId) {
        // Every VM is reported as not temporary, whatever its name or id.
        return false;
    }

    @Override
    public boolean isUsedAsTemporaryStorage(final String storageName, final String storageId) {
        // Every storage is reported as not temporary, whatever its name or id.
        return false;
    }

    /**
     * Intentionally does nothing and throws nothing for any discovery item.
     */
    @Override
    public void refreshStorageDeviceMapping(final DiscoveryItem discoveryItem) {
    }

    // Internals

    private DestroyNetworkRequest prepareDestroyNetworkRequest(Identifiable targetLu, String networkName) {
        // Reattaching binds the entity to the current resolver context before its discovery item
        // is read. The parameter is reassigned, so the rest of the method uses the reattached
        // instance.
        targetLu = gr.reattach(targetLu);
        // Requires the target to implement DiscoveryItemAware and its discovery item to be a
        // VcloudDiscoveryItem; otherwise a ClassCastException is thrown.
        final VcloudDiscoveryItem targetDi = (VcloudDiscoveryItem) ((DiscoveryItemAware) targetLu).getDiscoveryItem();
        // Converts the target and its discovery item into the plugin's TargetHostInfo DTO, which
        // addresses the destroy call.
        final TargetHostInfo targetHostInfo = VcloudPluginDtoHelperService.toPluginType(targetLu, targetDi);
        // The request carries only the target host and the network name.
        return new DestroyNetworkRequest().setHost(targetHostInfo).setName(networkName);
    }

    private EsxManagementService getEsxManagementService() throws PluginServiceException {
        // Nothing is cached: each call builds a new log service and a new plugin instance.
        final PluginLogServiceImpl pluginLogService = new PluginLogServiceImpl(alerter, alerterDump);
        // The cast relies on the plugin type VCLOUD producing a VcloudPlugin.
        final VcloudPlugin plugin = (VcloudPlugin) pluginService.createPluginInstance(PluginConstants.PLUGIN_TYPE.VCLOUD,
            pluginLogService);
        // Only the ESX management service is taken from the plugin instance.
        return plugin.getEsxManagementService();
    }
}
