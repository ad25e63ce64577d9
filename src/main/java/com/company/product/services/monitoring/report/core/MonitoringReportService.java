/*
 * Stores and reads monitoring reports, report groups and the inventory items they cover through
 * GenericResolver. Writes run inside gr.write or writeAndReturn closures, and reads inside
 * readAndReturn. A report's objects, containers, excluded vids and schedule are rows keyed by
 * reportId, and save and remove both clear these rows first. Vids are decimal ids parsed with
 * Long.valueOf, so a non-numeric vid fails. Every public method except isReportItem and
 * isExistedReport wraps any Throwable, validation failures included, in
 * MonitoringServiceException. isExistedReport only loops over isReportItem.
 */
package com.company.product.services.monitoring.report.core;

import com.company.product.api.services.monitoring.report.dto.MonitoringReportContainerDto;
import com.company.product.api.services.monitoring.report.dto.MonitoringReportDto;
import com.company.product.api.services.monitoring.report.dto.MonitoringReportObjectDto;
import com.company.product.api.services.monitoring.report.dto.MonitoringReportScheduleDto;
import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.vmware.constants.VmwareConstants;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.monitoring.metric.core.VmwareMonitoringService;
import com.company.product.hypervisors.vmware.monitoring.report.core.model.MonitoringReport;
import com.company.product.hypervisors.vmware.monitoring.report.core.model.MonitoringReportContainer;
import com.company.product.hypervisors.vmware.monitoring.report.core.model.MonitoringReportExcludedVid;
import com.company.product.hypervisors.vmware.monitoring.report.core.model.MonitoringReportGroup;
import com.company.product.hypervisors.vmware.monitoring.report.core.model.MonitoringReportObject;
import com.company.product.hypervisors.vmware.monitoring.report.core.model.MonitoringReportScheduleProperties;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.monitoring.metric.core.MonitoringService;
import com.company.product.services.monitoring.metric.core.MonitoringServiceException;
import com.company.product.services.monitoring.report.core.call.MonitoringCheckExistedReportRequest;
import com.company.product.services.monitoring.report.core.call.MonitoringReportDeleteGroupRequest;
import com.company.product.services.monitoring.report.core.call.MonitoringReportMoveToGroupRequest;
import com.company.product.services.monitoring.report.core.call.MonitoringReportRenameRequest;
import com.company.product.services.monitoring.report.core.call.MonitoringReportRequest;
import com.company.product.services.monitoring.report.core.call.MonitoringReportsResponse;
import com.company.product.services.monitoring.report.core.call.SaveMonitoringReportGroupRequest;
import com.company.product.services.monitoring.report.core.call.SaveMonitoringReportRequest;
import com.company.product.services.util.schedule.ScheduleConstants;
import com.company.product.utils.ValidationUtils;

import java.sql.Time;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Monitoring reports (VMware only): saved, listed and removed with the objects and containers they cover, their
 * excluded items and their mailing schedule; and which inventory items the reports cover, so that a refresh does not
 * remove an item a report still uses. A report's vid is its id.
 */
@Service
public class MonitoringReportService {

    /** The parts of a report kept in rows of their own, objects before the containers they refer to. */
    private static final List<Class<?>> PARTS = List.of(MonitoringReportScheduleProperties.class, MonitoringReportExcludedVid.class,
            MonitoringReportObject.class, MonitoringReportContainer.class);

    @Autowired
    private GenericResolver gr;

    /**
     * Used only by discoveryItemId.
     */
    @Autowired
    private VmwareMonitoringService vmwareMonitoringService;

    /**
     * Used by save to record whether each container is a monitored item.
     */
    @Autowired
    private MonitoringService monitoringService;

    /**
     * Whether a monitoring report covers the item, as one of its objects or containers.
     */
    public boolean isReportItem(String vid, CommonConstants.HvType hvType) {
        // Non-VMware or null vids are answered without any query.
        if (hvType != CommonConstants.HvType.VMWARE || vid == null) {
            return false;
        }
        // Containers are checked first; a container match skips the object query.
        return gr.exists(MonitoringReportContainer.class, MonitoringReportContainer.FIELD_SOURCE_VID, vid)
                || gr.exists(MonitoringReportObject.class, MonitoringReportObject.FIELD_SOURCE_VID, vid);
    }

    /**
     * Adds the report, or edits the one of the request's vid; its objects, containers, excluded items and schedule
     * replace those it had. Each item is bound to its discovery item while the inventory has it.
     */
    public MonitoringReport save(SaveMonitoringReportRequest request) throws MonitoringServiceException {
        try {
            // The lambda cannot assign a local variable, so the saved report is carried out
            // through this one-element array.
            MonitoringReport[] saved = new MonitoringReport[1];
            gr.write(() -> {
                // A null vid adds a new report with its added time. Otherwise the report is
                // loaded, and an unknown id fails the assertion below with "common.no.item".
                MonitoringReport report = request.getVid() == null ? new MonitoringReport().setAdded(new DateTime())
                        : gr.get(MonitoringReport.class, Long.valueOf(request.getVid()));
                ValidationUtils.assertNotNull(report, "common.no.item");
                // A null isSentMail is stored as false, which the mailing task treats as "do not
                // mail".
                saved[0] = gr.save(report.setName(request.getName()).setDescription(request.getDescription()).setType(request.getType())
                        .setGroupId(request.getGroupId()).setDateType(request.getDateType()).setFromDate(request.getFromDate())
                        .setToDate(request.getToDate()).setEmailAddress(request.getEmailAddress())
                        .setIsSentMail(Boolean.TRUE.equals(request.getIsSentMail())).setUpdated(new DateTime()));
                Long id = saved[0].getId();
                // Old part rows are removed in PARTS order before the new ones are written, so an
                // edit replaces its parts rather than merging them. For a new report there are no
                // rows to remove.
                for (Class<?> part : PARTS) {
                    gr.removeByAttribute(part, null, "reportId", id);
                }
                // Containers by source vid, so each object below can find its parent. With
                // duplicate source vids both rows are saved, but only the last one is kept here.
                Map<String, MonitoringReportContainer> containers = new HashMap<>();
                // A null array counts as empty, here and for objects and excluded vids.
                for (MonitoringReportContainerDto dto : request.getContainers() == null ? new MonitoringReportContainerDto[0] : request.getContainers()) {
                    // The source type comes from the inventory type encoded in the vid. The
                    // discovery id is null when the inventory no longer has the item.
                    containers.put(dto.getSourceVid(), gr.save(new MonitoringReportContainer().setReportId(id).setSourceVid(dto.getSourceVid())
                            .setSourceType(VmwareConstants.TYPE.getByValue(InventoryTypeService.fromVid(dto.getSourceVid()).getOne()))
                            .setDiscoveryItemId(discoveryItemId(dto.getSourceVid())).setPosition(dto.getPosition())
                            .setMonitored(monitoringService.isMonitoringItem(dto.getSourceVid(), CommonConstants.HvType.VMWARE))
                            .setAdded(new DateTime())));
                }
                // Objects are saved after all containers so their parent lookup can succeed. A
                // parent vid that is not among the request's containers leaves the object without
                // a parent.
                for (MonitoringReportObjectDto dto : request.getObjects() == null ? new MonitoringReportObjectDto[0] : request.getObjects()) {
                    gr.save(new MonitoringReportObject().setReportId(id).setSourceVid(dto.getSourceVid())
                            .setSourceParent(containers.get(dto.getParentContainerSourceVid())).setDiscoveryItemId(discoveryItemId(dto.getSourceVid()))
                            .setPosition(dto.getPosition()).setTemplate(false).setAdded(new DateTime()));
                }
                // Saved as given; duplicates are kept as separate rows.
                for (String vid : request.getExcludedVid() == null ? new String[0] : request.getExcludedVid()) {
                    gr.save(new MonitoringReportExcludedVid().setReportId(id).setExcludedVid(vid).setAdded(new DateTime()));
                }
                MonitoringReportScheduleDto schedule = request.getSchedule();
                // Without a schedule in the request the report ends up with none, since the old
                // one was removed above.
                if (schedule != null) {
                    // valueOf throws on a null or unknown type name. Times must be "hh:mm:ss",
                    // e.g. "08:30:00". An empty timezone becomes "UTC" and a null offset becomes
                    // 0.
                    gr.save(new MonitoringReportScheduleProperties().setEnabled(Boolean.TRUE.equals(schedule.getEnabled()))
                            .setType(ScheduleConstants.ScheduleType.valueOf(schedule.getType()))
                            .setStartTime(schedule.getStartTime() == null ? null : Time.valueOf(schedule.getStartTime()))
                            .setEndTime(schedule.getEndTime() == null ? null : Time.valueOf(schedule.getEndTime()))
                            .setTimezone(StringUtils.defaultIfEmpty(schedule.getTimezone(), "UTC"))
                            .setTimezoneOffsetMs(schedule.getTimezoneOffsetMs() == null ? 0 : schedule.getTimezoneOffsetMs())
                            .setOn(schedule.getOn()).setEvery(schedule.getEvery()).setReportId(id));
                }
            });
            return saved[0];
        } catch (Throwable t) {
            // Wraps parse, lookup and validation failures alike.
            throw new MonitoringServiceException(t);
        }
    }

    /**
     * The reports (only the one of the request's vid when it has one), each with its objects, containers, excluded
     * items and schedule.
     */
    public MonitoringReportsResponse getReports(MonitoringReportRequest request) throws MonitoringServiceException {
        try {
            List<MonitoringReportDto> reports = gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                @SuppressWarnings("unchecked")
                public <T> T execute() {
                    List<MonitoringReportDto> result = new ArrayList<>();
                    // All reports are loaded and filtered in memory.
                    for (MonitoringReport r : gr.getAll(MonitoringReport.class)) {
                        // Compared as strings: "42" matches id 42, but "042" does not.
                        if (request.getReportVid() == null || request.getReportVid().equals(String.valueOf(r.getId()))) {
                            result.add(toDto(r));
                        }
                    }
                    return (T) result;
                }
            });
            // The total is the size of the returned list.
            return new MonitoringReportsResponse(reports, reports.size());
        } catch (Throwable t) {
            throw new MonitoringServiceException(t);
        }
    }

    /**
     * Removes the reports with their schedules, excluded items, objects and containers.
     */
    public void remove(String[] vids) throws MonitoringServiceException {
        try {
            gr.write(() -> {
                // Each vid is parsed in turn; a non-numeric one throws there.
                for (String vid : vids) {
                    Long id = Long.valueOf(vid);
                    // Part rows go before the report row, in PARTS order, the same as in save.
                    for (Class<?> part : PARTS) {
                        gr.removeByAttribute(part, null, "reportId", id);
                    }
                    gr.remove(MonitoringReport.class, List.of(id));
                }
            });
        } catch (Throwable t) {
            throw new MonitoringServiceException(t);
        }
    }

    /**
     * Adds the report group, or renames the one of the request's vid.
     */
    public MonitoringReportGroup saveGroup(SaveMonitoringReportGroupRequest request) throws MonitoringServiceException {
        try {
            return gr.writeAndReturn(new ExecuteAndReturnClosure() {
                @Override
                @SuppressWarnings("unchecked")
                public <T> T execute() {
                    // Same add-or-load rule as in save: an unknown vid fails with
                    // "common.no.item".
                    MonitoringReportGroup group = request.getVid() == null ? new MonitoringReportGroup().setAdded(new DateTime())
                            : gr.get(MonitoringReportGroup.class, Long.valueOf(request.getVid()));
                    ValidationUtils.assertNotNull(group, "common.no.item");
                    return (T) gr.save(group.setName(request.getName()).setUpdated(new DateTime()));
                }
            });
        } catch (Throwable t) {
            throw new MonitoringServiceException(t);
        }
    }

    /**
     * Removes the report group with its reports, or leaves its reports out of any group.
     */
    public void deleteGroup(MonitoringReportDeleteGroupRequest request) throws MonitoringServiceException {
        try {
            Long id = Long.valueOf(request.getVid());
            // The group's reports are read before any change, so both branches below work on the
            // same list.
            List<MonitoringReport> reports = gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                @SuppressWarnings("unchecked")
                public <T> T execute() {
                    return (T) gr.getMultipleByAttribute(MonitoringReport.class, null, MonitoringReport.FIELD_GROUP_ID, id);
                }
            });
            if (Boolean.TRUE.equals(request.getIsDeleteReport())) {
                // Deletion goes through remove, which runs its own write before the one below.
                remove(reports.stream().map(r -> String.valueOf(r.getId())).toArray(String[]::new));
            }
            gr.write(() -> {
                // Reports that were just removed are not saved again; only kept reports lose their
                // group.
                if (!Boolean.TRUE.equals(request.getIsDeleteReport())) {
                    for (MonitoringReport report : reports) {
                        gr.save(report.setGroupId(null));
                    }
                }
                // The group row is removed in both cases.
                gr.remove(MonitoringReportGroup.class, List.of(id));
            });
        } catch (Throwable t) {
            throw new MonitoringServiceException(t);
        }
    }

    /**
     * Puts the report in the group of groupVid (in none without it).
     */
    public void moveToGroup(MonitoringReportMoveToGroupRequest request) throws MonitoringServiceException {
        try {
            gr.write(() -> {
                MonitoringReport report = gr.get(MonitoringReport.class, Long.valueOf(request.getVid()));
                ValidationUtils.assertNotNull(report, "common.no.item");
                // A null groupVid takes the report out of any group.
                Long groupId = request.getGroupVid() == null ? null : Long.valueOf(request.getGroupVid());
                // A given group id must name an existing group.
                ValidationUtils.assertOneTrue(new Boolean[] {groupId == null || gr.get(MonitoringReportGroup.class, groupId) != null}, "common.no.item");
                gr.save(report.setGroupId(groupId).setUpdated(new DateTime()));
            });
        } catch (Throwable t) {
            throw new MonitoringServiceException(t);
        }
    }

    /**
     * Renames the report; a name another report has is refused.
     */
    public void rename(MonitoringReportRenameRequest request) throws MonitoringServiceException {
        try {
            gr.write(() -> {
                MonitoringReport report = gr.get(MonitoringReport.class, Long.valueOf(request.getVid()));
                ValidationUtils.assertNotNull(report, "common.no.item");
                // Looks up the report that already holds the requested name, if any.
                MonitoringReport named = gr.getSingleByAttribute(MonitoringReport.class, null, "name", request.getName());
                // Renaming a report to its own name passes: if report 5 is named "A", renaming 5
                // to "A" is accepted, but renaming 6 to "A" fails.
                ValidationUtils.assertOneTrue(new Boolean[] {named == null || named.getId().equals(report.getId())}, "monitoring.report.name.taken",
                        request.getName());
                gr.save(report.setName(request.getName()).setUpdated(new DateTime()));
            });
        } catch (Throwable t) {
            throw new MonitoringServiceException(t);
        }
    }

    /**
     * Whether a monitoring report covers one of the items.
     */
    public boolean isExistedReport(MonitoringCheckExistedReportRequest request) {
        // Stops at the first covered vid; an empty array gives false.
        for (String vid : request.getSourceVids()) {
            if (isReportItem(vid, request.getHvType())) {
                return true;
            }
        }
        return false;
    }

    private MonitoringReportDto toDto(MonitoringReport r) {
        // At most one schedule per report is read; null leaves the DTO's schedule null.
        MonitoringReportScheduleProperties s = gr.getSingleByAttribute(MonitoringReportScheduleProperties.class, null, "reportId", r.getId());
        // Parents are given by their container's source vid, and times by Time.toString as
        // "hh:mm:ss". These are the forms save reads back, so a report can be saved again from its
        // own DTO.
        return new MonitoringReportDto().setVid(String.valueOf(r.getId())).setName(r.getName()).setDescription(r.getDescription())
                .setType(String.valueOf(r.getType())).setGroupId(r.getGroupId()).setDateType(String.valueOf(r.getDateType()))
                .setFromDate(r.getFromDate()).setToDate(r.getToDate()).setEmailAddress(r.getEmailAddress()).setSentMail(r.getIsSentMail())
                .setAdded(r.getAdded()).setUpdated(r.getUpdated())
                .setContainers(gr.getMultipleByAttribute(MonitoringReportContainer.class, null, "reportId", r.getId()).stream()
                        .map(c -> new MonitoringReportContainerDto().setId(c.getId()).setSourceVid(c.getSourceVid()).setPosition(c.getPosition()))
                        .toArray(MonitoringReportContainerDto[]::new))
                .setObjects(gr.getMultipleByAttribute(MonitoringReportObject.class, null, "reportId", r.getId()).stream()
                        .map(o -> new MonitoringReportObjectDto().setId(o.getId()).setSourceVid(o.getSourceVid()).setPosition(o.getPosition())
                                .setParentContainerSourceVid(o.getSourceParent() == null ? null : o.getSourceParent().getSourceVid()))
                        .toArray(MonitoringReportObjectDto[]::new))
                .setExcludedVid(gr.getMultipleByAttribute(MonitoringReportExcludedVid.class, null, "reportId", r.getId()).stream()
                        .map(MonitoringReportExcludedVid::getExcludedVid).toArray(String[]::new))
                .setSchedule(s == null ? null : new MonitoringReportScheduleDto().setEnabled(s.getEnabled()).setType(s.getType().name())
                        .setStartTime(s.getStartTime() == null ? null : s.getStartTime().toString())
                        .setEndTime(s.getEndTime() == null ? null : s.getEndTime().toString()).setTimezone(s.getTimezone())
                        .setTimezoneOffsetMs(s.getTimezoneOffsetMs()).setOn(s.getOn()).setEvery(s.getEvery()));
    }

    /**
     * The id of the VMware discovery item the item belongs to; null when the inventory no longer has the item.
     */
    private Long discoveryItemId(String vid) {
        try {
            VmwareDiscoveryItem di = vmwareMonitoringService.getVmwareDiscoveryItem(vid);
            // The id of the discovery item when the service finds it.
            return di == null ? null : di.getId();
        } catch (Exception gone) {
            // Any failure of the lookup is treated as the item being gone.
            return null;
        }
    }
}
