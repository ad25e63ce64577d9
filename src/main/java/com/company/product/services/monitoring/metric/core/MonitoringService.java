/*
 * Fans monitoring calls out to the MonitoringServiceIntegration bean of each hypervisor type,
 * found through the integration locator. Start-up and cleanup loop over every integration and log
 * failures per type. Chart reads and monitored-item checks go to the single integration of the
 * requested type and wrap failures in MonitoringServiceException. After collections start,
 * checkMonitoringLicense books each type's monitored hosts and VMs in the licence use and hands
 * each integration its excess VM count from checkLimitedMonitoringItemUsage. Both alarm methods
 * clear an item's existing alarm of that class before raising a new one.
 */
package com.company.product.services.monitoring.metric.core;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.vmware.monitoring.metric.core.model.MonitoringMetricSummary;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.event.EventConstants;
import com.company.product.services.hypervisor.interfaces.LicensedUnitIdentifier;
import com.company.product.services.hypervisor.interfaces.VirtualHost;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.integration.IntegrationHolder;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.licensing.allocation.LicensedUnitsManagementService;
import com.company.product.services.licensing.allocation.call.AddMonitoringStateRequest;
import com.company.product.services.licensing.allocation.model.UsedHostInfo;
import com.company.product.services.licensing.core.LicensingService;
import com.company.product.services.licensing.core.model.LicensingState;
import com.company.product.services.monitoring.metric.core.call.CheckLimitedMonitoringItemUsageRequest;
import com.company.product.services.monitoring.metric.core.call.CollectDonutChartDataRequest;
import com.company.product.services.monitoring.metric.core.call.CollectHorizontalBarChartDataRequest;
import com.company.product.services.monitoring.metric.core.call.HorizontalBarChartResponse;
import com.company.product.services.monitoring.metric.core.call.MonitoringDonutChartResponse;
import com.company.product.services.monitoring.metric.core.events.EventError277;
import com.company.product.services.monitoring.metric.core.events.EventError278;
import com.company.product.services.monitoring.metric.core.integration.MonitoringServiceIntegration;
import com.company.product.services.multitenancy.MultitenancyConstants;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.DatetimeUtils;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * The monitoring across hypervisor types: starting the data collections, removing old data and
 * metric summaries, whether an item is monitored, and the alarms for items whose data cannot be
 * collected (each raised afresh, replacing the item's previous one).
 */
@Service
public class MonitoringService {

    @Autowired
    private IntegrationLocatorService integrationLocatorService;

    @Autowired
    private GenericResolver gr;

    @Autowired
    @Qualifier("AlerterMonitoring")
    private Alerter alerter;

    @Autowired
    private LicensedUnitsManagementService licensedUnitsManagementService;

    @Autowired
    private LicensingService licensingService;

    /**
     * Starts the data collections of every hypervisor type. A type that fails is logged and the
     * others still start.
     */
    public void startMonitoring() {
        for (MonitoringServiceIntegration integration : integrations()) {
            try {
                // Catching Throwable for each type keeps one failing integration from stopping the
                // others or skipping the licence check.
                integration.startMonitoring();
            } catch (Throwable t) {
                alerter.error(t);
            }
        }
        try {
            // The licence check runs only after every type has been started; its failure is
            // logged, not passed back to the task.
            checkMonitoringLicense();
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Counts each hypervisor type's monitored hosts and VMs in the tenant's licence use, then turns off the monitoring
     * of the VMs beyond the licence's monitoring limit, or back on those within it.
     */
    public void checkMonitoringLicense() throws MonitoringServiceException {
        try {
            // The tenant row is found by the current tenant identifier; when none is found, the
            // use is booked on the master tenant id.
            String tid = MultitenancyInfoService.getTenantIdentifier();
            Tenant tenant = gr.getByUuid(Tenant.class, tid);
            LicensingState state = licensingService.getState();
            IntegrationHolder<MonitoringServiceIntegration> integrations = integrationLocatorService.getIntegrations(MonitoringServiceIntegration.class);
            for (Enum<?> hvType : integrations.getIntegrationKeys()) {
                MonitoringServiceIntegration integration = integrations.get(hvType);
                List<UsedHostInfo> hosts = new ArrayList<>();
                List<LicensedUnitIdentifier> vms = new ArrayList<>();
                List<String> vmVids = new ArrayList<>();
                // Each licensed vid is resolved in its own read transaction, and items that are
                // neither a host nor a VM are ignored. A host with a null socket count is booked
                // with 0 sockets, and a VM adds all of its licensed unit identifiers but counts
                // once in vmVids.
                for (String vid : integration.getLicensedItemVids()) {
                    gr.read(() -> {
                        Object item = InventoryUtils.get(gr, vid);
                        if (item instanceof VirtualHost host) {
                            hosts.add(new UsedHostInfo(host.getLicensedUnitIdentifier(), host.getSocketCount() == null ? 0
                                    : host.getSocketCount(), DatetimeUtils.getCurrentDatetime()));
                        } else if (item instanceof VirtualMachine vm) {
                            vms.addAll(vm.getLicensedUnitIdentifiers());
                            vmVids.add(vid);
                        }
                    });
                }
                // The integration key is cast to CommonConstants.HvType; a key of another enum
                // type throws ClassCastException, which is wrapped below.
                licensedUnitsManagementService.addMonitoringState(new AddMonitoringStateRequest(tenant == null ? MultitenancyConstants.MASTER_TENANT_ID : tenant.getId(),
                        vms, (CommonConstants.HvType) hvType, hosts));
                // With no licensing state, the limit and mode are null and the workload flag is
                // false, so the excess is null and the integration is given null.
                integration.processExceedMonitoringItem(tid, checkLimitedMonitoringItemUsage(new CheckLimitedMonitoringItemUsageRequest()
                        .setVmVids(vmVids)
                        .setVmLimit(state == null ? null : state.getInteger(LicensingConstants.PROPERTY.VM_COUNT_FOR_MONITORING))
                        .setWorkloadLicense(state != null && state.isWorkloadLicense())
                        .setLimitMode(state == null ? null : state.getLicenseUnitLimitType())));
            }
        } catch (Exception e) {
            // The loop sits inside this try, so a failure for one type ends the run and later
            // types are neither booked nor limited.
            throw new MonitoringServiceException(e);
        }
    }

    /**
     * How many of the monitored VMs are beyond the licence's VM (or workload) limit; null when the licence counts
     * sockets, sets no limit or the VMs are within it.
     */
    public Integer checkLimitedMonitoringItemUsage(CheckLimitedMonitoringItemUsageRequest request) {
        // Example: 12 monitored VMs with a limit of 10 give 2. Ten or fewer VMs, a null limit, or
        // neither VM-limit mode nor a workload licence give null.
        Integer limit = request.getWorkloadsLimit();
        if ((!request.isVmLimitMode() && !request.isWorkloadLicense()) || limit == null || request.getVmVids().size() <= limit) {
            return null;
        }
        return request.getVmVids().size() - limit;
    }

    public MonitoringDonutChartResponse getInfraDonutChartData(CollectDonutChartDataRequest request) throws MonitoringServiceException {
        try {
            // Any exception from the lookup or from the integration is wrapped in
            // MonitoringServiceException.
            return integrationLocatorService.getIntegrations(MonitoringServiceIntegration.class).get(request.getHvType())
                    .getInfraDonutChartData(request.getItemType());
        } catch (Exception e) {
            throw new MonitoringServiceException(e);
        }
    }

    public HorizontalBarChartResponse getInfraHorizontalBarChartData(CollectHorizontalBarChartDataRequest request) throws MonitoringServiceException {
        try {
            return integrationLocatorService.getIntegrations(MonitoringServiceIntegration.class).get(request.getHvType())
                    .getInfraHorizontalBarChartData(request.getItemType());
        } catch (Exception e) {
            throw new MonitoringServiceException(e);
        }
    }

    /**
     * Removes collected data past its retention for every hypervisor type.
     */
    public void cleanupData() {
        // As with starting, a failure is logged per type and the remaining types are still
        // cleaned.
        for (MonitoringServiceIntegration integration : integrations()) {
            try {
                integration.cleanupData();
            } catch (Throwable t) {
                alerter.error(t);
            }
        }
    }

    /**
     * Removes the metric summaries of a discovery item (no longer monitored).
     */
    public void removeMetricSummary(String discoveryItemVid) throws MonitoringServiceException {
        try {
            // Every summary whose discoveryItemVid equals the given vid is removed in one write
            // transaction.
            gr.write(() -> gr.removeByAttribute(MonitoringMetricSummary.class, null, "discoveryItemVid", discoveryItemVid));
        } catch (Exception e) {
            throw new MonitoringServiceException(e);
        }
    }

    /**
     * Whether the item is monitored by the hypervisor type.
     */
    public boolean isMonitoringItem(String vid, CommonConstants.HvType hvType) throws MonitoringServiceException {
        MonitoringServiceIntegration integration = integrationLocatorService.getIntegrations(MonitoringServiceIntegration.class).get(hvType);
        // The lookup is outside the try, and a type with no registered integration counts as not
        // monitored instead of failing.
        if (integration == null) {
            return false;
        }
        try {
            return integration.isMonitoringItem(vid);
        } catch (Exception e) {
            throw new MonitoringServiceException(e);
        }
    }

    /**
     * Raises the "item inaccessible" alarm of the item, replacing its previous one.
     */
    public void resetAndGenerateEventError277(Identifiable item, Long typeUuid) {
        try {
            // Clearing before raising replaces the item's earlier EventError277 alarms with the
            // new one; an error in either step is only logged, so callers go on with other items.
            alerter.clearAlarmsForItem(item, EventError277.class);
            alerter.alarmWarning(EventConstants.SOURCE.MONITORING, new EventError277(item, typeUuid));
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Raises the "no data collected" alarm of the item with the reason, replacing its previous one.
     */
    public void resetAndGenerateEventError278(Identifiable item, Long typeUuid, String reason) {
        try {
            // Same replace-then-raise order as the inaccessible alarm, with the reason carried in
            // the new EventError278.
            alerter.clearAlarmsForItem(item, EventError278.class);
            alerter.alarmWarning(EventConstants.SOURCE.MONITORING, new EventError278(item, typeUuid, reason));
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Every registered integration, used by the start and cleanup loops.
     */
    private java.util.Collection<MonitoringServiceIntegration> integrations() {
        return integrationLocatorService.getIntegrations(MonitoringServiceIntegration.class).getIntegrations();
    }
}
