/*
 * Connects the generic monitoring service to VMware. It starts and stops collection for each
 * discovery item, hands saving and cleanup to the VMware operations, and serves chart data from
 * the collected-data DAO. It also answers status, licensing and summary queries from the
 * monitoring containers and objects stored through the generic resolver. A discovery item counts
 * as monitored when it has a container flagged isMonitored or has any monitoring object at all;
 * both startMonitoring and save apply this rule. Most reads run inside gr.readAndReturn closures.
 * Every public method wraps any Throwable in MonitoringServiceIntegrationException, so callers see
 * a single exception type.
 */
package com.company.product.hypervisors.vmware.monitoring.metric.core;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.hypervisors.vmware.monitoring.report.dto.VmwareMonitoringSummaryDto;
import com.company.product.api.services.inventory.dto.CollectInventoryRequest;
import com.company.product.api.services.inventory.model.InventoryNode;
import com.company.product.api.services.job.management.dto.PolicyRuleGroupDto;
import com.company.product.api.services.monitoring.metric.dto.MonitoringContainerDto;
import com.company.product.api.services.monitoring.metric.dto.MonitoringObjectDto;
import com.company.product.api.services.monitoring.metric.dto.MonitoringSummaryDto;
import com.company.product.constants.CommonConstants;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.vmware.constants.VmwareConstants;
import com.company.product.hypervisors.vmware.discovery.core.model.Datastore;
import com.company.product.hypervisors.vmware.discovery.core.model.EsxHost;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.monitoring.alert.core.model.AlertContainer;
import com.company.product.hypervisors.vmware.monitoring.alert.core.model.AlertObject;
import com.company.product.hypervisors.vmware.monitoring.metric.core.dao.MonitoringCollectedDataDao;
import com.company.product.hypervisors.vmware.monitoring.metric.core.dao.VmwareMonitoringDao;
import com.company.product.hypervisors.vmware.monitoring.metric.core.model.MonitoringCollectedData;
import com.company.product.hypervisors.vmware.monitoring.metric.core.model.MonitoringContainer;
import com.company.product.hypervisors.vmware.monitoring.metric.core.model.MonitoringExcludedVid;
import com.company.product.hypervisors.vmware.monitoring.metric.core.model.MonitoringMetricSummary;
import com.company.product.hypervisors.vmware.monitoring.metric.core.model.MonitoringObject;
import com.company.product.hypervisors.vmware.monitoring.metric.core.operation.VmwareMonitoringDataCleanOperation;
import com.company.product.hypervisors.vmware.monitoring.metric.core.operation.VmwareMonitoringDataCollectOperation;
import com.company.product.hypervisors.vmware.monitoring.metric.core.operation.VmwareMonitoringDataSaveOperation;
import com.company.product.hypervisors.vmware.monitoring.report.core.model.MonitoringReportContainer;
import com.company.product.hypervisors.vmware.monitoring.report.core.model.MonitoringReportObject;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.facade.InventoryNodeService;
import com.company.product.services.job.management.core.model.PolicyRuleGroup;
import com.company.product.services.monitoring.interfaces.ItemMonitorable;
import com.company.product.services.monitoring.metric.core.MonitoringService;
import com.company.product.services.monitoring.metric.core.call.CollectValidDatesRequest;
import com.company.product.services.monitoring.metric.core.call.FirstTimeDataRequest;
import com.company.product.services.monitoring.metric.core.call.GetMonitoringResponse;
import com.company.product.services.monitoring.metric.core.call.HorizontalBarChartResponse;
import com.company.product.services.monitoring.metric.core.call.MonitoringDonutChartResponse;
import com.company.product.services.monitoring.metric.core.call.MonitoringLineChartResponse;
import com.company.product.services.monitoring.metric.core.call.SaveMonitoringRequest;
import com.company.product.services.monitoring.metric.core.events.MonitoringModifiedEvent;
import com.company.product.services.monitoring.metric.core.integration.MonitoringServiceIntegration;
import com.company.product.services.monitoring.metric.core.integration.MonitoringServiceIntegrationException;
import com.company.product.services.monitoring.metric.core.model.MonitoringCollectedDataDto;
import com.company.product.services.monitoring.metric.core.operation.MonitoringOperationManageService;
import com.company.product.services.util.logging.Alerter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class VmwareMonitoringServiceIntegration implements MonitoringServiceIntegration {

    /**
     * Records failures of single discovery items during save without stopping the loop, and sends
     * the monitoring-modified event after a full delete.
     */
    @Autowired
    @Qualifier(value = "AlerterMonitoring")
    private Alerter alerter;

    /**
     * Resolver used for counts, attribute queries, reads inside readAndReturn closures, writes and
     * saves throughout the class.
     */
    @Autowired
    private GenericResolver gr;

    /**
     * Starts or stops collection for one discovery item; start takes the collect operation below
     * as the work to run.
     */
    @Autowired
    private MonitoringOperationManageService monitoringOperationManageService;

    @Autowired
    private VmwareMonitoringDataCollectOperation vmwareMonitoringDataCollectOperation;

    @Autowired
    private VmwareMonitoringDataSaveOperation vmwareMonitoringDataSaveOperation;

    @Autowired
    private VmwareMonitoringDataCleanOperation vmwareMonitoringDataCleanOperation;

    @Autowired
    private MonitoringCollectedDataDao monitoringCollectedDataDao;

    @Autowired
    private VmwareMonitoringDao vmwareMonitoringDao;

    @Autowired
    private InventoryNodeService inventoryNodeService;

    @Autowired
    private MonitoringService monitoringService;

    /**
     * Used only by save, to reset the monitoring summary after the per-item start and stop pass.
     */
    @Autowired
    private VmwareMonitoringService vmwareMonitoringService;

    /**
     * Builds the whole list of monitored items first, then starts collection for each in list
     * order. A failure on one item ends the loop, so later items are not started, and the error is
     * rethrown wrapped.
     */
    @Override
    public void startMonitoring() throws MonitoringServiceIntegrationException {
        try {
            List<DiscoveryItem> discoveryItems = getMonitoringDiscoveryItems();
            for (DiscoveryItem discoveryItem : discoveryItems) {
                monitoringOperationManageService.start(discoveryItem, vmwareMonitoringDataCollectOperation);
            }
        } catch (Throwable t) {
            throw new MonitoringServiceIntegrationException(t);
        }
    }

    /**
     * Runs the save operation before re-checking any item, so the counts below see the new
     * configuration. Each VMware discovery item is then started if it still has something
     * monitored, or stopped and cleared if not.
     */
    @Override
    public void save(SaveMonitoringRequest request) throws MonitoringServiceIntegrationException {
        try {
            vmwareMonitoringDataSaveOperation.run(request);
            gr.iterateAll(VmwareDiscoveryItem.class, given -> {
                VmwareDiscoveryItem item = given;
                try {
                    // Same test as getMonitoringDiscoveryItems: a container counts only when
                    // isMonitored is true, but any monitoring object counts whatever its flag.
                    boolean hasMonitoredItems = gr.getInstanceCount(MonitoringContainer.class, null, "isMonitored", true, "discoveryItemId", item.getId()) > 0
                            || gr.getInstanceCount(MonitoringObject.class, null, "discoveryItemId", item.getId()) > 0;
                    if (hasMonitoredItems) {
                        monitoringOperationManageService.start(item, vmwareMonitoringDataCollectOperation);

                    } else {
                        // Stopping comes before the summary is removed. The summary is keyed by
                        // the item's vid from InventoryTypeService.toVid.
                        monitoringOperationManageService.stop(item);
                        monitoringService.removeMetricSummary(InventoryTypeService.toVid(item));
                    }
                } catch (Throwable t) {
                    // A per-item failure is only logged, so the remaining discovery items are
                    // still checked and the summary reset still runs.
                    alerter.error(t);
                }

            });
            // an item still monitored in part loses the summaries of what is no longer monitored
            gr.write(() -> vmwareMonitoringService.resetMonitoringSummary());
        } catch (Throwable t) {
            throw new MonitoringServiceIntegrationException(t);
        }
    }

    @Override
    public void cleanupData() throws MonitoringServiceIntegrationException {
        try {
            vmwareMonitoringDataCleanOperation.run();
        } catch (Throwable t) {
            throw new MonitoringServiceIntegrationException(t);
        }
    }

    /**
     * Returns the raw collected points for one vid, data point type and counter type within the
     * date range.
     */
    @Override
    public MonitoringLineChartResponse getMonitoringLineChartDto(String vid, DateTime fromDate, DateTime toDate,
            MonitoringCollectedData.DATA_POINT_TYPE dataPointType, MonitoringCollectedData.COUNTER_TYPE counterType)
            throws MonitoringServiceIntegrationException {
        try {
            return monitoringCollectedDataDao.getMonitoringCollectedDatas(vid, fromDate, toDate, dataPointType, counterType);
        } catch (Throwable t) {
            throw new MonitoringServiceIntegrationException(t);
        }
    }

    /**
     * Same query as the overload above, with aggregateNumber passed through to the DAO to combine
     * points.
     */
    @Override
    public MonitoringLineChartResponse getMonitoringLineChartDto(String vid, DateTime fromDate, DateTime toDate,
            MonitoringCollectedData.DATA_POINT_TYPE dataPointType, MonitoringCollectedData.COUNTER_TYPE counterType,
            int aggregateNumber) throws MonitoringServiceIntegrationException {
        try {
            return monitoringCollectedDataDao.getMonitoringCollectedData(vid, fromDate, toDate, dataPointType,
                    counterType, aggregateNumber);
        } catch (Throwable t) {
            throw new MonitoringServiceIntegrationException(t);
        }
    }

    @Override
    public List<DateTime> collectValidDates(CollectValidDatesRequest request) throws MonitoringServiceIntegrationException {
        try {
            // The single vid is wrapped in a one-element list, and the counter type is sent as its
            // enum ordinal, so reordering the COUNTER_TYPE constants changes the value the DAO
            // receives.
            return monitoringCollectedDataDao.getValidDates(Arrays.asList(request.getVid()), request.getFromDate(), request.getToDate(), request.getCounterType().ordinal());
        } catch (Throwable t) {
            throw new MonitoringServiceIntegrationException(t);
        }
    }

    @Override
    public int getMonitoringCollectedDataCount(String vid, DateTime fromDate, DateTime toDate,
            MonitoringCollectedData.DATA_POINT_TYPE dataPointType, MonitoringCollectedData.COUNTER_TYPE counterType)
            throws MonitoringServiceIntegrationException {
        try {
            return monitoringCollectedDataDao.getMonitoringCollectedDataCount(vid, fromDate, toDate, dataPointType, counterType);
        } catch (Throwable t) {
            throw new MonitoringServiceIntegrationException(t);
        }
    }

    /**
     * Combines the latest ten minutes of collected data with live availability read from the
     * inventory item behind the vid.
     */
    @Override
    public MonitoringCollectedDataDto getCollectedMonitoringRadialBarChartDto(String vid,
            MonitoringCollectedData.DATA_POINT_TYPE dataPointType, MonitoringCollectedData.COUNTER_TYPE counterType)
            throws MonitoringServiceIntegrationException {
        try {
            // One clock reading sets both ends of the window; for example, at 12:30 the DAO is
            // asked for 12:20 to 12:30.
            DateTime current = new DateTime();
            MonitoringCollectedDataDto dto = monitoringCollectedDataDao
                    .getCollectedDataRadialBarChart(vid, dataPointType, counterType, current.plusMinutes(-10), current);
            Boolean available = gr.readAndReturn(new ExecuteAndReturnClosure() {

                @Override
                public <T> T execute() throws Exception {
                    ItemMonitorable item = InventoryUtils.get(gr, vid);
                    // Starts false, so an item that is not a host, VM or datastore, including one
                    // InventoryUtils.get does not resolve to one of these, stays unavailable.
                    Boolean available = false;
                    if (item instanceof EsxHost) {
                        EsxHost host = (EsxHost) item;
                        // A host is available only when it is accessible and its power state is
                        // ON; an accessible host in any other state is not.
                        available = host.isAccessible() && EsxHost.PowerState.ON.equals(host.getPowerState());

                    } else if (item instanceof VirtualMachine) {
                        VirtualMachine vm = (VirtualMachine) item;
                        // A VM needs both accessibility and powered-on state, whereas a datastore
                        // below needs accessibility only.
                        available = vm.isAccessible() && vm.isPoweredOn();

                    } else if (item instanceof Datastore) {
                        available = ((Datastore) item).isAccessible();
                    }
                    return (T) available;
                }
            });
            // The availability is computed even when no data came back. In that case it is
            // discarded and a fresh DTO marked unavailable is returned.
            if (dto != null) {
                dto.setAvailable(available);
            } else {
                dto = new MonitoringCollectedDataDto().setAvailable(false);
            }
            return dto;
        } catch (Throwable t) {
            throw new MonitoringServiceIntegrationException(t);
        }
    }

    /**
     * Applies the monitored-item rule to every VMware discovery item. The object count is queried
     * only when no monitored container was found, because the return skips it.
     */
    private List<DiscoveryItem> getMonitoringDiscoveryItems() throws MonitoringServiceIntegrationException {
        try {
            List<DiscoveryItem> monitoredItems = new ArrayList<>();
            gr.iterateAll(VmwareDiscoveryItem.class, given -> {
                VmwareDiscoveryItem item = given;
                int countMonitoredContainerItems = gr.getInstanceCount(MonitoringContainer.class, null, "isMonitored", true, "discoveryItemId",
                        item.getId());
                if (countMonitoredContainerItems > 0) {
                    monitoredItems.add(item);
                    return;
                }
                int countMonitoredItems = gr.getInstanceCount(MonitoringObject.class, null, "discoveryItemId", item.getId());
                if (countMonitoredItems > 0) {
                    monitoredItems.add(item);
                }
            });
            return monitoredItems;
        } catch (Throwable t) {
            throw new MonitoringServiceIntegrationException(t);
        }
    }

    /**
     * Covers only containers of the ESX type whose isMonitored flag is true; the id is the numeric
     * second part of the pair parsed from each container's source vid.
     */
    @Override
    public List<Long> getMonitoredExsHostIds() throws MonitoringServiceIntegrationException {
        try {
            return gr.readAndReturn(new ExecuteAndReturnClosure() {

                @Override
                public <T> T execute() throws Exception {
                    List<MonitoringContainer> mntContainers = gr.getMultipleByAttribute(MonitoringContainer.class, null,
                            "sourceType", VmwareConstants.TYPE.VMWARE_ESX.getValue(), "isMonitored", true);
                    List<Long> ids = new ArrayList<>();
                    for (MonitoringContainer mntContainer : mntContainers) {
                        Pair<String, Long> typeId = InventoryTypeService.fromVid(mntContainer.getSourceVid());
                        ids.add(typeId.getTwo());
                    }
                    return (T) ids;
                }
            });
        } catch (Throwable t) {
            throw new MonitoringServiceIntegrationException(t);
        }
    }

    /**
     * A null or empty sourceType drops the type filter, returning monitored objects of every
     * source type; otherwise both type and isMonitored must match.
     */
    @Override
    public List<MonitoringObject> getMonitoredObjects(String sourceType) throws MonitoringServiceIntegrationException {
        try {
            return gr.readAndReturn(new ExecuteAndReturnClosure() {

                @Override
                public <T> T execute() throws Exception {
                    List<MonitoringObject> mntObjects;
                    if (sourceType == null || sourceType.isEmpty()) {
                        mntObjects = gr.getMultipleByAttribute(MonitoringObject.class, null, "isMonitored", true);
                    } else {
                        mntObjects = gr.getMultipleByAttribute(MonitoringObject.class, null, "sourceType", sourceType, "isMonitored", true);
                    }
                    return (T) mntObjects;
                }
            });
        } catch (Throwable t) {
            throw new MonitoringServiceIntegrationException(t);
        }
    }

    /**
     * Builds one configuration snapshot: every container whether monitored or not, every
     * non-template object, the VMware monitoring policy rule group and the excluded vids.
     */
    @Override
    public GetMonitoringResponse getMonitoringDto() throws MonitoringServiceIntegrationException {
        try {
            return gr.readAndReturn(new ExecuteAndReturnClosure() {

                @Override
                public <T> T execute() throws Exception {
                    GetMonitoringResponse response = new GetMonitoringResponse().setHvType(CommonConstants.HvType.VMWARE);
                    List<MonitoringContainer> mntcontainers = gr.getAll(MonitoringContainer.class);
                    List<MonitoringObject> mntObjects = gr.getAll(MonitoringObject.class);

                    List<MonitoringContainerDto> mntContainerDtos = new ArrayList<>();
                    for (MonitoringContainer mntcontainer : mntcontainers) {
                        // Container DTOs carry only id, position and source vid; the isMonitored
                        // flag is not copied.
                        MonitoringContainerDto mntContainerDto = new MonitoringContainerDto().setId(mntcontainer.getId())
                                .setPosition(mntcontainer.getPosition()).setSourceVid(mntcontainer.getSourceVid());
                        mntContainerDtos.add(mntContainerDto);
                    }
                    response.setContainers(mntContainerDtos.toArray(new MonitoringContainerDto[mntContainerDtos.size()]));

                    List<MonitoringObjectDto> mntObjectDtos = new ArrayList<>();
                    for (MonitoringObject mntObject : mntObjects) {
                        // A null template flag is treated as not a template, so such objects are
                        // kept.
                        if (mntObject.getTemplate() != null && mntObject.getTemplate()) {
                            continue;
                        }
                        // An object with no parent container gets a null parent vid instead of
                        // failing.
                        MonitoringObjectDto mntObjectDto = new MonitoringObjectDto().setId(mntObject.getId())
                                .setParentContainerSourceVid(mntObject.getParentContainer() == null ? null : mntObject.getParentContainer().getSourceVid())
                                .setPosition(mntObject.getPosition()).setSourceVid(mntObject.getSourceVid());
                        mntObjectDtos.add(mntObjectDto);
                    }
                    response.setObjects(mntObjectDtos.toArray(new MonitoringObjectDto[mntObjectDtos.size()]));

                    PolicyRuleGroup policyRuleGroup = gr.getSingleByAttribute(PolicyRuleGroup.class, null, "isMonitoring", true, "hvType",
                            CommonConstants.HvType.VMWARE);
                    // The policy rule group is attached only when it exists and has at least one
                    // rule; otherwise the response's policy group stays unset.
                    if (policyRuleGroup != null && policyRuleGroup.getPolicyRules() != null && !policyRuleGroup.getPolicyRules().isEmpty()) {
                        PolicyRuleGroupDto policyRuleGroupDto = DtoHelperService.createPolicyRuleGroupDto(policyRuleGroup);
                        response.setPolicyRuleGroup(policyRuleGroupDto);
                    }

                    List<MonitoringExcludedVid> monitoringExcludedVids = gr.getAll(MonitoringExcludedVid.class);
                    // The excluded vids are flattened to a plain string array in the order
                    // gr.getAll returns them.
                    response.setExcludedVid(monitoringExcludedVids.stream().map(MonitoringExcludedVid::getExcludedVid).toArray(String[]::new));

                    return (T) response;
                }
            });
        } catch (Throwable t) {
            throw new MonitoringServiceIntegrationException(t);
        }
    }

    /**
     * Collects vids that count for licensing: monitored ESX containers first, then VM objects that
     * are not templates. The VM query does not filter on isMonitored, and a vid present in both
     * lists appears twice.
     */
    @Override
    public List<String> getLicensedItemVids() throws MonitoringServiceIntegrationException {
        try {
            return gr.readAndReturn(new ExecuteAndReturnClosure() {

                @Override
                public <T> T execute() throws Exception {
                    List<MonitoringContainer> mntContainers = gr.getMultipleByAttribute(MonitoringContainer.class, null,
                            "sourceType", VmwareConstants.TYPE.VMWARE_ESX.getValue(), "isMonitored", true);
                    List<String> vids = new ArrayList<>();
                    for (MonitoringContainer mntContainer : mntContainers) {
                        vids.add(mntContainer.getSourceVid());
                    }

                    List<MonitoringObject> mntObjects = gr.getMultipleByAttribute(MonitoringObject.class, null,
                            "sourceType", VmwareConstants.TYPE.VM.getValue(), "isTemplate", false);
                    for (MonitoringObject mntObject : mntObjects) {
                        vids.add(mntObject.getSourceVid());
                    }
                    return (T) vids;
                }
            });
        } catch (Throwable t) {
            throw new MonitoringServiceIntegrationException(t);
        }
    }

    @Override
    public int getMonitoringItemCount() throws MonitoringServiceIntegrationException {
        try {
            // Containers are counted only when monitored, but objects are counted with no filter,
            // so the sum is, for example, 2 monitored containers plus 5 objects giving 7.
            int mntContainerCount = gr.getInstanceCount(MonitoringContainer.class, null, "isMonitored", true);
            int mntObjectCount = gr.getInstanceCount(MonitoringObject.class);
            return mntContainerCount + mntObjectCount;
        } catch (Throwable t) {
            throw new MonitoringServiceIntegrationException(t);
        }
    }

    @Override
    public boolean isExistedMonitoredItem() throws MonitoringServiceIntegrationException {
        try {
            // True as soon as one non-template object exists, whatever its monitored flag, or one
            // monitored container exists; the second query runs only if the first finds nothing.
            return gr.exists(MonitoringObject.class, "isTemplate", false) || gr.exists(MonitoringContainer.class, "isMonitored", true);
        } catch (Throwable t) {
            throw new MonitoringServiceIntegrationException(t);
        }
    }

    @Override
    public Identifiable getFakeDependentMonitoringByDi(DiscoveryItem di) throws MonitoringServiceIntegrationException {
        try {
            // Checks six kinds of record that can reference the discovery item (monitoring objects
            // and containers, report objects and containers, alert containers and objects) and
            // stops at the first match.
            boolean existedMonitoring = gr.exists(MonitoringObject.class, "discoveryItemId", di.getId())
                    || gr.exists(MonitoringContainer.class, "discoveryItemId", di.getId())
                    || gr.exists(MonitoringReportObject.class, "discoveryItemId", di.getId())
                    || gr.exists(MonitoringReportContainer.class, "discoveryItemId", di.getId())
                    || gr.exists(AlertContainer.class, "discoveryItemId", di.getId())
                    || gr.exists(AlertObject.class, "discoveryItemId", di.getId());
            MonitoringObject fakeObject = null;
            if (existedMonitoring) {
                // Placeholder marking that monitoring data still depends on this discovery item
                fakeObject = new MonitoringObject().setId(0l).setSourceVid("MONITORING-0");
            }
            // Null when nothing references the item; otherwise a new, unsaved MonitoringObject
            // with id 0.
            return fakeObject;
        } catch (Throwable t) {
            throw new MonitoringServiceIntegrationException(t);
        }
    }

    @Override
    public List<String> getMonitoredContainerVids() throws MonitoringServiceIntegrationException {
        try {
            List<MonitoringContainer> monitoringContainers = gr.getMultipleByAttribute(MonitoringContainer.class, null, "isMonitored", true);
            return monitoringContainers.stream().map(MonitoringContainer::getSourceVid).collect(Collectors.toList());
        } catch (Throwable t) {
            throw new MonitoringServiceIntegrationException(t);
        }
    }

    /**
     * These vids come from the collected-data DAO, not from a query on MonitoringObject.
     */
    @Override
    public List<String> getMonitoredObjectVids() throws MonitoringServiceIntegrationException {
        try {
            return monitoringCollectedDataDao.getMonitoringObjectVids();
        } catch (Throwable t) {
            throw new MonitoringServiceIntegrationException(t);
        }
    }

    @Override
    public boolean isMonitoringItem(String vid) throws MonitoringServiceIntegrationException {
        try {
            // Matches on source vid alone; neither the monitored flag nor the template flag is
            // checked.
            return gr.exists(MonitoringObject.class, "sourceVid", vid) || gr.exists(MonitoringContainer.class, "sourceVid", vid);
        } catch (Throwable t) {
            throw new MonitoringServiceIntegrationException(t);
        }
    }

    @Override
    public DateTime getFirstDateTimeCollectedData(FirstTimeDataRequest request) throws MonitoringServiceIntegrationException {
        try {
            // Passes the counter type as the enum itself, unlike collectValidDates, which passes
            // its ordinal.
            return monitoringCollectedDataDao.getFirstDateTimeCollectedData(request.getVid(), request.getCounterType());
        } catch (Throwable t) {
            throw new MonitoringServiceIntegrationException(t);
        }
    }

    /**
     * Adjusts the monitored flag of VM monitoring objects against totalExceedItem, running the
     * closure as system for the given tenant. The branch taken depends on whether the DAO's
     * getMonitoringObjectVids(false) returns any vids.
     */
    @Override
    public void processExceedMonitoringItem(String tenantUuid, final Integer totalExceedItem) throws MonitoringServiceIntegrationException {
        try {
            new RunAsClosure() {
                @Override
                public <T> T execute() throws Exception {
                    // This list decides the branch: when it is empty the code may switch objects
                    // off, and when it is not it may switch some on.
                    List<String> monitoringObjectVids = monitoringCollectedDataDao.getMonitoringObjectVids(false);
                    if (monitoringObjectVids.isEmpty()) {
                        // With an empty list and no limit there is nothing to adjust, so the
                        // closure ends early.
                        if (totalExceedItem == null) {
                            return null;
                        }
                        monitoringObjectVids = monitoringCollectedDataDao.getMonitoringObjectVids(true);
                        List<Long> ids = new ArrayList<>();
                        for (String vid : monitoringObjectVids) {
                            Pair<String, Long> typeId = InventoryTypeService.fromVid(vid);
                            // Only VM-type vids contribute ids; datastores and other types are
                            // skipped.
                            if (VmwareConstants.TYPE.VM.getValue().equals(typeId.getOne())) {
                                ids.add(typeId.getTwo());
                            }
                        }
                        // VMs are requested in descending name order with a maximum of
                        // totalExceedItem. For example, with a limit of 2 and VMs named a, b and
                        // c, the query asks for at most two, starting from c.
                        List<VirtualMachine> virtualMachines = gr.getMultipleByAttribute(VirtualMachine.class,
                                Restriction.desc("name").max(totalExceedItem), "id", ids);
                        for (VirtualMachine virtualMachine : virtualMachines) {
                            String vid = InventoryTypeService.toVid(virtualMachine);
                            MonitoringObject mObject = gr.getSingleByAttribute(MonitoringObject.class, null, "sourceVid", vid);
                            // A VM with no monitoring object for its vid is skipped. Each match
                            // has its flag cleared and is saved one at a time.
                            if (mObject != null) {
                                mObject.setMonitored(false);
                                gr.save(mObject);
                            }
                        }
                    } else {
                        List<Long> ids = new ArrayList<>();
                        for (String vid : monitoringObjectVids) {
                            Pair<String, Long> typeId = InventoryTypeService.fromVid(vid);
                            if (VmwareConstants.TYPE.VM.getValue().equals(typeId.getOne())) {
                                ids.add(typeId.getTwo());
                            }
                        }
                        // Here VMs are ordered by ascending name, so the ones switched on are the
                        // first by name.
                        List<VirtualMachine> virtualMachines = gr.getMultipleByAttribute(VirtualMachine.class, Restriction.asc("name"), "id", ids);
                        // Nothing changes when a limit is given and the VM count does not exceed
                        // it. A null limit passes this test and switches on every listed VM.
                        if (totalExceedItem == null || (virtualMachines.size() > totalExceedItem.intValue())) {
                            int totalVm;
                            // With 10 VMs and a limit of 3, totalVm is 10 - 3 = 7 and the first 7
                            // names are kept. A limit of 0 skips the trim, so all VMs are switched
                            // on.
                            if (totalExceedItem != null && totalExceedItem.intValue() > 0) {
                                totalVm = virtualMachines.size() - totalExceedItem.intValue();
                                virtualMachines = virtualMachines.subList(0, totalVm);
                            }
                            for (VirtualMachine virtualMachine : virtualMachines) {
                                String vid = InventoryTypeService.toVid(virtualMachine);
                                MonitoringObject mObject = gr.getSingleByAttribute(MonitoringObject.class, null, "sourceVid", vid);
                                if (mObject != null) {
                                    mObject.setMonitored(true);
                                    gr.save(mObject);
                                }
                            }
                        }
                    }
                    return null;
                }
            }.runAsSystemNoException(tenantUuid);
        } catch (Throwable t) {
            throw new MonitoringServiceIntegrationException(t);
        }

    }

    /**
     * Each delete is repeated until it reports zero rows removed, so all rows are gone even if the
     * DAO deletes in batches. Objects are removed before containers, which they can reference as
     * their parent container.
     */
    @Override
    public void deleteAllMonitoredItems() throws MonitoringServiceIntegrationException {
        try {
            int deletedExcludedVids;
            do {
                deletedExcludedVids = vmwareMonitoringDao.deleteAllMonitoringExcludedVids();
            } while (deletedExcludedVids > 0);

            int deletedObjects;
            do {
                deletedObjects = vmwareMonitoringDao.deleteAllMonitoringObjects();
            } while (deletedObjects > 0);

            int deletedContainers;
            do {
                deletedContainers = vmwareMonitoringDao.deleteAllMonitoringContainers();
            } while (deletedContainers > 0);

            // The event is sent only after all three loops have finished; a failure in any delete
            // skips it and is rethrown wrapped.
            alerter.eventInfo(EventConstants.SOURCE.MONITORING, new MonitoringModifiedEvent());

        } catch (Throwable t) {
            throw new MonitoringServiceIntegrationException(t);
        }
    }

    /**
     * vCenter, datacenter, cluster and host counts come from the monitoring inventory tree;
     * datastore and VM counts come from monitoring objects.
     */
    @Override
    public MonitoringSummaryDto getMonitoringSummary() throws MonitoringServiceIntegrationException {
        try {
            CollectInventoryRequest request = new CollectInventoryRequest().setViewType(ApiConstants.INVENTORY_VIEW_TYPE.MONITORING_INVENTORY_TREE_VIEW);
            List<InventoryNode> inventoryNodes = inventoryNodeService.collect(request);
            VmwareMonitoringSummaryDto dto = countItemsMonitoringSummary(inventoryNodes);

            // Counts every datastore-type object, with no monitored or template filter.
            int countDatastore = gr.getInstanceCount(MonitoringObject.class, null, "sourceType", VmwareConstants.TYPE.VMWARE_DATASTORE.getValue());
            List<MonitoringObject> monitoringVms = gr.getMultipleByAttribute(MonitoringObject.class, null, "sourceType",
                    VmwareConstants.TYPE.VM.getValue(), "isTemplate", false);
            List<Long> vmIds = monitoringVms.stream().map(MonitoringObject::getSourceId).collect(Collectors.toList());
            // The VM count comes from the DAO, given the source ids of the non-template VM
            // objects, and not from the size of that list.
            dto.setCountVms(vmwareMonitoringDao.getExistedMonitoringVmCount(vmIds)).setCountDatastore(countDatastore);
            return dto;
        } catch (Throwable t) {
            throw new MonitoringServiceIntegrationException(t);
        }
    }

    @Override
    public MonitoringDonutChartResponse getInfraDonutChartData(Integer itemType) throws MonitoringServiceIntegrationException {
        try {
            // itemType is used as an index into REPORT_TYPE. An out-of-range index or a null
            // Integer throws, and the catch below wraps that exception.
            MonitoringMetricSummary.REPORT_TYPE type = MonitoringMetricSummary.REPORT_TYPE.values()[itemType];
            MonitoringDonutChartResponse response = new MonitoringDonutChartResponse();
            switch (type) {
                case HOST_USAGE:
                case VM_USAGE:
                case DATASTORE_USAGE: {
                    List<MonitoringMetricSummary> summaries = gr.getMultipleByAttribute(MonitoringMetricSummary.class, null, "type", type);
                    // The three totals start at zero, so no stored summaries yields 0, 0 and 0.
                    response.setValue(0L).setValue1(0l).setValue2(0l);
                    if (!summaries.isEmpty()) {
                        for (MonitoringMetricSummary summary : summaries) {
                            // Each field is summed separately across summaries; for example,
                            // values 3 and 5 give 8.
                            response.setValue(response.getValue() + summary.getValue())
                                    .setValue1(response.getValue1() + summary.getValue1())
                                    .setValue2(response.getValue2() + summary.getValue2());
                        }
                    }
                    break;
                }
                default:
                    // Any report type outside the three usage types is rejected, and the catch
                    // below wraps the exception.
                    throw new FeatureNotSupportedException("Get infrastructure donut chart data unsupported type: " + type);
            }
            return response;

        } catch (Throwable t) {
            throw new MonitoringServiceIntegrationException(t);
        }
    }

    @Override
    public HorizontalBarChartResponse getInfraHorizontalBarChartData(Integer itemType) throws MonitoringServiceIntegrationException {
        try {
            // Same ordinal lookup and input rules as the donut chart; only the capacity-style
            // report types are accepted.
            MonitoringMetricSummary.REPORT_TYPE type = MonitoringMetricSummary.REPORT_TYPE.values()[itemType];
            HorizontalBarChartResponse response = new HorizontalBarChartResponse();
            switch (type) {
                case PHYSICAL_CPU:
                case PHYSICAL_MEMORY:
                case DATASTORE_CAPACITY:
                    List<MonitoringMetricSummary> summaries = gr.getMultipleByAttribute(MonitoringMetricSummary.class, null, "type", type);
                    // Only two totals are used here, both starting at zero and summed per summary
                    // as in the donut chart.
                    response.setValue(0L).setValue1(0l);
                    if (!summaries.isEmpty()) {
                        for (MonitoringMetricSummary summary : summaries) {
                            response.setValue(response.getValue() + summary.getValue())
                                    .setValue1(response.getValue1() + summary.getValue1());
                        }
                    }
                    break;
                default:
                    throw new FeatureNotSupportedException("Get infrastructure donut chart data unsupported type: " + type);
            }
            return response;
        } catch (Throwable t) {
            throw new MonitoringServiceIntegrationException(t);
        }
    }

    /**
     * Walks the inventory tree recursively, counting each node's own type and then adding the
     * totals returned for its children. A vCenter holding one datacenter, one cluster and two
     * hosts gives 1, 1, 1 and 2.
     */
    private VmwareMonitoringSummaryDto countItemsMonitoringSummary(List<InventoryNode> inventoryNodes) {
        VmwareMonitoringSummaryDto dto = new VmwareMonitoringSummaryDto()
                .setCountVCenter(0)
                .setCountDatacenter(0)
                .setCountCluster(0)
                .setCountHost(0);
        // Nodes of other types add nothing themselves, but their children are still walked.
        for (InventoryNode node : inventoryNodes) {
            if (node.getType().equals(VmwareConstants.TYPE.VMWARE_VC.getValue())) {
                dto.setCountVCenter(dto.getCountVCenter() + 1);

            } else if (node.getType().equals(VmwareConstants.TYPE.VMWARE_DATACENTER.getValue())) {
                dto.setCountDatacenter(dto.getCountDatacenter() + 1);

            } else if (node.getType().equals(VmwareConstants.TYPE.VMWARE_CLUSTER.getValue())) {
                dto.setCountCluster(dto.getCountCluster() + 1);

            } else if (node.getType().equals(VmwareConstants.TYPE.VMWARE_ESX.getValue())) {
                dto.setCountHost(dto.getCountHost() + 1);
            }

            // Leaves with null or empty child lists stop the recursion.
            if (node.getChildren() != null && !node.getChildren().isEmpty()) {
                VmwareMonitoringSummaryDto childDto = countItemsMonitoringSummary(node.getChildren());
                dto.setCountVCenter(dto.getCountVCenter() + childDto.getCountVCenter());
                dto.setCountDatacenter(dto.getCountDatacenter() + childDto.getCountDatacenter());
                dto.setCountCluster(dto.getCountCluster() + childDto.getCountCluster());
                dto.setCountHost(dto.getCountHost() + childDto.getCountHost());
            }
        }
        return dto;
    }
}
