package com.company.product.services.job.management.core.operations;

import com.company.product.api.services.job.management.dto.JobDto;
import com.company.product.api.services.schedule.dto.ScheduleDto;
import com.company.product.constants.CommonConstants;
import com.company.product.services.group.group.model.Group;
import com.company.product.services.i18n.Lang;
import com.company.product.services.job.jobStatistics.model.JobStatistics;
import com.company.product.services.job.management.core.JobOperationUtilityService;
import com.company.product.services.job.management.core.JobServiceException;
import com.company.product.services.job.management.core.call.SaveJobRequest;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobContainer;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.JobScheduleProperties;
import com.company.product.services.util.lock.LockUtils;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockRequest;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.DatetimeUtils;

import jakarta.persistence.Column;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Creates or edits a job from the job editor's DTO: name, type, group, source objects with their
 * targets, and schedules. A new job gets default options and empty statistics; an edited job is
 * locked while it changes, keeps the objects whose source stays (with their state) and drops the
 * others. The job is then put on the scheduler anew.
 */
@Component
public class SaveJobOperation extends AbstractJobManagementOperation {

    @Autowired
    private JobOperationUtilityService jobOperationUtilityService;

    @Autowired
    private com.company.product.services.integration.IntegrationLocatorService integrationLocatorService;

    @Autowired
    private com.company.product.services.job.management.core.JobSlotService jobSlotService;

    @Autowired
    private com.company.product.services.job.jobExecution.JobExecutionService jobExecutionService;

    public Job run(SaveJobRequest request) throws JobServiceException {
        JobDto dto = request.getDto();
        LockResult lock = null;
        try {
            Job existing = dto.getId() == null ? null : gr.get(Job.class, dto.getId());
            if (dto.getId() != null && existing == null) {
                throw new JobServiceException(Lang.get("common.no.item"));
            }
            if (existing != null && request.getOrigin() != SaveJobRequest.SAVE_ORIGIN.SAVE_SLOT
                    && jobExecutionService.isRunningNow(existing)) {
                // the run holds the job: the save waits in the job's save slot until the run ends (ApplySaveSlot)
                jobSlotService.parkSave(existing.getId(), request);
                return existing;
            }
            if (existing != null) {
                lock = lockService.lock(LockRequest.exclusive(existing, DEFAULT_LOCK_OWNER, true, LockingConstants.LOCK_REASON.EDIT));
                LockUtils.assertLocked(lock);
            }

            final Job[] saved = new Job[1];
            gr.write(() -> {
                Job job = existing == null ? createJob(request) : gr.reattach(existing);
                applyDto(job, dto);
                saved[0] = gr.save(job);
            });

            jobSchedulingService.schedule(saved[0]);
            alerter.l7info(Options.prefixedBy(saved[0]), existing == null ? "services.job.created" : "services.job.updated",
                    saved[0].getName());
            return saved[0];
        } catch (JobServiceException e) {
            throw e;
        } catch (Throwable t) {
            throw new JobServiceException(t);
        } finally {
            lockService.unlock(lock);
        }
    }

    private Job createJob(SaveJobRequest request) throws Exception {
        JobDto dto = request.getDto();
        CommonConstants.HvType hvType = request.getHvType() != null ? request.getHvType()
                : CommonConstants.HvType.valueOf(dto.getHvType());
        DateTime now = DatetimeUtils.getCurrentDatetime();
        return new Job()
                .setUuid(UUID.randomUUID().toString())
                .setType(Job.TYPE.valueOf(dto.getType()))
                .setHvType(hvType)
                .setStatus(Job.STATUS.IDLE)
                .setEnabled(request.isEnabled())
                .setEnabledSince(request.isEnabled() ? now : null)
                .setDisableReason(request.isEnabled() ? Job.DISABLE_REASON.NONE : Job.DISABLE_REASON.USER)
                // a new job is not licensed until the licence compliance check says so
                .setLicensed(false)
                .setJobOptions(createDefaultOptions())
                .setStatistics(JobStatistics.newEmpty())
                .setAdded(now);
    }

    private void applyDto(Job job, JobDto dto) {
        Group group = dto.getGroupId() == null ? null : gr.get(Group.class, dto.getGroupId());
        if (dto.getGroupId() != null && group == null) {
            // a job is never put in a group that does not exist (or no longer does)
            throw new IllegalArgumentException(Lang.get("common.no.item"));
        }
        job.setName(dto.getName())
                .setDescription(dto.getDescription())
                .setGroup(group)
                .setUpdated(DatetimeUtils.getCurrentDatetime());
        applySources(job, dto);
        applySchedules(job, dto.getSchedules());
    }

    /**
     * The inventory classes of the items a job processes itself (VMs, backups, mailboxes...); any
     * other source (folder, host, cluster, discovery item, repository...) is a container whose
     * items the job takes, now and as they come (inventory change tracking adds them).
     */
    private static final com.company.product.services.inventory.core.type.InventoryTypeProvider.TYPE_CLASS[] OBJECT_CLASSES = {
            com.company.product.services.inventory.core.type.InventoryTypeProvider.TYPE_CLASS.VM,
            com.company.product.services.inventory.core.type.InventoryTypeProvider.TYPE_CLASS.BACKUP,
            com.company.product.services.inventory.core.type.InventoryTypeProvider.TYPE_CLASS.MAILBOX,
            com.company.product.services.inventory.core.type.InventoryTypeProvider.TYPE_CLASS.DRIVE,
            com.company.product.services.inventory.core.type.InventoryTypeProvider.TYPE_CLASS.SITE,
            com.company.product.services.inventory.core.type.InventoryTypeProvider.TYPE_CLASS.TEAM,
            com.company.product.services.inventory.core.type.InventoryTypeProvider.TYPE_CLASS.DATABASE,
            com.company.product.services.inventory.core.type.InventoryTypeProvider.TYPE_CLASS.FILE_SHARE,
            com.company.product.services.inventory.core.type.InventoryTypeProvider.TYPE_CLASS.VOLUME};

    /**
     * Sources are objects and containers. Objects whose source stays keep their state (custom
     * state, savepoints...); their targets follow the DTO. A listed object stands on its own; the
     * objects found in a container (by inventory change tracking) stay while the container does and
     * leave with it. New sources get new objects or containers, gone sources leave the job.
     */
    private void applySources(Job job, JobDto dto) {
        String[] sources = dto.getSources() == null ? new String[0] : dto.getSources();
        if (sources.length > 0 && job.getType() == Job.TYPE.BACKUP) {
            // what a backup job writes goes to its target repository: it must exist
            sourceItem(dto.getTargetStorageVid());
        }
        Map<String, JobObject> bySource = new HashMap<>();
        for (JobObject jo : job.getObjects()) {
            bySource.put(jo.getSourceVid(), jo);
        }
        Map<String, JobContainer> containerBySource = new HashMap<>();
        for (JobContainer container : job.getContainers()) {
            containerBySource.put(container.getSourceVid(), container);
        }
        List<JobObject> objects = new ArrayList<>();
        List<JobContainer> containers = new ArrayList<>();
        int position = 0;
        for (String sourceVid : sources) {
            Object item = sourceItem(sourceVid);
            if (!isObject(item)) {
                JobContainer container = containerBySource.remove(sourceVid);
                if (container == null) {
                    container = new JobContainer();
                    container.setSourceVid(sourceVid);
                }
                container.setPosition(position++);
                container.setTargetStorageVid(dto.getTargetStorageVid());
                container.setTargetLuVid(dto.getTargetLuVid());
                container.setTargetVmFolderVid(dto.getTargetVmFolderVid());
                container.setTargetVid(containerTargets(job, dto));
                containers.add(container);
                continue;
            }
            JobObject jo = bySource.remove(sourceVid);
            if (jo == null) {
                jo = new JobObject().setSourceVid(sourceVid).setJob(job);
                jo.setFlag(com.company.product.services.job.management.core.model.SourceObject.FORCE_INITIAL_RUN_IF_NO_TARGET, true);
                String name = item instanceof com.company.product.services.core.model.Identifiable identifiable ? identifiable.getName() : sourceVid;
                jo.setTargetName(jobOperationUtilityService.createTargetObjectName(job.getType(),
                        job.getJobOptions() == null ? null : job.getJobOptions().getNamingType(), name, null));
                jo.setTargetCurrentName(jo.getTargetName());
            }
            jo.setParentContainer(null);
            jo.setPosition(position++);
            applyTargets(jo, dto);
            objects.add(jo);
        }
        // objects found in a container that stays are kept (after the listed ones)
        for (java.util.Iterator<JobObject> it = bySource.values().iterator(); it.hasNext(); ) {
            JobObject jo = it.next();
            if (jo.getParentContainer() != null && containers.contains((JobContainer) jo.getParentContainer())) {
                jo.setPosition(position++);
                applyTargets(jo, dto);
                objects.add(jo);
                it.remove();
            }
        }
        // the managed lists keep their identity, so orphan removal deletes the dropped rows
        job.getContainers().clear();
        job.getContainers().addAll(containers);
        job.getObjects().clear();
        job.getObjects().addAll(objects);
        for (JobObject gone : bySource.values()) {
            if (gone.getChildren() != null) {
                job.getChildObjects().removeAll(gone.getChildren());
            }
        }
    }

    /**
     * The targets the items found in a container get, as the hypervisor's job management lays them
     * out: the target storage for jobs that write backups, else host (or cluster), storage,
     * network and folder.
     */
    private List<String> containerTargets(Job job, JobDto dto) {
        String[] raw = job.getType() == Job.TYPE.BACKUP || job.getType() == Job.TYPE.BACKUP_COPY
                ? new String[] {dto.getTargetStorageVid()}
                : new String[] {dto.getTargetLuVid(), dto.getTargetStorageVid(), null, dto.getTargetVmFolderVid()};
        List<String> targets = new ArrayList<>();
        com.company.product.services.job.management.core.integration.JobManagementIntegration integration = integrationLocatorService
                .getIntegrations(com.company.product.services.job.management.core.integration.JobManagementIntegration.class).get(job.getHvType());
        if (integration != null) {
            integration.populateJobContainerTargets(job.getType(), targets, raw, false, false);
        }
        if (targets.isEmpty()) {
            // the integration lays out only the job types it checks; the others keep the targets as given
            targets.addAll(java.util.Arrays.asList(raw));
        }
        return targets;
    }

    private static void applyTargets(JobObject jo, JobDto dto) {
        jo.setTargetStorageVid(dto.getTargetStorageVid());
        jo.setTargetLuVid(dto.getTargetLuVid());
        jo.setTargetVmFolderVid(dto.getTargetVmFolderVid());
        if (jo.getId() == null) {
            // a new object's targets are current from the start
            jo.applyEditChanges();
        }
    }

    private static boolean isObject(Object item) {
        for (com.company.product.services.inventory.core.type.InventoryTypeProvider.TYPE_CLASS typeClass : OBJECT_CLASSES) {
            for (Class<?> clazz : com.company.product.services.inventory.core.type.InventoryTypeService.getClassesFor(typeClass)) {
                if (clazz.isInstance(item)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The inventory item a source names; a vid that names no item (bad form, unknown type or gone
     * item) is refused, so a job never holds a source the run cannot find.
     */
    private Object sourceItem(String sourceVid) {
        com.company.product.services.inventory.core.type.TypeInfo type =
                com.company.product.services.inventory.core.type.InventoryTypeService.getTypeInfoFromVid(sourceVid);
        Object item = type == null || type.getClazz() == null ? null
                : com.company.product.services.inventory.core.InventoryUtils.get(gr, sourceVid);
        if (item == null) {
            throw new IllegalArgumentException(Lang.get("common.error.valid.vid", sourceVid));
        }
        return item;
    }

    private void applySchedules(Job job, List<ScheduleDto> schedules) {
        List<JobScheduleProperties> result = new ArrayList<>();
        if (schedules != null) {
            int position = 0;
            for (ScheduleDto dto : schedules) {
                JobScheduleProperties properties = new JobScheduleProperties()
                        .setScheduleName(dto.getName())
                        .setType(dto.getType())
                        .setStartTime(dto.getStartTime())
                        .setEndTime(dto.getEndTime())
                        .setEvery(dto.getEvery())
                        .setEveryType(dto.getEveryType())
                        .setOn(dto.getOn())
                        .setTimezone(dto.getTimezone())
                        .setMonthlyEveryType(dto.getMonthlyEveryType())
                        .setDayOfWeek(dto.getDayOfWeek())
                        .setDayOfMonth(dto.getDayOfMonth())
                        .setMonth(dto.getMonth())
                        .setEffectiveDate(dto.getEffectiveDate() == null ? null : new DateTime(dto.getEffectiveDate()))
                        .setTriggerEvents(dto.getTriggerEvents())
                        .setTriggerRunType(dto.getTriggerRunType())
                        .setTriggerItem(dto.getTriggerItem())
                        .setTriggerItemSchedule(dto.getTriggerItemSchedule())
                        .setEnabled(dto.isEnabled())
                        .setPosition(position++)
                        .setLastUpdated(DatetimeUtils.getCurrentDatetime());
                result.add(properties);
            }
        }
        List<JobScheduleProperties> old = new ArrayList<>(job.getJobSchedules());
        job.getJobSchedules().clear();
        job.getJobSchedules().addAll(result);
        jobSchedulingService.remove(job, old);
    }

    /**
     * Options of a new job: every setting the table requires starts at its first (most basic)
     * value, which the editor then changes: the first constant of an enum, false, zero or an empty
     * text or list.
     */
    static JobOptions createDefaultOptions() throws IllegalAccessException {
        JobOptions options = new JobOptions();
        for (Field field : JobOptions.class.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers())) {
                continue;
            }
            Column column = field.getAnnotation(Column.class);
            if (column == null || column.nullable()) {
                continue;
            }
            field.setAccessible(true);
            if (field.get(options) != null) {
                continue;
            }
            Class<?> type = field.getType();
            Object value = null;
            if (type.isEnum()) {
                value = type.getEnumConstants()[0];
            } else if (type == Boolean.class) {
                value = Boolean.FALSE;
            } else if (type == Integer.class) {
                value = 0;
            } else if (type == Long.class) {
                value = 0L;
            } else if (type == String.class) {
                value = "";
            } else if (List.class.isAssignableFrom(type)) {
                value = new ArrayList<>();
            } else if (java.util.Set.class.isAssignableFrom(type)) {
                value = new HashSet<>();
            }
            if (value != null) {
                field.set(options, value);
            }
        }
        return options;
    }
}
