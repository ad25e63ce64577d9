/*
 * Decides, for one job whose sources are machines, which licence limit applies and what limit
 * state the job gets. getJobObjectSourceInfo reads the job's sources inside a GenericResolver read
 * and gathers the licensed units of each source VM and its host, keyed by uuid.
 * checkLimitedItemUsage and addJobState both build on that result. The check sorts the units by
 * the job's hypervisor type and runs one limit check in a fixed order of precedence. It turns the
 * answer into socket and VM states from the previous states carried in the request, and rethrows
 * any Throwable as LicensingIntegrationException.
 */
package com.company.product.services.licensing.core.integration;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.constants.CommonConstants;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.hypervisor.interfaces.LicensedUnitIdentifier;
import com.company.product.services.hypervisor.interfaces.VirtualHost;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.call.JobObjectSourceInfoResponse;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobHostInfo;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.licensing.allocation.call.AddJobStateRequest;
import com.company.product.services.licensing.allocation.model.AllocationInfo;
import com.company.product.services.licensing.allocation.model.UsedHostInfo;
import com.company.product.services.licensing.core.integration.call.CheckLimitedItemUsageRequest;
import com.company.product.services.licensing.core.integration.call.CheckLimitedItemUsageResponse;
import com.company.product.services.licensing.jobStatus.model.LicensingJobStatus;
import com.company.product.services.licensing.utils.LicensingUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

/**
 * The licensing of the platforms whose job sources are virtual machines (and machines counted
 * like them) and that have no licensing integration of their own: a job uses the licensed units
 * of its source machines and the hosts (CPU sockets) they run on. It is checked against the
 * workload limit of a workload licence, else against the socket or VM limit of the licence's
 * limit mode, EC2 instances against the instance limit and physical machines against the server
 * and workstation limits.
 */
@Component
public class DefaultLicensingIntegration extends AbstractSharedLicensingIntegration {

    /**
     * The licensed unit type of a physical workstation (every other physical machine is a server).
     */
    static final String PHYSICAL_WORKSTATION_TYPE = "WORKSTATION";

    @Override
    public CheckLimitedItemUsageResponse checkLimitedItemUsage(CheckLimitedItemUsageRequest request) throws LicensingIntegrationException {
        try {
            Job job = request.getJob();
            JobObjectSourceInfoResponse sources = getJobObjectSourceInfo(job);
            List<LicensedUnitIdentifier> items = sources.getSourceItems();
            Collection<JobHostInfo> hosts = sources.getSourceHosts();
            // Replication jobs use separate limits only in the VM-limit and socket branches; the
            // workload, EC2 and physical branches ignore this flag.
            boolean rtr = job.getType() == Job.TYPE.REAL_TIME_REPLICATION;
            List<LicensedUnitIdentifier> vms = new ArrayList<>();
            List<LicensedUnitIdentifier> ec2Instances = new ArrayList<>();
            List<LicensedUnitIdentifier> physicalServers = new ArrayList<>();
            List<LicensedUnitIdentifier> physicalWorkstations = new ArrayList<>();
            // The job's hypervisor type puts every item in the same list, except on physical jobs,
            // where each item's own type decides. An AWS job with 3 items gives 3 EC2 instances
            // and three empty lists. On a physical job, the type match ignores case and a null
            // type goes to servers.
            for (LicensedUnitIdentifier item : items) {
                if (job.getHvType() == CommonConstants.HvType.AWS) {
                    ec2Instances.add(item);
                } else if (job.getHvType() == CommonConstants.HvType.PHYSICAL) {
                    (PHYSICAL_WORKSTATION_TYPE.equalsIgnoreCase(item.getType()) ? physicalWorkstations : physicalServers).add(item);
                } else {
                    vms.add(item);
                }
            }

            // Only the socket branch computes a socket state; every other branch leaves it NORMAL.
            LicensingJobStatus.LIMIT_STATE socketState = LicensingJobStatus.LIMIT_STATE.NORMAL;
            LicensingJobStatus.LIMIT_STATE vmState;
            // Precedence is workload licence, then EC2, then physical, then VM limit mode, else
            // sockets. A workload licence counts every item, whatever its kind, against the one
            // workload limit.
            if (request.isWorkloadLicense()) {
                vmState = determineWorkloadLimitViolationState(request, items);
            } else if (!ec2Instances.isEmpty()) {
                // A null limit means unlimited: the short-circuit skips the service call and the
                // job counts as within its limits.
                Integer limit = request.getEc2InstanceLimit();
                vmState = determineVmLimitViolationState(request, AllocationInfo.UNIT_TYPE.EC2_INSTANCES, limit,
                        limit == null || licensedUnitsManagementService.isJobInEc2InstanceLimits(limit, job, ec2Instances));
            } else if (!physicalServers.isEmpty() || !physicalWorkstations.isEmpty()) {
                Integer serverLimit = request.getPhysicalServerLimit();
                Integer workstationLimit = request.getPhysicalWorkstationLimit();
                // Both physical limits must hold, and a null limit skips its own check. With only
                // servers present, the workstation check still runs on an empty list if its limit
                // is set.
                boolean inLimits = (serverLimit == null || licensedUnitsManagementService.isJobInPhysicalServerLimits(serverLimit, job, physicalServers))
                        && (workstationLimit == null || licensedUnitsManagementService.isJobInPhysicalWorkstationLimits(workstationLimit, job, physicalWorkstations));
                // The reported unit type and limit are the servers' when the job has any server,
                // else the workstations'.
                vmState = determineVmLimitViolationState(request, physicalServers.isEmpty() ? AllocationInfo.UNIT_TYPE.PHYSICAL_WORKSTATIONS : AllocationInfo.UNIT_TYPE.PHYSICAL_SERVERS,
                        physicalServers.isEmpty() ? workstationLimit : serverLimit, inLimits);
            } else if (request.isVmLimitMode()) {
                // The service check runs first, but a null limit still ends as in limits through
                // the limit == null test in the state call.
                Integer limit = rtr ? request.getVmLimitForRtr() : request.getVmLimit();
                boolean inLimits = rtr ? licensedUnitsManagementService.isJobInVmLimitsForRtr(limit, job, vms)
                        : licensedUnitsManagementService.isJobInVmLimits(limit, job, vms);
                vmState = determineVmLimitViolationState(request, rtr ? AllocationInfo.UNIT_TYPE.VM_FOR_RTR : AllocationInfo.UNIT_TYPE.VM, limit, limit == null || inLimits);
            } else {
                // Socket mode counts hosts, not VMs. The wrapped host list is checked against both
                // the job's socket limit and the global socket limit, using the replication
                // variants for replication jobs.
                Collection<UsedHostInfo> usedHosts = LicensingUtils.wrapHostList(hosts);
                boolean inLimits = rtr
                        ? licensedUnitsManagementService.isJobInSocketLimitsForRtr(request.getSocketLimitForRtr(), request.getGlobalSocketLimitForRtr(), job, usedHosts)
                        : licensedUnitsManagementService.isJobInSocketLimits(request.getSocketLimit(), request.getGlobalSocketLimit(), job, usedHosts);
                socketState = socketState(request, inLimits);
                // VMs are not counted in socket mode, so the VM state stays NORMAL.
                vmState = LicensingJobStatus.LIMIT_STATE.NORMAL;
            }
            // Every sorted list is returned, including empty ones, plus three empty lists for unit
            // kinds this integration never fills.
            return new CheckLimitedItemUsageResponse(hosts, vms, ec2Instances, physicalServers, physicalWorkstations,
                    Collections.emptyList(), Collections.emptyList(), Collections.emptyList(), socketState, vmState);
        } catch (Throwable t) {
            // Because Throwable is caught, errors from the resolver or the service also reach
            // callers as a LicensingIntegrationException.
            throw new LicensingIntegrationException(t);
        }
    }

    /**
     * The socket state moves like the VM state: over the limit once is VIOLATED, still over it at
     * the next check is VIOLATED_DISABLED.
     */
    private static LicensingJobStatus.LIMIT_STATE socketState(CheckLimitedItemUsageRequest request, boolean inLimits) {
        if (inLimits) {
            return LicensingJobStatus.LIMIT_STATE.NORMAL;
        }
        // No alert is raised here, unlike the VM path. A null previous state (the first check) or
        // NORMAL gives VIOLATED, while VIOLATED or VIOLATED_DISABLED gives VIOLATED_DISABLED.
        LicensingJobStatus.LIMIT_STATE previous = request.getSocketState();
        return previous == null || previous == LicensingJobStatus.LIMIT_STATE.NORMAL
                ? LicensingJobStatus.LIMIT_STATE.VIOLATED : LicensingJobStatus.LIMIT_STATE.VIOLATED_DISABLED;
    }

    /**
     * The licensed units of the job's source machines and the hosts they run on (each once).
     */
    @Override
    public JobObjectSourceInfoResponse getJobObjectSourceInfo(Job outerJob) throws Exception {
        // The linked maps dedupe by uuid and keep the order in which units first appear. Two VMs
        // on one host add that host once.
        Map<String, LicensedUnitIdentifier> items = new LinkedHashMap<>();
        Map<String, JobHostInfo> hosts = new LinkedHashMap<>();
        gr.read(() -> {
            // The job is reattached and walked inside the read. A missing job, or one with no
            // objects, yields empty lists.
            Job job = gr.reattach(outerJob);
            if (job == null || job.getObjects() == null) {
                return;
            }
            for (JobObject jobObject : job.getObjects()) {
                Object source = InventoryUtils.get(gr, jobObject.getSourceVid());
                // Sources that are not VirtualMachine instances, including null ones, are skipped
                // and count toward no limit.
                if (!(source instanceof VirtualMachine vm)) {
                    continue;
                }
                if (vm.getLicensedUnitIdentifiers() != null) {
                    // addToMap merges the protected vids of identifiers that share a uuid.
                    addToMap(items, vm.getLicensedUnitIdentifiers());
                }
                VirtualHost host = vm.getHost();
                if (host != null && host.getLicensedUnitIdentifier() != null) {
                    LicensedUnitIdentifier hostId = host.getLicensedUnitIdentifier();
                    // The first VM seen on a host fixes that host's entry. A null socket count is
                    // recorded as 0 sockets.
                    hosts.putIfAbsent(hostId.toUuid(), new JobHostInfo(hostId, host.getSocketCount() == null ? 0 : host.getSocketCount(), host.getUpdated()));
                }
            }
        });
        // The third list is always empty here.
        return new JobObjectSourceInfoResponse(new ArrayList<>(items.values()), new ArrayList<>(hosts.values()), Collections.emptyList());
    }

    @Override
    public void addJobState(Job job) throws Exception {
        JobObjectSourceInfoResponse sources = getJobObjectSourceInfo(job);
        // Unlike the shared version, this also records the wrapped source hosts and the job type
        // with the units.
        licensedUnitsManagementService.addJobState(new AddJobStateRequest(job.getId(), LicensingUtils.wrapHostList(sources.getSourceHosts()),
                sources.getSourceItems(), job.getHvType(), job.getType()));
    }

    @Override
    public LicensingConstants.PROPERTY getSpecificProperty(LicensingConstants.PROPERTY_CLASS propertyClass) {
        // Only JOB_CAN_CREATE_FOR_HYPERVISOR is answered, always with JOB_CAN_CREATE. Any other
        // class throws FeatureNotSupportedException.
        if (propertyClass == LicensingConstants.PROPERTY_CLASS.JOB_CAN_CREATE_FOR_HYPERVISOR) {
            return LicensingConstants.PROPERTY.JOB_CAN_CREATE;
        }
        throw new FeatureNotSupportedException("unsupported class: " + propertyClass);
    }

    @Override
    public AllocationInfo.UNIT_TYPE getAllocationUnitType() {
        // Allocations are reported in VM units whatever the job's hypervisor type, including EC2
        // and physical jobs.
        return AllocationInfo.UNIT_TYPE.VM;
    }
}
