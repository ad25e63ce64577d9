/*
 * Maintains JobExecutionStepLog reporting rows, one per job execution step id, for backup and VM
 * recovery jobs on a fixed set of hypervisor types. createOrUpdate builds a full row from the
 * step, its job and job object, the source and target inventory items, the hypervisor collector
 * integration, the job's schedules and savepoint data. updateRunningState refreshes the state and
 * start date of rows whose steps are still running or waiting, and removeOlderThan hands the
 * cutoff to the DAO. Each public method wraps any Throwable in
 * JobExecutionStepLogServiceException, so callers see only that one checked type.
 */
package com.company.product.services.aptare.core.log;

import com.company.product.api.services.schedule.dto.ScheduleDto;
import com.company.product.constants.CommonConstants;
import com.company.product.services.aptare.core.integration.HypervisorCollectorServiceIntegration;
import com.company.product.services.aptare.core.log.model.JobExecutionStepLog;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.i18n.RenderingUtils;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.executionStep.JobExecutionStepService;
import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.job.jobExecution.JobExecutionService;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.JobScheduleProperties;
import com.company.product.services.job.summary.facade.JobSummaryService;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.DatetimeUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.Interval;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class JobExecutionStepLogService {

    @Autowired private GenericResolver gr;
    @Autowired private JobExecutionStepLogDao jobExecutionStepLogDao;
    @Autowired IntegrationLocatorService integrationLocatorService;
    @Autowired private JobService jobService;
    @Autowired private JobSummaryService jobSummaryService;
    @Autowired private JobExecutionStepService jobExecutionStepService;
    @Autowired private JobExecutionService jobExecutionService;

    /**
     * Only these job types get past the filter in createOrUpdate; any other type returns without
     * writing a log.
     */
    private final static Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set( Job.TYPE.BACKUP,
            Job.TYPE.RECOVERY_VMS
    );

    /**
     * Steps of a job whose hvType is not in this set are skipped before any integration lookup.
     */
    private static final Set<CommonConstants.HvType> SUPPORTED_HV_TYPE = CollectionUtils.set(
            CommonConstants.HvType.VMWARE, CommonConstants.HvType.AWS, CommonConstants.HvType.HYPERV,
            CommonConstants.HvType.PHYSICAL, CommonConstants.HvType.NUTANIX,
            CommonConstants.HvType.PROXMOX
    );

    public void createOrUpdate( Long jobExecutionStepId ) throws JobExecutionStepLogServiceException {
        try {
            // A null step id ends the call quietly without throwing, as an unsupported job type or
            // hypervisor type does below.
            if(jobExecutionStepId == null) {
                return;
            }
            JobExecutionStep jobExecutionStep = gr.get(JobExecutionStep.class, jobExecutionStepId);
            JobExecution jobExecution = jobExecutionStep.getJobExecution();
            Job job = jobExecution.getJob();

            if(!SUPPORTED_JOB_TYPE.contains( job.getType() ) || !SUPPORTED_HV_TYPE.contains( job.getHvType()) ) {
                return;
            }

            JobObject jobObject = jobService.collectJobObjectBySourceVidAndJob(jobExecutionStep.getSourceVid(), job);

            // A null result starts a new JobExecutionStepLog; otherwise the returned row is
            // overwritten field by field, so repeated calls for one step id keep refreshing the
            // same log.
            JobExecutionStepLog jesl = gr.getSingleByAttribute( JobExecutionStepLog.class, null, "jobExecutionStepId", jobExecutionStep.getId() );
            if(jesl == null) {
                jesl = new JobExecutionStepLog();
            }

            Identifiable sourceItem = InventoryUtils.get( gr, jobObject.getSourceVid() );
            Identifiable targetItem = InventoryUtils.get( gr, jobObject.getTargetVid() );
            // The integration is taken from the map returned for
            // HypervisorCollectorServiceIntegration, keyed by the job's hvType, and supplies the
            // container names and option summaries for that hypervisor.
            HypervisorCollectorServiceIntegration integration =
                    integrationLocatorService.getIntegrations(HypervisorCollectorServiceIntegration.class)
                            .get(job.getHvType());

            String vmName;
            BackupObject bo;
            BackupRepository br;
            String containerName;
            String jobOptionsSummary;

            // The two job types swap roles. For BACKUP, the source item is the VM, the target is
            // the BackupObject and the repository comes from the target storage vid. For
            // RECOVERY_VMS, the source is the BackupObject, its own repository is reattached, and
            // the container name comes from the item at the target LU vid.
            switch( job.getType() ) {
                case BACKUP:
                    vmName = sourceItem.getName();
                    bo = (BackupObject) targetItem;
                    br = InventoryUtils.get( gr, jobObject.getTargetStorageVid() );
                    containerName = integration.getContainerName(sourceItem);
                    jobOptionsSummary = integration.getBackupJobOptionsSummary(job);
                    break;
                case RECOVERY_VMS:
                    bo = (BackupObject) sourceItem;
                    br = gr.reattach( bo.getRepository() );
                    vmName = bo.getName();
                    containerName = integration.getContainerName(InventoryUtils.get( gr, jobObject.getTargetLuVid() ));
                    jobOptionsSummary = integration.getRecoveryJobOptionsSummary(job);
                    break;
                default:
                    throw new FeatureNotSupportedException( "unsupported job type: " + job.getType() );
            }

            // Computed before the row is filled; -1 means no size is known, as traced in
            // getSavepointSize.
            Long savepointSize = getSavepointSize(job, jobObject, bo, br, jobExecutionStep.getState());
            List<JobScheduleProperties> jobScheduleProperties = gr.getMultipleByAttribute( JobScheduleProperties.class, null, "job", job );

            // The created timestamp is reset on every call, so it records the latest write rather
            // than the first one.
            jesl.setCreated( DatetimeUtils.getCurrentDatetime() )
                    .setServerHost( containerName )
                    .setName( vmName )
                    .setJobName( job.getName() )
                    .setRepository( br != null ? br.getName() : null )
                    .setRetention( jobSummaryService.renderRetentionPolicy( jobExecution, job.getJobOptions() ) )
                    .setSchedule( getDisplaySchedule( jobScheduleProperties ) )
                    .setType( job.getType() )
                    .setSavepointSize( savepointSize )
                    .setDataTransferred( jobExecutionStep.getDataTransferred() )
                    .setJobExecutionStepId(jobExecutionStep.getId())
                    .setJobOptionsSummary( jobOptionsSummary );

            //without schedule retention, the retention is rendered from the job options
            boolean scheduleRetention = gr.exists( JobScheduleProperties.class, "job", job ) && job.getScheduleRetention();
            if(!scheduleRetention) {
                jesl.setRetention(jobSummaryService.renderRetentionPolicy( jobExecution, job.getJobOptions() ));
            }

            // When the step has no start time, the job execution's start time is used as the start
            // date.
            if(jobExecutionStep.getStarted() != null) {
                jesl.setStartDate(jobExecutionStep.getStarted());
            } else {
                JobExecution je = jobExecutionStep.getJobExecution();
                jesl.setStartDate(je.getStarted());
                jesl.setEndDate(je.getStarted());
            }

            // For a RUNNING or WAITING step, lastState comes from the second of the two steps
            // returned for this job and source vid, or is NONE when fewer than two exist, and the
            // end date is cleared. For any other state, the step's own state becomes lastState,
            // currentState is NONE and the end date is the step's finish time.
            if(JobExecutionStep.STATE.RUNNING.equals( jobExecutionStep.getState() ) || JobExecutionStep.STATE.WAITING.equals( jobExecutionStep.getState() )) {
                List<JobExecutionStep> jess = jobExecutionStepService.getTwoLastExecutionSteps(job, jobExecutionStep.getSourceVid());
                if (jess.size() == 2) {
                    jesl.setLastState( DtoHelperService.convertTo( JobExecutionStepLog.LAST_STATE.class, jess.get( 1 ).getState() ) );
                } else {
                    jesl.setLastState( JobExecutionStepLog.LAST_STATE.NONE );
                }

                jesl.setCurrentState(getCurrentState(jobExecutionStep));
                jesl.setEndDate(null);

            } else {
                jesl.setLastState( DtoHelperService.convertTo( JobExecutionStepLog.LAST_STATE.class, jobExecutionStep.getState() ) )
                    .setCurrentState( JobExecutionStepLog.CURRENT_STATE.NONE );
                jesl.setEndDate(jobExecutionStep.getFinished());
            }

            // Duration is end minus start in milliseconds: a start at 1,000 ms and an end at
            // 331,000 ms gives 330000. With no end date, as for running steps, it is 0. Joda's
            // Interval throws when the end comes before the start, and that failure is wrapped
            // like any other.
            if(jesl.getEndDate() != null) {
                Interval runDuration = new Interval(jesl.getStartDate(), jesl.getEndDate());
                jesl.setDuration(runDuration.toDurationMillis());
            } else {
                jesl.setDuration(0L);
            }
            gr.save(jesl);
        } catch ( Throwable t ) {
            throw new JobExecutionStepLogServiceException( t );
        }
    }

    public void updateRunningState() throws JobExecutionStepLogServiceException {
        try {
            // Steps are fetched by matching state against the RUNNING and WAITING list. Each one
            // that has a log row gets a new current state and, when known, a new start date.
            List<JobExecutionStep> jobExecutionSteps = gr.getMultipleByAttribute(JobExecutionStep.class, null, "state",
                    CollectionUtils.arl(JobExecutionStep.STATE.RUNNING, JobExecutionStep.STATE.WAITING));
            for(JobExecutionStep jobExecutionStep : jobExecutionSteps) {
                JobExecutionStepLog jesl = gr.getSingleByAttribute( JobExecutionStepLog.class, null, "jobExecutionStepId", jobExecutionStep.getId() );
                // A step with no log row is skipped, because this method never creates rows.
                if(jesl == null) {
                    continue;
                }
                if(JobExecutionStep.STATE.RUNNING.equals( jobExecutionStep.getState() ) || JobExecutionStep.STATE.WAITING.equals( jobExecutionStep.getState() )) {
                    jesl.setCurrentState(getCurrentState(jobExecutionStep));
                } else {
                    JobExecutionStepLog.LAST_STATE lastState = DtoHelperService.convertTo(JobExecutionStepLog.LAST_STATE.class, jobExecutionStep.getState());
                    jesl.setLastState(lastState)
                            .setCurrentState(JobExecutionStepLog.CURRENT_STATE.NONE);
                }
                // A null start leaves the stored start date as it was rather than clearing it.
                if(jobExecutionStep.getStarted() != null) {
                    jesl.setStartDate(jobExecutionStep.getStarted());
                }
                gr.save(jesl);
            }
        } catch ( Throwable t ) {
            throw new JobExecutionStepLogServiceException( t );
        }
    }

    /**
     * noRollbackFor = Throwable means a failure here does not mark the surrounding Spring
     * transaction rollback-only; the failure is still rethrown, wrapped.
     */
    @Transactional(noRollbackFor = Throwable.class)
    public void removeOlderThan(DateTime killAllBefore) throws JobExecutionStepLogServiceException{
        try {
            jobExecutionStepLogDao.removeOlderThan(killAllBefore);
        } catch ( Throwable t ) {
            throw new JobExecutionStepLogServiceException( t );
        }
    }

    /**
     * Converts each schedule to a ScheduleDto and adds the trigger item's name and type display
     * name when the trigger resolves to an item. Each DTO is then rendered as text, and the
     * non-empty texts are joined with "; ".
     */
    private String getDisplaySchedule( List<JobScheduleProperties> jobSchedules) {
        List<ScheduleDto> dtoList = new ArrayList<>(jobSchedules.size());
        for(JobScheduleProperties jobSchedule : jobSchedules) {
            ScheduleDto scheduleDto = DtoHelperService.createFromJobSchedule(jobSchedule, true);
            if ( jobSchedule.getTriggerItem() != null ) {
                Identifiable triggerItem = InventoryUtils.get( gr, jobSchedule.getTriggerItem() );
                if (triggerItem != null) {
                    scheduleDto.setTriggerItemName( triggerItem.getName() )
                            .setTriggerItemTypeName( InventoryTypeService.getHumanDisplayName( triggerItem ).toString() );
                }
            }
            dtoList.add( scheduleDto );
        }

        List<String> result = new ArrayList<>(dtoList.size());
        // Null or empty renderings are dropped, so schedules rendering to "A", "" and "B" give "A;
        // B", and a job with no schedules gives an empty result.
        dtoList.forEach( scheduleDto -> {
            String summary = RenderingUtils.renderSchedule( scheduleDto, scheduleDto.getTimezoneOffsetMs(), scheduleDto.getTriggerItemName(), false );
            if (summary != null && !summary.isEmpty()) {
                result.add(summary);
            }
        });

        return String.join( "; ", result);
    }

    /**
     * Returns -1 when no size applies. A savepoint vid on the job object takes priority: its
     * consumed size is used, or -1 when the vid does not resolve. Otherwise the latest savepoint
     * of the backup object is used only when the repository's storage type is
     * INCREMENTAL_WITH_FULL_BACKUPS and both bo and that savepoint exist; a BACKUP also needs the
     * step to have SUCCEEDED. For example, a still-running backup with no savepoint vid yields -1.
     */
    private Long getSavepointSize(Job job, JobObject jobObject, BackupObject bo, BackupRepository br, JobExecutionStep.STATE state) {
        Long savepointSize = -1L;
        if(jobObject.getSavepointVid() != null){
            Savepoint sp = InventoryUtils.get( gr, jobObject.getSavepointVid() );
            savepointSize = sp == null ? -1L : sp.getConsumed().longValue();
        } else {
            Savepoint lastSavepoint = null;
            if(bo != null) {
                // Queried with a descending-id restriction capped at one result, matched against
                // the backup object's id.
                lastSavepoint = gr.getSingleByAttribute(Savepoint.class, Restriction.desc( "id" ).max(1), "backupObjectSavepointId", bo.getId());
            }
            if(Job.TYPE.BACKUP.equals( job.getType() )) {
                if(JobExecutionStep.STATE.SUCCEEDED.equals( state ) && br != null && bo != null && br.getDataStorageType() == BackupRepository.DATA_STORAGE_TYPE.INCREMENTAL_WITH_FULL_BACKUPS && lastSavepoint != null){
                    savepointSize = lastSavepoint.getConsumed();
                }
            } else {
                if(br != null && bo != null && br.getDataStorageType() == BackupRepository.DATA_STORAGE_TYPE.INCREMENTAL_WITH_FULL_BACKUPS && lastSavepoint != null){
                    savepointSize = lastSavepoint.getConsumed();
                }
            }
        }

        return savepointSize;
    }

    private boolean isInScanVirusProcess(Job job) {
        // StringUtils.equals is null-safe, so a job with no current action name counts as not
        // scanning.
        return StringUtils.equals(jobExecutionService.getCurrentActionName(job), "ScanBackupDataBeforeRecovery");
    }

    /**
     * SCANNING takes priority while the job's current action is ScanBackupDataBeforeRecovery;
     * otherwise the step state is converted to the matching CURRENT_STATE.
     */
    private JobExecutionStepLog.CURRENT_STATE getCurrentState(JobExecutionStep jobExecutionStep) {
        if (isInScanVirusProcess(jobExecutionStep.getJob())) {
            return JobExecutionStepLog.CURRENT_STATE.SCANNING;
        }
        return DtoHelperService.convertTo(JobExecutionStepLog.CURRENT_STATE.class, jobExecutionStep.getState());
    }
}
