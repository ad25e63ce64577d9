/*
 * Runs alert templates, one at a time: it loads the enabled templates of every alert type and, for
 * each one, collects the items it watches and groups them by discovery item. For each group it
 * opens one vSphere session and gathers metric values for every item. Host values come from the
 * host collection operation, and VM and datastore values come from the private collect method. The
 * type's rules service checks each item's values against the template's active rules. Each item
 * the rules fire for gets an alert history row, unless an undismissed row for that template and
 * item already exists.
 */
package com.company.product.hypervisors.vmware.monitoring.alert.core.operation;

import com.company.product.hypervisors.vmware.discovery.core.model.Cluster;
import com.company.product.hypervisors.vmware.discovery.core.model.Datastore;
import com.company.product.hypervisors.vmware.discovery.core.model.EsxHost;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.monitoring.alert.core.call.VmwareAlertRulesOperationRequest;
import com.company.product.hypervisors.vmware.monitoring.alert.core.call.VmwareAlertTemplateDataCollectionRequest;
import com.company.product.hypervisors.vmware.monitoring.alert.core.model.AlertContainer;
import com.company.product.hypervisors.vmware.monitoring.alert.core.model.AlertExcludedVid;
import com.company.product.hypervisors.vmware.monitoring.alert.core.model.AlertHistory;
import com.company.product.hypervisors.vmware.monitoring.alert.core.model.AlertObject;
import com.company.product.hypervisors.vmware.monitoring.alert.core.model.AlertRule;
import com.company.product.hypervisors.vmware.monitoring.alert.core.model.AlertTemplate;
import com.company.product.hypervisors.vmware.monitoring.alert.core.operation.collect.VmwareAlertTemplateHostDataCollectionOperation;
import com.company.product.hypervisors.vmware.monitoring.metric.core.VmwareMntConstants;
import com.company.product.hypervisors.vmware.monitoring.util.common.VmwareMonitoringUtils;
import com.company.product.hypervisors.vmware.util.VmwareUtils;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.monitoring.alert.core.operation.AbstractAlertRulesOperationService;
import com.company.product.services.monitoring.alert.core.operation.collect.dto.AlertTemplateCollectedDataDto;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.DatetimeUtils;
import com.vmware.vim25.DatastoreSummary;
import com.vmware.vim25.PerfEntityMetricBase;
import com.vmware.vim25.PerfEntityMetricCSV;
import com.vmware.vim25.PerfMetricSeriesCSV;
import com.vmware.vim25.mo.ManagedObject;
import com.vmware.vim25.mo.PerformanceManager;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.util.PropertyCollectorUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * One alert run: for each enabled host, VM and datastore alert template, collects the watched items'
 * metrics, applies the template's active rules and records an alert history row for each item the
 * rules fire for (one row until it is dismissed). Host metrics are read by the host collection;
 * VM metrics from the counters and properties the monitoring pass reads of VMs, datastore metrics
 * from the datastore summary.
 */
@Service
public class VmwareAlertTemplateOperationService {

    @Autowired
    private GenericResolver gr;

    @Autowired
    private VmwareAlertTemplateHostDataCollectionOperation hostDataCollectionOperation;

    @Autowired
    private VmwareHostAlertRulesOperationService hostAlertRulesOperationService;

    @Autowired
    private VmwareVmAlertRulesOperationService vmAlertRulesOperationService;

    @Autowired
    private VmwareDatastoreAlertRulesOperationService datastoreAlertRulesOperationService;

    @Autowired
    @Qualifier("AlerterMonitoring")
    private Alerter alerter;

    public void processAlertTemplates() throws Exception {
        List<AlertTemplate> templates = new ArrayList<>();
        gr.read(() -> {
            for (AlertTemplate.ALERT_TYPE type : AlertTemplate.ALERT_TYPE.values()) {
                templates.addAll(gr.getMultipleByAttribute(AlertTemplate.class, null, "enabled", true, "type", type));
            }
            // Touching each template's rules inside the read session loads them, so
            // processTemplate can iterate them after the session has ended.
            templates.forEach(t -> t.getRules().size());
        });
        // A failing template is reported to the monitoring alerter, and the loop moves on, so one
        // bad template does not stop the others.
        for (AlertTemplate template : templates) {
            try {
                processTemplate(template);
            } catch (Throwable t) {
                alerter.error(t);
            }
        }
    }

    private void processTemplate(AlertTemplate template) throws Exception {
        // Both switches have no default, so a new ALERT_TYPE constant will not compile until it
        // has a branch in each.
        Class<? extends Identifiable> kind = switch (template.getType()) {
            case HOST -> EsxHost.class;
            case VM -> VirtualMachine.class;
            case DATASTORE -> Datastore.class;
        };
        AbstractAlertRulesOperationService rulesService = switch (template.getType()) {
            case HOST -> hostAlertRulesOperationService;
            case VM -> vmAlertRulesOperationService;
            case DATASTORE -> datastoreAlertRulesOperationService;
        };
        List<AlertRule> rules = new ArrayList<>();
        Set<VmwareMntConstants.METRIC> counters = new LinkedHashSet<>();
        for (AlertRule rule : template.getRules()) {
            // A rule whose active flag is null counts as active. The LinkedHashSet keeps one entry
            // per metric, in rule order, even when several rules test the same counter.
            if (!Boolean.FALSE.equals(rule.getActive())) {
                rules.add(rule);
                counters.add(rule.getCounterType());
            }
        }
        // watched items of the template's type by vCenter: its containers and objects (a VM template's hosts and
        // clusters give their VMs), less the excluded
        Map<Long, List<Identifiable>> itemsByDi = new HashMap<>();
        gr.read(() -> {
            Set<String> vids = new LinkedHashSet<>();
            gr.getMultipleByAttribute(AlertContainer.class, null, "alertId", template.getId()).forEach(c -> vids.add(c.getSourceVid()));
            gr.getMultipleByAttribute(AlertObject.class, null, "alertId", template.getId()).forEach(o -> vids.add(o.getSourceVid()));
            Set<String> excluded = new HashSet<>();
            gr.getMultipleByAttribute(AlertExcludedVid.class, null, "alertId", template.getId()).forEach(e -> excluded.add(e.getExcludedVid()));
            // A VID that is both a container and an object is kept once, and excluded VIDs are
            // dropped before anything is resolved.
            vids.removeAll(excluded);
            for (String vid : vids) {
                Long id = InventoryTypeService.getIdFromVid(vid);
                Identifiable item = id == null ? null : gr.get(kind, id);
                List<Identifiable> items = new ArrayList<>();
                // Comparing the VID rebuilt from the loaded object rejects an object of the
                // template's kind that only shares the numeric id of a VID of another type. Such a
                // VID then falls to the container branch.
                if (item != null && vid.equals(InventoryTypeService.toVid(item))) {
                    items.add(item);
                } else if (kind == VirtualMachine.class && id != null) {
                    // a VM template watching a host or cluster watches its VMs
                    Identifiable container = InventoryUtils.get(gr, vid);
                    if (container instanceof EsxHost || container instanceof Cluster) {
                        items.addAll(gr.getMultipleByAttribute(VirtualMachine.class, null, container instanceof EsxHost
                                ? VirtualMachine.COLUMN_HOST : VirtualMachine.COLUMN_CLUSTER, container));
                    }
                }
                for (Identifiable watched : items) {
                    // The exclusion check runs again because VMs found through a host or cluster
                    // were never in the VID set. A VM inside a watched host can therefore still be
                    // excluded.
                    if (!excluded.contains(InventoryTypeService.toVid(watched))) {
                        // Every watched item must be DiscoveryItemAware. Grouping by discovery
                        // item id lets one session serve all items from the same source.
                        itemsByDi.computeIfAbsent(((DiscoveryItemAware<VmwareDiscoveryItem>) watched).getDiscoveryItem().getId(),
                                k -> new ArrayList<>()).add(watched);
                    }
                }
            }
        });
        // With no active rule, nothing is collected and no history is written.
        if (rules.isEmpty()) {
            return;
        }
        // One timestamp per template serves as the sample start, the collected date and the
        // triggered time.
        DateTime now = DatetimeUtils.getCurrentDatetime();
        for (List<Identifiable> items : itemsByDi.values()) {
            Map<String, String> morIdVid = new HashMap<>();
            Map<String, String> vidName = new HashMap<>();
            for (Identifiable item : items) {
                // Keying by MOR id removes duplicates, such as a VM reached through both its host
                // and its cluster, so each item is collected and checked once. Any item that is
                // not a host or VM is cast to Datastore.
                morIdVid.put(item instanceof EsxHost host ? host.getMorId() : item instanceof VirtualMachine vm ? vm.getMorId()
                        : ((Datastore) item).getMorId(), InventoryTypeService.toVid(item));
                vidName.put(InventoryTypeService.toVid(item), item.getName());
            }
            List<AlertTemplateCollectedDataDto> collected;
            // All items in the group share a discovery item, so the first one's session serves
            // them all. The try block closes the session before the rules run.
            try (ServiceInstance si = VmwareUtils.createServiceInstance(gr, (DiscoveryItemAware<VmwareDiscoveryItem>) items.get(0))) {
                collected = template.getType() == AlertTemplate.ALERT_TYPE.HOST
                        ? hostDataCollectionOperation.collect(new VmwareAlertTemplateDataCollectionRequest()
                        .setAlertTemplateId(template.getId()).setSi(si)
                        .setMorIdList(new ArrayList<>(morIdVid.keySet())).setMapMorIdVid(morIdVid)
                        .setCounterTypes(new ArrayList<>(counters)).setStartDate(now))
                        : collect(template, si, morIdVid, counters, now);
            }
            for (AlertTemplateCollectedDataDto data : collected) {
                // Each item's whole value map is checked against all active rules. Only an
                // explicit TRUE records an alert, so a null result does not.
                Boolean passed = rulesService.process(new VmwareAlertRulesOperationRequest().setRules(rules)
                        .setDataMapping(data.getDataMapping())).getIsPassed();
                // Collected data without a source VID cannot be tied to an item and is skipped.
                if (Boolean.TRUE.equals(passed) && data.getSourceVid() != null) {
                    gr.write(() -> {
                        // The existence check and the save share one write session. While an
                        // undismissed row stands, later runs add nothing, and after dismissal the
                        // next firing adds a new row.
                        if (!gr.exists(AlertHistory.class, AlertHistory.FIELD_ALERT_ID, template.getId(), AlertHistory.FIELD_SOURCE_VID,
                                data.getSourceVid(), AlertHistory.FIELD_DISMISSED, false)) {
                            gr.save(new AlertHistory().setAlertId(template.getId()).setName(template.getName())
                                    .setDescription(template.getDescription()).setSourceVid(data.getSourceVid())
                                    .setSourceName(vidName.get(data.getSourceVid()))
                                    .setSeverity(AlertHistory.SEVERITY_TYPE.valueOf(template.getSeverity().name()))
                                    .setDismissed(false).setTriggered(now)
                                    .setEmailAddress(Boolean.TRUE.equals(template.isSentMail()) ? template.getEmailAddress() : null)
                                    .setHasSentMail(false));
                        }
                    });
                }
            }
        }
    }

    /**
     * The latest values of a VM's or datastore's metrics, keyed by the metric's enum name: a VM's
     * performance counters (aggregate series, else the instances' values comma-separated) and
     * properties; a datastore's from its summary (capacity, free space, accessibility, uncommitted).
     */
    private List<AlertTemplateCollectedDataDto> collect(AlertTemplate template, ServiceInstance si, Map<String, String> morIdVid,
            Set<VmwareMntConstants.METRIC> counters, DateTime now) throws Exception {
        // This list fixes the order that property table i is paired with, later in this method.
        List<String> morIds = new ArrayList<>(morIdVid.keySet());
        Map<String, Map<String, String>> data = new HashMap<>();
        // Every item gets a map up front, so even an item with no values yields a result and a map
        // lookup by MOR id never returns null.
        morIds.forEach(morId -> data.put(morId, new HashMap<>()));
        if (template.getType() == AlertTemplate.ALERT_TYPE.DATASTORE) {
            for (String morId : morIds) {
                DatastoreSummary summary = VmwareUtils.createDs(morId, si).getSummary();
                data.get(morId).put(VmwareMntConstants.METRIC.DS_CAPACITY.name(), String.valueOf(summary.getCapacity()));
                data.get(morId).put(VmwareMntConstants.METRIC.DS_FREE_SPACE.name(), String.valueOf(summary.getFreeSpace()));
                data.get(morId).put(VmwareMntConstants.METRIC.DS_STATE.name(), String.valueOf(summary.isAccessible()));
                // When the summary has no uncommitted value, DS_PROVISIONED_RATE stays absent from
                // the map.
                if (summary.getUncommitted() != null) {
                    data.get(morId).put(VmwareMntConstants.METRIC.DS_PROVISIONED_RATE.name(), String.valueOf(summary.getUncommitted()));
                }
            }
        } else {
            // Metrics are split by how they are read. A metric of neither type is not collected
            // here.
            List<VmwareMntConstants.METRIC> perf = counters.stream()
                    .filter(c -> c.getMetricType() == VmwareMntConstants.METRIC_TYPE.PERFORMANCE_MANAGER).toList();
            List<VmwareMntConstants.METRIC> properties = counters.stream()
                    .filter(c -> c.getMetricType() == VmwareMntConstants.METRIC_TYPE.PROPERTY_COLLECTOR).toList();
            if (!perf.isEmpty()) {
                PerformanceManager perfMgr = si.getPerformanceManager();
                // Maps counter names to the ids that the performance manager reports, so series
                // can be matched back to metrics.
                Map<String, Integer> ids = VmwareMonitoringUtils.buildCountersIdMap(perfMgr);
                for (PerfEntityMetricBase base : perfMgr.queryPerf(VmwareMonitoringUtils.buildPerfQuerySpecs(
                        VmwareMonitoringUtils.getPerfMetricIds(ids, perf), 20, morIds, "VirtualMachine"))) {
                    // The series values are comma-separated samples, and the loop below keeps only
                    // the last one.
                    PerfMetricSeriesCSV[] series = ((PerfEntityMetricCSV) base).getValue();
                    // These are the counters that have an aggregate series, meaning one with an
                    // empty instance name.
                    List<Integer> aggregate = Arrays.stream(series).filter(csv -> csv.getId().getInstance().isEmpty())
                            .map(csv -> (Integer) csv.getId().getCounterId()).toList();
                    for (PerfMetricSeriesCSV csv : series) {
                        for (VmwareMntConstants.METRIC metric : perf) {
                            // For a counter with an aggregate series, only that series is used;
                            // otherwise every instance's series is. For example, instances "0" and
                            // "1" with last samples 5 and 7 give "5,7", but if an aggregate series
                            // ends in 12 the value is just "12". Null or empty series are skipped.
                            if ((!aggregate.contains((Integer) csv.getId().getCounterId()) || csv.getId().getInstance().isEmpty())
                                    && csv.getValue() != null && !csv.getValue().isEmpty()
                                    && Objects.equals(ids.get(metric.getMetricName()), csv.getId().getCounterId())) {
                                // The entity value is the VM's MOR id, which is one of the queried
                                // keys, so the map exists. merge appends later instance values
                                // after a comma.
                                data.get(base.getEntity().getValue()).merge(metric.name(),
                                        csv.getValue().substring(csv.getValue().lastIndexOf(',') + 1), (a, b) -> a + "," + b);
                            }
                        }
                    }
                }
            }
            if (!properties.isEmpty()) {
                // Table i is paired with morIds.get(i), so the results must come back in the order
                // of the managed objects passed.
                Hashtable[] tables = PropertyCollectorUtil.retrieveProperties(morIds.stream().map(morId -> VmwareUtils.createVm(morId, si))
                        .toArray(ManagedObject[]::new), "VirtualMachine", properties.stream().map(VmwareMntConstants.METRIC::getMetricName)
                        .toArray(String[]::new));
                for (int i = 0; i < morIds.size(); i++) {
                    for (VmwareMntConstants.METRIC metric : properties) {
                        // Properties the collector did not return are left out rather than stored
                        // as empty.
                        if (tables[i].get(metric.getMetricName()) != null) {
                            data.get(morIds.get(i)).put(metric.name(), tables[i].get(metric.getMetricName()).toString());
                        }
                    }
                }
            }
        }
        // One entry per MOR id, carrying the item's VID for the rules check and the history row.
        List<AlertTemplateCollectedDataDto> result = new ArrayList<>();
        for (String morId : morIds) {
            result.add(new AlertTemplateCollectedDataDto().setSourceVid(morIdVid.get(morId)).setAlertId(template.getId())
                    .setCollectedDate(now).setDataMapping(data.get(morId)));
        }
        return result;
    }
}
