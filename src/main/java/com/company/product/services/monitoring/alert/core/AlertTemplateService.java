/*
 * Serves the alert template API for VMware only: each public method first rejects any other
 * hypervisor type and then does its work inside GenericResolver read or write closures. Failures
 * are wrapped into AlertTemplateServiceException. Template and fired-alert lists are loaded whole,
 * then sorted and paged in memory. A save replaces a template's rules, containers, objects and
 * excluded vids wholesale. A delete removes those dependent rows together with the template's
 * fired alerts, and AlertTemplateEventHandlingService later purges old dismissed alerts.
 */
package com.company.product.services.monitoring.alert.core;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.monitoring.alert.dto.AlertContainerDto;
import com.company.product.api.services.monitoring.alert.dto.AlertHistoryDto;
import com.company.product.api.services.monitoring.alert.dto.AlertObjectDto;
import com.company.product.api.services.monitoring.alert.dto.AlertRuleDto;
import com.company.product.api.services.monitoring.alert.dto.AlertTemplateDto;
import com.company.product.api.services.monitoring.alert.dto.AlertTemplateSummaryDto;
import com.company.product.constants.CommonConstants;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.vmware.constants.VmwareConstants;
import com.company.product.hypervisors.vmware.monitoring.alert.core.model.AlertContainer;
import com.company.product.hypervisors.vmware.monitoring.alert.core.model.AlertExcludedVid;
import com.company.product.hypervisors.vmware.monitoring.alert.core.model.AlertHistory;
import com.company.product.hypervisors.vmware.monitoring.alert.core.model.AlertObject;
import com.company.product.hypervisors.vmware.monitoring.alert.core.model.AlertRule;
import com.company.product.hypervisors.vmware.monitoring.alert.core.model.AlertTemplate;
import com.company.product.hypervisors.vmware.monitoring.metric.core.VmwareMntConstants;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.monitoring.alert.core.call.AlertHistoriesRequest;
import com.company.product.services.monitoring.alert.core.call.AlertHistoriesResponse;
import com.company.product.services.monitoring.alert.core.call.AlertTemplateStateRequest;
import com.company.product.services.monitoring.alert.core.call.AlertTemplatesRequest;
import com.company.product.services.monitoring.alert.core.call.AlertTemplatesResponse;
import com.company.product.services.monitoring.alert.core.call.SaveAlertTemplateRequest;
import com.company.product.services.monitoring.alert.core.exception.AlertTemplateServiceException;
import com.company.product.services.monitoring.alert.core.filter.AlertTemplateFilter;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.ui.api.filter.DataFilter;
import com.company.product.utils.DatetimeUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * The monitoring alert templates (VMware is the hypervisor type with alerts): listing, reading,
 * saving with their rules and watched items, enabling and deleting. A template is addressed by
 * its vid, the decimal text of its id.
 */
@Service
public class AlertTemplateService {

    @Autowired
    private GenericResolver gr;

    @Autowired
    private TaskExecutorService taskExecutorService;

    @Autowired
    @Qualifier("AlerterMonitoring")
    private Alerter alerter;

    /**
     * Loads every template without details, so building the list runs no per-template queries for
     * containers, objects or exclusions.
     */
    public AlertTemplatesResponse listAlertTemplates(AlertTemplatesRequest request) throws AlertTemplateServiceException {
        assertSupported(request.getHvType());
        try {
            List<AlertTemplateDto> all = gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                @SuppressWarnings("unchecked")
                public <T> T execute() {
                    List<AlertTemplateDto> result = new ArrayList<>();
                    for (AlertTemplate template : gr.getAll(AlertTemplate.class)) {
                        result.add(toDto(template, false));
                    }
                    return (T) result;
                }
            });
            DataFilter filter = request.getFilter();
            // Falls back to sorting by updated when there is no filter or the filter names a
            // column AlertTemplateFilter does not accept.
            String sort = filter != null && AlertTemplateFilter.isSortable(filter.getSort()) ? filter.getSort() : "updated";
            Comparator<AlertTemplateDto> order = comparator(sort);
            // Without a filter the order stays ascending. A filter with sortAsc false reverses the
            // chosen comparator, nulls included.
            if (filter != null && !filter.getSortAsc()) {
                order = order.reversed();
            }
            all.sort(order);
            int start = filter == null ? 0 : Math.max(0, filter.getStart());
            // An unlimited count becomes Integer.MAX_VALUE, so the page ends at the list's end.
            int count = filter == null || filter.isUseUnlimitedCount() ? Integer.MAX_VALUE : filter.getCount();
            // Both bounds are clamped to the list size, and the sum is done in long so start plus
            // Integer.MAX_VALUE cannot overflow. Example: with 25 templates, start 20 and count 10
            // give subList(20, 25); start 30 gives an empty page.
            List<AlertTemplateDto> page = all.subList(Math.min(start, all.size()), (int) Math.min((long) start + count, all.size()));
            // The page is copied out of the subList view. The total is the full list size only
            // when the request asks for it; otherwise it is the page size.
            return new AlertTemplatesResponse(new ArrayList<>(page), request.isLoadTotalCount() ? all.size() : page.size());
        } catch (Exception e) {
            throw new AlertTemplateServiceException(e);
        }
    }

    public AlertTemplateSummaryDto getAlertTemplateSummary(CommonConstants.HvType hvType) throws AlertTemplateServiceException {
        assertSupported(hvType);
        try {
            return gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                @SuppressWarnings("unchecked")
                public <T> T execute() {
                    // All three counts come from one read. Disabled is derived as total minus
                    // enabled.
                    int total = gr.getInstanceCount(AlertTemplate.class);
                    int enabled = gr.getInstanceCount(AlertTemplate.class, null, "enabled", true);
                    // Counts every undismissed fired alert, not only those of enabled templates.
                    int triggered = gr.getInstanceCount(AlertHistory.class, null, "dismissed", false);
                    return (T) new AlertTemplateSummaryDto().setTotal(total).setEnabled(enabled).setDisabled(total - enabled)
                            .setTriggered(triggered);
                }
            });
        } catch (Exception e) {
            throw new AlertTemplateServiceException(e);
        }
    }

    @N
    public AlertTemplateDto getAlertTemplate(String vid, CommonConstants.HvType hvType) throws AlertTemplateServiceException {
        assertSupported(hvType);
        // Parsed before the read, so a malformed vid fails with the not-found message rather than
        // a wrapped exception.
        Long id = toId(vid);
        try {
            return gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                @SuppressWarnings("unchecked")
                public <T> T execute() {
                    AlertTemplate template = gr.get(AlertTemplate.class, id);
                    // A vid with no template gives null, not an exception, as the @N mark allows.
                    return (T) (template == null ? null : toDto(template, true));
                }
            });
        } catch (Exception e) {
            throw new AlertTemplateServiceException(e);
        }
    }

    /**
     * Creates (no vid) or replaces a template with its rules, watched containers and objects and
     * exclusions. Async requests run as a task and report through the request.
     */
    public void saveAlertTemplate(SaveAlertTemplateRequest request) throws AlertTemplateServiceException {
        assertSupported(request.getHvType());
        // Checked before queuing, so even async callers get a blank-name error at once.
        if (StringUtils.isBlank(request.getName())) {
            throw new AlertTemplateServiceException(Lang.get("common.error.empty.value", "name"));
        }
        if (request.isAsync()) {
            // The task catches everything and reports it through the request, so nothing is thrown
            // back to the caller after queuing.
            taskExecutorService.queue(Lang.get("monitoring.alert.save.task", request.getName()), request.getInitiatorUser(), factory -> {
                try {
                    doSave(request);
                    request.success();
                } catch (Throwable t) {
                    request.failure(t);
                }
            });
        } else {
            // The synchronous path lets doSave's AlertTemplateServiceException reach the caller
            // directly.
            doSave(request);
        }
    }

    public void setAlertTemplateState(AlertTemplateStateRequest request) throws AlertTemplateServiceException {
        assertSupported(request.getHvType());
        Long id = toId(request.getVid());
        try {
            gr.write(() -> {
                AlertTemplate template = gr.get(AlertTemplate.class, id);
                if (template == null) {
                    throw new AlertTemplateServiceException(Lang.get("monitoring.alert.not.found", request.getVid()));
                }
                // Only an explicit TRUE enables; a null or false enable flag disables the
                // template.
                template.setEnabled(Boolean.TRUE.equals(request.getEnable())).setUpdated(DatetimeUtils.getCurrentDatetime());
                gr.save(template);
            });
        } catch (AlertTemplateServiceException e) {
            throw e;
        } catch (Exception e) {
            throw new AlertTemplateServiceException(e);
        }
    }

    /**
     * Deletes the templates with their watched items, exclusions and fired alerts.
     */
    public void deleteAlertTemplate(String[] vids, CommonConstants.HvType hvType) throws AlertTemplateServiceException {
        assertSupported(hvType);
        // A null or empty array is a no-op and opens no write.
        if (vids == null || vids.length == 0) {
            return;
        }
        List<Long> ids = new ArrayList<>();
        for (String vid : vids) {
            // All vids are parsed before the write starts, so one malformed vid aborts the whole
            // delete with nothing removed.
            ids.add(toId(vid));
        }
        try {
            gr.write(() -> {
                // Removes the rows that carry the templates' ids in alertId before removing the
                // templates themselves, all in one write.
                gr.removeByAttribute(AlertContainer.class, null, "alertId", ids);
                gr.removeByAttribute(AlertObject.class, null, "alertId", ids);
                gr.removeByAttribute(AlertExcludedVid.class, null, "alertId", ids);
                gr.removeByAttribute(AlertHistory.class, null, "alertId", ids);
                gr.remove(gr.get(AlertTemplate.class, ids));
            });
        } catch (Exception e) {
            throw new AlertTemplateServiceException(e);
        }
    }

    /**
     * The alerts fired and not dismissed, the latest first, a page of them as the filter asks.
     */
    public AlertHistoriesResponse listAlertHistories(AlertHistoriesRequest request) throws AlertTemplateServiceException {
        assertSupported(request.getHvType());
        try {
            List<AlertHistoryDto> all = gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                @SuppressWarnings("unchecked")
                public <T> T execute() {
                    List<AlertHistoryDto> result = new ArrayList<>();
                    // The query itself orders by trigger time, latest first, and pages are cut
                    // afterwards with the same clamping as the template list.
                    for (AlertHistory h : gr.getMultipleByAttribute(AlertHistory.class, Restriction.desc("triggered"), AlertHistory.FIELD_DISMISSED, false)) {
                        result.add(new AlertHistoryDto().setId(h.getId()).setAlertId(h.getAlertId()).setName(h.getName())
                                .setDescription(h.getDescription()).setSourceVid(h.getSourceVid()).setSourceName(h.getSourceName())
                                .setSeverity(DtoHelperService.convertTo(AlertTemplateDto.SEVERITY.class, h.getSeverity()))
                                .setDismissed(h.getDismissed()).setTriggered(h.getTriggered()).setEmailAddress(h.getEmailAddress())
                                .setHasSentMail(h.getHasSentMail()));
                    }
                    return (T) result;
                }
            });
            DataFilter filter = request.getFilter();
            int start = filter == null ? 0 : Math.max(0, filter.getStart());
            int count = filter == null || filter.isUseUnlimitedCount() ? Integer.MAX_VALUE : filter.getCount();
            List<AlertHistoryDto> page = all.subList(Math.min(start, all.size()), (int) Math.min((long) start + count, all.size()));
            return new AlertHistoriesResponse(new ArrayList<>(page), request.isLoadTotalCount() ? all.size() : page.size());
        } catch (Exception e) {
            throw new AlertTemplateServiceException(e);
        }
    }

    /**
     * Dismisses the fired alerts of the ids: they leave the list and the triggered count.
     */
    public void dismissAlertHistories(Long[] ids, CommonConstants.HvType hvType) throws AlertTemplateServiceException {
        assertSupported(hvType);
        try {
            gr.write(() -> {
                // Ids that match no row are simply absent from the result. Dismissed alerts drop
                // out of the list and the triggered count, and become eligible for the 30-day
                // cleanup.
                for (AlertHistory history : gr.get(AlertHistory.class, ids)) {
                    gr.save(history.setDismissed(true));
                }
            });
        } catch (Exception e) {
            throw new AlertTemplateServiceException(e);
        }
    }

    /**
     * Whether an alert template watches the item.
     */
    public boolean isAlertTemplateItem(String vid, CommonConstants.HvType hvType) {
        // Other hypervisor types and a null vid answer false without a query, instead of throwing
        // as the other methods do.
        if (hvType != CommonConstants.HvType.VMWARE || vid == null) {
            return false;
        }
        // Only containers and objects count; a vid listed only as excluded is not a watched item.
        return gr.exists(AlertContainer.class, "sourceVid", vid) || gr.exists(AlertObject.class, "sourceVid", vid);
    }

    // ---------------------------------------------------------------- internals

    private void doSave(SaveAlertTemplateRequest request) throws AlertTemplateServiceException {
        try {
            gr.write(() -> {
                // A blank vid creates a new template. A vid that matches no template also leads to
                // a new template with a newly assigned id.
                AlertTemplate template = StringUtils.isBlank(request.getVid()) ? null : gr.get(AlertTemplate.class, toId(request.getVid()));
                boolean created = template == null;
                if (created) {
                    // New templates start enabled, and the request's enabled flag overrides this
                    // only when it is non-null.
                    template = new AlertTemplate().setAdded(DatetimeUtils.getCurrentDatetime()).setEnabled(true);
                    template.setRules(new ArrayList<>());
                }
                template.setName(request.getName())
                        .setDescription(request.getDescription())
                        .setEmailAddress(request.getEmailAddress())
                        .setIsSentMail(Boolean.TRUE.equals(request.getIsSentMail()))
                        .setType(request.getType())
                        .setSeverity(request.getSeverity())
                        .setUpdated(DatetimeUtils.getCurrentDatetime());
                if (request.getEnabled() != null) {
                    template.setEnabled(request.getEnabled());
                }
                List<AlertRule> rules = template.getRules();
                if (rules == null) {
                    rules = new ArrayList<>();
                    template.setRules(rules);
                }
                // Clears and refills the template's existing list instead of setting a new one, so
                // the template keeps the same collection object.
                rules.clear();
                if (request.getRules() != null) {
                    for (AlertRuleDto dto : request.getRules()) {
                        // An enum value that does not match is converted by
                        // DtoHelperService.convertTo. A null active flag counts as active.
                        AlertRule rule = new AlertRule()
                                .setCounterType(DtoHelperService.convertTo(VmwareMntConstants.METRIC.class, dto.getCounterType()))
                                .setCondition(DtoHelperService.convertTo(AlertRule.CONDITION_TYPE.class, dto.getCondition()))
                                .setConditionVal(dto.getConditionVal())
                                .setMetricUnit(DtoHelperService.convertTo(AlertRule.METRIC_UNIT.class, dto.getMetricUnit()))
                                .setConditionTime(dto.getConditionTime())
                                .setConditionTimeUnit(DtoHelperService.convertTo(AlertRule.CONDITION_TIME_UNIT.class, dto.getConditionTimeUnit()))
                                .setActive(dto.getActive() == null || dto.getActive())
                                .setAdded(DatetimeUtils.getCurrentDatetime())
                                .setUpdated(DatetimeUtils.getCurrentDatetime());
                        rule.setAlert(template);
                        rules.add(rule);
                    }
                }
                // Flushed so that a new template has its generated id before the dependent rows
                // below are keyed by it.
                template = gr.saveAndFlush(template);
                Long id = template.getId();

                // Old objects, containers and exclusions are deleted and then rebuilt from the
                // request, so any item left out of the request is dropped.
                gr.removeByAttribute(AlertObject.class, null, "alertId", id);
                gr.removeByAttribute(AlertContainer.class, null, "alertId", id);
                gr.removeByAttribute(AlertExcludedVid.class, null, "alertId", id);
                // Containers are saved first and indexed by source vid, so objects can link to
                // their parent container. With duplicate vids, the later container wins.
                Map<String, AlertContainer> savedContainers = new HashMap<>();
                if (request.getContainers() != null) {
                    for (AlertContainerDto dto : request.getContainers()) {
                        AlertContainer container = new AlertContainer().setAlertId(id).setSourceId(dto.getId()).setSourceVid(dto.getSourceVid()).setSourceType(sourceType(dto.getSourceVid()))
                                .setPosition(dto.getPosition()).setMonitored(true).setAdded(DatetimeUtils.getCurrentDatetime());
                        gr.save(container);
                        savedContainers.put(dto.getSourceVid(), container);
                    }
                }
                if (request.getObjects() != null) {
                    for (AlertObjectDto dto : request.getObjects()) {
                        // When the DTO has no id, the source id is taken from the id part of the
                        // vid.
                        AlertObject object = new AlertObject().setAlertId(id).setSourceId(dto.getId() != null ? dto.getId() : InventoryTypeService.getIdFromVid(dto.getSourceVid()))
                                .setSourceVid(dto.getSourceVid()).setSourceType(sourceType(dto.getSourceVid()))
                                .setPosition(dto.getPosition()).setTemplate(false).setAdded(DatetimeUtils.getCurrentDatetime());
                        // An object whose parent vid is null or names no container in this request
                        // gets no parent.
                        object.setSourceParent(savedContainers.get(dto.getParentContainerSourceVid()));
                        gr.save(object);
                    }
                }
                if (request.getExcludedVid() != null) {
                    for (String excluded : request.getExcludedVid()) {
                        gr.save(new AlertExcludedVid().setAlertId(id).setExcludedVid(excluded).setAdded(DatetimeUtils.getCurrentDatetime()));
                    }
                }
                // Logs with the new name, and tells a create apart from an update.
                alerter.l7info(created ? "monitoring.alert.created" : "monitoring.alert.updated", template.getName());
            });
        } catch (Exception e) {
            throw new AlertTemplateServiceException(e);
        }
    }

    /**
     * The vid is the id's decimal text. Details add rules, plus containers and objects by position
     * and exclusions, each read with its own query, so the list view skips them.
     */
    private AlertTemplateDto toDto(AlertTemplate template, boolean withDetails) {
        AlertTemplateDto dto = new AlertTemplateDto()
                .setVid(String.valueOf(template.getId()))
                .setName(template.getName())
                .setDescription(template.getDescription())
                .setEmailAddress(template.getEmailAddress())
                .setSentMail(Boolean.TRUE.equals(template.isSentMail()))
                .setState(Boolean.TRUE.equals(template.isEnabled()) ? ApiConstants.MONITORING_ALERT_STATE.ENABLED : ApiConstants.MONITORING_ALERT_STATE.DISABLED)
                .setType(DtoHelperService.convertTo(AlertTemplateDto.TYPE.class, template.getType()))
                .setSeverity(DtoHelperService.convertTo(AlertTemplateDto.SEVERITY.class, template.getSeverity()))
                .setHvType(ApiConstants.HvType.VMWARE)
                .setAdded(template.getAdded())
                .setUpdated(template.getUpdated());
        if (withDetails) {
            List<AlertRuleDto> rules = new ArrayList<>();
            if (template.getRules() != null) {
                for (AlertRule rule : template.getRules()) {
                    // Enum fields go out as their names, with null kept as null.
                    rules.add(new AlertRuleDto().setId(rule.getId())
                            .setCounterType(rule.getCounterType() == null ? null : rule.getCounterType().name())
                            .setCondition(rule.getCondition() == null ? null : rule.getCondition().name())
                            .setConditionVal(rule.getConditionVal())
                            .setMetricUnit(rule.getMetricUnit() == null ? null : rule.getMetricUnit().name())
                            .setConditionTime(rule.getConditionTime())
                            .setConditionTimeUnit(rule.getConditionTimeUnit() == null ? null : rule.getConditionTimeUnit().name())
                            .setActive(rule.getActive()));
                }
            }
            dto.setRules(rules);
            dto.setContainers(gr.getMultipleByAttribute(AlertContainer.class, Restriction.asc("position"), "alertId", template.getId()).stream()
                    .map(c -> new AlertContainerDto().setId(c.getSourceId()).setSourceVid(c.getSourceVid()).setPosition(c.getPosition()))
                    .toArray(AlertContainerDto[]::new));
            dto.setObjects(gr.getMultipleByAttribute(AlertObject.class, Restriction.asc("position"), "alertId", template.getId()).stream()
                    .map(o -> new AlertObjectDto().setId(o.getSourceId()).setSourceVid(o.getSourceVid()).setPosition(o.getPosition())
                            .setParentContainerSourceVid(o.getSourceParent() == null ? null : o.getSourceParent().getSourceVid()))
                    .toArray(AlertObjectDto[]::new));
            dto.setExcludedVid(gr.getMultipleByAttribute(AlertExcludedVid.class, null, "alertId", template.getId()).stream()
                    .map(AlertExcludedVid::getExcludedVid).toArray(String[]::new));
        }
        return dto;
    }

    private static Comparator<AlertTemplateDto> comparator(String sort) {
        // Text columns compare case-insensitively with nulls first. Date columns treat a null as
        // 0, so undated templates sort as the oldest.
        Comparator<String> text = Comparator.nullsFirst(String.CASE_INSENSITIVE_ORDER);
        return switch (sort) {
            case "name" -> Comparator.comparing(AlertTemplateDto::getName, text);
            case "type" -> Comparator.comparing(d -> d.getType() == null ? null : d.getType().name(), text);
            case "severity" -> Comparator.comparing(d -> d.getSeverity() == null ? null : d.getSeverity().name(), text);
            // The enabled column compares state names as text, not booleans.
            case "enabled" -> Comparator.comparing(d -> d.getState() == null ? null : d.getState().name(), text);
            case "added" -> Comparator.comparing(d -> d.getAdded() == null ? 0L : d.getAdded().getMillis());
            // Any other key, including the default updated, sorts by update time.
            default -> Comparator.comparing(d -> d.getUpdated() == null ? 0L : d.getUpdated().getMillis());
        };
    }

    /** The VMware type of an inventory vid (its type name part). */
    @N
    private static VmwareConstants.TYPE sourceType(@N String vid) {
        Pair<String, Long> typeAndId = InventoryTypeService.fromVid(vid);
        // The type name part of the vid is looked up in VmwareConstants.TYPE. If there is no
        // type/id pair, the type is null.
        return typeAndId == null ? null : VmwareConstants.TYPE.getByValue(typeAndId.getOne());
    }

    private static Long toId(String vid) throws AlertTemplateServiceException {
        try {
            // Surrounding spaces are trimmed, so " 42 " gives 42. A null or non-numeric vid raises
            // the not-found message quoting the vid.
            return Long.valueOf(vid.trim());
        } catch (RuntimeException e) {
            throw new AlertTemplateServiceException(Lang.get("monitoring.alert.not.found", vid));
        }
    }

    private static void assertSupported(@N CommonConstants.HvType hvType) {
        // A null type passes as VMware; any other type raises the unchecked
        // FeatureNotSupportedException.
        if (hvType != null && hvType != CommonConstants.HvType.VMWARE) {
            throw new FeatureNotSupportedException("no monitoring alerts for " + hvType);
        }
    }
}
