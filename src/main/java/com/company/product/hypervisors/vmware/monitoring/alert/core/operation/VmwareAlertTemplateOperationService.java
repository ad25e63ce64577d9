package com.company.product.hypervisors.vmware.monitoring.alert.core.operation;

import com.company.product.hypervisors.vmware.discovery.core.model.EsxHost;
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
import com.company.product.hypervisors.vmware.util.VmwareUtils;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.monitoring.alert.core.operation.collect.dto.AlertTemplateCollectedDataDto;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.DatetimeUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * One alert run: for each enabled host alert template, collects the watched hosts' metrics, applies
 * the template's active rules and records an alert history row for each host the rules fire for
 * (one row until it is dismissed). VM and datastore templates have no collection step yet.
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
    @Qualifier("AlerterMonitoring")
    private Alerter alerter;

    public void processAlertTemplates() throws Exception {
        List<AlertTemplate> templates = new ArrayList<>();
        gr.read(() -> {
            templates.addAll(gr.getMultipleByAttribute(AlertTemplate.class, null, "enabled", true, "type", AlertTemplate.ALERT_TYPE.HOST));
            templates.forEach(t -> t.getRules().size());
        });
        for (AlertTemplate template : templates) {
            try {
                processHostTemplate(template);
            } catch (Throwable t) {
                alerter.error(t);
            }
        }
    }

    private void processHostTemplate(AlertTemplate template) throws Exception {
        List<AlertRule> rules = new ArrayList<>();
        Set<VmwareMntConstants.METRIC> counters = new LinkedHashSet<>();
        for (AlertRule rule : template.getRules()) {
            if (!Boolean.FALSE.equals(rule.getActive())) {
                rules.add(rule);
                counters.add(rule.getCounterType());
            }
        }
        // watched hosts by vCenter: hosts of the template's containers and objects, less the excluded
        Map<Long, List<EsxHost>> hostsByDi = new HashMap<>();
        gr.read(() -> {
            Set<String> vids = new LinkedHashSet<>();
            gr.getMultipleByAttribute(AlertContainer.class, null, "alertId", template.getId()).forEach(c -> vids.add(c.getSourceVid()));
            gr.getMultipleByAttribute(AlertObject.class, null, "alertId", template.getId()).forEach(o -> vids.add(o.getSourceVid()));
            gr.getMultipleByAttribute(AlertExcludedVid.class, null, "alertId", template.getId()).forEach(e -> vids.remove(e.getExcludedVid()));
            for (String vid : vids) {
                Long id = InventoryTypeService.getIdFromVid(vid);
                EsxHost host = id == null ? null : gr.get(EsxHost.class, id);
                if (host != null && vid.equals(InventoryTypeService.toVid(host))) {
                    hostsByDi.computeIfAbsent(host.getDiscoveryItem().getId(), k -> new ArrayList<>()).add(host);
                }
            }
        });
        if (rules.isEmpty()) {
            return;
        }
        DateTime now = DatetimeUtils.getCurrentDatetime();
        for (List<EsxHost> hosts : hostsByDi.values()) {
            Map<String, String> morIdVid = new HashMap<>();
            Map<String, String> vidName = new HashMap<>();
            for (EsxHost host : hosts) {
                morIdVid.put(host.getMorId(), InventoryTypeService.toVid(host));
                vidName.put(InventoryTypeService.toVid(host), host.getName());
            }
            List<AlertTemplateCollectedDataDto> collected = hostDataCollectionOperation.collect(new VmwareAlertTemplateDataCollectionRequest()
                    .setAlertTemplateId(template.getId()).setSi(VmwareUtils.createServiceInstance(gr, hosts.get(0), null))
                    .setMorIdList(new ArrayList<>(morIdVid.keySet())).setMapMorIdVid(morIdVid)
                    .setCounterTypes(new ArrayList<>(counters)).setStartDate(now));
            for (AlertTemplateCollectedDataDto data : collected) {
                Boolean passed = hostAlertRulesOperationService.process(new VmwareAlertRulesOperationRequest().setRules(rules)
                        .setDataMapping(data.getDataMapping())).getIsPassed();
                if (Boolean.TRUE.equals(passed) && data.getSourceVid() != null) {
                    gr.write(() -> {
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
}
