/*
 * Serves the console's job calls: listing and reading jobs, saving, enabling, disabling, removing,
 * running, stopping and merging them, enabling the data consistency check and reading real-time
 * recovery points. Most calls load each named job through getJob and pass a boolean from
 * JobSecurityCheckService to assertAllowed before handing the work to an operation or service. The
 * two list calls filter rows instead, so a caller sees only what it may view. Enable and disable
 * call JobSchedulingService.schedule after the state change. toDto, with policyRuleGroupDto and
 * actionDtos, turns a Job entity into the editor's JobDto.
 */
package com.company.product.services.job.management.facade;

import com.company.product.api.services.job.management.JobManagement;
import com.company.product.api.services.job.management.JobManagementException;
import com.company.product.api.services.job.management.dto.EnableDataConsistencyCheckResponseDto;
import com.company.product.api.services.job.management.dto.JobDto;
import com.company.product.api.services.job.management.dto.RealtimeRecoveryPointResponseDto;
import com.company.product.api.services.core.dto.RealtimeRecoveryPointDto;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.utils.RealtimeReplicationJobService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.api.services.job.summary.dto.JobBasicInfoDto;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.i18n.Lang;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.call.GetJobListRequest;
import com.company.product.services.job.management.core.call.GetJobListResponse;
import com.company.product.services.job.management.core.call.RunJobRequest;
import com.company.product.services.job.management.core.call.SaveJobRequest;
import com.company.product.services.job.management.core.call.StopJobRequest;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.JobScheduleProperties;
import com.company.product.services.job.management.core.operations.EnableDataConsistencyCheckOperation;
import com.company.product.services.job.management.core.operations.EnableJobOperation;
import com.company.product.services.job.management.core.operations.RemoveJobOperation;
import com.company.product.services.job.management.core.operations.SaveJobOperation;
import com.company.product.services.job.management.core.scheduling.JobSchedulingService;
import com.company.product.services.job.management.facade.security.JobSecurityCheckService;
import com.company.product.services.job.run.jobRunner.thread.tasks.JobRunTask;
import com.company.product.services.job.summary.facade.call.JobSpeedStatisticDto;
import com.company.product.services.job.summary.facade.dao.JobSummaryDao;
import com.company.product.services.job.summary.facade.dto.JobSpeedInfoDto;
import com.company.product.api.licensing.LicensingConstants;
import com.company.product.services.licensing.core.LicensingService;
import com.company.product.services.licensing.instrumentation.Licensed;
import com.company.product.ui.api.filter.ListResponse;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import com.company.product.api.services.job.management.dto.SiteRecoveryActionDto;
import com.company.product.api.services.schedule.dto.ScheduleDto;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.integration.IntegrationHolder;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.JobSettingsUtils;
import com.company.product.services.job.management.SiteRecoveryActionUtils;
import com.company.product.services.job.management.core.call.MergeJobRequest;
import com.company.product.services.job.management.core.integration.JobManagementIntegration;
import com.company.product.services.job.management.core.model.JobContainer;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.management.core.model.SiteRecoveryCheckConditionActionDetails;
import com.company.product.services.job.management.core.model.SiteRecoverySendEmailActionDetails;
import com.company.product.services.job.management.core.model.SiteRecoveryWaitActionDetails;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.management.core.operations.MergeJobOperation;

/**
 * Remote API of job management (the job dashboard and editor). Every failure reaches the console
 * as JobManagementException; permissions are checked per job type (JobSecurityCheckService).
 */
@Service
@RemotingApiAction(JobManagement.class)
public class JobFacade implements JobManagement {

    /**
     * Reads and writes entities; getJob and the replica check in getRealtimeRecoveryPoints run
     * their reads inside its readAndReturn closures.
     */
    @Autowired
    private GenericResolver gr;

    @Autowired
    private JobService jobService;

    @Autowired
    private JobSummaryDao jobSummaryDao;

    @Autowired
    private SaveJobOperation saveJobOperation;

    @Autowired
    private EnableJobOperation enableJobOperation;

    @Autowired
    private RemoveJobOperation removeJobOperation;

    @Autowired
    private MergeJobOperation mergeJobOperation;

    @Autowired
    private EnableDataConsistencyCheckOperation enableDataConsistencyCheckOperation;

    /**
     * Used only by setEnabled, to bring the job's scheduler entries and next-run times in line
     * with the new enabled state.
     */
    @Autowired
    private JobSchedulingService jobSchedulingService;

    /**
     * Used only by save, after the job is stored.
     */
    @Autowired
    private LicensingService licensingService;

    /**
     * Used only by actionDtos, to find the hypervisor-specific part of each site recovery action.
     */
    @Autowired
    private IntegrationLocatorService integrationLocatorService;

    /**
     * Used only by getRealtimeRecoveryPoints, once the journal service transporter of the replica
     * is known.
     */
    @Autowired
    private RealtimeReplicationJobService realtimeReplicationJobService;

    /**
     * Runs one page query, then drops the rows whose type the caller may not view. The returned
     * list can therefore be shorter than the page, while the total still counts every matching
     * job.
     */
    @RemotingApiMethod
    @Override
    @Transactional(readOnly = true)
    public ListResponse<JobBasicInfoDto> getJobs(String searchText, Long groupId, String sortColumn, boolean sortAsc,
                                                 int start, int count) throws JobManagementException {
        try {
            // A blank or null search means no text filter, a negative start becomes 0, and a count
            // of zero or less becomes 50. For example, start -5 with count 0 asks for rows 0 to
            // 49.
            GetJobListRequest request = new GetJobListRequest()
                    .setAll(searchText == null || searchText.isBlank() ? null : searchText)
                    .setGroupId(groupId)
                    .setSortColumnName(sortColumn)
                    .setSortAsc(sortAsc)
                    .setStart(Math.max(0, start))
                    .setCount(count <= 0 ? 50 : count);
            GetJobListResponse response = jobSummaryDao.getJobsByCriteria(request);
            List<JobBasicInfoDto> visible = new ArrayList<>();
            for (JobBasicInfoDto dto : response.getData()) {
                if (JobSecurityCheckService.canViewJob(dto.getType())) {
                    // Each kept row loads its Job again to attach the job options. If the job was
                    // removed after the query, getJob throws and the whole call fails.
                    visible.add(dto.setOptions(JobSettingsUtils.toMap(getJob(dto.getId()).getJobOptions(), JobSettingsUtils.IN_JOB_DTO)));
                }
            }
            // The total comes from the query, not from visible.size(), so paging runs over the
            // unfiltered result.
            return new ListResponse<>(visible, response.getTotal());
        } catch (Throwable t) {
            throw new JobManagementException(t);
        }
    }

    /**
     * Groups the speed records of the viewable jobs by calendar day and returns one statistic per
     * day, oldest day first.
     */
    @RemotingApiMethod
    @Override
    @Transactional(readOnly = true)
    public List<JobSpeedStatisticDto> getJobsSpeedStatistics(Long from, Long to) throws JobManagementException {
        try {
            // A TreeMap keyed by the start of each day keeps the days in ascending order, which is
            // the order of the result.
            Map<DateTime, List<JobSpeedInfoDto>> byDay = new TreeMap<>();
            // from and to are epoch milliseconds; a null bound is passed on as null.
            for (JobSpeedInfoDto info : jobSummaryDao.getJobsSpeedInfo(from == null ? null : new DateTime(from), to == null ? null : new DateTime(to))) {
                // Each record loads its job to check the view right, so a record whose job no
                // longer exists makes getJob throw and fails the call.
                if (JobSecurityCheckService.canViewJob(getJob(info.getJobId()).getType().name())) {
                    // withTimeAtStartOfDay uses the DateTime's own zone. Records at 09:00 and
                    // 14:30 on the same day share one key and one statistic.
                    byDay.computeIfAbsent(info.getDate().withTimeAtStartOfDay(), day -> new ArrayList<>()).add(info);
                }
            }
            List<JobSpeedStatisticDto> result = new ArrayList<>();
            byDay.forEach((day, infos) -> result.add(new JobSpeedStatisticDto(day, infos)));
            return result;
        } catch (Throwable t) {
            throw new JobManagementException(t);
        }
    }

    @RemotingApiMethod
    @Override
    @Transactional(readOnly = true)
    public JobDto get(Long id) throws JobManagementException {
        // The view right is checked against the stored job's type before any conversion work in
        // toDto.
        try {
            Job job = getJob(id);
            assertAllowed(JobSecurityCheckService.canViewJob(job.getType().name()));
            return toDto(job);
        } catch (Throwable t) {
            throw new JobManagementException(t);
        }
    }

    @RemotingApiMethod
    @Override
    public Long save(JobDto dto) throws JobManagementException {
        try {
            // A null dto, a missing type or a blank name is rejected before any permission check
            // or database write.
            if (dto == null || dto.getType() == null || dto.getName() == null || dto.getName().isBlank()) {
                throw new IllegalArgumentException(Lang.get("common.error.empty.value", "jobDto"));
            }
            // For an existing job, the stored type decides the permission; the type in the dto
            // counts only when the job is being created.
            String type = dto.getId() == null ? dto.getType() : getJob(dto.getId()).getType().name();
            // Creating needs the create right, and updating needs the edit right of that type.
            assertAllowed(dto.getId() == null ? JobSecurityCheckService.canCreateJob(type) : JobSecurityCheckService.canEditJob(type));
            // The enabled flag is taken from the dto, and the job returned by the operation
            // supplies the id used below.
            Job job = saveJobOperation.run(new SaveJobRequest().setDto(dto).setEnabled(dto.isEnabled()));
            // the licence decides whether the job may run
            licensingService.checkJobLicenseCompliance(job.getId());
            return job.getId();
        } catch (Throwable t) {
            throw new JobManagementException(t);
        }
    }

    @RemotingApiMethod
    @Override
    public void enable(Long... ids) throws JobManagementException {
        setEnabled(true, ids);
    }

    @RemotingApiMethod
    @Override
    public void disable(Long... ids) throws JobManagementException {
        setEnabled(false, ids);
    }

    /**
     * Handles the ids in the order given. A failure stops the loop, so jobs earlier in the array
     * stay changed while later ones are untouched.
     */
    private void setEnabled(boolean enable, Long... ids) throws JobManagementException {
        try {
            for (Long id : ids) {
                Job job = getJob(id);
                assertAllowed(JobSecurityCheckService.canEditJob(job.getType().name()));
                // Disabling records USER as the reason, and enabling clears it with NONE.
                enableJobOperation.run(job, enable, enable ? Job.DISABLE_REASON.NONE : Job.DISABLE_REASON.USER);
                // schedule removes each of the job's scheduler entries and puts an entry back only
                // for enabled, non-trigger schedules of a job enabled for processing. It also sets
                // or clears their next run, so without this call the scheduler and the stored
                // times keep the old state.
                jobSchedulingService.schedule(job);
            }
        } catch (Throwable t) {
            throw new JobManagementException(t);
        }
    }

    @RemotingApiMethod
    @Override
    public void remove(boolean keepPhysicalItems, Long... ids) throws JobManagementException {
        try {
            // Jobs are removed one at a time, so a refusal for a later id leaves the earlier ones
            // removed.
            for (Long id : ids) {
                Job job = getJob(id);
                assertAllowed(JobSecurityCheckService.canEditJob(job.getType().name()));
                JobService.REMOVE_JOB_RESULT result = removeJobOperation.run(job, keepPhysicalItems);
                // Any result other than OK ends the call with a localized message.
                if (result != JobService.REMOVE_JOB_RESULT.OK) {
                    throw new JobManagementException(Lang.get("services.job.cannot.remove"));
                }
            }
        } catch (JobManagementException e) {
            throw e;
        } catch (Throwable t) {
            throw new JobManagementException(t);
        }
    }

    @RemotingApiMethod
    @Override
    @Licensed(property = LicensingConstants.PROPERTY.JOB_CAN_RUN_ADHOC, value = true)
    public void run(Long... ids) throws JobManagementException {
        // Every id is checked before anything runs, so one denied job means none of the jobs is
        // started.
        try {
            for (Long id : ids) {
                assertAllowed(JobSecurityCheckService.canRunJob(getJob(id).getType().name()));
            }
            // All ids go in one request with run type ALL.
            jobService.run(new RunJobRequest().setJobIds(ids).setRunType(JobRunTask.RUN_TYPE.ALL));
        } catch (Throwable t) {
            throw new JobManagementException(t);
        }
    }

    @RemotingApiMethod
    @Override
    @Licensed(property = LicensingConstants.PROPERTY.JOB_CAN_RUN_ADHOC, value = true)
    public void stop(Long... ids) throws JobManagementException {
        try {
            // As in run, all ids are checked first and then stopped together in one request.
            for (Long id : ids) {
                assertAllowed(JobSecurityCheckService.canRunJob(getJob(id).getType().name()));
            }
            // The stop is recorded as manual, with the description as a message key rather than
            // translated text.
            jobService.stop(new StopJobRequest().setJobIds(ids).setStopType(JobRunTask.STOP_TYPE.ALL)
                    .setReason(JobRunTask.STOP_REASON.MANUAL).setReasonDescription(Lang.toKey("services.job.stop.manual")));
        } catch (Throwable t) {
            throw new JobManagementException(t);
        }
    }

    @RemotingApiMethod
    @Override
    public boolean merge(Long sourceJobId, Long targetJobId, boolean applyToTargetJob) throws JobManagementException {
        try {
            // Both jobs must be editable by the caller. Both getJob calls also fail the call if
            // either id does not exist.
            assertAllowed(JobSecurityCheckService.canEditJob(getJob(sourceJobId).getType().name())
                    && JobSecurityCheckService.canEditJob(getJob(targetJobId).getType().name()));
            // The boolean returned to the console is the operation's own result.
            return mergeJobOperation.run(new MergeJobRequest()
                    .setSourceJobId(sourceJobId).setTargetJobId(targetJobId).setApplyToTargetJob(applyToTargetJob));
        } catch (Throwable t) {
            throw new JobManagementException(t);
        }
    }

    @RemotingApiMethod
    @Override
    public EnableDataConsistencyCheckResponseDto enableDataConsistencyCheck(Long id) throws JobManagementException {
        try {
            Job job = getJob(id);
            // Needs the edit right, like the other calls that change a job.
            assertAllowed(JobSecurityCheckService.canEditJob(job.getType().name()));
            return enableDataConsistencyCheckOperation.run(job);
        } catch (Throwable t) {
            throw new JobManagementException(t);
        }
    }

    @RemotingApiMethod
    @Override
    @Transactional(readOnly = true)
    public RealtimeRecoveryPointResponseDto getRealtimeRecoveryPoints(String replicaVid, Long startTime, Long endTime, int start, int count,
                                                                      int sortOrder) throws JobManagementException {
        try {
            // the replica is the target of a real-time replication job, whose journal service transporter keeps its journal
            boolean replicated = gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                @SuppressWarnings("unchecked")
                public <T> T execute() throws Exception {
                    // Looks at every JobObject whose target is the replica; if none belongs to a
                    // real-time replication job, or none exists, the answer is false. The boxed
                    // Boolean is unboxed when assigned to replicated.
                    return (T) (Boolean) gr.getMultipleByAttribute(JobObject.class, null, "targetVid", replicaVid).stream()
                            .anyMatch(jo -> jo.getJob().getType() == Job.TYPE.REAL_TIME_REPLICATION);
                }
            });
            if (!replicated) {
                throw new JobManagementException(Lang.get("service.realtime.replication.replica.vm.is.null"));
            }
            // The right is checked for the real-time replication type as a whole, not for one
            // particular job.
            assertAllowed(JobSecurityCheckService.canViewJob(Job.TYPE.REAL_TIME_REPLICATION.name()));
            // The transporter's host, key bytes and fingerprint bytes are needed to reach the
            // journal that holds the recovery points.
            TransporterHost journalService = jobService.detectJournalServiceTransporter(replicaVid);
            if (journalService == null) {
                throw new JobManagementException(Lang.get("service.realtime.replication.selected.transporter.not.found"));
            }
            // The time range, paging and sort order are passed through unchanged.
            return realtimeReplicationJobService.getRealtimeRecoveryPoints(journalService.getHost(), journalService.getRuntimeInfo().getKeyInBytes(),
                    journalService.getRuntimeInfo().getFingerprintInBytes(), replicaVid, startTime, endTime, start, count, sortOrder);
        } catch (JobManagementException e) {
            throw e;
        } catch (Throwable t) {
            throw new JobManagementException(t);
        }
    }

    /**
     * Never returns null: a missing job becomes an IllegalArgumentException with the no-item
     * message, which the public methods then wrap.
     */
    private Job getJob(Long id) throws Exception {
        Job job = gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> T execute() throws Exception {
                return (T) gr.get(Job.class, id);
            }
        });
        if (job == null) {
            throw new IllegalArgumentException(Lang.get("common.no.item"));
        }
        return job;
    }

    /**
     * The AccessDeniedException is caught by each public method's catch and sent to the console
     * inside a JobManagementException.
     */
    private static void assertAllowed(boolean allowed) {
        if (!allowed) {
            throw new AccessDeniedException(Lang.get("common.no.access"));
        }
    }

    private JobDto toDto(Job job) {
        // the sources as the editor chose them, in their order: containers and the objects listed on
        // their own (the objects found in a container come with it)
        List<Object[]> chosen = new ArrayList<>();
        // Each entry pairs a position with a source vid, so containers and stand-alone objects can
        // be sorted together.
        for (JobContainer container : job.getContainers()) {
            chosen.add(new Object[] {container.getPosition(), container.getSourceVid()});
        }
        List<String> objects = new ArrayList<>();
        // The first object in load order supplies the target storage, LU, VM folder, pool and
        // recovery point below; with no objects, all of these are null.
        JobObject first = null;
        for (JobObject jo : job.getObjects()) {
            // objects lists every object, including those found inside a container, while sources
            // gets only the stand-alone ones.
            objects.add(jo.getSourceVid());
            if (jo.getParentContainer() == null) {
                chosen.add(new Object[] {jo.getPosition(), jo.getSourceVid()});
            }
            if (first == null) {
                first = jo;
            }
        }
        // Orders by position with null positions last; the sort is stable, so equal positions keep
        // containers before objects. For example, container at 2, object at 0 and object at null
        // give object 0, container 2, object null.
        chosen.sort(java.util.Comparator.comparing(c -> (Integer) c[0], java.util.Comparator.nullsLast(Integer::compareTo)));
        List<String> sources = new ArrayList<>();
        for (Object[] c : chosen) {
            sources.add((String) c[1]);
        }
        // each object's (and child object's) settings by its source
        Map<String, Map<String, Object>> objectOptions = new LinkedHashMap<>();
        // Keyed by source vid in a LinkedHashMap; a child object with the same vid as an object
        // replaces its entry but keeps the original insertion slot.
        for (SourceObject object : job.getObjects()) {
            objectOptions.put(object.getSourceVid(), JobSettingsUtils.toMap(object, JobSettingsUtils.OBJECT_STATE));
        }
        for (SourceObject object : job.getChildObjects()) {
            objectOptions.put(object.getSourceVid(), JobSettingsUtils.toMap(object, JobSettingsUtils.OBJECT_STATE));
        }
        List<ScheduleDto> schedules = new ArrayList<>();
        // One ScheduleDto per stored schedule. Times become epoch milliseconds, and a null enabled
        // flag is shown as false.
        for (JobScheduleProperties properties : job.getJobSchedules()) {
            schedules.add(new ScheduleDto()
                    .setName(properties.getScheduleName())
                    .setType(properties.getType())
                    .setStartTime(properties.getStartTime())
                    .setEndTime(properties.getEndTime())
                    .setEvery(properties.getEvery())
                    .setEveryType(properties.getEveryType())
                    .setOn(properties.getOn())
                    .setTimezone(properties.getTimezone())
                    .setMonthlyEveryType(properties.getMonthlyEveryType())
                    .setDayOfWeek(properties.getDayOfWeek())
                    .setDayOfMonth(properties.getDayOfMonth())
                    .setMonth(properties.getMonth())
                    .setEffectiveDate(properties.getEffectiveDate() == null ? null : properties.getEffectiveDate().getMillis())
                    .setTriggerEvents(properties.getTriggerEvents())
                    .setTriggerRunType(properties.getTriggerRunType())
                    .setTriggerItem(properties.getTriggerItem())
                    .setTriggerItemSchedule(properties.getTriggerItemSchedule())
                    .setEnabled(Boolean.TRUE.equals(properties.getEnabled()))
                    .setCustomKeepSavepointType(properties.getCustomKeepSavepointType())
                    .setCustomKeepSavepointCount(properties.getCustomKeepSavepointCount())
                    .setCopyOneLatestOnly(properties.getCopyOneLatestOnly())
                    .setScheduleRetentionType(properties.getScheduleRetentionType())
                    .setNextRun(properties.getNextRun() == null ? null : properties.getNextRun().getMillis()));
        }
        // Enum fields go out as their names, site recovery actions only for site recovery jobs,
        // and the job options as the map the editor reads.
        return new JobDto()
                .setId(job.getId())
                .setUuid(job.getUuid())
                .setName(job.getName())
                .setDescription(job.getDescription())
                .setType(job.getType().name())
                .setHvType(job.getHvType().name())
                .setGroupId(job.getGroup() == null ? null : job.getGroup().getId())
                .setEnabled(Boolean.TRUE.equals(job.getEnabled()))
                .setLicensed(Boolean.TRUE.equals(job.getLicensed()))
                .setSources(sources.toArray(new String[0]))
                .setObjects(objects.toArray(new String[0]))
                .setTargetStorageVid(first == null ? null : first.getTargetStorageVid())
                .setTargetLuVid(first == null ? null : first.getTargetLuVid())
                .setTargetVmFolderVid(first == null ? null : first.getTargetVmFolderVid())
                .setTargetPoolVid(first == null ? null : first.getTargetPoolVid())
                .setSchedules(schedules)
                .setScanServerId(job.getJobOptions().getScanServerId())
                .setScanType(nameOf(job.getJobOptions().getScanType()))
                .setScanMalwareDetection(nameOf(job.getJobOptions().getScanMalwareDetection()))
                .setActions(job.isSiteRecovery() ? actionDtos(job) : null)
                .setPolicyRuleGroup(policyRuleGroupDto(job.getPolicyRuleGroup()))
                .setJobPriority(job.getJobOptions().getJobPriority())
                .setScheduleRetention(job.getScheduleRetention())
                .setSelectedRealtimeRecoveryPoint(first == null || first.getSelectedRealtimeRecoveryPoint() == null ? null
                        : new RealtimeRecoveryPointDto()
                        .setUuid(first.getSelectedRealtimeRecoveryPoint().getName()).setTimestamp(first.getSelectedRealtimeRecoveryPoint().getTime()))
                .setOptions(JobSettingsUtils.toMap(job.getJobOptions(), JobSettingsUtils.IN_JOB_DTO))
                .setObjectOptions(objectOptions);
    }

    private static com.company.product.api.services.job.management.dto.PolicyRuleGroupDto policyRuleGroupDto(
            com.company.product.services.job.management.core.model.PolicyRuleGroup group) {
        // A job without a policy rule group gets no group in its dto.
        if (group == null) {
            return null;
        }
        // The condition is carried across from the entity enum to the dto enum by name.
        com.company.product.api.services.job.management.dto.PolicyRuleGroupDto dto = new com.company.product.api.services.job.management.dto.PolicyRuleGroupDto()
                .setId(group.getId())
                .setCondition(com.company.product.api.services.job.management.dto.PolicyRuleGroupDto.CONDITION.valueOf(group.getCondition().name()))
                .setHvType(group.getHvType() == null ? null : group.getHvType().name())
                .setMonitoring(group.getMonitoring());
        // Rules are copied in the order getPolicyRules returns them, each with its optional second
        // condition, size, power state and location turned into names or left null.
        for (com.company.product.services.job.management.core.model.PolicyRule rule : group.getPolicyRules()) {
            dto.getRules().add(new com.company.product.api.services.job.management.dto.PolicyRuleGroupDto.PolicyRuleDto()
                    .setId(rule.getId()).setPosition(rule.getPosition())
                    .setType(rule.getType().name()).setCondition(rule.getCondition().name()).setCriteria(rule.getCriteria())
                    .setSecondCondition(rule.getSecondCondition() == null ? null : rule.getSecondCondition().name())
                    .setSecondCriteria(rule.getSecondCriteria())
                    .setSizeType(rule.getSizeType() == null ? null : rule.getSizeType().name()).setSize(rule.getSize())
                    .setPowerState(rule.getPowerState() == null ? null : rule.getPowerState().name())
                    .setLocationType(rule.getLocationType() == null ? null : rule.getLocationType().name())
                    .setLocationTargetVid(rule.getLocationTargetVid()));
        }
        return dto;
    }

    /**
     * The actions of a site recovery job as the editor shows them: their settings, their sources
     * (the VMs, jobs or repository they work on), the failback's new location and the wait time;
     * the hypervisor's job management adds its own part.
     */
    private List<SiteRecoveryActionDto> actionDtos(Job job) {
        // Looked up once per call; each action then picks the integration for its own hypervisor
        // type.
        IntegrationHolder<JobManagementIntegration> integrations =
                integrationLocatorService.getIntegrations(com.company.product.services.job.management.core.integration.JobManagementIntegration.class);
        List<SiteRecoveryActionDto> result = new ArrayList<>();
        for (SiteRecoveryAction action : job.getActions()) {
            // Filled in this order: the action's objects by position, then the jobs a run/stop
            // action works on, then the repository of an attach/detach action.
            List<String> sources = new ArrayList<>();
            // in the order the action keeps (the objects' position), not as they are loaded
            List<SourceObject> objects = new ArrayList<>(action.getObjects());
            objects.sort(java.util.Comparator.comparing(SourceObject::getPosition, java.util.Comparator.nullsLast(java.util.Comparator.naturalOrder())));
            for (SourceObject object : objects) {
                sources.add(object.getSourceVid());
            }
            // Stays null unless the action is a failback to a new location that has objects.
            String[] targets = null;
            if (action.getSiteRecoveryRunStopJobActionDetails() != null) {
                for (Job other : action.getSiteRecoveryRunStopJobActionDetails().getJobs()) {
                    sources.add(com.company.product.services.inventory.core.type.InventoryTypeService.toVid(other));
                }
            }
            if (action.getSiteRecoveryAttachDetachRepoActionDetails() != null) {
                sources.add(action.getSiteRecoveryAttachDetachRepoActionDetails().getRepositoryVid());
            }
            if (!com.company.product.services.job.management.SiteRecoveryActionUtils.isFailbackToOriginalLocation(action)
                    && action.getSiteRecoveryFailbackActionDetails() != null && !action.getObjects().isEmpty()) {
                // Taken from the first object in load order, not from the sorted copy. The slots
                // hold LU, storage, an empty third slot and VM folder.
                SourceObject first = action.getObjects().get(0);
                targets = new String[] {first.getTargetLuVid(), first.getTargetStorageVid(), null, first.getTargetVmFolderVid()};
            }
            // Actions without wait details send null wait time and type.
            SiteRecoveryWaitActionDetails wait = action.getSiteRecoveryWaitActionDetails();
            SiteRecoveryActionDto dto = new SiteRecoveryActionDto()
                    .setId(action.getId())
                    .setUuid(action.getUuid())
                    .setType(SiteRecoveryActionDto.TYPE.valueOf(action.getType().name()))
                    .setPosition(action.getPosition())
                    .setEnabled(action.getEnabled())
                    .setActionMode(SiteRecoveryActionDto.ACTION_MODE.valueOf(action.getActionMode().name()))
                    .setWaitingBehavior(SiteRecoveryActionDto.WAITING_BEHAVIOR.valueOf(action.getWaitingBehavior().name()))
                    .setErrorHandlingMode(SiteRecoveryActionDto.ERROR_HANDLING_MODE.valueOf(action.getErrorHandlingMode().name()))
                    .setSources(sources.toArray(new String[0]))
                    .setTargets(targets)
                    .setTimeToWait(wait == null ? null : wait.getTimeToWait())
                    .setTimeToWaitType(wait == null || wait.getTimeToWaitType() == null ? null : wait.getTimeToWaitType().name());
            SiteRecoveryCheckConditionActionDetails condition = action.getSiteRecoveryCheckConditionActionDetails();
            // Only condition actions carry these fields; each enum is sent by name or as null.
            if (condition != null) {
                dto.setConditionType(nameOf(condition.getConditionType())).setResourceType(nameOf(condition.getResourceType()))
                        .setIdentificationMethod(nameOf(condition.getIdentificationMethod()))
                        .setIdentificationMethodOption(nameOf(condition.getIdentificationMethodOption()))
                        .setSearchString(condition.getSearchString()).setIpHostname(condition.getIpHostname())
                        .setActionIfTrueType(nameOf(condition.getActionIfTrueType())).setActionIfTrueTargetActionUuid(condition.getActionIfTrueTargetActionUuid())
                        .setActionIfFalseType(nameOf(condition.getActionIfFalseType())).setActionIfFalseTargetActionUuid(condition.getActionIfFalseTargetActionUuid());
            }
            if (action.getSiteRecoveryRunScriptActionDetails() != null) {
                if (action.getSiteRecoveryRunScriptActionDetails().getTargetVid() != null) {
                    // A run-script action with a target replaces the sources built above with that
                    // single target vid.
                    dto.setSources(new String[] {action.getSiteRecoveryRunScriptActionDetails().getTargetVid()});
                }
                dto.setScriptCredentialVid(action.getSiteRecoveryRunScriptActionDetails().getCredentialVid())
                        .setScriptTargetType(action.getSiteRecoveryRunScriptActionDetails().getTargetType().name())
                        .setScriptPath(action.getSiteRecoveryRunScriptActionDetails().getScriptPath())
                        .setScriptTargetIpHostname(action.getSiteRecoveryRunScriptActionDetails().getTargetIpHostname())
                        .setScriptSshPort(action.getSiteRecoveryRunScriptActionDetails().getSshPort())
                        .setScriptUsername(action.getSiteRecoveryRunScriptActionDetails().getUsername());
            }
            SiteRecoverySendEmailActionDetails email = action.getSiteRecoverySendEmailActionDetails();
            // Only send-email actions carry recipients, subject and message body.
            if (email != null) {
                dto.setToEmails(email.getToEmails()).setCcEmails(email.getCcEmails()).setSubject(email.getSubject()).setMessageBody(email.getMessageBody());
            }
            // Without an integration for the action's hypervisor type, the dto goes out as built
            // above.
            JobManagementIntegration integration = integrations.get(action.getHvType());
            if (integration != null) {
                integration.createSiteRecoveryActionDetailsDto(action, dto);
            }
            result.add(dto);
        }
        return result;
    }

    /**
     * Null-safe enum name, used for the optional enum fields in toDto and actionDtos.
     */
    private static String nameOf(Enum<?> value) {
        return value == null ? null : value.name();
    }
}
