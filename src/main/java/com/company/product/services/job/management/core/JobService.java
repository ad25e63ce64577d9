/*
 * Connects the persistent Job model to the run engine: most methods work on the job that
 * gr.reattach returns, inside @Transactional reads or readAndReturn and write closures, and wrap
 * failures in JobServiceException. Runs are built as JobRunTask objects inside one read closure
 * and queued only after every requested job has passed canRun. Stops look each job up on its own
 * and hand it to JobExecutionService. Source-object helpers flatten jobs, site recovery actions
 * and children into lists and order them for execution. Removals run in write closures that save
 * the owning job or action, and dependency questions go to GetDependentJobsOperation.
 */
package com.company.product.services.job.management.core;

import com.company.product.constants.CommonConstants;
import com.company.product.constants.ResourceConstants;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.group.group.model.Group;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.jobExecution.JobExecutionService;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.call.CheckJobContainsReferencesRequest;
import com.company.product.services.job.management.core.call.CheckJobContainsReferencesResponse;
import com.company.product.services.job.management.core.call.GetDependentJobsRequest;
import com.company.product.services.job.management.core.call.GetDependentJobsResponse;
import com.company.product.services.job.management.core.call.RemoveBackupObjectsFromJobsResponse;
import com.company.product.services.job.management.core.call.RunJobRequest;
import com.company.product.services.job.management.core.call.StopJobRequest;
import com.company.product.services.job.management.core.dao.JobDao;
import com.company.product.services.job.management.core.model.ChildJobObject;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.management.core.operations.GetDependentJobsOperation;
import com.company.product.services.job.run.jobRunner.thread.tasks.JobRunTask;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.utils.RealtimeReplicationJobService;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.settings.core.SettingsConstants;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Core of job management: reads jobs and their source objects, hands runs, stops and messages to
 * the run engine (JobExecutionService), finds dependencies between jobs and inventory items, and
 * carries out the small changes other services make to jobs (status, removal of source objects).
 */
@Service
public class JobService {

    /**
     * Outcome of a job removal: OK, or CANNOT_LOCK when a job linked to it (through a schedule
     * trigger) is in use and could not be locked.
     */
    public enum REMOVE_JOB_RESULT {
        OK,
        CANNOT_LOCK
    }

    @Autowired
    private GenericResolver gr;

    /**
     * DAO for the aggregate queries (names, counts, vids, immutable-schedule check) that this
     * service does not build itself.
     */
    @Autowired
    private JobDao jobDao;

    /**
     * Does the dependency searches behind getDependentJobs and checkJobContainsReferences.
     */
    @Autowired
    private GetDependentJobsOperation getDependentJobsOperation;

    /**
     * Run engine: receives queued run tasks, stops, posted messages and the running-now check used
     * when backups are taken out of jobs.
     */
    @Autowired
    private JobExecutionService jobExecutionService;

    @Autowired
    private RealtimeReplicationJobService realtimeReplicationJobService;

    @Autowired
    private SettingsService settingsService;

    /**
     * Job-channel alerter: info lines prefixed with the job, and errors that are reported instead
     * of thrown.
     */
    @Autowired
    @Qualifier("AlerterJobs")
    private Alerter alerter;

    // ---------------------------------------------------------------- runs

    /**
     * A run may start when the job is enabled and licensed. A site recovery test run only needs
     * the licence, since it changes nothing on the production side.
     */
    @Transactional(readOnly = true)
    public boolean canRun(Job job, JobExecution.SITE_RECOVERY_RUN_TYPE siteRecoveryRunType) throws JobServiceException {
        try {
            // The flags are read from the instance gr.reattach returns, not from the caller's
            // object.
            Job localJob = gr.reattach(job);
            // Boolean.TRUE.equals treats a null licence flag as unlicensed. This check comes
            // first, so even a site recovery test run needs the licence.
            if (!Boolean.TRUE.equals(localJob.getLicensed())) {
                return false;
            }
            // Example: a licensed but disabled SITE_RECOVERY job gives true for a TEST run, and
            // false for any other run type or for null.
            if (localJob.getType() == Job.TYPE.SITE_RECOVERY
                    && siteRecoveryRunType == JobExecution.SITE_RECOVERY_RUN_TYPE.TEST) {
                return true;
            }
            return Boolean.TRUE.equals(localJob.getEnabled());
        } catch (Throwable t) {
            // Any failure, including one from the reattach, becomes a JobServiceException.
            throw new JobServiceException(t);
        }
    }

    /**
     * Queues one run per requested job on the run engine. A job that is missing, or that may not
     * run, fails the whole request before anything is queued.
     */
    public void run(RunJobRequest request) throws JobServiceException {
        try {
            // A null or empty id array does nothing: no job is read and nothing is queued.
            if (request.getJobIds() == null || request.getJobIds().length == 0) {
                return;
            }
            // All jobs are read and checked inside one closure and their tasks collected first, so
            // a missing or non-runnable job fails the request before any task reaches the engine.
            List<JobRunTask> tasks = gr.readAndReturn(new com.company.product.services.core.closure.ExecuteAndReturnClosure() {
                @Override
                @SuppressWarnings("unchecked")
                public <T> T execute() throws Exception {
                    List<JobRunTask> result = new ArrayList<>();
                    for (Long jobId : request.getJobIds()) {
                        Job job = gr.get(Job.class, jobId);
                        if (job == null) {
                            // Ids after the failing one are not examined.
                            throw new JobServiceException(Lang.get("services.job.not.found", jobId));
                        }
                        // The conversion goes by enum name, so the request's constants must match
                        // JobExecution.SITE_RECOVERY_RUN_TYPE names. A name without a match makes
                        // valueOf throw IllegalArgumentException, which fails the whole request.
                        JobExecution.SITE_RECOVERY_RUN_TYPE siteRecoveryRunType =
                                request.getSiteRecoveryRunType() == null ? null
                                        : JobExecution.SITE_RECOVERY_RUN_TYPE.valueOf(request.getSiteRecoveryRunType().name());
                        // The same site recovery run type applies to every job of the request, and
                        // canRun reattaches the job once more.
                        if (!canRun(job, siteRecoveryRunType)) {
                            throw new JobServiceException(Lang.get("services.job.cannot.run", job.getName()));
                        }
                        result.add(createRunTask(job, request));
                    }
                    return (T) result;
                }
            });

            // Queueing happens after the read closure returns, in request order, with one info
            // line per task giving its run type.
            for (JobRunTask task : tasks) {
                alerter.l7info(Options.prefixedBy(task.getJob()), "services.job.run.queued", String.valueOf(task.getRunType()));
                jobExecutionService.queue(task);
            }
        } catch (JobServiceException e) {
            throw e;
        } catch (Throwable t) {
            throw new JobServiceException(t);
        }
    }

    /**
     * Maps a manual request onto a task. The run executes under the system account while the
     * current caller is recorded as initiator, the task is never marked scheduled, a null run type
     * defaults to ALL, and resume follows the request's restarted flag.
     */
    private JobRunTask createRunTask(Job job, RunJobRequest request) {
        BasicAccountInfo current = BasicAccountInfo.createCurrent();
        return new JobRunTask()
                .setType(JobRunTask.TYPE.RUN)
                .setJob(job)
                .setAccountInfo(BasicAccountInfo.createSystem())
                .setInitiatedByInfo(current)
                .setScheduled(false)
                .setJobScheduleId(request.getSelectedScheduleId())
                .setRunType(request.getRunType() == null ? JobRunTask.RUN_TYPE.ALL : request.getRunType())
                .setSourceVids(request.getSourceVids())
                .setBackupType(request.getBackupType())
                .setFullBackupMode(request.getFullBackupMode())
                .setSiteRecoveryRunType(request.getSiteRecoveryRunType())
                .setRecoveryTimeObjectiveType(request.getRecoveryTimeObjectiveType())
                .setRecoveryTimeObjective(request.getRecoveryTimeObjective())
                .setFailoverType(request.getFailoverType())
                .setUseLastRunSavepointRetentionSetting(request.isUseLastRunSavepointRetentionSetting())
                .setCustomKeepSavepointCount(request.getCustomKeepSavepointCount())
                .setCustomKeepSavepointType(request.getCustomKeepSavepointType())
                .setResume(request.isRestarted());
    }

    /**
     * Stops the runs of the requested jobs (all of a run, or the given source objects only).
     * Jobs that are not running are skipped.
     */
    public void stop(StopJobRequest request) throws JobServiceException {
        try {
            // Only a null id array returns early. An empty array just skips the loop.
            if (request.getJobIds() == null) {
                return;
            }
            for (Long jobId : request.getJobIds()) {
                // Each job is read in its own closure, so a job removed meanwhile is only skipped
                // and does not fail the others.
                Job job = gr.readAndReturn(new com.company.product.services.core.closure.ExecuteAndReturnClosure() {
                    @Override
                    @SuppressWarnings("unchecked")
                    public <T> T execute() throws Exception {
                        return (T) gr.get(Job.class, jobId);
                    }
                });
                if (job == null) {
                    continue;
                }
                // A null stop type defaults to ALL and a null reason to MANUAL. The values are the
                // same for every id.
                JobRunTask.STOP_TYPE stopType = request.getStopType() == null ? JobRunTask.STOP_TYPE.ALL : request.getStopType();
                JobRunTask.STOP_REASON reason = request.getReason() == null ? JobRunTask.STOP_REASON.MANUAL : request.getReason();
                // An exception from the engine ends the loop, so later ids are not stopped. It is
                // wrapped below.
                jobExecutionService.stopJob(job, stopType, request.getSourceVids(), reason, request.getReasonDescription());
            }
        } catch (Throwable t) {
            throw new JobServiceException(t);
        }
    }

    /**
     * Returns the run engine's answer unchanged; only failures are translated.
     */
    public boolean postMessage(Job job, CommonConstants.JOB_MESSAGE message) throws JobServiceException {
        try {
            return jobExecutionService.postMessage(job, message);
        } catch (Throwable t) {
            throw new JobServiceException(t);
        }
    }

    /**
     * Sets the status on the reattached job and saves it, both inside one write closure.
     */
    public void updateStatus(Job job, Job.STATUS status) throws JobServiceException {
        try {
            gr.write(() -> {
                Job localJob = gr.reattach(job);
                localJob.setStatus(status);
                gr.save(localJob);
            });
        } catch (Throwable t) {
            throw new JobServiceException(t);
        }
    }

    /**
     * The transporters of a job are detected when the job starts unless the job names them
     * (CUSTOM transporter selection).
     */
    public boolean isAutomaticDetectionRequiredOnJobStart(Job.TYPE jobType, JobOptions options) {
        // Null options mean no CUSTOM transporter selection, so detection at start is required.
        if (options == null) {
            return true;
        }
        return options.getTransporterType() != JobOptions.TRANSPORTER_TYPE.CUSTOM;
    }

    /**
     * Only converts any failure of the real-time replication service into a JobServiceException.
     */
    public TransporterHost detectJournalServiceTransporter(String replicaVid) throws JobServiceException {
        try {
            return realtimeReplicationJobService.detectJournalServiceTransporter(replicaVid);
        } catch (Throwable t) {
            throw new JobServiceException(t);
        }
    }

    /**
     * The administrator may switch off the refresh of the job's inventory at the start of a run
     * (setting system.job.run.skip.infrastructure.refresh). Off when the setting cannot be read.
     */
    public boolean shouldSkipInfrastructureRefresh() {
        // A read failure is logged and counts as false, so a settings problem never skips the
        // refresh.
        try {
            return settingsService.getBooleanValue(SettingsConstants.SYSTEM_JOB_RUN_SKIP_INFRASTRUCTURE_REFRESH, false);
        } catch (Throwable t) {
            alerter.error(t);
            return false;
        }
    }

    /**
     * A replication job whose sources are backups (a replica made from a backup instead of from
     * the live VM).
     */
    @Transactional(readOnly = true)
    public boolean isReplicationFromBackup(Job job) {
        Job localJob = gr.reattach(job);
        // Only plain REPLICATION jobs qualify; REAL_TIME_REPLICATION returns false here.
        if (localJob.getType() != Job.TYPE.REPLICATION) {
            return false;
        }
        // The fromBackup flag decides first. A null or false flag falls through to checking the
        // sources.
        if (Boolean.TRUE.equals(localJob.getFromBackup())) {
            return true;
        }
        // Otherwise a single source whose vid has the backup-object type is enough. Sources with a
        // null vid are skipped.
        for (JobObject jo : localJob.getObjects()) {
            String sourceVid = jo.getSourceVid();
            if (sourceVid != null
                    && InventoryUtils.is(InventoryTypeService.getTypeInfoFromVid(sourceVid), ResourceConstants.TYPE.BACKUP_OBJECT)) {
                return true;
            }
        }
        return false;
    }

    // ---------------------------------------------------------------- queries

    @Transactional(readOnly = true)
    public String getJobName(Long jobId) {
        return jobDao.getJobName(jobId);
    }

    @Transactional(readOnly = true)
    public int getJobTotal() {
        // A null instance count is reported as zero.
        Integer count = gr.getInstanceCount(Job.class);
        return count == null ? 0 : count;
    }

    @Transactional(readOnly = true)
    public Map<CommonConstants.HvType, Map<Job.TYPE, Integer>> getJobCount() {
        return jobDao.getJobCountForHypervisor();
    }

    /**
     * Job uuid to job type, for every job.
     */
    @Transactional(readOnly = true)
    public Map<String, Job.TYPE> getJobTypes() {
        return jobDao.getJobTypes();
    }

    /**
     * Number of job objects of the given job type and hypervisor that already have a target
     * (for replication: the replicas that exist).
     */
    @Transactional(readOnly = true)
    public long getCountByJobTypeHvTypeAndNotEmptyTargetVid(Job.TYPE jobType, CommonConstants.HvType hvType) throws JobServiceException {
        // Only runtime exceptions are wrapped, with the job type in the message. Errors pass
        // through unchanged.
        try {
            return jobDao.getJobObjectWithTargetCount(jobType, hvType);
        } catch (RuntimeException e) {
            throw new JobServiceException("Cannot count the job objects with a target of " + jobType + " jobs", e);
        }
    }

    /**
     * True when an enabled schedule of a job storing objects in the repository keeps immutable savepoints.
     * A failed query is thrown as a JobServiceException.
     */
    @Transactional(readOnly = true)
    public boolean hasImmutableJobUseRepository(String repositoryVid) throws JobServiceException {
        // Same as above: runtime exceptions are wrapped with the repository vid named, and errors
        // pass through.
        try {
            return jobDao.hasImmutableJobUseRepository(repositoryVid);
        } catch (RuntimeException e) {
            throw new JobServiceException("Cannot check the immutable jobs of repository " + repositoryVid, e);
        }
    }

    /**
     * Ids of the jobs whose name contains the text, ignoring case. A blank text matches every job.
     */
    @Transactional(readOnly = true)
    public List<Long> getJobIdsByFilterName(String name) {
        // A null name becomes the empty pattern, and every string contains the empty string, so a
        // null or blank name matches every job whose name is non-null. Only the pattern is
        // trimmed: " Back " matches "Daily backup" and "BACKUP-2".
        String pattern = name == null ? "" : name.trim().toLowerCase();
        // Filters the DAO's id-to-name map in memory, so jobs with a null name never match, and
        // sorts the ids ascending whatever order the map iterates in.
        return jobDao.getJobNames().entrySet().stream()
                .filter(e -> e.getValue() != null && e.getValue().toLowerCase().contains(pattern))
                .map(Map.Entry::getKey)
                .sorted()
                .collect(Collectors.toList());
    }

    /**
     * Jobs that belong to one of the groups.
     */
    @Transactional(readOnly = true)
    public List<Job> getByGroup(Collection<Group> groups) {
        // Null or empty groups give a new empty list without a query.
        if (groups == null || groups.isEmpty()) {
            return new ArrayList<>();
        }
        // The groups are passed as one list value for the group attribute.
        // getAllInGroupsSortedByName sorts the returned list in place, so it has to be mutable.
        return gr.getMultipleByAttribute(Job.class, null, Job.GROUP_FIELD, new ArrayList<>(groups));
    }

    @Transactional(readOnly = true)
    public List<Job> getAllInGroupsSortedByName(Collection<Group> groups) {
        List<Job> jobs = getByGroup(groups);
        // Case-insensitive order by name: "alpha" comes before "Beta".
        jobs.sort(Comparator.comparing(Job::getName, String.CASE_INSENSITIVE_ORDER));
        return jobs;
    }

    /**
     * Real-time replication jobs whose replication is running now.
     */
    @Transactional(readOnly = true)
    public List<Job> getRealtimeReplicationIsRunningJobs() {
        // Both attribute pairs must match: the type REAL_TIME_REPLICATION and, through the literal
        // attribute name "status", RUNNING.
        return gr.getMultipleByAttribute(Job.class, null,
                Job.TYPE_FIELD, Job.TYPE.REAL_TIME_REPLICATION, "status", Job.STATUS.RUNNING);
    }

    @Transactional(readOnly = true)
    public String getReplicationSourceVidFromTargetVid(String targetVid) {
        return findSourceVidByTargetVid(Job.TYPE.REPLICATION, targetVid);
    }

    @Transactional(readOnly = true)
    public String getRealtimeReplicationSourceVidFromTargetVid(String targetVid) {
        return findSourceVidByTargetVid(Job.TYPE.REAL_TIME_REPLICATION, targetVid);
    }

    /**
     * A null target returns null without a query. Otherwise every job of the type is scanned, and
     * the first object targeting the vid gives the source, so when several match the job order of
     * the lookup decides.
     */
    private String findSourceVidByTargetVid(Job.TYPE jobType, String targetVid) {
        if (targetVid == null) {
            return null;
        }
        for (Job job : gr.getMultipleByAttribute(Job.class, null, Job.TYPE_FIELD, jobType)) {
            for (JobObject jo : job.getObjects()) {
                if (targetVid.equals(jo.getTargetVid())) {
                    return jo.getSourceVid();
                }
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- source objects

    /**
     * The source objects of the job: its objects, or the objects of all its actions for a site
     * recovery job.
     */
    @Transactional(readOnly = true)
    public List<? extends SourceObject> getSourceObjects(Job job) {
        Job localJob = gr.reattach(job);
        // Site recovery jobs keep their sources on their actions. Actions with a null object list
        // add nothing.
        if (localJob.getType() == Job.TYPE.SITE_RECOVERY) {
            List<SourceObject> result = new ArrayList<>();
            for (SiteRecoveryAction action : localJob.getActions()) {
                List<? extends SourceObject> objects = action.getObjects();
                if (objects != null) {
                    result.addAll(objects);
                }
            }
            return result;
        }
        // The job's list is copied, so callers may change the result without touching the job's
        // collection.
        return new ArrayList<>(localJob.getObjects());
    }

    /**
     * The source objects followed each by its children.
     */
    @Transactional(readOnly = true)
    public List<? extends SourceObject> getSourceObjectsIncludeChildren(Job job) {
        // Each parent's children follow it in their stored order, unsorted; resolveExecutionOrder
        // sorts them.
        List<SourceObject> result = new ArrayList<>();
        for (SourceObject so : getSourceObjects(job)) {
            result.add(so);
            List<? extends SourceObject> children = so.getChildren();
            if (children != null) {
                result.addAll(children);
            }
        }
        return result;
    }

    /**
     * The order in which the run processes the source objects: by position (objects found in a
     * container follow that container's position), each object followed by its children.
     */
    @Transactional(readOnly = true)
    public List<SourceObject> resolveExecutionOrder(Job job) {
        List<SourceObject> objects = new ArrayList<>(getSourceObjects(job));
        // Sort keys, in turn: the parent container's position when the container and its position
        // exist, otherwise the object's own position; then the object's position; then the id.
        // Missing values count as largest. Example: an object at 5 in a container at 2 has key (2,
        // 5), and a loose object at 3 has key (3, 3), so the contained object comes first.
        objects.sort(Comparator
                .comparing((SourceObject so) -> so.getParentContainer() == null || so.getParentContainer().getPosition() == null
                        ? positionOf(so) : so.getParentContainer().getPosition())
                .thenComparing(JobService::positionOf)
                .thenComparing(so -> so.getId() == null ? Long.MAX_VALUE : so.getId()));
        List<SourceObject> result = new ArrayList<>();
        for (SourceObject so : objects) {
            result.add(so);
            List<? extends SourceObject> children = so.getChildren();
            if (children != null) {
                // Children are sorted by position in a copy, so the object's own children list
                // keeps its order. Children without a position go last.
                List<SourceObject> sortedChildren = new ArrayList<>(children);
                sortedChildren.sort(Comparator.comparing(JobService::positionOf));
                result.addAll(sortedChildren);
            }
        }
        return result;
    }

    /**
     * A null position maps to Integer.MAX_VALUE, so unpositioned objects sort after every
     * positioned one.
     */
    private static int positionOf(SourceObject so) {
        return so.getPosition() == null ? Integer.MAX_VALUE : so.getPosition();
    }

    /**
     * The children of a source object (the VMs of a vApp...); empty when it has none.
     */
    @Transactional(readOnly = true)
    public List<? extends SourceObject> getChildrenFromParentSourceObject(SourceObject parent) {
        // Returns a new list, empty when the reattached parent has no children list.
        SourceObject localParent = gr.reattach(parent);
        List<? extends SourceObject> children = localParent.getChildren();
        return children == null ? new ArrayList<>() : new ArrayList<>(children);
    }

    /**
     * Source vids of the job's objects and child objects.
     */
    @Transactional(readOnly = true)
    public Collection<String> getSourceVids(Job job) {
        // The LinkedHashSet drops vids that appear in both DAO results and keeps first-seen order:
        // job object vids first, then child vids.
        Set<String> vids = new LinkedHashSet<>(jobDao.getSourceObjectVidsFromJobObjects(job));
        vids.addAll(jobDao.getSourceObjectVidsFromChildJobObjects(job));
        return vids;
    }

    @Transactional(readOnly = true)
    public List<JobObject> collectJobObjectsByJob(Job job) {
        return jobDao.getJobObjects(job);
    }

    /**
     * The job's object for the source, or null.
     */
    @Transactional(readOnly = true)
    public JobObject collectJobObjectBySourceVidAndJob(String sourceVid, Job job) {
        return gr.getSingleByAttribute(JobObject.class, null, JobObject.JOB_FIELD, job, JobObject.SOURCE_VID_FIELD, sourceVid);
    }

    /**
     * The existing target items (backup objects for backup jobs, replicas otherwise) of the job's
     * objects.
     */
    @Transactional(readOnly = true)
    public List<Identifiable> collectTargetItemsFromJob(Job job, boolean isBackup) {
        Job localJob = gr.reattach(job);
        List<Identifiable> result = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (JobObject jo : localJob.getObjects()) {
            String targetVid = jo.getTargetVid();
            // seen.add returns false on a repeat, so a target shared by several objects is looked
            // up once. Null and empty vids are skipped.
            if (targetVid == null || targetVid.isEmpty() || !seen.add(targetVid)) {
                continue;
            }
            // Targets that no longer resolve are left out of the result.
            Identifiable target = InventoryUtils.get(gr, targetVid);
            if (target != null) {
                result.add(target);
            }
        }
        return result;
    }

    public void removeJobObjectFromJob(SourceObject sourceObject) throws JobServiceException {
        // Only JobObject instances can be removed here. Any other kind fails with a
        // FeatureNotSupportedException wrapped in JobServiceException, before any write.
        if (!(sourceObject instanceof JobObject)) {
            throw new JobServiceException(new FeatureNotSupportedException("Not a job object: " + sourceObject));
        }
        try {
            gr.write(() -> {
                JobObject jobObject = gr.reattach((JobObject) sourceObject);
                Job job = jobObject.getJob();
                // The object's children also sit in the job's childObjects collection, so they are
                // taken out there as well. Otherwise they would stay on the job after their parent
                // left.
                if (job.getChildObjects() != null && jobObject.getChildren() != null) {
                    job.getChildObjects().removeAll(jobObject.getChildren());
                }
                job.getObjects().remove(jobObject);
                // Only the owning job is saved, carrying the changes to both of its collections.
                gr.save(job);
            });
        } catch (Throwable t) {
            throw new JobServiceException(t);
        }
    }

    public void removeSourceObjectFromSiteRecoveryAction(SiteRecoveryAction action, SourceObject sourceObject)
            throws JobServiceException {
        try {
            gr.write(() -> {
                SiteRecoveryAction localAction = gr.reattach(action);
                List<? extends SourceObject> objects = localAction.getObjects();
                if (objects != null) {
                    // Matches by identity or by an equal non-null id, so a detached copy of the
                    // object is removed too. An object with a null id only matches itself.
                    objects.removeIf(so -> so == sourceObject
                            || (so.getId() != null && so.getId().equals(sourceObject.getId())));
                }
                gr.save(localAction);
            });
        } catch (Throwable t) {
            throw new JobServiceException(t);
        }
    }

    public void removeChildSourceObjectFromSourceObject(SourceObject parent, SourceObject child) throws JobServiceException {
        // Only a JobObject parent with a ChildJobObject child is accepted. Any other pair is
        // refused before any write.
        if (!(parent instanceof JobObject) || !(child instanceof ChildJobObject)) {
            throw new JobServiceException(new FeatureNotSupportedException("Not a job object child: " + child));
        }
        try {
            gr.write(() -> {
                JobObject localParent = gr.reattach((JobObject) parent);
                ChildJobObject localChild = gr.reattach((ChildJobObject) child);
                // The child leaves both the parent's children and the job's childObjects, keeping
                // the two collections in step as removeJobObjectFromJob does.
                localParent.getChildren().remove(localChild);
                Job job = localParent.getJob();
                job.getChildObjects().remove(localChild);
                gr.save(job);
            });
        } catch (Throwable t) {
            throw new JobServiceException(t);
        }
    }

    /**
     * Jobs whose objects target one of the vids, optionally only of the given types (null: all).
     */
    @Transactional(readOnly = true)
    public List<Job> collectJobsByTargetVidList(String[] targetVids, Collection<Job.TYPE> jobTypes) {
        List<Job> result = new ArrayList<>();
        // Null or empty vids give an empty list without loading any job.
        if (targetVids == null || targetVids.length == 0) {
            return result;
        }
        Set<String> wanted = new HashSet<>(java.util.Arrays.asList(targetVids));
        // Loads every job and checks its objects in memory, skipping jobs whose type is not in a
        // non-null type collection.
        for (Job job : gr.getAll(Job.class)) {
            if (jobTypes != null && !jobTypes.contains(job.getType())) {
                continue;
            }
            for (JobObject jo : job.getObjects()) {
                if (jo.getTargetVid() != null && wanted.contains(jo.getTargetVid())) {
                    result.add(job);
                    // The break adds each job at most once, however many of its objects match.
                    break;
                }
            }
        }
        return result;
    }

    /**
     * The job's object that targets the vid, or null.
     */
    @Transactional(readOnly = true)
    public JobObject getJobObjectFromTargetVid(Job job, String targetVid) {
        // The job is reattached even for a null vid, which never matches. The first matching
        // object is returned.
        Job localJob = gr.reattach(job);
        for (JobObject jo : localJob.getObjects()) {
            if (targetVid != null && targetVid.equals(jo.getTargetVid())) {
                return jo;
            }
        }
        return null;
    }

    /**
     * Takes the backups of the repository out of the jobs (the repository is detached or
     * removed): objects that read from such a backup leave their job, objects that write to one
     * lose their target and start a new chain on their next run. Backups of running jobs are left
     * as they are and reported.
     */
    public RemoveBackupObjectsFromJobsResponse removeBackupObjectsFromJobs(BackupRepository repository) throws JobServiceException {
        // Created before the write so the closure can fill it. It is returned even when the
        // repository has no backups.
        RemoveBackupObjectsFromJobsResponse response = new RemoveBackupObjectsFromJobsResponse();
        try {
            gr.write(() -> {
                // Index of the repository's backups by vid. Each job object is tested against it
                // by both its source vid and its target vid.
                Map<String, BackupObject> byVid = new java.util.HashMap<>();
                for (BackupObject bo : gr.getMultipleByAttribute(BackupObject.class, null, "repository", repository)) {
                    byVid.put(InventoryTypeService.toVid(bo), bo);
                }
                // With no backups nothing changes, and the response's cannotBeRemoved collection
                // stays empty.
                if (byVid.isEmpty()) {
                    return;
                }
                Set<BackupObject> blocked = new LinkedHashSet<>();
                // All jobs are checked, changed and saved inside this one write closure.
                for (Job job : gr.getAll(Job.class)) {
                    List<JobObject> affected = new ArrayList<>();
                    for (JobObject jo : job.getObjects()) {
                        if (byVid.containsKey(jo.getSourceVid()) || byVid.containsKey(jo.getTargetVid())) {
                            affected.add(jo);
                        }
                    }
                    if (affected.isEmpty()) {
                        continue;
                    }
                    // A running job is left whole: all its affected backups are reported, and none
                    // of its objects change.
                    if (jobExecutionService.isRunningNow(job)) {
                        for (JobObject jo : affected) {
                            // When both the source and the target are backups of this repository,
                            // the source backup is the one reported.
                            BackupObject bo = byVid.containsKey(jo.getSourceVid()) ? byVid.get(jo.getSourceVid()) : byVid.get(jo.getTargetVid());
                            // The LinkedHashSet reports a backup used by several running jobs only
                            // once.
                            blocked.add(bo);
                        }
                        continue;
                    }
                    for (JobObject jo : affected) {
                        // The source check comes first. An object that reads from one of these
                        // backups leaves the job with its children, even when its target is also
                        // one. Any other affected object keeps its source but loses its target vid
                        // and custom state.
                        if (byVid.containsKey(jo.getSourceVid())) {
                            if (jo.getChildren() != null) {
                                job.getChildObjects().removeAll(jo.getChildren());
                            }
                            job.getObjects().remove(jo);
                        } else {
                            jo.setTargetVid(null);
                            jo.setCustomState(null);
                        }
                    }
                    // The logged count is the number of affected objects of this job, removed and
                    // reset ones together.
                    alerter.l7info(Options.prefixedBy(job), "services.job.repository.backups.removed", repository.getName(), affected.size());
                    gr.save(job);
                }
                // Filled once, after every job has been visited.
                response.getCannotBeRemoved().addAll(blocked);
            });
            return response;
        } catch (Throwable t) {
            throw new JobServiceException(t);
        }
    }

    // ---------------------------------------------------------------- dependencies

    @Transactional(readOnly = true)
    public GetDependentJobsResponse getDependentJobs(GetDependentJobsRequest request) throws JobServiceException {
        // Any failure of the operation, runtime ones and errors included, reaches the caller as a
        // JobServiceException.
        try {
            return getDependentJobsOperation.run(request);
        } catch (Throwable t) {
            throw new JobServiceException(t);
        }
    }

    @Transactional(readOnly = true)
    public CheckJobContainsReferencesResponse checkJobContainsReferences(CheckJobContainsReferencesRequest request)
            throws JobServiceException {
        try {
            // The job is reattached here, and the reattached instance is what both the search and
            // the callback get.
            Job job = gr.reattach(request.getJob());
            boolean found = getDependentJobsOperation.references(job, request.getVid(), request.getFilter(),
                    request.isIncludeCurrentInfo(), request.isIncludeScheduleInfo());
            // The callback is called only when a reference was found and a callback was supplied.
            // The response carries the result either way.
            if (found && request.getCallback() != null) {
                request.getCallback().referenceFound(job, request.getVid());
            }
            return new CheckJobContainsReferencesResponse(found);
        } catch (Throwable t) {
            throw new JobServiceException(t);
        }
    }
}
