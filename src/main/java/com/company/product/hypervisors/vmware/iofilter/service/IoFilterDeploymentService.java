/*
 * Backs the real-time replication setup. Two read-only queries run inside gr.read and return flat,
 * childless nodes: one lists the clusters that have a stored I/O filter, and the other lists the
 * VMs of chosen clusters whose disks carry a filter. The setup call first resolves the action for
 * each cluster. It then creates a RUNNING activity, registers a progress operation under the same
 * random uuid and posts a started event. After that it hands off to IoFilterDeploymentOperation,
 * either inline or on a daemon thread, and the operation is unregistered in both cases. The setup
 * report is read back from the activity by its id.
 */
package com.company.product.hypervisors.vmware.iofilter.service;

import com.company.product.api.hypervisors.vmware.inventory.model.ClusterNodeDto;
import com.company.product.api.hypervisors.vmware.inventory.model.VirtualMachineNodeDto;
import com.company.product.api.hypervisors.vmware.iofilter.SetupRtrServiceManagementException;
import com.company.product.api.hypervisors.vmware.iofilter.dto.IoFilterDeploymentInfoDto;
import com.company.product.hypervisors.vmware.constants.VmwareConstants;
import com.company.product.hypervisors.vmware.discovery.core.model.Cluster;
import com.company.product.hypervisors.vmware.discovery.core.model.IoFilter;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualDisk;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.services.IOFilterService;
import com.company.product.hypervisors.vmware.discovery.core.services.esx.EsxHostService;
import com.company.product.hypervisors.vmware.discovery.core.services.vm.VirtualMachineService;
import com.company.product.hypervisors.vmware.iofilter.event.SetupRtrServiceStartedEvent;
import com.company.product.hypervisors.vmware.iofilter.operation.IoFilterDeploymentOperation;
import com.company.product.hypervisors.vmware.iofilter.operation.SetupRtrServiceItem;
import com.company.product.services.activity.core.ActivityService;
import com.company.product.services.activity.core.integration.iofilter.model.ActivitySetupRtrService;
import com.company.product.services.activity.core.model.Activity;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.operation.OperationService;
import com.company.product.services.util.operation.model.Operation;
import com.company.product.utils.DatetimeUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * The real-time replication service setup: which clusters have the product's I/O filter, which VMs
 * have the product's storage policy, running a setup (as an activity with its own operation) and
 * the report of a setup run.
 */
@Service
public class IoFilterDeploymentService {

    /**
     * Used to post the started event, and to log failures of the background run and of report
     * reads.
     */
    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;

    @Autowired
    private GenericResolver gr;

    @Autowired
    private IOFilterService ioFilterService;

    @Autowired
    private EsxHostService esxHostService;

    @Autowired
    private VirtualMachineService virtualMachineService;

    @Autowired
    private ActivityService activityService;

    @Autowired
    private OperationService operationService;

    /**
     * Builds the map of clusters to actions and does the per-cluster setup work.
     */
    @Autowired
    private IoFilterDeploymentOperation ioFilterDeploymentOperation;

    /**
     * Every cluster with the product's filter stored, with the filter version and host count.
     */
    public List<ClusterNodeDto> getClustersInstalledProductIoFilter() throws SetupRtrServiceManagementException {
        // Any Throwable raised here, including one from inside the read block, reaches the caller
        // wrapped in SetupRtrServiceManagementException.
        try {
            List<ClusterNodeDto> result = new ArrayList<>();
            gr.read(() -> {
                // One node is added per stored filter, so a cluster that two filters point to
                // appears twice. Filters with no cluster are skipped.
                for (IoFilter filter : gr.getAll(IoFilter.class)) {
                    Cluster cluster = filter.getCluster();
                    if (cluster == null) {
                        continue;
                    }
                    // The host count is the number of hosts esxHostService returns for the cluster
                    // at the time of the call.
                    ClusterNodeDto node = new ClusterNodeDto(cluster.getId(), cluster.getName())
                            .setIoFilterVersion(filter.getVersion())
                            .setVcenterName(cluster.getVirtualCenter() == null ? null : cluster.getVirtualCenter().getName())
                            .setHostCount(esxHostService.getByCluster(cluster).size());
                    node.setVid(InventoryTypeService.toVid(cluster)).setType(VmwareConstants.TYPE.VMWARE_CLUSTER.getTypeName())
                            .setAccessible(cluster.isAccessible());
                    node.setNoChildren();
                    result.add(node);
                }
            });
            return result;
        } catch (Throwable t) {
            throw new SetupRtrServiceManagementException(t);
        }
    }

    /**
     * The VMs of the given clusters whose disks have the product's filter attached (the filter is
     * attached through the product's storage policy).
     */
    public List<VirtualMachineNodeDto> getVmsAssignedProductStoragePolicy(String[] clusterVids) throws SetupRtrServiceManagementException {
        try {
            List<VirtualMachineNodeDto> result = new ArrayList<>();
            gr.read(() -> {
                // A null array gives an empty result. Each vid is turned into an id, and vids that
                // match no cluster are skipped without an error.
                for (String clusterVid : clusterVids == null ? new String[0] : clusterVids) {
                    Cluster cluster = gr.get(Cluster.class, InventoryTypeService.getIdFromVid(clusterVid));
                    if (cluster == null) {
                        continue;
                    }
                    for (VirtualMachine vm : virtualMachineService.getByCluster(cluster, false, VirtualMachine.VM_TYPE_FILTER.VM)) {
                        if (!hasProductFilter(vm)) {
                            continue;
                        }
                        // The node keeps the cluster vid exactly as the caller passed it. The
                        // policy flag is always true here, because VMs without a filtered disk
                        // were skipped just above.
                        VirtualMachineNodeDto node = new VirtualMachineNodeDto(vm.getId(), vm.getName())
                                .setClusterVid(clusterVid)
                                .setPowerState(String.valueOf(vm.getPowerState()))
                                .setProductStoragePolicyAssigned(true);
                        node.setVid(InventoryTypeService.toVid(vm)).setType(VmwareConstants.TYPE.VM.getTypeName())
                                .setAccessible(vm.isAccessible());
                        node.setNoChildren();
                        result.add(node);
                    }
                }
            });
            return result;
        } catch (Throwable t) {
            throw new SetupRtrServiceManagementException(t);
        }
    }

    /**
     * Returns true as soon as one disk reports TRUE. A null or false answer does not count, and a
     * VM with no disks returns false.
     */
    private static boolean hasProductFilter(VirtualMachine vm) {
        for (VirtualDisk disk : vm.getVirtualDisks()) {
            if (Boolean.TRUE.equals(disk.hasIoFilter())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Starts the setup as an activity with its own operation; the clusters are handled by
     * IoFilterDeploymentOperation. With wait the call returns when the setup ends, otherwise at once.
     */
    public void setupRealtimeReplicationService(IoFilterDeploymentInfoDto dto, boolean wait) throws SetupRtrServiceManagementException {
        try {
            // The clusters are read first, so that a wrong cluster id starts no activity.
            Map<Cluster, SetupRtrServiceItem.ACTION_TYPE> clusters = gr.readAndReturn(new com.company.product.services.core.closure.ExecuteAndReturnClosure() {
                @SuppressWarnings("unchecked")
                @Override
                public <T> T execute() {
                    return (T) ioFilterDeploymentOperation.prepareMapClusterAndAction(dto);
                }
            });
            // This one uuid links the activity, the operation, the started event and the worker
            // thread name.
            String operationUuid = UUID.randomUUID().toString();
            String name = Lang.get("service.realtime.replication.setting.up.activity.name");
            // The report starts empty; the setup run adds lines to it, and
            // getReportSettingUpRealtimeReplication reads them.
            ActivitySetupRtrService specific = new ActivitySetupRtrService().setUuid(operationUuid).setReports("");
            activityService.createNew(name, Activity.TYPE.SETUP_RTR_SERVICE, Activity.STATUS.RUNNING,
                    DatetimeUtils.getCurrentDatetime(), specific, Activity.INITIATOR.USER, null);
            // The stored activity is looked up by its uuid in a new read, and that loaded entity
            // is what the run receives. The value returned by createNew is not used.
            ActivitySetupRtrService activity = gr.readAndReturnInNew(new com.company.product.services.core.closure.ExecuteAndReturnClosure() {
                @SuppressWarnings("unchecked")
                @Override
                public <T> T execute() throws Exception {
                    return (T) gr.getSingleByAttribute(ActivitySetupRtrService.class, null, ActivitySetupRtrService.COLUMN_UUID, operationUuid);
                }
            });
            // Progress is reported on a 0 to 100 scale.
            Operation operation = new Operation(operationUuid, name, ProgressListener.create(0, 100, null));
            operationService.register(operation);
            // The started event is posted now and also handed to the run. Its description counts
            // the clusters to install, upgrade and delete, using 0 when dto is null.
            SetupRtrServiceStartedEvent startedEvent = new SetupRtrServiceStartedEvent(operationUuid, dto);
            alerter.eventInfo(EventConstants.SOURCE.SETUP_RTR_SERVICE, startedEvent);
            // Errors inside the run are logged and not rethrown. The finally block unregisters the
            // operation whether the run ran inline or on the thread.
            Runnable run = () -> {
                try {
                    ioFilterDeploymentOperation.settingUpRealtimeReplicationService(dto, operation, activity, startedEvent, clusters);
                } catch (Throwable t) {
                    alerter.error(t);
                } finally {
                    operationService.unregister(operation);
                }
            };
            // With wait set, the run happens on the caller's thread. Even then, a failure inside
            // it is only logged and is not thrown to the caller.
            if (wait) {
                run.run();
            } else {
                Thread thread = new Thread(run, "setup-rtr-service-" + operationUuid);
                // As a daemon thread, it does not keep the JVM running if the JVM shuts down.
                thread.setDaemon(true);
                thread.start();
            }
        } catch (Throwable t) {
            // Only failures before the hand-off end up here, such as resolving clusters, creating
            // the activity or posting the event.
            throw new SetupRtrServiceManagementException(t);
        }
    }

    /**
     * The report lines written so far by the setup run of the activity.
     */
    public String getReportSettingUpRealtimeReplication(Long activitySetupRtrServiceId) {
        try {
            ActivitySetupRtrService activity = gr.readAndReturn(new com.company.product.services.core.closure.ExecuteAndReturnClosure() {
                @SuppressWarnings("unchecked")
                @Override
                public <T> T execute() {
                    // Reads the activity by its id; a missing row makes the method return null.
                    return (T) gr.get(ActivitySetupRtrService.class, activitySetupRtrServiceId);
                }
            });
            return activity == null ? null : activity.getReports();
        } catch (Exception e) {
            // Any failure during the read is logged, and null is returned instead of an exception.
            alerter.error(e);
            return null;
        }
    }
}
