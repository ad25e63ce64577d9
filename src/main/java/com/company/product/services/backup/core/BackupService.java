/*
 * Coordinates repository, backup and recovery point management over the database resolver, the
 * lock service, the discovery service and several operation beans. Work that supports async
 * requests goes through execute, which either queues the work as a task or runs it in the caller's
 * thread, and reports success or failure on the request. Repository edits are stored as desired
 * values for attach to apply, while a new repository copies its desired values to the live ones at
 * once. Removal, detach and verification lock the repository or backup first and release the lock
 * in finally. Most failures reach callers as BackupServiceException.
 */
package com.company.product.services.backup.core;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.aws.discovery.core.model.Bucket;
import com.company.product.hypervisors.azure.discovery.core.model.AzureBlobContainer;
import com.company.product.hypervisors.backblaze.discovery.core.model.BackblazeBucket;
import com.company.product.hypervisors.s3compatible.discovery.core.model.S3CompatibleBucket;
import com.company.product.hypervisors.wasabi.discovery.core.model.WasabiBucket;
import com.company.product.services.backup.core.call.AttachBackupRepositoryRequest;
import com.company.product.services.backup.core.call.BulkSavepointRetentionRequest;
import com.company.product.services.backup.core.call.CollectBackupObjectRemoveListRequest;
import com.company.product.services.backup.core.call.CollectBackupObjectRemoveListResponse;
import com.company.product.services.backup.core.call.CollectSavepointRemoveListRequest;
import com.company.product.services.backup.core.call.CollectSavepointRemoveListResponse;
import com.company.product.services.backup.core.call.CountVmTypesResponse;
import com.company.product.services.backup.core.call.CreateBackupRepositoryRequest;
import com.company.product.services.backup.core.call.CreateFederatedBackupRepositoryRequest;
import com.company.product.services.backup.core.call.DetachBackupRepositoryRequest;
import com.company.product.services.backup.core.call.DiscoverAllBackupRepositoryRequest;
import com.company.product.services.backup.core.call.DiscoverBackupRepositoryRequest;
import com.company.product.services.backup.core.call.InterruptSpaceReclaimRequest;
import com.company.product.services.backup.core.call.MigrateFederatedRepositoryRequest;
import com.company.product.services.backup.core.call.StopMigrateFederatedRepositoryRequest;
import com.company.product.services.backup.core.call.OpenBackupRepositoryRequest;
import com.company.product.services.backup.core.call.RecalculateSavepointRetentionRequest;
import com.company.product.services.backup.core.call.RemoveBackupObjectRequest;
import com.company.product.services.backup.core.call.RemoveBackupRepositoryRequest;
import com.company.product.services.backup.core.call.RemoveBulkBackupObjectSavepointsRequest;
import com.company.product.services.backup.core.call.RemoveBulkBackupObjectsRequest;
import com.company.product.services.backup.core.call.RemoveSavepointsRequest;
import com.company.product.services.backup.core.call.RemoveSavepointsResponse;
import com.company.product.services.backup.core.call.RepairBackupObjectRequest;
import com.company.product.services.backup.core.call.RepairBackupRepositoryRequest;
import com.company.product.services.backup.core.call.RepairSpaceReclaimRequest;
import com.company.product.services.backup.core.call.ResumeMaintenanceRequest;
import com.company.product.services.backup.core.call.SavepointRetentionResult;
import com.company.product.services.backup.core.call.StartBackupObjectVerificationRequest;
import com.company.product.services.backup.core.call.StartMaintenanceRequest;
import com.company.product.services.backup.core.call.StopBackupObjectVerificationRequest;
import com.company.product.services.backup.core.call.StopMaintenanceRequest;
import com.company.product.services.backup.core.call.UpdateBackupRepositoryRequest;
import com.company.product.services.backup.core.call.UpdateSavepointInfoRequest;
import com.company.product.services.backup.core.call.UploadSelfBackupRequest;
import com.company.product.services.backup.core.dto.MaintenanceInfo;
import com.company.product.services.backup.core.event.BackupObjectBulkRemovedEvent;
import com.company.product.services.backup.core.event.BackupObjectRemoveFailedEvent;
import com.company.product.services.backup.core.event.BackupObjectRemovedEvent;
import com.company.product.services.backup.core.event.BackupRepositoryRemovedEvent;
import com.company.product.services.backup.core.event.SavepointBulkRemovedEvent;
import com.company.product.services.backup.core.exception.BackupServiceException;
import com.company.product.services.backup.core.operation.AttachRepositoryOperation;
import com.company.product.services.backup.core.operation.ManageSavepointOperation;
import com.company.product.services.backup.core.operation.MigrateFederatedRepositoryOperation;
import com.company.product.services.backup.core.operation.RecalculateScheduleRetentionOperation;
import com.company.product.services.backup.core.operation.ReloadRepositorySchedulesOperation;
import com.company.product.services.backup.core.operation.RemoveBackupObjectSavepointOperation;
import com.company.product.services.backup.core.operation.RunRepositoryMaintenanceOperation;
import com.company.product.services.backup.core.operations.MaintenanceOperation;
import com.company.product.services.backup.discovery.BackupDiscoveryService;
import com.company.product.services.backup.discovery.REPOSITORY_RESULT;
import com.company.product.services.backup.discovery.call.DestroyBackupObjectSavepointResponse;
import com.company.product.services.backup.discovery.call.RepositoryCallResponse;
import com.company.product.services.backup.object.BackupObjectDao;
import com.company.product.services.backup.object.BackupObjectService;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.BackupRepositoryService;
import com.company.product.services.backup.repository.call.RunRepositoryMigrationResponse;
import com.company.product.services.backup.repository.call.UpdateRepositoryStateRequest;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.backup.repository.model.BackupRepositoryMaintenanceInfo;
import com.company.product.services.backup.repository.model.StateInfo;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.core.request.AsyncSupportedRequest;
import com.company.product.services.core.request.misc.OperationCheckResponse;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.event.EventConstants;
import com.company.product.services.hypervisor.interfaces.Storage;
import com.company.product.services.i18n.Lang;
import com.company.product.services.ict.IctService;
import com.company.product.services.ict.call.RunIctOnAllJobsRequest;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.call.GetDependentJobsRequest;
import com.company.product.services.job.management.core.call.GetDependentJobsResponse;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.licensing.core.LicensingService;
import com.company.product.services.multitenancy.discovery.TenantRepositoryDiscoverService;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockRequest;
import com.company.product.services.util.lock.model.LockRetryPolicy;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.services.util.operation.OperationService;
import com.company.product.services.util.operation.model.Operation;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.Utils;
import com.company.product.utils.ValidationUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

/**
 * Entry point of repository, backup and recovery point management. Creates, opens (imports),
 * edits and removes repositories, attaches/detaches and discovers them, runs their maintenance,
 * verification and repair, and removes backups and recovery points, through the repository
 * operations and the discovery service. A request marked async is queued as a task and reports its
 * outcome through the request's success/failure (and callback); otherwise it runs in the caller's
 * thread and failures are thrown as BackupServiceException.
 */
@Service
public class BackupService {

    /**
     * The repository actions reported in events and alarms (attach, detach and the kinds of
     * maintenance).
     */
    public enum REPO_ACTION {
        /**
         * These constants name repository actions for reporting; nothing in this class switches on
         * them.
         */
        ATTACH,
        DETACH,
        SELF_HEAL,
        SPACE_RECLAIM,
        VERIFICATION
    }

    /**
     * Setting that allows removing the last recovery point (and so the backup) of a backup still
     * used by a job.
     */
    private static final String SETTING_REMOVE_BACKUPS_USED_BY_JOB = "system.repository.remove.backups.recoverypoints";

    /**
     * Resolver for every database read and write; readAndReturn, writeAndReturn and write wrap
     * their closures in a read or write unit of work.
     */
    @Autowired
    private GenericResolver gr;
    /**
     * The alerter qualified as AlerterBackup receives the log lines, alarms, events and swallowed
     * errors of this service.
     */
    @Autowired
    @Qualifier("AlerterBackup")
    private Alerter alerter;
    @Autowired
    private TaskExecutorService taskExecutorService;
    @Autowired
    private LockService lockService;
    @Autowired
    private OperationService operationService;
    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;
    @Autowired
    private LicensingService licensingService;
    @Autowired
    private BackupRepositoryService repositoryService;
    @Autowired
    private BackupObjectService backupObjectService;

    @Autowired
    private com.company.product.services.backup.repository.execution.RepositoryMaintenanceExecutionService repositoryMaintenanceExecutionService;
    @Autowired
    private BackupObjectDao backupObjectDao;
    @Autowired
    @Lazy
    private BackupDiscoveryService backupDiscoveryService;
    @Autowired
    @Lazy
    private AttachRepositoryOperation attachRepositoryOperation;
    @Autowired
    @Lazy
    private TenantRepositoryDiscoverService tenantRepositoryDiscoverService;
    @Autowired
    @Lazy
    private RunRepositoryMaintenanceOperation runRepositoryMaintenanceOperation;
    @Autowired
    @Lazy
    private ManageSavepointOperation manageSavepointOperation;
    @Autowired
    @Lazy
    private RecalculateScheduleRetentionOperation recalculateScheduleRetentionOperation;
    @Autowired
    @Lazy
    private RemoveBackupObjectSavepointOperation removeBackupObjectSavepointOperation;
    @Autowired
    @Lazy
    private ReloadRepositorySchedulesOperation reloadRepositorySchedulesOperation;
    @Autowired
    @Lazy
    private MigrateFederatedRepositoryOperation migrateFederatedRepositoryOperation;
    @Autowired
    @Lazy
    private JobService jobService;
    @Autowired
    @Lazy
    private IctService ictService;

    /**
     * A piece of work of a request that may run in the background.
     */
    @FunctionalInterface
    private interface Work {
        /**
         * Like Runnable, but it may throw checked exceptions, so calls to the operation beans can
         * be passed to execute as lambdas.
         */
        void run() throws Exception;
    }

    /**
     * Runs the work now, or queues it when the request is async. Either way the request is told
     * its outcome; only a synchronous run throws.
     */
    private void execute(AsyncSupportedRequest request, String taskName, Work work) throws BackupServiceException {
        // With an async request, the work runs later in a task thread under the request's
        // initiator user. Any Throwable there ends in request.failure, and the caller has already
        // returned without error.
        if (request != null && request.isAsync()) {
            taskExecutorService.queue(taskName, request.getInitiatorUser(), factory -> {
                try {
                    work.run();
                    request.success();
                } catch (Throwable t) {
                    request.failure(t);
                }
            });
            // Returning here keeps an async request from also running inline.
            return;
        }
        try {
            work.run();
            // A null request is allowed: the work then runs with no success or failure callback,
            // and only the exception tells the outcome.
            if (request != null) {
                request.success();
            }
        } catch (BackupServiceException e) {
            if (request != null) {
                request.failure(e);
            }
            throw e;
        } catch (Throwable t) {
            if (request != null) {
                request.failure(t);
            }
            throw new BackupServiceException(t);
        }
    }

    // ---------------------------------------------------------------- repositories

    /**
     * Adds an existing repository: it is stored with an import pending and becomes usable after
     * the attach that reads it. With awaitImportApproval its retention waits for the import to
     * be completed.
     */
    public BackupRepository open(OpenBackupRepositoryRequest request) throws BackupServiceException {
        // The approval flag comes from the request; only the import path can set it to true.
        return saveNewRepository(request, StateInfo.CHANGE_STATUS.IMPORT_PENDING, request.isAwaitImportApproval());
    }

    /**
     * Adds a new repository: stored with a create pending; the attach creates it at its location.
     */
    public BackupRepository create(CreateBackupRepositoryRequest request) throws BackupServiceException {
        // A create never waits for import approval, so the flag is fixed at false.
        return saveNewRepository(request, StateInfo.CHANGE_STATUS.CREATE_PENDING, false);
    }

    /**
     * Builds and saves a repository in one write. Desired values come from the request, storage
     * defaults fill the gaps, the desired values are copied to the live ones, maintenance settings
     * take effect at once and a baseline StateInfo carries the change status. A failed validation,
     * save or path check throws before the log line, and the caller gets it wrapped as
     * BackupServiceException.
     */
    private BackupRepository saveNewRepository(OpenBackupRepositoryRequest request, StateInfo.CHANGE_STATUS changeStatus,
                                               boolean awaitImportApproval) throws BackupServiceException {
        try {
            BackupRepository br = gr.writeAndReturn(new ExecuteAndReturnClosure() {
                @Override
                @SuppressWarnings("unchecked")
                public <T> T execute() throws Exception {
                    BackupRepository repository = new BackupRepository();
                    fillDesired(repository, request);
                    // a repository is reached through its transporter
                    ValidationUtils.assertNotNull(repository.getTransporterHostDesired(), "common.error.empty.value", "transporterId");
                    // Only a create request carries compression, deduplication and encryption
                    // choices; an open request falls to the defaults below.
                    CreateBackupRepositoryRequest create = request instanceof CreateBackupRepositoryRequest
                            ? (CreateBackupRepositoryRequest) request : null;
                    // Defaults are forever incremental, normal repository type, FAST compression
                    // and deduplication on. Encryption follows an explicit create flag, otherwise
                    // whether a password was given: an open request with a password gets
                    // encryption true, and a create request with encryption false stays false even
                    // with a password.
                    repository.setDataStorageType(request.getDataStorageType() != null ? request.getDataStorageType()
                                    : BackupRepository.DATA_STORAGE_TYPE.FOREVER_INCREMENTAL)
                            .setRepositoryType(request.getRepositoryType() != null ? request.getRepositoryType()
                                    : BackupRepository.REPOSITORY_TYPE.NORMAL)
                            .setCompression(create != null && create.getCompression() != null ? create.getCompression() : Storage.COMPRESSION.FAST)
                            .setDeduplication(create != null && create.getDeduplication() != null ? create.getDeduplication() : Boolean.TRUE)
                            .setEncryption(create != null && create.getEncryption() != null ? create.getEncryption()
                                    : request.getEncryptionPassword() != null)
                            .setEncryptionPassword(request.getEncryptionPassword())
                            .setAzureBlobType(request.getAzureBlobType())
                            .setAzureBlobTypeDesired(request.getAzureBlobType())
                            .setPreventModification(Boolean.TRUE.equals(request.getPreventModification()))
                            .setAdded(DatetimeUtils.getCurrentDatetime())
                            .setUpdated(DatetimeUtils.getCurrentDatetime());
                    // nothing applied yet: the live values start as the desired ones
                    copyDesiredToLive(repository);
                    // applyNow is true because no attach has run yet: the live maintenance values
                    // must start equal to the desired ones.
                    repository.setMaintenanceInfo(toMaintenanceInfo(new BackupRepositoryMaintenanceInfo(), request.getMaintenanceInfo(), true));
                    // the licence says whether repositories of this type are licensed
                    repository.setStateInfo(newStateInfo(changeStatus).setImportApprovalPending(awaitImportApproval)
                            .setLicensed(repository.getType() != null && checkRepositoryLicense(repository)));
                    // From here on the method works with the instance returned by save, and that
                    // instance is what the caller receives.
                    repository = gr.save(repository);
                    // The path check runs after save and still inside the write. If it throws, the
                    // whole call fails and the added log line is skipped.
                    repositoryService.checkBackupRepositoryPathInUse(repository);
                    return (T) repository;
                }
            });
            // The change status is part of the log line, so an open is logged with IMPORT_PENDING
            // and a create with CREATE_PENDING.
            alerter.l7info(Options.prefixedBy(br), "services.backup.repo.added", changeStatus, String.valueOf(br));
            return br;
        } catch (Throwable t) {
            throw new BackupServiceException(t);
        }
    }

    /**
     * Edits a repository: the new settings are stored as its desired settings and applied by the
     * next successful attach (a repository whose creation or import is still pending keeps that
     * status).
     */
    public BackupRepository update(UpdateBackupRepositoryRequest request) throws BackupServiceException {
        // One write loads the repository, changes only its desired and pending values, and saves
        // it; the log line and the schedule reload follow once the write has returned.
        try {
            BackupRepository br = gr.writeAndReturn(new ExecuteAndReturnClosure() {
                @Override
                @SuppressWarnings("unchecked")
                public <T> T execute() throws Exception {
                    // An unknown id throws the localized no-item error, which the
                    // BackupServiceException catch below passes on unwrapped.
                    BackupRepository repository = gr.get(BackupRepository.class, request.getId());
                    if (repository == null) {
                        throw new BackupServiceException(Lang.get("common.no.item"));
                    }
                    // Only desired values change here; live values keep what the last attach
                    // applied.
                    fillDesired(repository, request);
                    // an assigned repository's tenant must hold a copy of the transporter it moves to
                    tenantRepositoryDiscoverService.validateOnUpdateAtMtSide(repository);
                    // The storage type and the three flags below take new values only while
                    // creation is still pending. Once the repository exists, a request that sets
                    // them is accepted without error and these fields are ignored.
                    if (request.getDataStorageType() != null && repository.getStateInfo().getChangeStatus().createIsPending()) {
                        repository.setDataStorageType(request.getDataStorageType());
                    }
                    if (request.getCompression() != null && repository.getStateInfo().getChangeStatus().createIsPending()) {
                        repository.setCompression(request.getCompression());
                    }
                    if (request.getDeduplication() != null && repository.getStateInfo().getChangeStatus().createIsPending()) {
                        repository.setDeduplication(request.getDeduplication());
                    }
                    if (request.getEncryption() != null && repository.getStateInfo().getChangeStatus().createIsPending()) {
                        repository.setEncryption(request.getEncryption());
                    }
                    // A repository without maintenance info gets an empty one, so
                    // toMaintenanceInfo has an object to fill.
                    if (repository.getMaintenanceInfo() == null) {
                        repository.setMaintenanceInfo(new BackupRepositoryMaintenanceInfo());
                    }
                    // applyNow is false: the edited maintenance values stay desired until
                    // something applies them.
                    toMaintenanceInfo(repository.getMaintenanceInfo(), request.getMaintenanceInfo(), false);
                    StateInfo stateInfo = repository.getStateInfo();
                    // A pending create or import keeps its status and is not replaced by
                    // CHANGE_PENDING; in every other case the edit marks the repository
                    // CHANGE_PENDING.
                    if (!stateInfo.getChangeStatus().createIsPending() && !stateInfo.getChangeStatus().importIsPending()) {
                        stateInfo.setChangeStatus(StateInfo.CHANGE_STATUS.CHANGE_PENDING);
                    }
                    repository.setUpdated(DatetimeUtils.getCurrentDatetime());
                    repository = gr.save(repository);
                    repositoryService.checkBackupRepositoryPathInUse(repository);
                    return (T) repository;
                }
            });
            alerter.l7info(Options.prefixedBy(br), "services.backup.repo.updated", String.valueOf(br));
            // Schedules are reloaded from the saved repository after the write. If this throws,
            // the edit stays saved but the caller gets an exception.
            reloadRepositorySchedulesOperation.run(br);
            return br;
        } catch (BackupServiceException e) {
            throw e;
        } catch (Throwable t) {
            throw new BackupServiceException(t);
        }
    }

    /**
     * Creates (or edits, with an id) a federated repository: the listed repositories become its
     * members; repositories no longer listed leave it. It is usable at once, its state following
     * its members.
     */
    public BackupRepository createFederatedRepository(CreateFederatedBackupRepositoryRequest request) throws BackupServiceException {
        // One write creates or edits the federated repository and reconciles its members. The
        // federated state, stats and schedules are updated only after that write has returned, so
        // they read the new membership.
        try {
            BackupRepository br = gr.writeAndReturn(new ExecuteAndReturnClosure() {
                @Override
                @SuppressWarnings("unchecked")
                public <T> T execute() throws Exception {
                    // A null id means a new federated repository; a given id edits the existing
                    // one, and an unknown id fails with the no-item error.
                    boolean isNew = request.getId() == null;
                    BackupRepository repository = isNew ? new BackupRepository() : gr.get(BackupRepository.class, request.getId());
                    if (repository == null) {
                        throw new BackupServiceException(Lang.get("common.no.item"));
                    }
                    // Name and description are written to the live and the desired values
                    // together, so an edit takes effect without any attach.
                    repository.setName(request.getName()).setNameDesired(request.getName())
                            .setDescription(request.getDescription() == null ? "" : request.getDescription())
                            .setDescriptionDesired(request.getDescription() == null ? "" : request.getDescription());
                    if (isNew) {
                        // A new federated repository starts attached and OK, with no pending
                        // change, a random UUID and its name as its path; the storage flags are
                        // fixed and not taken from the request.
                        repository.setUuid(java.util.UUID.randomUUID().toString())
                                .setType(BackupRepository.TYPE.FEDERATED).setTypeDesired(BackupRepository.TYPE.FEDERATED)
                                .setRepositoryType(BackupRepository.REPOSITORY_TYPE.FEDERATED)
                                .setDataStorageType(BackupRepository.DATA_STORAGE_TYPE.FOREVER_INCREMENTAL)
                                .setPath(request.getName()).setPathDesired(request.getName())
                                .setCompression(Storage.COMPRESSION.FAST)
                                .setDeduplication(Boolean.TRUE)
                                .setEncryption(Boolean.FALSE)
                                .setPreventModification(Boolean.FALSE)
                                .setRunUnderElevatedPrivileges(Boolean.FALSE).setRunUnderElevatedPrivilegesDesired(Boolean.FALSE)
                                .setEnforceExplicitFileSystemSync(Boolean.FALSE).setEnforceExplicitFileSystemSyncDesired(Boolean.FALSE)
                                .setAdded(DatetimeUtils.getCurrentDatetime())
                                .setStateInfo(newStateInfo(StateInfo.CHANGE_STATUS.NONE).setAttached(true).setState(Stateful.STATE.OK));
                        // The licence check runs after the type is set to FEDERATED, which maps to
                        // the federated licence property.
                        repository.getStateInfo().setLicensed(checkRepositoryLicense(repository));
                        repository.setMaintenanceInfo(new BackupRepositoryMaintenanceInfo());
                    }
                    // applyNow is true for new and edited federated repositories alike, so
                    // maintenance edits apply at once. An edited repository must already have
                    // maintenance info here, since none is created on this path.
                    toMaintenanceInfo(repository.getMaintenanceInfo(), request.getMaintenanceInfo(), true);
                    repository.setUpdated(DatetimeUtils.getCurrentDatetime());
                    // The save comes before the member loops, so a new repository has the id that
                    // members point to.
                    repository = gr.save(repository);

                    // A null member list counts as empty, so every current member leaves the
                    // federation.
                    List<Long> memberIds = request.getFederatedRepositoryMembers() == null ? new ArrayList<>()
                            : request.getFederatedRepositoryMembers();
                    // First pass: each repository that now points to this federation but is
                    // missing from the request is reset and saved.
                    for (BackupRepository member : gr.getMultipleByAttribute(BackupRepository.class, null,
                            BackupRepository.FEDERATED_REPOSITORY_ID_FIELD, repository.getId())) {
                        if (!memberIds.contains(member.getId())) {
                            member.resetFederatedRepositoryMemberState();
                            gr.save(member);
                        }
                    }
                    // Second pass: unknown ids and federated repositories are skipped, so one
                    // federation cannot contain another.
                    for (Long memberId : memberIds) {
                        BackupRepository member = gr.get(BackupRepository.class, memberId);
                        if (member == null || member.isFederatedRepository()) {
                            continue;
                        }
                        // Only a newly joining member is reset to state NONE with reason USER. A
                        // member that was already in this federation keeps its state: for example,
                        // a LOCKED member stays LOCKED when the federation is saved again.
                        boolean alreadyMember = repository.getId().equals(member.getFederatedRepositoryId());
                        member.setFederatedRepositoryId(repository.getId());
                        if (!alreadyMember) {
                            member.getStateInfo().setFederatedRepositoryState(StateInfo.FEDERATED_REPOSITORY_STATE.NONE)
                                    .setFederatedRepositoryStateReason(StateInfo.FEDERATED_REPOSITORY_STATE_REASON.USER);
                        }
                        gr.save(member);
                    }
                    return (T) repository;
                }
            });
            // State and stats are computed from the members as stored by the write above.
            repositoryService.updateFederatedRepositoryState(br);
            repositoryService.updateFederatedRepositoryStats(br);
            reloadRepositorySchedulesOperation.run(br);
            alerter.l7info(Options.prefixedBy(br), "services.backup.repo.federated.saved", String.valueOf(br));
            return br;
        } catch (BackupServiceException e) {
            throw e;
        } catch (Throwable t) {
            throw new BackupServiceException(t);
        }
    }

    /**
     * The request's settings become the repository's desired settings (and, on a new repository,
     * the buckets and containers of cloud repositories).
     */
    private void fillDesired(BackupRepository br, OpenBackupRepositoryRequest r) {
        // A null description is stored as an empty string, the same as in
        // createFederatedRepository.
        String description = r.getDescription() == null ? "" : r.getDescription();
        br.setNameDesired(r.getName())
                .setDescriptionDesired(description)
                .setTypeDesired(r.getType())
                .setPathDesired(r.getPath())
                .setUsernameDesired(r.getUsername())
                .setAdvancedMountOptionsDesired(r.getAdvancedMountOptions())
                .setDeviceTypeDesired(r.getDeviceType())
                .setConnectionTypeDesired(r.getConnectionType())
                .setServerNameDesired(r.getServerName())
                .setCofcIdentifierDesired(r.getCofcIdentifier())
                .setCatalystStoreNameDesired(r.getCatalystStoreName())
                .setAutoSizeDesired(r.getAutoSize())
                .setStorageSizeDesired(r.getStorageSize())
                .setEnforceExplicitFileSystemSyncDesired(r.isEnforceExplicitFileSystemSync())
                .setRunUnderElevatedPrivilegesDesired(r.isRunUnderElevatedPrivileges())
                .setBackupImmutabilitySupportDesired(r.isBackupImmutabilitySupport());
        // "$FAKE_PASSWORD$" is what the console shows for a stored password: it keeps the old one
        if (r.getPassword() != null && !"$FAKE_PASSWORD$".equals(r.getPassword())) {
            // Any other non-null password becomes the desired password; a null password also keeps
            // the stored one.
            br.setPasswordDesired(r.getPassword());
        }
        // Chunk size and volume type have no desired copy: they are written straight to the
        // repository, and only when given.
        if (r.getChunkSize() != null) {
            br.setChunkSize(r.getChunkSize());
        }
        if (r.getVolumeType() != null) {
            br.setVolumeType(r.getVolumeType());
        }
        // The transporter, buckets and container are looked up by id, and only a non-null id
        // replaces the desired reference. On update, a null id keeps the reference already stored.
        if (r.getTransporterId() != null) {
            br.setTransporterHostDesired(gr.get(TransporterHost.class, r.getTransporterId()));
        }
        if (r.getBucketId() != null) {
            br.setBucketDesired(gr.get(Bucket.class, r.getBucketId()));
        }
        if (r.getWasabiBucketId() != null) {
            br.setWasabiBucketDesired(gr.get(WasabiBucket.class, r.getWasabiBucketId()));
        }
        if (r.getAzureBlobContainerId() != null) {
            br.setContainerDesired(gr.get(AzureBlobContainer.class, r.getAzureBlobContainerId()));
        }
        if (r.getBackblazeBucketId() != null) {
            br.setBackblazeBucketDesired(gr.get(BackblazeBucket.class, r.getBackblazeBucketId()));
        }
        if (r.getS3CompatibleBucketId() != null) {
            br.setS3CompatibleBucketDesired(gr.get(S3CompatibleBucket.class, r.getS3CompatibleBucketId()));
        }
        // For a new repository, saveNewRepository also sets this value directly on both the live
        // and desired blob type fields.
        if (r.getAzureBlobType() != null) {
            br.setAzureBlobTypeDesired(r.getAzureBlobType());
        }
    }

    /**
     * The only caller is saveNewRepository, where nothing has been applied yet. Chunk size, volume
     * type and the Azure blob type are not copied here, since they are set elsewhere. The minimum
     * storage size is copied even though fillDesired never writes its desired value.
     */
    private static void copyDesiredToLive(BackupRepository br) {
        br.setName(br.getNameDesired())
                .setDescription(br.getDescriptionDesired())
                .setType(br.getTypeDesired())
                .setPath(br.getPathDesired())
                .setUsername(br.getUsernameDesired())
                .setPassword(br.getPasswordDesired())
                .setAdvancedMountOptions(br.getAdvancedMountOptionsDesired())
                .setDeviceType(br.getDeviceTypeDesired())
                .setConnectionType(br.getConnectionTypeDesired())
                .setServerName(br.getServerNameDesired())
                .setCofcIdentifier(br.getCofcIdentifierDesired())
                .setCatalystStoreName(br.getCatalystStoreNameDesired())
                .setAutoSize(br.getAutoSizeDesired())
                .setStorageSize(br.getStorageSizeDesired())
                .setMinStorageSize(br.getMinStorageSizeDesired())
                .setTransporterHost(br.getTransporterHostDesired())
                .setBucket(br.getBucketDesired())
                .setWasabiBucket(br.getWasabiBucketDesired())
                .setContainer(br.getContainerDesired())
                .setBackblazeBucket(br.getBackblazeBucketDesired())
                .setS3CompatibleBucket(br.getS3CompatibleBucketDesired())
                .setEnforceExplicitFileSystemSync(br.getEnforceExplicitFileSystemSyncDesired())
                .setRunUnderElevatedPrivileges(br.getRunUnderElevatedPrivilegesDesired())
                .setBackupImmutabilitySupport(br.getBackupImmutabilitySupportDesired());
    }

    /**
     * The request's maintenance settings become the desired ones (and the live ones too when
     * applyNow, for a repository that is not attached yet).
     */
    private static BackupRepositoryMaintenanceInfo toMaintenanceInfo(BackupRepositoryMaintenanceInfo info, MaintenanceInfo m,
                                                                     boolean applyNow) {
        // With a null request, the same info object is returned unchanged; on a new repository it
        // stays the empty BackupRepositoryMaintenanceInfo.
        if (m == null) {
            return info;
        }
        // Every listed desired field is replaced from the request as a whole set; nothing is
        // merged field by field with the old values.
        info.setSelfHealDesired(m.isSelfHeal())
                .setUseSelfHealScheduleDesired(m.isUseSelfHealSchedule())
                .setSelfHealScheduleDesired(m.getSelfHealSchedule())
                .setSelfHealOverrideJobsDesired(m.isSelfHealOverrideJobs())
                .setUseVerificationScheduleDesired(m.isUseVerificationSchedule())
                .setVerificationScheduleDesired(m.getVerificationSchedule())
                .setVerificationOverrideJobsDesired(m.isVerificationOverrideJobs())
                .setUseConsolidationScheduleDesired(m.isUseConsolidationSchedule())
                .setConsolidationScheduleDesired(m.getConsolidationSchedule())
                .setConsolidationOverrideJobsDesired(m.isConsolidationOverrideJobs())
                .setUseDetachScheduleDesired(m.isUseDetachSchedule())
                .setDetachScheduleDesired(m.getDetachSchedule())
                .setAttachScheduleDesired(m.getAttachSchedule())
                .setDeleteAndRecreateOnAttachDesired(m.isDeleteAndRecreateOnAttach());
        if (applyNow) {
            // applyEditChanges is called on BackupRepositoryMaintenanceInfo, so the new desired
            // values also become the current ones.
            info.applyEditChanges();
        }
        return info;
    }

    /**
     * Baseline state for new repositories and for backups that have no state yet: detached,
     * INACCESSIBLE, no status, progress 0, consistent, licensed and no import approval pending.
     * Callers then override what differs, such as the change status, attachment, state or licence.
     */
    private static StateInfo newStateInfo(StateInfo.CHANGE_STATUS changeStatus) {
        return new StateInfo()
                .setStatus(StateInfo.STATUS.NONE)
                .setState(Stateful.STATE.INACCESSIBLE)
                .setChangeStatus(changeStatus)
                .setProgress(0)
                .setAttached(false)
                .setConsistent(true)
                .setLicensed(true)
                .setInterruptSpaceReclaim(false)
                .setSpaceReclaimInterrupted(false)
                .setMaintenanceInterrupted(false)
                .setAttachRetryCount(0)
                .setFederatedRepositoryState(StateInfo.FEDERATED_REPOSITORY_STATE.NONE)
                .setImportApprovalPending(false);
    }

    /**
     * The attach operation runs under execute. The schedule reload runs only when the attach
     * returns without throwing, and a reload failure fails the whole request.
     */
    public void attach(AttachBackupRepositoryRequest request) throws BackupServiceException {
        execute(request, Lang.get("services.backup.task.attach", repositoryName(request.getBr())), () -> {
            attachRepositoryOperation.run(request);
            // the attach applies the edited maintenance settings: their schedules follow them
            reloadRepositorySchedulesOperation.run(request.getBr());
        });
    }

    /**
     * Detaches the repository (its transporter releases it) so that it can be moved or serviced;
     * its backups stay in the database.
     */
    public void detach(DetachBackupRepositoryRequest request) throws BackupServiceException {
        execute(request, Lang.get("services.backup.task.detach", repositoryName(request.getBr())), () -> {
            // The repository is read again, so the attached flag and membership checked below are
            // current rather than the values the request carried.
            BackupRepository br = reattach(request.getBr());
            // An exclusive lock is taken through lockRepository. If it is not granted, the method
            // throws before any detach call or log line.
            LockContainer lock = lockRepository(br, "services.backup.repo.lock.detach", LockingConstants.LOCK_REASON.DETACH, true);
            try {
                alerter.l7info(Options.prefixedBy(br), "services.backup.repo.detach.start", request.getDetachReason());
                // A federated repository detaches each of its members. The first member that fails
                // stops the loop, so later members stay attached and the federated state is not
                // recomputed.
                if (br.isFederatedRepository()) {
                    for (BackupRepository member : getAllFederatedRepositoryMember(br)) {
                        detachOne(member, request.getDetachReason());
                    }
                    repositoryService.updateFederatedRepositoryState(br);
                } else {
                    detachOne(br, request.getDetachReason());
                }
            } finally {
                // The lock is released on success and on failure alike.
                lockService.unlock(lock);
            }
        });
    }

    private void detachOne(BackupRepository br, StateInfo.DETACH_REASON reason) throws Exception {
        // A repository that is already detached skips the transporter call, and only its stored
        // state is updated.
        if (Boolean.TRUE.equals(br.getStateInfo().getAttached())) {
            RepositoryCallResponse response = backupDiscoveryService.detach(br);
            // Any result other than OK throws before the state update, so the stored state still
            // says attached.
            if (response.getResult() != REPOSITORY_RESULT.OK) {
                throw new BackupServiceException(Lang.get("services.backup.repo.detach.failed", br.getName(),
                        String.valueOf(response.getResult())));
            }
        }
        // The state request marks the repository detached (false) and records the reason; a null
        // reason is stored as USER.
        UpdateRepositoryStateRequest stateRequest = new UpdateRepositoryStateRequest(br, false,
                reason == null ? StateInfo.DETACH_REASON.USER : reason);
        repositoryService.updateRepositoryState(stateRequest);
        // An allocated repository also has its master tenant copy updated, found by the master
        // tenant vid, with the same state request.
        if (br.isAllocatedRepository()) {
            repositoryService.updateMasterRepositoryState(br.getMasterTenantVid(), stateRequest);
        }
    }

    /**
     * Removes the repository: its backups are taken out of the jobs that use them, its data is
     * destroyed when asked (else it is only detached), then its backups, recovery points,
     * schedules, maintenance runs and the repository itself are deleted from the database.
     */
    public void remove(RemoveBackupRepositoryRequest request) throws BackupServiceException {
        execute(request, Lang.get("services.backup.task.remove", repositoryName(request.getBackupRepository())), () -> {
            // The repository is read again so the attached flag and federation checks use current
            // values.
            BackupRepository br = reattach(request.getBackupRepository());
            // The exclusive lock on the repository is held across the transporter call and all
            // database removals.
            LockContainer lock = lockRepository(br, "services.backup.repo.lock.br.remove",
                    LockingConstants.LOCK_REASON.DELETE_BACKUP_REPOSITORY, true);
            boolean wasDestroyed = false;
            boolean wasDetached = false;
            // The attached flag is read once before any change; later steps decide from this
            // value.
            boolean attached = Boolean.TRUE.equals(br.getStateInfo().getAttached());
            try {
                // A federated repository releases each member in its own write. No data is
                // destroyed or detached for the members, and they stay as ordinary repositories.
                if (br.isFederatedRepository()) {
                    for (BackupRepository member : getAllFederatedRepositoryMember(br)) {
                        gr.write(() -> {
                            BackupRepository m = gr.reattach(member);
                            m.resetFederatedRepositoryMemberState();
                            gr.save(m);
                        });
                    }
                } else if (!br.isNew() && attached) {
                    // A failed destroy throws before anything is removed from the database. A
                    // failed detach is only recorded as wasDetached false, and the removal goes
                    // on.
                    if (request.isDestroy()) {
                        RepositoryCallResponse response = backupDiscoveryService.destroyBackupRepository(
                                com.company.product.services.core.facade.PluginDtoHelperService.toPluginType(gr, br, false));
                        wasDestroyed = response.getResult() == REPOSITORY_RESULT.OK;
                        if (!wasDestroyed) {
                            throw new BackupServiceException(Lang.get("services.backup.repo.destroy.failed", br.getName(),
                                    String.valueOf(response.getResult())));
                        }
                    } else {
                        RepositoryCallResponse response = backupDiscoveryService.detach(br);
                        wasDetached = response.getResult() == REPOSITORY_RESULT.OK;
                    }
                }
                // The backups are taken out of the jobs that use them before the backups
                // themselves are deleted.
                jobService.removeBackupObjectsFromJobs(br);

                // The backup list and the recovery point ids are gathered now, because both are
                // gone once the backups are deleted below.
                List<BackupObject> bos = backupObjectService.getByRepository(br);
                List<Long> savepointIds = new ArrayList<>();
                for (BackupObject bo : bos) {
                    savepointIds.addAll(backupObjectService.getSavepoints(bo).stream().map(Savepoint::getId).collect(Collectors.toList()));
                }
                if (!bos.isEmpty()) {
                    // One transient bulk event covers all backups of the repository; no event is
                    // sent when it had none.
                    alerter.eventInfo(EventConstants.SOURCE.BACKUP, new BackupObjectBulkRemovedEvent(bos, savepointIds, true).setTransient(true));
                }
                final Long repositoryId = br.getId();
                // The backups are found again by repository inside one write and removed there;
                // the repository is looked up by its id within that write.
                gr.write(() -> {
                    for (BackupObject bo : gr.getMultipleByAttribute(BackupObject.class, null, BackupObject.FIELD_REPOSITORY,
                            gr.get(BackupRepository.class, repositoryId))) {
                        gr.remove(bo);
                    }
                });
                // The repository's schedules and alarms are cleared before the row itself goes.
                reloadRepositorySchedulesOperation.remove(br);
                alerter.clearAlarmsForItem(br);
                // its maintenance runs name the repository: they go first
                repositoryMaintenanceExecutionService.removeByRepository(br);
                // The repository row is removed last, after everything that refers to it.
                repositoryService.remove(br);
                // The event tells what was asked and what happened: destroy requested and done,
                // detach implied by any non-destroy removal, and whether the detach call returned
                // OK.
                alerter.eventInfo(EventConstants.SOURCE.BACKUP, new BackupRepositoryRemovedEvent(br.getId(), br.getUuid(), br.getName(),
                        request.isDestroy(), wasDestroyed, !request.isDestroy(), wasDetached));
            } finally {
                lockService.unlock(lock);
            }
        });
    }

    /**
     * Only wraps repositoryService.rollback, so any failure reaches the caller as
     * BackupServiceException.
     */
    public void rollback(BackupRepository br) throws BackupServiceException {
        try {
            repositoryService.rollback(br);
        } catch (Throwable t) {
            throw new BackupServiceException(t);
        }
    }

    /**
     * Reads the repository's state and backups: FULL attaches it (and discovers all its backups),
     * REFRESH only re-reads statistics and backups. A detached repository is skipped unless
     * ignoreDetached.
     */
    public void discover(DiscoverBackupRepositoryRequest request) throws BackupServiceException {
        execute(request, Lang.get("services.backup.task.discover", repositoryName(request.getBr())), () -> {
            // The repository is read again; an unknown repository or one not ready for use ends
            // the work quietly, and execute reports success.
            BackupRepository br = reattach(request.getBr());
            if (br == null || br.isNotReadyForUse()) {
                return;
            }
            // Members are discovered one by one. A member failure that is thrown, on a non-silent
            // request, stops the loop and skips the federated state, stats and backup state
            // updates.
            if (br.isFederatedRepository()) {
                for (BackupRepository member : getAllFederatedRepositoryMember(br)) {
                    discoverOne(member, request);
                }
                repositoryService.updateFederatedRepositoryState(br);
                repositoryService.updateFederatedRepositoryStats(br);
                backupObjectService.updateFederatedBackupObjectState(br);
            } else {
                discoverOne(br, request);
            }
        });
    }

    private void discoverOne(BackupRepository br, DiscoverBackupRepositoryRequest request) throws Exception {
        // The attached flag is read before locking and then decides between attach and refresh.
        boolean attached = Boolean.TRUE.equals(br.getStateInfo().getAttached());
        // Only a REFRESH of a detached repository is skipped, unless ignoreDetached is set; a FULL
        // discovery still goes on and attaches it.
        if (!attached && !request.isIgnoreDetached() && request.getDiscoveryType() == DiscoverBackupRepositoryRequest.DISCOVERY_TYPE.REFRESH) {
            return;
        }
        LockContainer lock = null;
        try {
            // A shared lock is taken through lockRepository. When it is not granted,
            // skipOnLockFail turns the failure into a log line and a quiet return.
            lock = lockRepository(br, "services.backup.repo.lock.discover", LockingConstants.LOCK_REASON.DISCOVER_BACKUP_REPOSITORY, false);
        } catch (BackupServiceException e) {
            if (request.isSkipOnLockFail()) {
                alerter.l7info(Options.prefixedBy(br), "services.backup.repo.discover.skipped.locked");
                return;
            }
            throw e;
        }
        try {
            RepositoryCallResponse response;
            // A FULL discovery, or any discovery of a detached repository, goes through attach. A
            // failed attach falls back to refresh only when the fallback type is REFRESH and the
            // repository was attached. Example: FULL on an attached repository, attach fails,
            // refresh returns OK, and the repository ends OK.
            if (request.getDiscoveryType() == DiscoverBackupRepositoryRequest.DISCOVERY_TYPE.FULL || !attached) {
                response = backupDiscoveryService.attach(br, ProgressListener.create(null));
                if (response.getResult() != REPOSITORY_RESULT.OK && request.getDiscoveryFallbackType() == DiscoverBackupRepositoryRequest.DISCOVERY_TYPE.REFRESH
                        && attached) {
                    response = backupDiscoveryService.discoverRefresh(br);
                }
            } else {
                response = backupDiscoveryService.discoverRefresh(br);
            }
            UpdateRepositoryStateRequest stateRequest;
            // The final response decides the state: OK stores state OK, REPO_CORRUPTED stores
            // ERROR, and any other result stores INACCESSIBLE.
            if (response.getResult() == REPOSITORY_RESULT.OK) {
                stateRequest = new UpdateRepositoryStateRequest(br, Stateful.STATE.OK, true);
            } else {
                alerter.l7warn(Options.prefixedBy(br), "services.backup.repo.discover.failed", String.valueOf(response.getResult()));
                stateRequest = new UpdateRepositoryStateRequest(br, response.getResult() == REPOSITORY_RESULT.REPO_CORRUPTED
                        ? Stateful.STATE.ERROR : Stateful.STATE.INACCESSIBLE);
            }
            repositoryService.updateRepositoryState(stateRequest);
            // An allocated repository mirrors the same state to the master tenant copy.
            if (br.isAllocatedRepository()) {
                repositoryService.updateMasterRepositoryState(br.getMasterTenantVid(), stateRequest);
            }
            // The state is stored before the throw. A silent request stops at the warning log and
            // returns normally.
            if (response.getResult() != REPOSITORY_RESULT.OK && !request.isSilent()) {
                throw new BackupServiceException(String.valueOf(response.getResult()));
            }
        } finally {
            lockService.unlock(lock);
        }
    }

    /**
     * Discovers every repository that is ready for use, one after the other; a failure of one is
     * logged and does not stop the others.
     */
    public void discoverAll(DiscoverAllBackupRepositoryRequest request) throws BackupServiceException {
        execute(request, Lang.get("services.backup.task.discover.all"), () -> {
            // All repositories are read once; each one is then discovered in turn in this thread.
            for (BackupRepository br : getAllRepositories()) {
                // Members are skipped here because discovering their federated repository already
                // covers them, and repositories not ready for use are left out.
                if (br.isNotReadyForUse() || br.isFederatedRepositoryMember()) {
                    continue;
                }
                DiscoverBackupRepositoryRequest one = new DiscoverBackupRepositoryRequest()
                        .setBr(br)
                        .setDiscoveryType(request.getDiscoveryType())
                        .setDiscoveryFallbackType(request.getDiscoveryFallbackType());
                one.setSilent(request.isSilent());
                // skipOnLockFail means a repository locked by other work is passed over with a log
                // line instead of an error.
                one.setSkipOnLockFail(true);
                try {
                    // Each repository's failure is alerted with its prefix, and the loop moves on
                    // to the next one.
                    discover(one);
                } catch (Throwable t) {
                    alerter.error(Options.prefixedBy(br), t);
                }
            }
        });
    }

    public void updateLastViewed(Long id) throws BackupServiceException {
        try {
            // An unknown id does nothing; only the viewed time is changed and saved.
            gr.write(() -> {
                BackupRepository br = gr.get(BackupRepository.class, id);
                if (br != null) {
                    br.setViewed(DatetimeUtils.getCurrentDatetime());
                    gr.save(br);
                }
            });
        } catch (Throwable t) {
            throw new BackupServiceException(t);
        }
    }

    public Collection<BackupRepository> getAllRepositories() throws BackupServiceException {
        try {
            return gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                @SuppressWarnings("unchecked")
                public <T> T execute() {
                    // Returns every repository, federated ones and their members included.
                    return (T) gr.getAll(BackupRepository.class);
                }
            });
        } catch (Throwable t) {
            throw new BackupServiceException(t);
        }
    }

    /**
     * True once at least one repository exists.
     */
    public boolean isConfigured() {
        try {
            // Counts the repository rows inside a read; a null count is treated as zero.
            Integer count = gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                @SuppressWarnings("unchecked")
                public <T> T execute() {
                    return (T) gr.getInstanceCount(BackupRepository.class);
                }
            });
            // Any read failure is alerted and counted as not configured, so this method does not
            // throw.
            return count != null && count > 0;
        } catch (Throwable t) {
            alerter.error(t);
            return false;
        }
    }

    public List<BackupRepository> getRepositoriesByTenant(Tenant tenant) throws BackupServiceException {
        try {
            return gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                @SuppressWarnings("unchecked")
                public <T> T execute() {
                    // Matches on the tenant attribute, so repositories with no tenant are not
                    // returned.
                    return (T) gr.getMultipleByAttribute(BackupRepository.class, null, BackupRepository.TENANT_FIELD, tenant);
                }
            });
        } catch (Throwable t) {
            throw new BackupServiceException(t);
        }
    }

    /**
     * Ids of the repositories assigned to a tenant other than the given one.
     */
    public List<Long> getOtherTenantAssignedRepositoryIds(Long tenantId) throws BackupServiceException {
        try {
            return gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                @SuppressWarnings("unchecked")
                public <T> T execute() {
                    List<Long> ids = new ArrayList<>();
                    for (BackupRepository br : gr.getAll(BackupRepository.class)) {
                        Tenant tenant = br.getTenant();
                        // Repositories with no tenant are left out. A null tenantId makes equals
                        // false, so every assigned repository is listed.
                        if (tenant != null && !tenant.getId().equals(tenantId)) {
                            ids.add(br.getId());
                        }
                    }
                    return (T) ids;
                }
            });
        } catch (Throwable t) {
            throw new BackupServiceException(t);
        }
    }

    public List<BackupRepository> getAllFederatedRepositoryMember(BackupRepository federatedRepository) throws BackupServiceException {
        try {
            // Delegates to the repository service and wraps any failure.
            return repositoryService.getAllFederatedRepositoryMember(federatedRepository);
        } catch (Throwable t) {
            throw new BackupServiceException(t);
        }
    }

    /**
     * Locks (LOCKED) or releases a federated member: a locked member takes no new backups.
     */
    public void lockFederatedRepositoryMember(BackupRepository br, boolean locked,
                                              StateInfo.FEDERATED_REPOSITORY_STATE_REASON reason) throws BackupServiceException {
        try {
            // The state is LOCKED when locked is true and NONE otherwise, and it is stored with
            // the given reason.
            UpdateRepositoryStateRequest request = new UpdateRepositoryStateRequest(br)
                    .setFederatedRepositoryState(locked ? StateInfo.FEDERATED_REPOSITORY_STATE.LOCKED : StateInfo.FEDERATED_REPOSITORY_STATE.NONE)
                    .setFederatedRepositoryStateReason(reason);
            repositoryService.updateRepositoryState(request);
            // Read again after the state update to learn the member's federation.
            BackupRepository member = reattach(br);
            // A repository outside any federation has only its own state changed.
            if (member.getFederatedRepositoryId() != null) {
                // The federated repository is loaded by id, and its state and stats are recomputed
                // so they take the member's lock into account.
                BackupRepository federated = gr.readAndReturn(new ExecuteAndReturnClosure() {
                    @Override
                    @SuppressWarnings("unchecked")
                    public <T> T execute() {
                        return (T) gr.get(BackupRepository.class, member.getFederatedRepositoryId());
                    }
                });
                repositoryService.updateFederatedRepositoryState(federated);
                repositoryService.updateFederatedRepositoryStats(federated);
            }
        } catch (Throwable t) {
            throw new BackupServiceException(t);
        }
    }

    /**
     * Migrates the backups of a locked federated member (or only the request's backup) to the other members of its
     * federation; see MigrateFederatedRepositoryOperation. A migration that fails is reported through its events.
     */
    public void migrateFederatedRepositoryMember(MigrateFederatedRepositoryRequest request) throws BackupServiceException {
        execute(request, Lang.get("services.backup.task.migrate", repositoryName(request.getBackupRepository())), () -> {
            RunRepositoryMigrationResponse response = migrateFederatedRepositoryOperation.run(request);
            // A failed response becomes an exception, so execute reports failure on the request,
            // or throws for a synchronous caller.
            if (response.isFailed()) {
                throw new BackupServiceException(Lang.get("services.backup.federated.migrate.failed",
                        repositoryName(request.getBackupRepository()), response.getReason()));
            }
        });
    }

    /**
     * Stops the running migration of the request's uuid; false when it does not run.
     */
    public boolean stopMigrateFederatedRepositoryMember(StopMigrateFederatedRepositoryRequest request) {
        // Runs in the caller's thread and does not go through execute.
        return migrateFederatedRepositoryOperation.stop(request.getUuid());
    }

    /**
     * Whether the license allows repositories of this type.
     */
    public boolean checkRepositoryLicense(BackupRepository br) {
        LicensingConstants.PROPERTY property;
        // LOCAL and SAAS share one licence property. A type with no case here returns false
        // without asking the licensing service.
        switch (br.getType()) {
            case LOCAL:
            case SAAS:
                property = LicensingConstants.PROPERTY.BACKUP_REPOSITORY_ALLOW_LOCAL;
                break;
            case SHARE:
                property = LicensingConstants.PROPERTY.BACKUP_REPOSITORY_ALLOW_CIFS;
                break;
            case NFS_SHARE:
                property = LicensingConstants.PROPERTY.BACKUP_REPOSITORY_ALLOW_NFS;
                break;
            case AMAZON_EBS:
                property = LicensingConstants.PROPERTY.BACKUP_REPOSITORY_ALLOW_AWS_EBS;
                break;
            case AMAZON_S3:
                property = LicensingConstants.PROPERTY.BACKUP_REPOSITORY_ALLOW_AWS_S3;
                break;
            case WASABI:
                property = LicensingConstants.PROPERTY.BACKUP_REPOSITORY_ALLOW_WASABI;
                break;
            case AZURE_BLOB:
                property = LicensingConstants.PROPERTY.BACKUP_REPOSITORY_ALLOW_AZURE_BLOB;
                break;
            case BACKBLAZE:
                property = LicensingConstants.PROPERTY.BACKUP_REPOSITORY_ALLOW_BACKBLAZE;
                break;
            case S3_COMPATIBLE:
                property = LicensingConstants.PROPERTY.BACKUP_REPOSITORY_ALLOW_S3_COMPATIBLE;
                break;
            case DEDUPLICATION_APPLIANCE:
                property = LicensingConstants.PROPERTY.BACKUP_REPOSITORY_ALLOW_DEDUPLICATION_APPLIANCE;
                break;
            case FEDERATED:
                property = LicensingConstants.PROPERTY.BACKUP_REPOSITORY_ALLOW_FEDERATED;
                break;
            default:
                return false;
        }
        return licensingService.canDo(property, true);
    }

    /**
     * Jobs that depend on any of the repositories of the vids.
     */
    public OperationCheckResponse getDependentJobs(List<String> repositoryVidList) throws BackupServiceException {
        try {
            // The LinkedHashSet keeps a job shared by several repositories only once, in
            // first-seen order. The check passes only when no repository has a blocking job.
            Set<Job> jobs = new LinkedHashSet<>();
            for (String vid : repositoryVidList) {
                GetDependentJobsResponse response = jobService.getDependentJobs(GetDependentJobsRequest.create(vid, Job.FILTER_TYPE.ALL));
                jobs.addAll(response.getBlockingJobs());
            }
            return new OperationCheckResponse(new ArrayList<>(jobs), null, jobs.isEmpty());
        } catch (Throwable t) {
            throw new BackupServiceException(t);
        }
    }

    /**
     * A repository can be removed when no job uses it.
     */
    public OperationCheckResponse canRemove(BackupRepository br) throws BackupServiceException {
        try {
            // Every blocking job is listed, and the repository is allowed to be removed only when
            // that list is empty.
            GetDependentJobsResponse response = jobService.getDependentJobs(GetDependentJobsRequest.create(br, Job.FILTER_TYPE.ALL));
            List<Job> jobs = response.getBlockingJobs();
            return new OperationCheckResponse(jobs, null, jobs.isEmpty()).setCheckedItem(br);
        } catch (Throwable t) {
            throw new BackupServiceException(t);
        }
    }

    // ---------------------------------------------------------------- maintenance

    public void startMaintenance(StartMaintenanceRequest request) throws BackupServiceException {
        // All maintenance choices, such as self-healing, space reclaim and verification, are read
        // by the operation from the request.
        execute(request, Lang.get("services.backup.task.maintenance", repositoryName(request.getBr())),
                () -> runRepositoryMaintenanceOperation.run(request));
    }

    public void stopMaintenance(StopMaintenanceRequest request) throws BackupServiceException {
        execute(request, Lang.get("services.backup.task.maintenance.stop", repositoryName(request.getBr())),
                () -> runRepositoryMaintenanceOperation.stop(request));
    }

    public OperationCheckResponse canStartMaintenance(BackupRepository br) throws BackupServiceException {
        // Not wrapped in execute: this check runs in the caller's thread.
        return runRepositoryMaintenanceOperation.canStartMaintenance(br);
    }

    /**
     * Interrupts a running space reclaim that may be interrupted; false when a reclaim that may
     * not be interrupted keeps the repository busy.
     */
    public boolean interruptSpaceReclaim(InterruptSpaceReclaimRequest request) throws BackupServiceException {
        // Delegated directly; not wrapped in execute, so it runs at once and returns the
        // operation's answer.
        return runRepositoryMaintenanceOperation.interruptSpaceReclaim(request);
    }

    /**
     * Repairs a repository with object lock: a self-healing run that rebuilds its metadata.
     */
    public void repairRepository(RepairBackupRepositoryRequest request) throws BackupServiceException {
        execute(request, Lang.get("services.backup.task.repair", repositoryName(request.getBr())), () -> {
            // The three repair flags appear in this log line; the maintenance request below
            // carries only the repository, the mode and the initiator.
            alerter.l7info(Options.prefixedBy(request.getBr()), "services.backup.repo.repair.start",
                    request.isOverwriteRepositoryMetadata(), request.isOverwriteRecoveredBackupObject(), request.isDeleteNonRecoverableObject());
            // Self-healing only; space reclaim, verification and interrupting a reclaim are all
            // off. The initiator is passed on from the repair request.
            StartMaintenanceRequest maintenance = (StartMaintenanceRequest) new StartMaintenanceRequest()
                    .setBr(request.getBr()).setSelfHealing(true).setSpaceReclaim(false).setVerifyBackups(false)
                    .setInterruptSpaceReclaim(false)
                    .setInitiator(request.getInitiator());
            runRepositoryMaintenanceOperation.run(maintenance);
        });
    }

    /**
     * Repairs one backup: it is re-read from the repository; with deleteNonRecoverableObject its
     * recovery points that are missing are removed.
     */
    public void repairBackupObject(RepairBackupObjectRequest request) throws BackupServiceException {
        execute(request, Lang.get("services.backup.task.repair.bo", request.getBo().getName()), () -> {
            // The refresh comes first, so the recovery points found missing by it are marked
            // before the filter below reads isNotFound.
            refreshBackupObject(request.getBr(), request.getBo());
            if (request.isDeleteNonRecoverableObject()) {
                List<Savepoint> missing = backupObjectService.getSavepoints(request.getBo()).stream()
                        .filter(Savepoint::isNotFound).collect(Collectors.toList());
                // The removal operation is not called when nothing is missing; removals use the
                // MANUALLY action.
                if (!missing.isEmpty()) {
                    RemoveSavepointsRequest remove = new RemoveSavepointsRequest(BackupObject.REMOVE_ACTION.MANUALLY)
                            .setBo(request.getBo()).setSpList(missing);
                    removeBackupObjectSavepointOperation.run(remove);
                }
            }
        });
    }

    /**
     * Resumes the space reclaim that was interrupted, so the repository is consistent again.
     */
    public void repairSpaceReclaim(RepairSpaceReclaimRequest request) throws BackupServiceException {
        execute(request, Lang.get("services.backup.task.repair.space.reclaim", repositoryName(request.getBr())), () -> {
            // A resume request with only space reclaim on; the initiator is set separately, after
            // the chained setters.
            ResumeMaintenanceRequest resume = new ResumeMaintenanceRequest();
            resume.setBr(request.getBr()).setSelfHealing(false).setSpaceReclaim(true).setVerifyBackups(false)
                    .setInterruptSpaceReclaim(false);
            resume.setInitiator(request.getInitiator());
            runRepositoryMaintenanceOperation.run(resume);
        });
    }

    public void handleRepairRepositorySuccess(BackupRepository br, boolean verifyBackupObject) {
        // Both repair success handlers start the same follow-up; only the verify flag passed in
        // chooses its kind.
        startFollowUpMaintenance(br, verifyBackupObject);
    }

    public void handleRepairSpaceReclaimSuccess(BackupRepository br, boolean verifyBackupObject) {
        startFollowUpMaintenance(br, verifyBackupObject);
    }

    /**
     * After a repair: verification of all backups when asked, otherwise a self-healing run.
     */
    private void startFollowUpMaintenance(BackupRepository br, boolean verify) {
        try {
            // verify true gives a verification-only run that is reported; verify false gives a
            // self-healing-only run that is silent. The run is queued async with USER as
            // initiator, so the caller does not wait, and failures to queue are only alerted.
            StartMaintenanceRequest request = (StartMaintenanceRequest) new StartMaintenanceRequest()
                    .setBr(br).setSelfHealing(!verify).setSpaceReclaim(false).setVerifyBackups(verify)
                    .setInterruptSpaceReclaim(false)
                    .setInitiator(AbstractRequest.INITIATOR.USER);
            request.setAsync(true);
            request.setSilent(!verify);
            startMaintenance(request);
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    // ---------------------------------------------------------------- backups

    public OperationCheckResponse canStartBackupObjectVerification(BackupObject bo) throws BackupServiceException {
        try {
            // The backup is read again with its repository, so the accessibility check below uses
            // current state.
            BackupObject backupObject = reattach(bo);
            BackupRepository br = backupObject.getRepository();
            List<Identifiable> blocking = new ArrayList<>();
            // No repository or an inaccessible one refuses verification. The repository itself is
            // listed as blocking when it exists.
            if (br == null || !br.isAccessible()) {
                if (br != null) {
                    blocking.add(br);
                }
                return new OperationCheckResponse(blocking, null, false).setCheckedItem(backupObject);
            }
            GetDependentJobsResponse response = jobService.getDependentJobs(GetDependentJobsRequest.create(backupObject, Job.FILTER_TYPE.ALL));
            List<Job> running = new ArrayList<>(response.getBlockingJobs());
            // Dependent jobs block verification only while they are RUNNING; idle jobs that use
            // the backup do not.
            running.removeIf(j -> !Job.STATUS.RUNNING.equals(j.getStatus()));
            // A backup that holds any lock is refused too, even when no job runs.
            return new OperationCheckResponse(running, null, running.isEmpty() && !lockService.isLocked(backupObject))
                    .setCheckedItem(backupObject);
        } catch (Throwable t) {
            throw new BackupServiceException(t);
        }
    }

    /**
     * Verifies one backup: every recovery point is checked against the repository; found ones
     * become VERIFIED, missing ones NOT_FOUND.
     */
    public void startBackupObjectVerification(StartBackupObjectVerificationRequest request) throws BackupServiceException {
        execute(request, Lang.get("services.backup.task.verify.bo", request.getBo().getName()), () -> {
            BackupObject bo = reattach(request.getBo());
            BackupRepository br = bo.getRepository();
            // The backup's vid is the key under which stopBackupObjectVerification finds this
            // operation.
            String vid = InventoryTypeService.toVid(bo);
            ProgressListener pl = ProgressListener.create(null);
            Operation operation = new MaintenanceOperation(Lang.get("services.backup.operation.verification", bo.getName()), pl);
            // The operation is registered before locking. If the lock fails, finally still resets
            // the status, unlocks the null lock and unregisters the operation.
            operationService.registerUnique(vid, operation);
            LockContainer lock = null;
            try {
                // An exclusive lock on the backup, so the removal and a second verification cannot
                // take it at the same time.
                lock = lockBackupObject(bo, LockingConstants.LOCK_REASON.BACKUP_OBJECT_VERIFICATION);
                updateBackupObjectStatus(bo, StateInfo.STATUS.VERIFY_BACKUPS, 0);
                // One call returns found flags by recovery point uuid; a uuid that is missing from
                // the map, or mapped to false, becomes NOT_FOUND.
                Map<String, Boolean> found = backupDiscoveryService.verifyBackupObject(br, bo, pl);
                List<Savepoint> savepoints = backupObjectService.getSavepoints(bo);
                int done = 0;
                for (Savepoint sp : savepoints) {
                    // A stop through the progress listener ends the loop. Recovery points not yet
                    // reached keep their previous check state and time.
                    if (pl.isStopped()) {
                        break;
                    }
                    Savepoint.CHECK_STATE state = Boolean.TRUE.equals(found.get(sp.getUuid()))
                            ? Savepoint.CHECK_STATE.VERIFIED : Savepoint.CHECK_STATE.NOT_FOUND;
                    gr.write(() -> {
                        Savepoint s = gr.get(Savepoint.class, sp.getId());
                        // A recovery point already CORRUPTED keeps that state and its old check
                        // time; points deleted meanwhile are skipped.
                        if (s != null && s.getCheckState() != Savepoint.CHECK_STATE.CORRUPTED) {
                            s.setCheckState(state).setChecked(DatetimeUtils.getCurrentDatetime());
                            gr.save(s);
                        }
                    });
                    done++;
                    // Progress is stored as a whole percentage after each point: 3 done of 8 gives
                    // 300 / 8 = 37.
                    updateBackupObjectStatus(bo, StateInfo.STATUS.VERIFY_BACKUPS, savepoints.isEmpty() ? 100 : done * 100 / savepoints.size());
                }
                // Corruption state is recomputed for the whole repository once the loop has ended,
                // whether stopped or not.
                backupObjectService.updateCorruptionState(br);
                alerter.l7info(Options.prefixedBy(bo), "services.backup.bo.verification.finished", pl.isStopped());
            } finally {
                // The status goes back to NONE with 0 progress even when verification failed.
                updateBackupObjectStatus(bo, StateInfo.STATUS.NONE, 0);
                lockService.unlock(lock);
                operationService.unregister(operation);
            }
        });
    }

    public void stopBackupObjectVerification(StopBackupObjectVerificationRequest request) throws BackupServiceException {
        execute(request, Lang.get("services.backup.task.verify.bo.stop", request.getBo().getName()), () -> {
            // Only a MaintenanceOperation registered under the backup's vid is stopped. When no
            // verification runs, nothing happens and the request still succeeds.
            Operation operation = operationService.getUnique(InventoryTypeService.toVid(request.getBo()));
            if (operation instanceof MaintenanceOperation) {
                operation.stop(Lang.toKey("services.backup.bo.verification.stopped.by.user"));
            }
        });
    }

    private void updateBackupObjectStatus(BackupObject bo, StateInfo.STATUS status, int progress) {
        // Failures are only alerted, so a status write cannot break the verification that calls
        // this method.
        try {
            gr.write(() -> {
                BackupObject backupObject = gr.get(BackupObject.class, bo.getId());
                // A backup deleted meanwhile is left alone.
                if (backupObject == null) {
                    return;
                }
                StateInfo stateInfo = backupObject.getStateInfo();
                // A backup with no state gets the baseline state, made attached and OK, before its
                // status is set.
                if (stateInfo == null) {
                    stateInfo = newStateInfo(StateInfo.CHANGE_STATUS.NONE).setState(Stateful.STATE.OK).setAttached(true);
                    backupObject.setStateInfo(stateInfo);
                }
                stateInfo.setStatus(status).setProgress(progress);
                gr.save(backupObject);
            });
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Re-reads one backup from its repository (recovery points added, missing ones marked).
     */
    public void refreshBackupObject(BackupRepository br, BackupObject bo) throws BackupServiceException {
        try {
            // Delegates to discovery and wraps any failure.
            backupDiscoveryService.refreshBackupObject(br, bo);
        } catch (Throwable t) {
            throw new BackupServiceException(t);
        }
    }

    /**
     * Copies a self-backup bundle into the repository as a new recovery point of its self-backup
     * (a new self-backup is created there when the repository has none yet). Returns the uuid of
     * the new recovery point.
     */
    public String uploadSelfBackup(UploadSelfBackupRequest request) throws BackupServiceException {
        try {
            // Without a target backup, a random uuid names a new one; with one, its uuid adds the
            // recovery point to it.
            String backupUuid = request.getBackupObject() != null ? request.getBackupObject().getUuid()
                    : java.util.UUID.randomUUID().toString();
            return backupDiscoveryService.uploadSelfBackup(new com.company.product.services.backup.discovery.call.UploadSelfBackupRequest()
                    .setBackupRepository(request.getBackupRepository())
                    .setBackupUuid(backupUuid)
                    .setFile(request.getFile())
                    .setMetadata(request.getMetadata())
                    .setProgressListener(request.getProgressListener()));
        } catch (Throwable t) {
            throw new BackupServiceException(t);
        }
    }

    /**
     * Backups holding the program's own (self-)backups in the repository.
     */
    public List<BackupObject> getSelfBackupObject(BackupRepository br) throws BackupServiceException {
        try {
            return gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                @SuppressWarnings("unchecked")
                public <T> T execute() {
                    // The repository is reattached inside the read before it serves as the query
                    // value.
                    return (T) gr.getMultipleByAttribute(BackupObject.class, null, BackupObject.FIELD_REPOSITORY, gr.reattach(br),
                            BackupObject.FIELD_SOURCE_TYPE, BackupObject.SOURCE_TYPE.SELF_BACKUP);
                }
            });
        } catch (Throwable t) {
            throw new BackupServiceException(t);
        }
    }

    /**
     * Counts the machines and machine templates among the backups of the vids (a read query; a failure is
     * not checked).
     */
    public CountVmTypesResponse countVmTypes(List<String> vidList) {
        try {
            return gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                @SuppressWarnings("unchecked")
                public <T> T execute() {
                    return (T) backupObjectDao.countVmTypes(vidList);
                }
            });
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("Cannot count the machine types of the backups", e);
        }
    }

    /**
     * Whether the settings allow removing the last recovery point of a backup used by a job.
     */
    public boolean canRemoveBackupObjectsUsedByJob() {
        // False when the setting has no value, so removal of such backups is not allowed by
        // default.
        return settingsService.getBooleanValue(SETTING_REMOVE_BACKUPS_USED_BY_JOB, false);
    }

    /**
     * A backup can be removed when no job targets it; the first targeting job is its owner.
     */
    public OperationCheckResponse canRemove(BackupObject bo) throws BackupServiceException {
        try {
            GetDependentJobsResponse response = jobService.getDependentJobs(GetDependentJobsRequest.create(bo, Job.FILTER_TYPE.ALL));
            List<Job> jobs = response.getBlockingJobs();
            // The owner is the first blocking job in the order the job service returns them, or
            // null when there is none.
            Job owner = jobs.isEmpty() ? null : jobs.get(0);
            return new OperationCheckResponse(jobs, owner, jobs.isEmpty()).setCheckedItem(bo);
        } catch (Throwable t) {
            throw new BackupServiceException(t);
        }
    }

    public OperationCheckResponse canRemove(BackupObject bo, Savepoint sp) throws BackupServiceException {
        // Recovery point checks are delegated to the removal operation.
        return removeBackupObjectSavepointOperation.canRemove(bo, sp);
    }

    /**
     * Removes a backup with all its recovery points: their data is destroyed in the repository
     * (when asked), then the backup is deleted from the database and taken out of the jobs.
     */
    public void removeBackupObject(RemoveBackupObjectRequest request) throws BackupServiceException {
        // The task name uses the backup name from the request, so the request must carry a backup
        // even when async.
        execute(request, Lang.get("services.backup.task.remove.bo", request.getBo().getName()), () -> doRemoveBackupObject(request));
    }

    private void doRemoveBackupObject(RemoveBackupObjectRequest request) throws Exception {
        // The backup is read again with its recovery points and repository loaded. A backup that
        // is already gone ends the removal quietly as a success.
        BackupObject bo = reattach(request.getBo());
        if (bo == null) {
            return;
        }
        BackupRepository br = bo.getRepository();
        // Recovery point ids are gathered before deletion, for the removal event.
        List<Savepoint> savepoints = backupObjectService.getSavepoints(bo);
        List<Long> savepointIds = savepoints.stream().map(Savepoint::getId).collect(Collectors.toList());
        // An exclusive backup lock is taken through lockBackupObject. If it is not granted, the
        // removal fails before any change and no failure event is sent.
        LockContainer lock = lockBackupObject(bo, LockingConstants.LOCK_REASON.DELETE_BACKUP_OBJECT);
        boolean wasDestroyed = false;
        try {
            // Data is destroyed only when asked and when there are recovery points. A backup with
            // none is removed only from the database.
            if (request.isDestroy() && !savepoints.isEmpty()) {
                // Unless state checks are ignored, a detached or inaccessible repository refuses
                // the destroy before any transporter call.
                if (!request.isIgnoreStateChecks() && br != null
                        && (!Boolean.TRUE.equals(br.getStateInfo().getAttached()) || !br.isAccessible())) {
                    throw new BackupServiceException(Lang.get("services.backup.repo.is.detached"));
                }
                DestroyBackupObjectSavepointResponse destroyed = backupDiscoveryService.destroyBackupObjectSavepoints(
                        bo, savepoints, request.getRemoveAction(), ProgressListener.create(null));
                // Complete only when every recovery point was really removed. With 4 of 5 removed,
                // the destroy is incomplete, and without ignoreStateChecks the backup row stays
                // and an error is thrown.
                wasDestroyed = destroyed.getActuallyRemovedSavepointIds().size() == savepoints.size();
                if (!wasDestroyed && !request.isIgnoreStateChecks()) {
                    throw new BackupServiceException(Lang.get("services.backup.bo.removal.incomplete", bo.getName()));
                }
            }
            final Long boId = bo.getId();
            // The row is removed by id inside its own write, and a row that is already gone is
            // skipped.
            gr.write(() -> {
                BackupObject backupObject = gr.get(BackupObject.class, boId);
                if (backupObject != null) {
                    gr.remove(backupObject);
                }
            });
            // A bulk removal skips the per-backup event; the bulk caller sends one summary event
            // instead.
            if (!request.isBulkRemoval()) {
                alerter.eventInfo(EventConstants.SOURCE.BACKUP, new BackupObjectRemovedEvent(bo.getId(), bo.getName(), savepointIds, br,
                        request.isDestroy(), wasDestroyed).setTransient(request.isSilent()));
            }
            if (br != null) {
                try {
                    // The repository's statistics are refreshed. A failure here is only alerted,
                    // since the backup is already deleted.
                    backupDiscoveryService.discoverRefresh(br);
                } catch (Throwable t) {
                    alerter.error(t);
                }
            }
            // Jobs of the backup's hypervisor type re-check their targets after the backup is
            // gone.
            runIctAfterDeleteBackupObjectSavepoint(bo.getHvType());
        } catch (Throwable t) {
            // A failure event goes out unless the removal is part of a bulk, and the error is
            // rethrown to execute.
            if (!request.isBulkRemoval()) {
                alerter.eventError(EventConstants.SOURCE.BACKUP, new BackupObjectRemoveFailedEvent(bo, br, Utils.getDescription(t))
                        .setTransient(request.isSilent()));
            }
            throw t;
        } finally {
            // The backup lock is released whether the removal succeeded or failed.
            lockService.unlock(lock);
        }
    }

    /**
     * Removes several backups; each one that fails is reported and the others still go. One
     * summary event tells which backups were removed.
     */
    public void removeBulkBackupObjects(RemoveBulkBackupObjectsRequest request) throws BackupServiceException {
        // The task name is built from the number of requested backups.
        execute(request, Lang.get("services.backup.task.remove.bos", request.getBackupObjects().size()), () -> {
            List<BackupObject> removed = new ArrayList<>();
            List<Long> removedSavepointIds = new ArrayList<>();
            for (BackupObject bo : request.getBackupObjects()) {
                // Recovery point ids are read before removal, since afterwards the backup and its
                // recovery points are gone.
                List<Long> spIds = backupObjectService.getSavepoints(bo).stream().map(Savepoint::getId).collect(Collectors.toList());
                // Each backup is removed through doRemoveBackupObject with the BULK_REMOVE action,
                // marked bulk so it sends no event of its own, and with the caller's initiator.
                RemoveBackupObjectRequest one = new RemoveBackupObjectRequest(BackupObject.REMOVE_ACTION.BULK_REMOVE)
                        .setBo(bo).setBulkRemoval(true);
                one.setInitiator(request.getInitiator());
                try {
                    doRemoveBackupObject(one);
                    removed.add(bo);
                    removedSavepointIds.addAll(spIds);
                } catch (Throwable t) {
                    // A failing backup gets its own failure event, even in bulk, and the loop goes
                    // on with the next one.
                    alerter.eventError(EventConstants.SOURCE.BACKUP, new BackupObjectRemoveFailedEvent(bo, bo.getRepository(), Utils.getDescription(t)));
                }
            }
            // Only backups removed successfully appear in the summary event; none is sent when
            // every removal failed.
            if (!removed.isEmpty()) {
                alerter.eventInfo(EventConstants.SOURCE.BACKUP, new BackupObjectBulkRemovedEvent(removed, removedSavepointIds, false));
            }
        });
    }

    public RemoveSavepointsResponse removeBackupObjectSavepoints(RemoveSavepointsRequest request) throws BackupServiceException {
        // The array holder lets the lambda pass the result out. With an async request, execute
        // returns before the task has run, so the result can be null.
        final RemoveSavepointsResponse[] response = new RemoveSavepointsResponse[1];
        execute(request, Lang.get("services.backup.task.remove.sps", request.getBo() == null ? null : request.getBo().getName()),
                () -> response[0] = removeBackupObjectSavepointOperation.run(request));
        return response[0];
    }

    /**
     * Removes recovery points of several backups, backup by backup; one summary event lists the
     * recovery points removed.
     */
    public void removeBulkBackupObjectSavepoints(RemoveBulkBackupObjectSavepointsRequest request) throws BackupServiceException {
        // The task name is built from the number of backups in the map.
        execute(request, Lang.get("services.backup.task.remove.sps.bulk", request.getBoSavepointsMap().size()), () -> {
            List<Savepoint> removed = new ArrayList<>();
            for (Map.Entry<BackupObject, List<Savepoint>> entry : request.getBoSavepointsMap().entrySet()) {
                RemoveSavepointsRequest one = new RemoveSavepointsRequest(BackupObject.REMOVE_ACTION.BULK_REMOVE)
                        .setBo(entry.getKey()).setSpList(entry.getValue());
                one.setInitiator(request.getInitiator());
                try {
                    // Each backup's recovery points go to runBulk with the BULK_REMOVE action and
                    // the caller's initiator.
                    RemoveSavepointsResponse response = removeBackupObjectSavepointOperation.runBulk(one);
                    // Only recovery points whose uuid the response lists as removed count; a null
                    // response or uuid list adds nothing.
                    if (response != null && response.getRemovedUuids() != null) {
                        for (Savepoint sp : entry.getValue()) {
                            if (response.getRemovedUuids().contains(sp.getUuid())) {
                                removed.add(sp);
                            }
                        }
                    }
                } catch (Throwable t) {
                    // A failing backup is logged with its prefix, and the others still go.
                    alerter.error(Options.prefixedBy(entry.getKey()), t);
                }
            }
            if (!removed.isEmpty()) {
                // One event lists every recovery point removed across all backups; none is sent
                // when nothing was removed.
                alerter.eventInfo(EventConstants.SOURCE.BACKUP, new SavepointBulkRemovedEvent(removed));
            }
        });
    }

    /**
     * After the last recovery point of a backup was removed (so the backup is gone), jobs of the
     * hypervisor re-check their targets.
     */
    public void runIctAfterDeleteBackupObjectSavepoint(CommonConstants.HvType hvType) {
        try {
            // A null hypervisor type is sent as an empty list rather than a list holding null.
            // Failures are only alerted, so a removal that called this still succeeds.
            RunIctOnAllJobsRequest request = new RunIctOnAllJobsRequest(IctService.REASON.AFTER_BACKUP_OBJECT_SAVEPOINT_REMOVE, true,
                    hvType == null ? new ArrayList<>() : java.util.Collections.singletonList(hvType));
            ictService.runIctOnAllJobs(request);
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    // ---------------------------------------------------------------- recovery points

    public void updateSavepointInfo(UpdateSavepointInfoRequest request) throws BackupServiceException {
        // These recovery point calls are delegated to operation beans without execute, so they run
        // in the caller's thread.
        manageSavepointOperation.updateSavepointInfo(request);
    }

    public SavepointRetentionResult applyBulkSavepointRetention(BulkSavepointRetentionRequest request) throws BackupServiceException {
        return manageSavepointOperation.applyBulkSavepointRetention(request);
    }

    public SavepointRetentionResult recalculateSavepointsRetention(RecalculateSavepointRetentionRequest request) throws BackupServiceException {
        return recalculateScheduleRetentionOperation.recalculate(request);
    }

    /**
     * Backups of the repository a bulk removal would take.
     */
    public CollectBackupObjectRemoveListResponse collectBackupObjectRemoveList(CollectBackupObjectRemoveListRequest request) throws BackupServiceException {
        try {
            // Backups are read once. Job lookups run only for options that filter by job, one
            // query per backup.
            List<BackupObject> bos = backupObjectService.getByRepository(request.getBr());
            Set<String> usedByJob = new java.util.HashSet<>();
            if (request.getRemoveOption() != CollectBackupObjectRemoveListRequest.REMOVE_OPTION.ALL_BACKUPS) {
                for (BackupObject bo : bos) {
                    GetDependentJobsResponse response = jobService.getDependentJobs(GetDependentJobsRequest.create(bo, Job.FILTER_TYPE.ALL));
                    if (!response.getBlockingJobs().isEmpty()) {
                        usedByJob.add(bo.getUuid());
                    }
                }
            }
            // The cutoff counts back from now. With no days given it stays null, and
            // NO_JOB_BACKUPS_OLDER_THAN then selects nothing.
            DateTime olderThan = request.getOlderThanDays() == null ? null
                    : DatetimeUtils.getCurrentDatetime().minusDays(request.getOlderThanDays());
            List<BackupObject> result = new ArrayList<>();
            for (BackupObject bo : bos) {
                switch (request.getRemoveOption()) {
                    case ALL_BACKUPS:
                        result.add(bo);
                        break;
                    case NO_JOB_BACKUPS:
                        if (!usedByJob.contains(bo.getUuid())) {
                            result.add(bo);
                        }
                        break;
                    case NO_JOB_BACKUPS_OLDER_THAN:
                        // With 30 days, an unused backup last updated 40 days ago is taken, while
                        // one updated 10 days ago, or one with no update time, is not.
                        if (!usedByJob.contains(bo.getUuid()) && bo.getUpdated() != null && olderThan != null && bo.getUpdated().isBefore(olderThan)) {
                            result.add(bo);
                        }
                        break;
                    // An unknown or null-free option not listed here selects no backups.
                    default:
                        break;
                }
            }
            return new CollectBackupObjectRemoveListResponse().setBackups(result);
        } catch (Throwable t) {
            throw new BackupServiceException(t);
        }
    }

    /**
     * Recovery points of the repository a bulk removal would take; recovery points kept forever
     * are never listed.
     */
    public CollectSavepointRemoveListResponse collectSavepointRemoveList(CollectSavepointRemoveListRequest request) throws BackupServiceException {
        try {
            DateTime now = DatetimeUtils.getCurrentDatetime();
            // Both the cutoff and the expiry check use the same now, so one call judges every
            // recovery point at one moment.
            DateTime olderThan = request.getOlderThanDays() == null ? null : now.minusDays(request.getOlderThanDays());
            Map<BackupObject, List<Savepoint>> result = new LinkedHashMap<>();
            int uncorrupted = 0;
            for (BackupObject bo : backupObjectService.getByRepository(request.getBr())) {
                List<Savepoint> selected = new ArrayList<>();
                for (Savepoint sp : backupObjectService.getSavepoints(bo)) {
                    // Recovery points already pending removal, and those kept forever, are skipped
                    // whatever the option.
                    if (sp.isPendingRemoval() || sp.getProtectedPolicy() == Savepoint.PROTECTED_POLICY.KEEP_FOREVER) {
                        continue;
                    }
                    boolean take;
                    switch (request.getRemoveOption()) {
                        case SAVEPOINTS_OLDER_THAN:
                            // With 30 days, a recovery point created 31 days ago is taken; one
                            // with no creation time is not.
                            take = olderThan != null && sp.getCreated() != null && sp.getCreated().isBefore(olderThan);
                            break;
                        case CORRUPTED_SAVEPOINTS:
                            // The corrupted option also takes recovery points that were marked
                            // NOT_FOUND.
                            take = sp.getCheckState() == Savepoint.CHECK_STATE.CORRUPTED || sp.getCheckState() == Savepoint.CHECK_STATE.NOT_FOUND;
                            break;
                        case EXPIRED_SAVEPOINTS:
                            take = sp.isSavepointExpired(now);
                            break;
                        default:
                            take = false;
                    }
                    if (take) {
                        selected.add(sp);
                        // Counts the selected recovery points that are neither corrupted nor
                        // missing. For example, 5 expired points of which 2 are NOT_FOUND give 3.
                        if (sp.getCheckState() != Savepoint.CHECK_STATE.CORRUPTED && sp.getCheckState() != Savepoint.CHECK_STATE.NOT_FOUND) {
                            uncorrupted++;
                        }
                    }
                }
                // Backups with nothing selected are left out of the map, and the LinkedHashMap
                // keeps the order in which the backups were read.
                if (!selected.isEmpty()) {
                    result.put(bo, selected);
                }
            }
            return new CollectSavepointRemoveListResponse().setSavepoints(result).setUncorruptedSavepointCount(uncorrupted);
        } catch (Throwable t) {
            throw new BackupServiceException(t);
        }
    }

    // ---------------------------------------------------------------- locks for jobs

    /**
     * Locks a recovery point for a job or recovery: the repository holding it and the backup are
     * locked shared, the recovery point shared or exclusive.
     */
    public LockContainer lockSavepointForProcessing(Savepoint sp, Identifiable targetItem, LockOwner owner, boolean exclusive,
                                                    boolean bindToThread, LockingConstants.LOCK_REASON reason) throws BackupServiceException {
        try {
            List<LockRequest> requests = gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                @SuppressWarnings("unchecked")
                public <T> T execute() {
                    List<LockRequest> list = new ArrayList<>();
                    // The repository is the recovery point's actual repository when one is set,
                    // otherwise the repository of a target backup. With neither, no repository
                    // lock is requested.
                    Savepoint savepoint = gr.reattach(sp);
                    BackupRepository repository = null;
                    if (savepoint.getActualRepositoryId() != null) {
                        repository = gr.get(BackupRepository.class, savepoint.getActualRepositoryId());
                    } else if (targetItem instanceof BackupObject) {
                        repository = ((BackupObject) gr.reattach(targetItem)).getRepository();
                    }
                    if (repository != null) {
                        // Locks are requested in the order repository, target item, recovery
                        // point, all with the same owner, thread binding and reason.
                        list.add(LockRequest.shared(repository, owner, bindToThread, reason));
                    }
                    if (targetItem != null) {
                        list.add(LockRequest.shared(targetItem, owner, bindToThread, reason));
                    }
                    list.add(exclusive ? LockRequest.exclusive(savepoint, owner, bindToThread, reason)
                            : LockRequest.shared(savepoint, owner, bindToThread, reason));
                    return (T) list;
                }
            });
            // All requests go to the lock service in one call. If any is refused, grantedOrThrow
            // releases what was granted and throws.
            return grantedOrThrow(lockService.lock(requests, new LockRetryPolicy(0, 0, null)), sp);
        } catch (BackupServiceException e) {
            throw e;
        } catch (Throwable t) {
            throw new BackupServiceException(t);
        }
    }

    /**
     * Locks a repository for a job (shared, or exclusive when asked).
     */
    public LockContainer lockBackupRepositoryForProcessing(BackupRepository br, LockOwner owner, boolean exclusive,
                                                          boolean bindToThread, LockingConstants.LOCK_REASON reason) throws BackupServiceException {
        try {
            List<LockRequest> requests = new ArrayList<>();
            requests.add(exclusive ? LockRequest.exclusive(br, owner, bindToThread, reason)
                    : LockRequest.shared(br, owner, bindToThread, reason));
            // A single request, shared or exclusive, checked by the same grantedOrThrow as the
            // other lock methods.
            return grantedOrThrow(lockService.lock(requests, new LockRetryPolicy(0, 0, null)), br);
        } catch (BackupServiceException e) {
            throw e;
        } catch (Throwable t) {
            throw new BackupServiceException(t);
        }
    }

    private LockContainer grantedOrThrow(LockContainer lock, Object what) throws BackupServiceException {
        // A null result or a partial grant releases anything granted before the exception, so a
        // refused lock leaves nothing held.
        if (lock == null || !lock.areAllGranted()) {
            lockService.unlock(lock);
            throw new BackupServiceException(Lang.get("services.backup.repo.lock.failed", String.valueOf(what)));
        }
        return lock;
    }

    private LockContainer lockRepository(BackupRepository br, String ownerKey, LockingConstants.LOCK_REASON reason, boolean exclusive)
            throws BackupServiceException {
        List<LockRequest> requests = new ArrayList<>();
        // The owner is a localized label from the given key, and the lock is bound to the calling
        // thread.
        LockOwner owner = LockOwner.create(Lang.get(ownerKey));
        requests.add(exclusive ? LockRequest.exclusive(br, owner, true, reason) : LockRequest.shared(br, owner, true, reason));
        // This retry policy is shared with lockBackupObject; the job-facing lock methods above use
        // a different one.
        return grantedOrThrow(lockService.lock(requests, new LockRetryPolicy(3, 2000, null)), br);
    }

    private LockContainer lockBackupObject(BackupObject bo, LockingConstants.LOCK_REASON reason) throws BackupServiceException {
        List<LockRequest> requests = new ArrayList<>();
        // Backups are locked only exclusively here, for verification and removal.
        requests.add(LockRequest.exclusive(bo, LockOwner.create(Lang.get("services.backup.bo.lock.owner")), true, reason));
        return grantedOrThrow(lockService.lock(requests, new LockRetryPolicy(3, 2000, null)), bo);
    }

    private <E> E reattach(E item) throws Exception {
        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> T execute() {
                // For a backup, the recovery points and the repository are initialized while the
                // read is still open, so callers can use them after it returns.
                E attached = gr.reattach(item);
                if (attached instanceof BackupObject) {
                    BackupObject bo = (BackupObject) attached;
                    gr.initialize(bo.getSavepoints());
                    if (bo.getRepository() != null) {
                        gr.initialize(bo.getRepository());
                    }
                }
                return (T) attached;
            }
        });
    }

    private static String repositoryName(BackupRepository br) {
        // Null-safe, so task names can be built for requests that carry no repository.
        return br == null ? null : br.getName();
    }
}
