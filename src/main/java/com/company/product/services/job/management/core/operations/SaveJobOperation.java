package com.company.product.services.job.management.core.operations;

import com.company.product.api.services.job.management.dto.JobDto;
import com.company.product.api.services.job.management.dto.SiteRecoveryActionDto;
import com.company.product.api.services.schedule.dto.ScheduleDto;
import com.company.product.constants.CommonConstants;
import com.company.product.services.job.management.core.model.PolicyRule;
import com.company.product.services.group.group.model.Group;
import com.company.product.services.i18n.Lang;
import com.company.product.services.job.jobStatistics.model.JobStatistics;
import com.company.product.services.job.management.JobSettingsUtils;
import com.company.product.services.job.management.core.JobOperationUtilityService;
import com.company.product.services.job.management.core.JobServiceException;
import com.company.product.services.job.management.core.call.SaveJobRequest;
import com.company.product.services.job.management.core.model.ChildJobObject;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobContainer;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.JobScheduleProperties;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.management.core.model.SiteRecoveryCheckConditionActionDetails;
import com.company.product.services.job.management.core.model.SiteRecoveryFailbackActionDetails;
import com.company.product.services.job.management.core.model.SiteRecoveryFailoverActionDetails;
import com.company.product.services.job.management.core.model.SiteRecoveryWaitActionDetails;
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
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.integration.IntegrationHolder;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeProvider;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.job.management.core.JobSlotService;
import com.company.product.services.job.management.core.integration.JobManagementIntegration;
import com.company.product.services.job.management.core.model.HasSourceObjects;
import com.company.product.services.job.management.core.model.SiteRecoveryAttachDetachRepoActionDetails;
import com.company.product.services.job.management.core.model.SiteRecoveryRunScriptActionDetails;
import com.company.product.services.job.management.core.model.SiteRecoveryRunStopJobActionDetails;
import com.company.product.services.job.management.core.model.SiteRecoverySendEmailActionDetails;
import com.company.product.services.job.management.core.model.SiteRecoveryStartStopVmActionDetails;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.realtimeRecoveryPoint.RealtimeRecoveryPoint;
import com.company.product.services.transporter.loadBalancing.TransporterLoadManagerService;

/**
 * Creates or edits a job from the job editor's DTO: name, type, group, source objects with their
 * targets, schedules, for a site recovery job its actions, and the settings of the job and of each
 * object by the model's names (JobSettingsUtils). A new job gets default options (then the given ones) and
 * empty statistics; an edited job is locked while it changes, keeps the objects whose source stays
 * (with their state) and drops the others. The job is then put on the scheduler anew.
 */
@Component
public class SaveJobOperation extends AbstractJobManagementOperation {

    @Autowired
    private JobOperationUtilityService jobOperationUtilityService;

    @Autowired
    private IntegrationLocatorService integrationLocatorService;

    @Autowired
    private JobSlotService jobSlotService;

    @Autowired
    private TransporterLoadManagerService transporterLoadManagerService;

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
            if (existing != null && dto.getJobPriority() != null) {
                // the job's waiting transporter requests take its new priority
                transporterLoadManagerService.updateJobPriorityToTransporterLoadRequest(existing.getId(), dto.getJobPriority());
            }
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
        if (job.getType() == Job.TYPE.BACKUP_COPY && dto.getTargetStorageVid() != null) {
            // a backup copy to a tape media pool or tape device writes to tape
            job.setTargetStorageType(sourceItem(dto.getTargetStorageVid()) instanceof com.company.product.services.tape.core.model.TargetTapeBackupStorage
                    ? Job.TARGET_STORAGE_TYPE.TAPE : Job.TARGET_STORAGE_TYPE.DISK);
        }
        applySchedules(job, dto.getSchedules());
        applyActions(job, dto);
        job.setPolicyRuleGroup(policyRuleGroup(job.getPolicyRuleGroup(), dto.getPolicyRuleGroup()));
        if (dto.getJobPriority() != null) {
            job.getJobOptions().setJobPriority(dto.getJobPriority());
        }
        if (dto.getScheduleRetention() != null) {
            job.setScheduleRetention(dto.getScheduleRetention());
        }
        job.getJobOptions().setScanServerId(dto.getScanServerId())
                .setScanType(dto.getScanType() == null ? null : JobOptions.SCAN_TYPE.valueOf(dto.getScanType()))
                .setScanMalwareDetection(dto.getScanMalwareDetection() == null ? null : JobOptions.SCAN_MALWARE_DETECTION.valueOf(dto.getScanMalwareDetection()));
        // the other settings by the model's names, and those of the child objects (the objects' own come with their targets)
        JobSettingsUtils.apply(job.getJobOptions(), dto.getOptions(), JobSettingsUtils.IN_JOB_DTO, job.getId() == null, gr);
        if (job.getId() == null) {
            // a new job's backups are made with its encryption from the start; a later edit of it is told from this one
            job.getJobOptions().setPreviousBackupEncryptionMode(job.getJobOptions().getBackupEncryptionMode())
                    .setPreviousEncryptionPasswordId(job.getJobOptions().getEncryptionPasswordId());
        }
        for (ChildJobObject child : job.getChildObjects()) {
            JobSettingsUtils.apply(child, dto.getObjectOptions() == null ? null : dto.getObjectOptions().get(child.getSourceVid()),
                    JobSettingsUtils.OBJECT_STATE, false, gr);
        }
    }

    /**
     * The job's policy as the DTO gives it (none without one): whether all or any of its rules must
     * match, and the rules in the DTO's order. A job that keeps its policy keeps its row.
     */
    private static com.company.product.services.job.management.core.model.PolicyRuleGroup policyRuleGroup(
            com.company.product.services.job.management.core.model.PolicyRuleGroup current,
            com.company.product.api.services.job.management.dto.PolicyRuleGroupDto dto) {
        if (dto == null) {
            return null;
        }
        com.company.product.services.job.management.core.model.PolicyRuleGroup group = current != null ? current
                : new com.company.product.services.job.management.core.model.PolicyRuleGroup().setPolicyRules(new ArrayList<>());
        List<PolicyRule> rules = new ArrayList<>();
        for (com.company.product.api.services.job.management.dto.PolicyRuleGroupDto.PolicyRuleDto rule : dto.getRules()) {
            rules.add(new PolicyRule().setPolicyRuleGroup(group).setPosition(rules.size())
                    .setType(PolicyRule.SEARCH_TYPE.valueOf(rule.getType()))
                    .setCondition(PolicyRule.SEARCH_CONDITION.valueOf(rule.getCondition()))
                    .setCriteria(rule.getCriteria())
                    .setSecondCondition(rule.getSecondCondition() == null ? null : PolicyRule.SEARCH_CONDITION.valueOf(rule.getSecondCondition()))
                    .setSecondCriteria(rule.getSecondCriteria())
                    .setSizeType(rule.getSizeType() == null ? null : PolicyRule.SEARCH_SIZE_TYPE.valueOf(rule.getSizeType()))
                    .setSize(rule.getSize())
                    .setPowerState(rule.getPowerState() == null ? null : PolicyRule.POWER_STATE.valueOf(rule.getPowerState()))
                    .setLocationType(rule.getLocationType() == null ? null : PolicyRule.LOCATION_TYPE.valueOf(rule.getLocationType()))
                    .setLocationTargetVid(rule.getLocationTargetVid()));
        }
        // the managed list keeps its identity, so orphan removal deletes the dropped rules
        group.getPolicyRules().clear();
        group.getPolicyRules().addAll(rules);
        return group.setCondition(dto.getCondition() == null ? com.company.product.services.job.management.core.model.PolicyRuleGroup.CONDITION.ALL
                        : com.company.product.services.job.management.core.model.PolicyRuleGroup.CONDITION.valueOf(dto.getCondition().name()))
                .setHvType(dto.getHvType() == null ? null : CommonConstants.HvType.valueOf(dto.getHvType()))
                .setMonitoring(dto.getMonitoring());
    }

    /**
     * The actions of a site recovery job, in the DTO's order. An action whose uuid stays keeps its
     * details (and the state of its objects); new actions get new details; the hypervisor's job
     * management adds its own part of the details, and removes it for actions that leave the job.
     */
    private void applyActions(Job job, JobDto dto) {
        if (job.getType() != Job.TYPE.SITE_RECOVERY) {
            return;
        }
        IntegrationHolder<JobManagementIntegration> integrations =
                integrationLocatorService.getIntegrations(com.company.product.services.job.management.core.integration.JobManagementIntegration.class);
        Map<String, SiteRecoveryAction> byUuid = new HashMap<>();
        for (SiteRecoveryAction action : job.getActions()) {
            byUuid.put(action.getUuid(), action);
        }
        List<SiteRecoveryAction> actions = new ArrayList<>();
        int position = 0;
        for (SiteRecoveryActionDto actionDto : dto.getActions() == null ? new ArrayList<SiteRecoveryActionDto>() : dto.getActions()) {
            if (actionDto.getType() == null) {
                throw new IllegalArgumentException(Lang.get("common.no.item"));
            }
            SiteRecoveryAction.TYPE type = SiteRecoveryAction.TYPE.valueOf(actionDto.getType().name());
            SiteRecoveryAction action = actionDto.getUuid() == null ? null : byUuid.get(actionDto.getUuid());
            boolean created = action == null || action.getType() != type;
            if (created) {
                // a new action keeps the uuid the editor gave it (other actions may name it as the one to go to)
                String uuid = actionDto.getUuid() != null && action == null ? actionDto.getUuid() : UUID.randomUUID().toString();
                action = new SiteRecoveryAction().setUuid(uuid).setType(type).setJob(job);
            } else {
                byUuid.remove(action.getUuid());
            }
            action.setPosition(position++)
                    .setEnabled(actionDto.getEnabled() == null || actionDto.getEnabled())
                    .setActionMode(actionDto.getActionMode() == null ? SiteRecoveryAction.ACTION_MODE.TESTING_AND_PRODUCTION
                            : SiteRecoveryAction.ACTION_MODE.valueOf(actionDto.getActionMode().name()))
                    .setWaitingBehavior(actionDto.getWaitingBehavior() == null ? SiteRecoveryAction.WAITING_BEHAVIOR.WAIT_FOR_COMPLETION
                            : SiteRecoveryAction.WAITING_BEHAVIOR.valueOf(actionDto.getWaitingBehavior().name()))
                    .setErrorHandlingMode(actionDto.getErrorHandlingMode() == null ? SiteRecoveryAction.ERROR_HANDLING_MODE.STOP
                            : SiteRecoveryAction.ERROR_HANDLING_MODE.valueOf(actionDto.getErrorHandlingMode().name()));
            applyActionDetails(action, actionDto);
            JobManagementIntegration integration = integrations.get(action.getHvType());
            if (integration != null) {
                if (created) {
                    integration.createSiteRecoveryActionDetails(action, actionDto);
                } else {
                    integration.updateSiteRecoveryActionDetails(action, actionDto);
                }
            }
            actions.add(action);
        }
        for (SiteRecoveryAction gone : byUuid.values()) {
            JobManagementIntegration integration = integrations.get(gone.getHvType());
            if (integration != null) {
                integration.removeSiteRecoveryActionDetails(gone, true);
            }
        }
        // the managed list keeps its identity, so orphan removal deletes the dropped actions
        job.getActions().clear();
        job.getActions().addAll(actions);
    }

    /**
     * The details of the action's type: how long a WAIT waits; the VMs (replicas) a failover
     * switches over (or back, starts, stops), each kept with its state while its source stays; the
     * jobs, repository, mail, condition or script of the other types.
     */
    private void applyActionDetails(SiteRecoveryAction action, SiteRecoveryActionDto actionDto) {
        switch (action.getType()) {
            case WAIT: {
                if (actionDto.getTimeToWait() == null || actionDto.getTimeToWait() < 0) {
                    throw new IllegalArgumentException(Lang.get("services.job.site.recovery.wait.time.invalid"));
                }
                SiteRecoveryWaitActionDetails details = action.getSiteRecoveryWaitActionDetails() != null
                        ? action.getSiteRecoveryWaitActionDetails() : new SiteRecoveryWaitActionDetails();
                action.setSiteRecoveryWaitActionDetails(details.setTimeToWait(actionDto.getTimeToWait())
                        .setTimeToWaitType(actionDto.getTimeToWaitType() == null ? SiteRecoveryWaitActionDetails.TIME_TO_WAIT_TYPE.MINUTE
                                : SiteRecoveryWaitActionDetails.TIME_TO_WAIT_TYPE.valueOf(actionDto.getTimeToWaitType())));
                break;
            }
            case VMWARE_FAILOVER:
            case HYPERV_FAILOVER:
            case AWS_FAILOVER:
            case VMWARE_REAL_TIME_FAILOVER: {
                if (action.getSiteRecoveryFailoverActionDetails() == null) {
                    action.setSiteRecoveryFailoverActionDetails(new SiteRecoveryFailoverActionDetails().setObjects(new ArrayList<>())
                            .setContainers(new ArrayList<>()).setExcludedVid(new ArrayList<>()));
                }
                applyActionObjects(action.getSiteRecoveryFailoverActionDetails(), actionDto, null);
                break;
            }
            case VMWARE_FAILBACK:
            case HYPERV_FAILBACK:
            case AWS_FAILBACK: {
                if (action.getSiteRecoveryFailbackActionDetails() == null) {
                    action.setSiteRecoveryFailbackActionDetails(new SiteRecoveryFailbackActionDetails().setObjects(new ArrayList<>())
                            .setContainers(new ArrayList<>()).setExcludedVid(new ArrayList<>()));
                }
                // targets given: the VMs go back to a new location (host, storage, network, folder); else to where they came from
                boolean newLocation = actionDto.getTargets() != null && actionDto.getTargets().length > 0;
                action.getSiteRecoveryFailbackActionDetails().setTargetLocationType(newLocation
                        ? SiteRecoveryFailbackActionDetails.TARGET_LOCATION_TYPE.NEW_LOCATION
                        : SiteRecoveryFailbackActionDetails.TARGET_LOCATION_TYPE.ORIGINAL_LOCATION);
                applyActionObjects(action.getSiteRecoveryFailbackActionDetails(), actionDto, newLocation ? actionDto.getTargets() : null);
                break;
            }
            case VMWARE_START_VM:
            case HYPERV_START_VM:
            case AWS_START_INSTANCE:
            case VMWARE_STOP_VM:
            case HYPERV_STOP_VM:
            case AWS_STOP_INSTANCE: {
                if (action.getSiteRecoveryStartStopVmActionDetails() == null) {
                    action.setSiteRecoveryStartStopVmActionDetails(new SiteRecoveryStartStopVmActionDetails()
                            .setObjects(new ArrayList<>()).setContainers(new ArrayList<>()).setExcludedVid(new ArrayList<>()));
                }
                applyActionObjects(action.getSiteRecoveryStartStopVmActionDetails(), actionDto, null);
                break;
            }
            case SEND_EMAIL: {
                if (actionDto.getToEmails() == null || actionDto.getToEmails().isBlank()) {
                    throw new IllegalArgumentException(Lang.get("common.error.empty.value", "toEmails"));
                }
                if (action.getSiteRecoverySendEmailActionDetails() == null) {
                    action.setSiteRecoverySendEmailActionDetails(new SiteRecoverySendEmailActionDetails()
                            .setAttachments(new ArrayList<>()));
                }
                action.getSiteRecoverySendEmailActionDetails().setToEmails(actionDto.getToEmails()).setCcEmails(actionDto.getCcEmails())
                        .setSubject(actionDto.getSubject()).setMessageBody(actionDto.getMessageBody());
                break;
            }
            case CHECK_CONDITION: {
                if (actionDto.getConditionType() == null) {
                    throw new IllegalArgumentException(Lang.get("common.error.empty.value", "conditionType"));
                }
                if (action.getSiteRecoveryCheckConditionActionDetails() == null) {
                    action.setSiteRecoveryCheckConditionActionDetails(new SiteRecoveryCheckConditionActionDetails());
                }
                action.getSiteRecoveryCheckConditionActionDetails()
                        .setConditionType(SiteRecoveryCheckConditionActionDetails.CONDITION_TYPE.valueOf(actionDto.getConditionType()))
                        .setResourceType(actionDto.getResourceType() == null ? null
                                : SiteRecoveryCheckConditionActionDetails.RESOURCE_TYPE.valueOf(actionDto.getResourceType()))
                        .setIdentificationMethod(actionDto.getIdentificationMethod() == null ? null
                                : SiteRecoveryCheckConditionActionDetails.IDENTIFICATION_METHOD.valueOf(actionDto.getIdentificationMethod()))
                        .setIdentificationMethodOption(actionDto.getIdentificationMethodOption() == null ? null
                                : SiteRecoveryCheckConditionActionDetails.IDENTIFICATION_METHOD_OPTIONS.valueOf(actionDto.getIdentificationMethodOption()))
                        .setSearchString(actionDto.getSearchString())
                        .setSourceEndpoint(SiteRecoveryCheckConditionActionDetails.SOURCE_ENDPOINT.DIRECTOR)
                        .setIpHostname(actionDto.getIpHostname())
                        .setActionIfTrueType(actionDto.getActionIfTrueType() == null ? SiteRecoveryCheckConditionActionDetails.ACTION_TYPE.CONTINUE
                                : SiteRecoveryCheckConditionActionDetails.ACTION_TYPE.valueOf(actionDto.getActionIfTrueType()))
                        .setActionIfTrueTargetActionUuid(actionDto.getActionIfTrueTargetActionUuid())
                        .setActionIfFalseType(actionDto.getActionIfFalseType() == null ? SiteRecoveryCheckConditionActionDetails.ACTION_TYPE.CONTINUE
                                : SiteRecoveryCheckConditionActionDetails.ACTION_TYPE.valueOf(actionDto.getActionIfFalseType()))
                        .setActionIfFalseTargetActionUuid(actionDto.getActionIfFalseTargetActionUuid());
                break;
            }
            case RUN_SCRIPT: {
                if (actionDto.getScriptPath() == null || actionDto.getScriptPath().isBlank()) {
                    throw new IllegalArgumentException(Lang.get("common.error.empty.value", "scriptPath"));
                }
                // the VM whose guest runs the script is the action's source; the credential is one the program keeps
                String targetVid = actionDto.getSources() == null || actionDto.getSources().length == 0 ? null : actionDto.getSources()[0];
                if (targetVid != null && !(sourceItem(targetVid) instanceof com.company.product.services.hypervisor.interfaces.VirtualMachine)) {
                    throw new IllegalArgumentException(Lang.get("common.error.valid.vid", targetVid));
                }
                if (actionDto.getScriptCredentialVid() != null
                        && !(sourceItem(actionDto.getScriptCredentialVid()) instanceof com.company.product.services.credential.core.model.Credential)) {
                    throw new IllegalArgumentException(Lang.get("common.error.valid.vid", actionDto.getScriptCredentialVid()));
                }
                if (action.getSiteRecoveryRunScriptActionDetails() == null) {
                    action.setSiteRecoveryRunScriptActionDetails(new SiteRecoveryRunScriptActionDetails());
                }
                action.getSiteRecoveryRunScriptActionDetails()
                        .setTargetType(actionDto.getScriptTargetType() == null
                                ? SiteRecoveryRunScriptActionDetails.TARGET_TYPE.THIS_SERVER
                                : SiteRecoveryRunScriptActionDetails.TARGET_TYPE.valueOf(actionDto.getScriptTargetType()))
                        .setScriptPath(actionDto.getScriptPath().trim())
                        .setTargetIpHostname(actionDto.getScriptTargetIpHostname())
                        .setSshPort(actionDto.getScriptSshPort())
                        .setUsername(actionDto.getScriptUsername())
                        .setPassword(actionDto.getScriptPassword())
                        .setTargetVid(targetVid)
                        .setCredentialVid(actionDto.getScriptCredentialVid());
                break;
            }
            case RUN_JOB:
            case STOP_JOB: {
                // the jobs the action runs or stops, by their vids
                List<Job> jobs = new ArrayList<>();
                for (String sourceVid : actionDto.getSources() == null ? new String[0] : actionDto.getSources()) {
                    // a site recovery job neither runs nor stops itself
                    if (!(sourceItem(sourceVid) instanceof Job other) || other.getId().equals(action.getJob().getId())) {
                        throw new IllegalArgumentException(Lang.get("common.error.valid.vid", sourceVid));
                    }
                    jobs.add(other);
                }
                if (action.getSiteRecoveryRunStopJobActionDetails() == null) {
                    action.setSiteRecoveryRunStopJobActionDetails(new SiteRecoveryRunStopJobActionDetails());
                }
                action.getSiteRecoveryRunStopJobActionDetails().setJobs(jobs);
                break;
            }
            case ATTACH_REPOSITORY:
            case DETACH_REPOSITORY: {
                // the one repository the action attaches or detaches
                String repositoryVid = actionDto.getSources() == null || actionDto.getSources().length != 1 ? null : actionDto.getSources()[0];
                if (!(sourceItem(repositoryVid) instanceof BackupRepository)) {
                    throw new IllegalArgumentException(Lang.get("common.error.valid.vid", repositoryVid));
                }
                if (action.getSiteRecoveryAttachDetachRepoActionDetails() == null) {
                    action.setSiteRecoveryAttachDetachRepoActionDetails(new SiteRecoveryAttachDetachRepoActionDetails());
                }
                action.getSiteRecoveryAttachDetachRepoActionDetails().setRepositoryVid(repositoryVid);
                break;
            }
        }
    }

    /**
     * The objects of an action that switches VMs over (or back), in the DTO's order: each source
     * must be an inventory object (a replica); an object whose source stays keeps its state.
     * Targets, where given, are host (or cluster), storage, network and folder.
     */
    @SuppressWarnings("unchecked")
    private void applyActionObjects(HasSourceObjects details,
                                    SiteRecoveryActionDto actionDto, String[] targets) {
        List<SourceObject> current =
                (List<SourceObject>) details.getObjects();
        Map<String, SourceObject> bySource = new HashMap<>();
        for (SourceObject object : current) {
            bySource.put(object.getSourceVid(), object);
        }
        List<SourceObject> objects = new ArrayList<>();
        int position = 0;
        for (String sourceVid : actionDto.getSources() == null ? new String[0] : actionDto.getSources()) {
            Object item = sourceItem(sourceVid);
            if (!isObject(item) && !(item instanceof com.company.product.services.hypervisor.interfaces.VirtualMachine)) {
                throw new IllegalArgumentException(Lang.get("common.error.valid.vid", sourceVid));
            }
            SourceObject object = bySource.remove(sourceVid);
            if (object == null) {
                object = details.createNewSourceObject()
                        .setSourceVid(sourceVid)
                        .setTargetName(item instanceof Identifiable identifiable ? identifiable.getName() : sourceVid)
                        .setComponentMappings(new ArrayList<>())
                        .setAppAwareEnabled(false);
            }
            object.setPosition(position++);
            if (targets != null) {
                object.setTargetLuVid(targets[0]);
                object.setTargetStorageVid(targets.length > 1 ? targets[1] : null);
                object.setTargetVmFolderVid(targets.length > 3 ? targets[3] : null);
            }
            objects.add(object);
        }
        current.clear();
        current.addAll(objects);
    }

    /**
     * The inventory classes of the items a job processes itself (VMs, backups, mailboxes...); any
     * other source (folder, host, cluster, discovery item, repository...) is a container whose
     * items the job takes, now and as they come (inventory change tracking adds them).
     */
    private static final InventoryTypeProvider.TYPE_CLASS[] OBJECT_CLASSES = {
            InventoryTypeProvider.TYPE_CLASS.VM,
            InventoryTypeProvider.TYPE_CLASS.BACKUP,
            InventoryTypeProvider.TYPE_CLASS.MAILBOX,
            InventoryTypeProvider.TYPE_CLASS.DRIVE,
            InventoryTypeProvider.TYPE_CLASS.SITE,
            InventoryTypeProvider.TYPE_CLASS.TEAM,
            InventoryTypeProvider.TYPE_CLASS.DATABASE,
            InventoryTypeProvider.TYPE_CLASS.FILE_SHARE,
            InventoryTypeProvider.TYPE_CLASS.VOLUME};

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
            // a failover or failback job's sources are replicas, any virtual machine (an AWS replica AMI too), as a site recovery action's
            if (!isObject(item) && !((job.getType() == Job.TYPE.REPLICA_FAILOVER || job.getType() == Job.TYPE.REPLICA_FAILBACK)
                    && item instanceof com.company.product.services.hypervisor.interfaces.VirtualMachine)) {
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
                jo.setFlag(SourceObject.FORCE_INITIAL_RUN_IF_NO_TARGET, true);
                String name = item instanceof Identifiable identifiable ? identifiable.getName() : sourceVid;
                jo.setTargetName(jobOperationUtilityService.createTargetObjectName(job.getType(),
                        job.getJobOptions() == null ? null : job.getJobOptions().getNamingType(), name, null));
                jo.setTargetCurrentName(jo.getTargetName());
            }
            jo.setParentContainer(null);
            jo.setPosition(position++);
            applyTargets(jo, dto);
            // the hypervisor gives the object its children (in a backup copy, a vApp backup's VM backups)
            integrationLocatorService.getIntegrations(JobManagementIntegration.class).get(job.getHvType()).createOrUpdateChildJobObject(job, jo, dto);
            if (dto.getSelectedRealtimeRecoveryPoint() != null) {
                jo.setSelectedRealtimeRecoveryPoint(gr.save(new RealtimeRecoveryPoint().setName(dto.getSelectedRealtimeRecoveryPoint().getUuid())
                        .setTime(dto.getSelectedRealtimeRecoveryPoint().getTimestamp())));
            }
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
        JobManagementIntegration integration = integrationLocatorService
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

    private void applyTargets(JobObject jo, JobDto dto) {
        jo.setTargetStorageVid(dto.getTargetStorageVid());
        jo.setTargetLuVid(dto.getTargetLuVid());
        jo.setTargetVmFolderVid(dto.getTargetVmFolderVid());
        jo.setTargetPoolVid(dto.getTargetPoolVid());
        // the object's own settings (its targets among them) as given for its source
        JobSettingsUtils.apply(jo, dto.getObjectOptions() == null ? null : dto.getObjectOptions().get(jo.getSourceVid()),
                JobSettingsUtils.OBJECT_STATE, jo.getId() == null, gr);
        if (jo.getId() == null) {
            // a new object's targets are current from the start
            jo.applyEditChanges();
        }
    }

    private static boolean isObject(Object item) {
        for (InventoryTypeProvider.TYPE_CLASS typeClass : OBJECT_CLASSES) {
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
        TypeInfo type =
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
                        .setCustomKeepSavepointType(dto.getCustomKeepSavepointType())
                        .setCustomKeepSavepointCount(dto.getCustomKeepSavepointCount())
                        .setCopyOneLatestOnly(dto.getCopyOneLatestOnly())
                        .setScheduleRetentionType(dto.getScheduleRetentionType())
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
