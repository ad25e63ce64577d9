/*
 * Manages the persisted BackupRepository entities. It looks them up and counts them through the
 * generic resolver. It records state, progress, alerts, sizes and credentials, usually in a new
 * write transaction on a reattached copy of the caller's entity. It copies storage statistics and
 * the repository clock from repository query responses. It sums the members of a federated
 * repository into the federated repository's own state and statistics. Statistics written by
 * updateStats, including the repository time and the local moment it was recorded, are later read
 * back by getRepositoryTime, hasImmutableSavepoint, the storage totals and the status counts.
 */
package com.company.product.services.backup.repository;

import com.company.product.api.plugin.features.repository.call.RepositoryQueryResponse;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.aws.discovery.core.model.Bucket;
import com.company.product.hypervisors.azure.discovery.core.model.AzureBlobContainer;
import com.company.product.hypervisors.backblaze.discovery.core.model.BackblazeBucket;
import com.company.product.hypervisors.s3compatible.discovery.core.model.S3CompatibleBucket;
import com.company.product.hypervisors.wasabi.discovery.core.model.WasabiBucket;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.backup.core.BackupService;
import com.company.product.services.backup.core.event.EventError83;
import com.company.product.services.backup.core.exception.BackupServiceException;
import com.company.product.services.backup.core.exception.DuplicateRepositoryException;
import com.company.product.services.backup.core.operations.MaintenanceOperation;
import com.company.product.services.backup.object.BackupObjectService;
import com.company.product.services.backup.object.BackupObjectServiceException;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.call.GetAvailableRepositoriesRequest;
import com.company.product.services.backup.repository.call.GetAvailableRepositoryCountRequest;
import com.company.product.services.backup.repository.call.GetRepositoryStatusStatisticResponse;
import com.company.product.services.backup.repository.call.GetStorageStatisticResponse;
import com.company.product.services.backup.repository.call.UpdateRepositoryAttributeRequest;
import com.company.product.services.backup.repository.call.UpdateRepositoryStateRequest;
import com.company.product.services.backup.repository.dto.RepositoryStatusDto;
import com.company.product.services.backup.repository.dto.StorageStatisticDto;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.backup.repository.model.BackupRepositoryStats;
import com.company.product.services.backup.repository.model.StateInfo;
import com.company.product.services.backup.repository.model.StateInfo.CHANGE_STATUS;
import com.company.product.services.backup.repository.model.StateInfo.STATUS;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.Filter;
import com.company.product.services.core.dao.FilterCriterion;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.IteratorCallback;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.state.Alert;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.hypervisor.interfaces.Storage;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.savepoint.core.SavepointService;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.services.util.operation.OperationService;
import com.company.product.services.util.operation.model.Operation;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.StringUtils;

import jakarta.annotation.PostConstruct;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Apart from its injected collaborators the bean keeps no fields of its own. Methods that change a
 * repository first reattach the entity they are given, so the changes land on the managed instance
 * and not on the caller's copy.
 */
@Service
@SuppressWarnings({"squid:S1192", "squid:S1186"})
public class BackupRepositoryService {

    // Backup alerter used for the info log lines written after each change, for warnings, and for
    // errors that some methods log instead of rethrowing.
    @Autowired
    @Qualifier("AlerterBackup")
    private Alerter alerter;

    // Discovery alerter that this bean registers itself with in init, so discovery events can
    // reach listener methods on this instance.
    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter discoveryAlerter;

    // Generic resolver behind every query, count, save, reattach and writeInNew block in this
    // service.
    @Autowired
    private GenericResolver gr;

    @Autowired
    private BackupObjectService backupObjectService;

    @Autowired
    @Qualifier("SettingsService")
    protected SettingsService settingsService;

    // Asked for the server time only for repository types that support S3 or Azure Blob object
    // lock, in updateStats.
    @Autowired
    private BackupRepositoryTimeService backupRepositoryTimeService;

    // Used only by isRepoInMaintenanceState, to look up the single operation currently registered
    // for a repository's vid.
    @Autowired
    protected OperationService operationService;

    // Supplies the member list of a federated repository to the federated state and statistics
    // updates.
    @Autowired
    private BackupService backupService;

    // Used by getBackupRepositoryBySavepoint to load the savepoint before walking to its backup
    // object.
    @Autowired
    private SavepointService savepointService;

    // Projection queries that return single columns or id/name rows instead of whole entities.
    @Autowired
    private BackupRepositoryDao backupRepositoryDao;

    // Matches only the desired transporter host, so a repository that is still served by another
    // host but is being moved to this one is included. Any failure, including a runtime one, is
    // wrapped in RepositoryServiceException.
    public List<BackupRepository> getAssignedRepositories(TransporterHost transporterHost) throws RepositoryServiceException {
        try {
            return gr.getMultipleByAttribute(BackupRepository.class, null,
                "transporterHostDesired", transporterHost);
        } catch (Throwable t) {
            throw new RepositoryServiceException(t);
        }
    }

    // Counting counterpart of getAssignedRepositories, run in the database with the same single
    // attribute match on the desired transporter host.
    public int getAssignedRepositoryCount(TransporterHost transporterHost) throws RepositoryServiceException {
        try {
            return gr.getInstanceCount(BackupRepository.class, null,
                    "transporterHostDesired", transporterHost);
        } catch (Throwable t) {
            throw new RepositoryServiceException(t);
        }
    }

    // Both the desired host and the AMAZON_EBS type must match, so repositories of other types
    // assigned to the same host are never returned here.
    public BackupRepository getAssignedAmazonEbsRepository(TransporterHost transporterHost) throws RepositoryServiceException {
        try {
            return gr.getSingleByAttribute(BackupRepository.class, null,
                    "transporterHostDesired", transporterHost,
                    "type", BackupRepository.TYPE.AMAZON_EBS);
        } catch (Throwable t) {
            throw new RepositoryServiceException(t);
        }
    }

    // The disjunction returns a repository when either its current or its desired transporter host
    // is this host. A repository that is moving between two hosts is therefore reported for both
    // of them.
    public List<BackupRepository> getRepositoriesReferencedBy(TransporterHost transporterHost) throws RepositoryServiceException {
        try {
            return gr.getMultipleByAttribute(BackupRepository.class, Restriction.useDisjunction(),
                "transporterHost", transporterHost,
                "transporterHostDesired", transporterHost);
        } catch (Throwable t) {
            throw new RepositoryServiceException(t);
        }
    }

    // Runs once after injection, so the discovery alerter is ready before any event is delivered
    // to this bean.
    @PostConstruct
    private void init() {
        discoveryAlerter.addListenersForInstance(this);
    }

    // Rolls back on any Throwable, so all repositories refreshed in one call are committed
    // together or not at all. Repositories of the S3 compatible type set are loaded, narrowed to
    // the given AWS discovery, and only those whose desired credentials differ from the new pair
    // are changed and returned. Example: desired username A and new key B gives current username
    // A, desired username B and status CHANGE_PENDING. Unchanged repositories are neither saved
    // nor returned.
    @Transactional(rollbackFor = Throwable.class)
    public List<BackupRepository> refreshAwsBackupRepositoryCredential(final Long awsDiscoveryIdParam, final String accessKeyParam, final String secretKeyParam) {

        List<BackupRepository> awsBackupRepositories = gr.getMultipleByAttribute(BackupRepository.class,
                Restriction.useDisjunction(), "type", BackupRepository.TYPE.getS3Compatible());

        List<BackupRepository> processingBackupRepository = filterAwsBackupRepositoryByDiscoveryId
                (awsDiscoveryIdParam, awsBackupRepositories);

        List<BackupRepository> refreshedBackupRepositories = new ArrayList<>();

        for (BackupRepository backupRepository : processingBackupRepository) {
            alerter.l7info(
                    Options.prefixedBy(backupRepository),
                    "services.br.credential.checking.condition.before.change");

            // Compared with the desired values and not the current ones, so a repository that
            // already has these keys pending is not queued a second time.
            boolean isUserNameOutOfDate = !backupRepository.getUsernameDesired().equals(accessKeyParam);
            boolean isPasswordOutOfDate = !backupRepository.getPasswordDesired().equals(secretKeyParam);

            if (isUserNameOutOfDate || isPasswordOutOfDate) {
                alerter.l7info(Options.prefixedBy(backupRepository), "services.br.credential.change");
                // Order matters here: the previous desired value must be copied to the current
                // field before it is overwritten. Otherwise the current credentials would be lost.
                backupRepository.setUsername(backupRepository.getUsernameDesired());
                backupRepository.setUsernameDesired(accessKeyParam);
                backupRepository.setPassword(backupRepository.getPasswordDesired());
                backupRepository.setPasswordDesired(secretKeyParam);

                // The pending change status is set before the flush, so it is stored in the same
                // write as the new desired credentials.
                backupRepository.getStateInfo().setChangeStatus(StateInfo.CHANGE_STATUS.CHANGE_PENDING);
                gr.saveAndFlush(backupRepository);

                refreshedBackupRepositories.add(backupRepository);
            }
        }

        return refreshedBackupRepositories;
    }

    // Keeps the input order and returns an empty list for empty input. The discovery id is read
    // through the repository's current bucket only.
    private List<BackupRepository> filterAwsBackupRepositoryByDiscoveryId(final Long awsDiscoveryIdParam, final List<BackupRepository> awsBackupRepositories) {
        List<BackupRepository> result = new ArrayList<>();
        for (BackupRepository backupRepository : awsBackupRepositories) {
            // Repositories are matched to the discovery through bucket, region and discovery item.
            // Objects.equals also lets a null id match a null parameter.
            // Repositories without a current AWS bucket belong to no discovery and are skipped.
            if (backupRepository.getBucket() == null) {
                continue;
            }
            Long repositoryId = backupRepository.getBucket().getRegion().getDiscoveryItem().getId();
            if (Objects.equals(repositoryId, awsDiscoveryIdParam)) {
                result.add(backupRepository);
            }
        }
        return result;
    }

    // Loads every repository and filters on isNew in memory, so its cost grows with the total
    // number of repositories.
    public List<BackupRepository> getCreatingRepositories() throws RepositoryServiceException {
        List<BackupRepository> result = new ArrayList<>();
        try {
            List<BackupRepository> brList = gr.getAll(BackupRepository.class);
            for(BackupRepository br: brList){
                if(br.isNew()){
                    result.add(br);
                }
            }
            return result;
        } catch (Throwable t) {
            throw new RepositoryServiceException(t);
        }
    }

    // The uuid NOT NULL criterion is always applied. Repositories whose uuid was cleared by
    // resetBackupRepositoryToNew or resetBackupRepositoryToImport are therefore left out until
    // update gives them a uuid again. The optional criteria are added to the same filter, and a
    // final in-memory pass drops repositories that report isNotReadyForUse.
    public List<BackupRepository> getAvailableRepositories(GetAvailableRepositoriesRequest request) throws RepositoryServiceException {
        try {
            final Filter filter = Filter.create(
                    FilterCriterion.create("uuid", FilterCriterion.TYPE.NOT_NULL)
            );
            if (request.isSkipFederatedRepositoryMembers()) {
                filter.add(FilterCriterion.create("federatedRepositoryId", FilterCriterion.TYPE.NULL));
            }
            // SKIP_ASSIGNED keeps only repositories without a master tenant vid, and
            // INCLUDE_ASSIGNED_ONLY keeps only those that have one. Any other fencing value adds
            // no criterion, so both kinds are returned.
            switch (request.getFencingFilter()) {
                case SKIP_ASSIGNED:
                    filter.add(FilterCriterion.create("masterTenantVid", FilterCriterion.TYPE.NULL));
                    break;
                case INCLUDE_ASSIGNED_ONLY:
                    filter.add(FilterCriterion.create("masterTenantVid", FilterCriterion.TYPE.NOT_NULL));
                    break;
            }

            List<BackupRepository> repositories = gr.getList(BackupRepository.class, filter).getList();

            return repositories
                    .stream()
                    .filter(br -> !br.isNotReadyForUse())
                    .collect(Collectors.toList());
        } catch (Throwable t) {
            throw new RepositoryServiceException(t);
        }
    }

    // Counts in the database with the uuid and federation criteria. It does not apply the
    // isNotReadyForUse check or the INCLUDE_ASSIGNED_ONLY case, so it can differ from the size of
    // getAvailableRepositories for comparable options.
    public int getAvailableRepositoryCount(GetAvailableRepositoryCountRequest request) throws RepositoryServiceException {
        try {
            final Filter filter = Filter.create(
                    FilterCriterion.create("uuid", FilterCriterion.TYPE.NOT_NULL)
            );
            if (request.isSkipFederatedRepositoryMembers()) {
                filter.add(FilterCriterion.create("federatedRepositoryId", FilterCriterion.TYPE.NULL));
            }
            if(request.getFencingFilter() == GetAvailableRepositoryCountRequest.FENCING_FILTER.SKIP_ASSIGNED){
                filter.add(FilterCriterion.create("masterTenantVid", FilterCriterion.TYPE.NULL));
            }
            return gr.getInstanceCount(BackupRepository.class, filter);
        } catch (Throwable t) {
            throw new RepositoryServiceException(t);
        }
    }

    // Iterates every repository in case-insensitive name order and passes only those ready for use
    // to the callback. Exceptions thrown by the callback are wrapped in RepositoryServiceException
    // as well.
    public void getAvailableRepositories(IteratorCallback<BackupRepository> callback) throws RepositoryServiceException {
        try {
            gr.iterateMultipleByAttribute(BackupRepository.class, (repository) -> {
                BackupRepository br = repository;
                if (!br.isNotReadyForUse()) {
                    callback.process(br);
                }
            }, Restriction.NAME_ASC_CI);
        } catch (Throwable t) {
            throw new RepositoryServiceException(t);
        }
    }

    // Writes the progress in a new transaction on the reattached state. A positive progress while
    // the status is NONE is logged as an error but is still stored. The info line is logged only
    // after the write has committed.
    public void setProgress(BackupRepository br, final Integer progress) throws RepositoryServiceException {
        try {
            gr.writeInNew(() -> {
                BackupRepository localRepository = gr.reattach(br);
                StateInfo stateInfo = localRepository.getStateInfo();
                if (progress != null && progress > 0) {
                    if (stateInfo.getStatus() == STATUS.NONE) {
                        alerter.l7error(Options.prefixedBy(br), "services.br.progress.change.fault", progress, stateInfo.getStatus());
                    }
                }
                stateInfo.setProgress(progress);
                gr.saveAndFlush(stateInfo);
            });
            alerter.l7info(Options.prefixedBy(br), "services.br.progress.change", progress);
        } catch (Throwable t) {
            throw new RepositoryServiceException(t);
        }
    }

    // Applies each part of the request only when that field is non-null, so callers set just what
    // they want to change and leave the rest as it is. Everything is flushed in one new
    // transaction, and the request is logged after the commit.
    public void updateRepositoryState(UpdateRepositoryStateRequest request) throws RepositoryServiceException {
        try {
            gr.writeInNew(() -> {
                BackupRepository localRepository = gr.reattach(request.getBackupRepository());
                StateInfo stateInfo = localRepository.getStateInfo();
                Stateful.STATE state = request.getState();
                boolean hasStateSet = state != null;

                // The detach reason is written together with the attached flag even when the
                // reason is null. Reattaching also resets the attach retry count.
                if (request.getAttached() != null) {
                    stateInfo.setAttached(request.getAttached())
                        .setDetachReason(request.getDetachReason());
                    if (request.getAttached()) {
                        stateInfo.resetAttachRetryCount();
                    }
                }

                if (request.getStatus() != null) {
                    stateInfo.setStatus(request.getStatus());
                }

                if (request.getInterruptSpaceReclaim() != null) {
                    stateInfo.setInterruptSpaceReclaim(request.getInterruptSpaceReclaim());
                }

                if (request.getSpaceReclaimInterrupted() != null) {
                    stateInfo.setSpaceReclaimInterrupted(request.getSpaceReclaimInterrupted());
                }

                if (request.getMaintenanceInterrupted() != null) {
                    stateInfo.setMaintenanceInterrupted(request.getMaintenanceInterrupted());
                }

                if (request.getFederatedRepositoryState() != null) {
                    stateInfo.setFederatedRepositoryState(request.getFederatedRepositoryState());
                    stateInfo.setFederatedRepositoryStateReason(request.getFederatedRepositoryStateReason());
                }

                // Setting any state also resets the status to NONE and the progress to 0. Only an
                // ok state clears the alert, applies the edit changes and resets the change status
                // to NONE. A failed state keeps the alert and any pending edits.
                if (hasStateSet) {
                    stateInfo.setState(state)
                        .setStatus(StateInfo.STATUS.NONE)
                        .setProgress(0);
                    if (state.isOk()) {
                        stateInfo.setAlert(null);
                        localRepository.applyEditChanges();
                        stateInfo.setChangeStatus(CHANGE_STATUS.NONE);
                    }
                }

                gr.saveAndFlush(localRepository);
            });

            alerter.l7info(Options.prefixedBy(request.getBackupRepository()), "services.br.attribute.change", String.valueOf(request));
        } catch (Throwable t) {
            throw new RepositoryServiceException(t);
        }
    }

    // Runs as the master. It loads the master tenant repository by the id parsed from the vid and
    // sets it on the given request, changing the caller's request object. It then reuses
    // updateRepositoryState. Failures are logged through the alerter and not rethrown.
    public void updateMasterRepositoryState(String masterTenantVid, UpdateRepositoryStateRequest request) throws RepositoryServiceException {
        try {
            new RunAsClosure() {
                @Override
                public <T> T execute() throws Exception {
                    final BackupRepository masterTenantBr = gr.get(BackupRepository.class, InventoryTypeService.getIdFromVid(masterTenantVid));
                    updateRepositoryState(request.setBackupRepository(masterTenantBr));

                    // The null check comes before the Boolean is unboxed. Only an explicit attach
                    // clears the EventError83 alarms raised for that repository.
                    if (request.getAttached() != null && request.getAttached() == true) {
                        // Clear EventError83
                        alerter.clearAlarmsForItem(masterTenantBr, EventError83.class);
                    }

                    return null;
                }
            }.runAsMasterNoException();
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    // With no alert yet, the given alert object is stored as it is. Otherwise only the title,
    // description and error code are copied into the existing alert, which keeps its identity and
    // any other fields.
    public void attachAlert(BackupRepository br, final Alert alert) throws RepositoryServiceException {
        try {
            gr.writeInNew(() -> {
                BackupRepository localRepository = gr.reattach(br);
                StateInfo stateInfo = localRepository.getStateInfo();
                if (stateInfo.getAlert() == null) {
                    stateInfo.setAlert(alert);
                } else {
                    stateInfo.getAlert()
                        .setTitle(alert.getTitle())
                        .setDescription(alert.getDescription())
                        .setErrorCode(alert.getErrorCode());
                }
                gr.saveAndFlush(stateInfo);
            });
            alerter.l7info(Options.prefixedBy(br), "services.br.alert.change", String.valueOf(alert));
        } catch (Throwable t) {
            throw new RepositoryServiceException(t);
        }
    }

    // Discards the repository's edit changes. The change status is reset to NONE unless a create
    // is still pending, so a repository that was never created keeps its pending-create marker
    // after the rollback.
    public void rollback(BackupRepository br) throws RepositoryServiceException {
        try {
            gr.writeInNew(() -> {
                BackupRepository localRepository = gr.reattach(br);
                StateInfo stateInfo = localRepository.getStateInfo();

                localRepository.rollbackEditChanges();

                if (!stateInfo.getChangeStatus().createIsPending()) {
                    localRepository.getStateInfo().setChangeStatus(CHANGE_STATUS.NONE);
                }

                gr.saveAndFlush(localRepository);
            });

            alerter.l7info(Options.prefixedBy(br), "services.br.rollback");
        } catch (Throwable t) {
            throw new RepositoryServiceException(t);
        }
    }

    // REQUIRES_NEW commits apart from the caller's transaction, and callers should use the
    // returned reattached instance. A new repository takes its uuid from the query result. The
    // storage layout is copied only while an import is pending, while the consistency and
    // maintenance-interrupted flags are copied on every call.
    @Transactional(readOnly = false, rollbackFor = Throwable.class, propagation = Propagation.REQUIRES_NEW)
    public BackupRepository update(BackupRepository br, RepositoryQueryResponse result) throws RepositoryServiceException {
        try {
            br = gr.reattach(br);
            StateInfo stateInfo = br.getStateInfo();
            if (br.isNew()) {
                br.setUuid(result.getUuid());
            }

            if (stateInfo.getChangeStatus().importIsPending()) {
                BackupRepository.DATA_STORAGE_TYPE dataStorageType = DtoHelperService.convertTo(BackupRepository.DATA_STORAGE_TYPE.class, result.getDataStorageType());
                boolean isIncrementalWithFullBackups = BackupRepository.DATA_STORAGE_TYPE.INCREMENTAL_WITH_FULL_BACKUPS.equals(dataStorageType);

                br.setDataStorageType(dataStorageType)
                    .setCompression(DtoHelperService.convertTo(Storage.COMPRESSION.class, result.getCompression()))
                    .setDeduplication(result.getDeduplication());

                // The consolidation schedule is switched off in both the current and desired
                // fields for the incremental-with-full-backups layout, and the maintenance info is
                // saved separately.
                if(isIncrementalWithFullBackups) {
                    br.getMaintenanceInfo().setUseConsolidationSchedule(false).setUseConsolidationScheduleDesired(false);
                    gr.save(br.getMaintenanceInfo());
                }
            }

            stateInfo.setConsistent(result.isConsistent());
            stateInfo.setMaintenanceInterrupted(result.isMaintenanceInterrupted());

            gr.save(br);
            gr.save(stateInfo);
            return br;
        } catch (Throwable t) {
            throw new RepositoryServiceException(t);
        }
    }

    // Chooses where the repository clock comes from. Object-lock types on S3 or Azure Blob ask the
    // time service. Local object lock uses the response's millisecond time only when it is
    // positive. Otherwise the time is null. The private overload then writes everything inside
    // this same new transaction.
    @Transactional(readOnly = false, rollbackFor = Throwable.class, propagation = Propagation.REQUIRES_NEW)
    public BackupRepository updateStats(BackupRepository br, RepositoryQueryResponse result, long count) throws RepositoryServiceException {
        try {
            DateTime repositoryTime = null;

            if (BackupRepository.TYPE.supportsS3ObjectLock(br.getType())
                || BackupRepository.TYPE.supportAzureBlobObjectLock(br.getType())) {
                repositoryTime = backupRepositoryTimeService.getRepositoryServerTime(br);
            }
            else if (BackupRepository.TYPE.supportsLocalObjectLock(br) && result.getRepositoryTime() > 0) {
                repositoryTime = new DateTime(result.getRepositoryTime());
            }

            return updateStats(br, result, count, repositoryTime);
        } catch (Throwable t) {
            throw new RepositoryServiceException(t);
        }
    }

    // Creates the statistics row when it is missing, then copies every size and ratio from the
    // response. It stores the repository time together with the local moment it was recorded, or
    // null for both, so getRepositoryTime can carry the clock forward later.
    private BackupRepository updateStats(BackupRepository br, RepositoryQueryResponse result, long count, DateTime repositoryTime) throws RepositoryServiceException {
        try {
            br = gr.reattach(br);

            if (br.getStats() == null) {
                br.setStats(new BackupRepositoryStats());
            }

            // Local object lock counts only when a repository time was obtained. A local
            // repository whose response reports time 0 is therefore stored as not supporting
            // object lock.
            boolean isSupportedObjectLock = br.isS3CompatibleImmutableObjectLockSupported()
                || br.isAzureBlobImmutableObjectLockSupported()
                || (repositoryTime != null && br.canSupportLocalImmutableObjectLock());

            br.getStats()
                .setCompressionRatio(result.getCompressionRatio())
                .setDeduplicationRatio(result.getDeduplicationRatio())
                .setCapacity(result.getTotalSize())
                .setFreeSpace(result.getFreeSize())
                .setAllocated(result.getAllocatedSize())
                .setConsumed(result.getConsumedSize())
                .setLogicalSize(result.getLogicalSize())
                .setBackupCount(count)
                .setObjectLockSupported(isSupportedObjectLock)
                .setRepositoryTime(repositoryTime)
                .setUpdatedRepositoryTime(repositoryTime != null ? DateTime.now() : null);

            br.getStateInfo()
                .setConsistent(result.isConsistent());

            // whenever local repo status becomes normal, the corruption count is reset
            if (!result.isMaintenanceInterrupted() && !result.isHasMetadataBackup()) {
                br.getStats().setCorruptedSavepointCountBeforeSpaceReclaimRepair(null);
            }

            gr.save(br);
            gr.save(br.getStats());
            gr.save(br.getStateInfo());
            return br;
        } catch (Throwable t) {
            throw new RepositoryServiceException(t);
        }
    }

    // Reattaches, creates the statistics when they are absent and stores the given count. A null
    // count clears the value, as updateStats does when maintenance is not interrupted and the
    // response reports no metadata backup.
    @Transactional(readOnly = false, rollbackFor = Throwable.class, propagation = Propagation.REQUIRES_NEW)
    public BackupRepository updateCorruptedSavepointCountBeforeSpaceReclaimRepair(BackupRepository br, Long count) throws RepositoryServiceException {
        try {
            br = gr.reattach(br);

            if (br.getStats() == null) {
                br.setStats(new BackupRepositoryStats());
            }

            br.getStats()
                .setCorruptedSavepointCountBeforeSpaceReclaimRepair(count);

            gr.save(br);
            gr.save(br.getStats());
            return br;
        } catch (Throwable t) {
            throw new RepositoryServiceException(t);
        }
    }

    // The stateInfo alias makes the dotted attribute path usable. Matching against the collection
    // of intermediate statuses returns repositories whose status is any one of them.
    @Transactional(readOnly = true, propagation = Propagation.REQUIRES_NEW)
    public Collection<BackupRepository> getInIntermediateStatuses() throws RepositoryServiceException {
        try {
            return gr.getMultipleByAttribute(BackupRepository.class, Restriction.withAlias("stateInfo"),
                "stateInfo.status", StateInfo.STATUS.getIntermediateStates());
        } catch (Throwable t) {
            throw new RepositoryServiceException(t);
        }
    }

    // Both conditions are given under the stateInfo alias without a disjunction, so only detached
    // repositories whose detach reason is a maintenance reason are meant to match.
    @Transactional(readOnly = true, propagation = Propagation.REQUIRES_NEW)
    public Collection<BackupRepository> getDetachedByMaintenance() throws RepositoryServiceException {
        try {
            return gr.getMultipleByAttribute(BackupRepository.class, Restriction.withAlias("stateInfo"),
                "stateInfo.isAttached", false,
                "stateInfo.detachReason", StateInfo.DETACH_REASON.getMaintenanceReasons());
        } catch (Throwable t) {
            throw new RepositoryServiceException(t);
        }
    }

    // The disjunction matches either the current or the desired bucket, so a repository in the
    // middle of changing bucket is found through both its old and its new bucket.
    @Transactional(readOnly = true, propagation = Propagation.REQUIRES_NEW)
    public List<BackupRepository> getByBuckets(List<Bucket> buckets) throws RepositoryServiceException {
        try {
            return gr.getMultipleByAttribute(BackupRepository.class, Restriction.useDisjunction(),
                "bucket", buckets,
                "bucketDesired", buckets);
        } catch (Throwable t) {
            throw new RepositoryServiceException(t);
        }
    }

    // Same current-or-desired match as getByBuckets, applied to the Wasabi bucket attributes.
    @Transactional(readOnly = true, propagation = Propagation.REQUIRES_NEW)
    public List<BackupRepository> getByWasabiBuckets(List<WasabiBucket> buckets) throws RepositoryServiceException {
        try {
            return gr.getMultipleByAttribute(BackupRepository.class, Restriction.useDisjunction(),
                "wasabiBucket", buckets,
                "wasabiBucketDesired", buckets);
        } catch (Throwable t) {
            throw new RepositoryServiceException(t);
        }
    }

    // Same current-or-desired match, applied to the Backblaze bucket attributes.
    @Transactional(readOnly = true, propagation = Propagation.REQUIRES_NEW)
    public List<BackupRepository> getByBackblazeBuckets(List<BackblazeBucket> backblazeBuckets) throws RepositoryServiceException {
        try {
            return gr.getMultipleByAttribute(BackupRepository.class, Restriction.useDisjunction(),
                "backblazeBucket", backblazeBuckets,
                "backblazeBucketDesired", backblazeBuckets);
        } catch (Throwable t) {
            throw new RepositoryServiceException(t);
        }
    }

    // Same current-or-desired match, applied to the S3 compatible bucket attributes.
    @Transactional(readOnly = true, propagation = Propagation.REQUIRES_NEW)
    public List<BackupRepository> getByS3CompatibleBuckets(List<S3CompatibleBucket> s3CompatibleBuckets) throws RepositoryServiceException {
        try {
            return gr.getMultipleByAttribute(BackupRepository.class, Restriction.useDisjunction(),
                "s3CompatibleBucket", s3CompatibleBuckets,
                "s3CompatibleBucketDesired", s3CompatibleBuckets);
        } catch (Throwable t) {
            throw new RepositoryServiceException(t);
        }
    }

    // Clearing the uuid removes the repository from getAvailableRepositories until a later update
    // assigns a uuid again. RECREATE_PENDING and the detached flag are flushed in a new
    // transaction.
    @Transactional(readOnly = false, propagation = Propagation.REQUIRES_NEW)
    public BackupRepository resetBackupRepositoryToNew(BackupRepository br) throws RepositoryServiceException {
        try {
            br = gr.reattach(br);
            br.setUuid(null);
            StateInfo stateInfo = br.getStateInfo()
                .setChangeStatus(StateInfo.CHANGE_STATUS.RECREATE_PENDING)
                .setAttached(false);

            gr.saveAndFlush(br);
            gr.saveAndFlush(stateInfo);
            return br;
        } catch (Throwable t) {
            throw new RepositoryServiceException(t);
        }
    }

    // Convenience overload for a single id. It delegates with a one-element list.
    public void setImportApprovalPending(Long repositoryId, boolean pending) throws RepositoryServiceException {
        setImportApprovalPending(Collections.singletonList(repositoryId), pending);
    }

    // Delegates with no repository whose alert should be cleared.
    public void setImportApprovalPending(List<Long> repositoryIds, boolean pending) throws RepositoryServiceException {
        setImportApprovalPending(repositoryIds, pending, null);
    }

    // A null or empty list returns at once, with no transaction and no log line. Ids that no
    // longer resolve are skipped. The alert is cleared only when the flag is being turned off and
    // the id equals clearAlertRepository. Example: ids 4 and 7, pending false, clear 7 clears only
    // the alert of 7.
    public void setImportApprovalPending(List<Long> repositoryIds, boolean pending, Long clearAlertRepository) throws RepositoryServiceException {
        if (CollectionUtils.isNullOrEmpty(repositoryIds)) {
            return;
        }
        try {
            gr.writeInNew(() -> {
                for (Long repositoryId : repositoryIds) {
                    BackupRepository localRepository = gr.get(BackupRepository.class, repositoryId);
                    if (localRepository == null) {
                        continue;
                    }
                    localRepository.getStateInfo().setImportApprovalPending(pending);
                    if (!pending && Objects.equals(repositoryId, clearAlertRepository)) {
                        localRepository.getStateInfo().setAlert(null);
                    }

                    gr.saveAndFlush(localRepository.getStateInfo());
                }
            });
            alerter.l7info("services.backup.repo.import.approval.flag",
                String.valueOf(repositoryIds), pending);
        } catch (Throwable t) {
            throw new RepositoryServiceException(t);
        }
    }

    // Full scan filtered in memory on the import-approval flag.
    public List<BackupRepository> getImportApprovalPending() throws RepositoryServiceException {
        try {
            List<BackupRepository> result = new ArrayList<>();
            for (BackupRepository br : gr.getAll(BackupRepository.class)) {
                if (br.isImportApprovalPending()) {
                    result.add(br);
                }
            }
            return result;
        } catch (Throwable t) {
            throw new RepositoryServiceException(t);
        }
    }

    // Each DAO row is expected as an id followed by a name. If the same id appears twice, the
    // later name replaces the earlier one in the map.
    @Transactional(readOnly = true)
    public Map<Long, String> getImportApprovalPendingIdsAndNames() throws RepositoryServiceException {
        try {
            Map<Long, String> result = new HashMap<>();
            List<Object[]> list = backupRepositoryDao.getImportApprovalPendingIdsAndNames();

            for (Object[] row : list) {
                result.put((Long) row[0], (String) row[1]);
            }

            return result;
        } catch (Throwable t) {
            throw new RepositoryServiceException(t);
        }
    }

    // Same reset as resetBackupRepositoryToNew but marks IMPORT_PENDING. This makes the next
    // update read the storage layout, compression and deduplication back from the repository.
    @Transactional(readOnly = false, propagation = Propagation.REQUIRES_NEW)
    public BackupRepository resetBackupRepositoryToImport(BackupRepository br) throws RepositoryServiceException {
        try {
            br = gr.reattach(br);
            br.setUuid(null);
            StateInfo stateInfo = br.getStateInfo()
                .setChangeStatus(StateInfo.CHANGE_STATUS.IMPORT_PENDING)
                .setAttached(false);

            gr.saveAndFlush(br);
            gr.saveAndFlush(stateInfo);
            return br;
        } catch (Throwable t) {
            throw new RepositoryServiceException(t);
        }
    }

    // Removes and flushes at once, and rolls back on any Throwable. The H2 undo log is bypassed
    // for this removal.
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void remove(BackupRepository br) throws RepositoryServiceException {
        try {
            gr.removeAndFlushWithoutH2UndoLog(br);
        } catch (Throwable t) {
            throw new RepositoryServiceException(t);
        }
    }

    // The current size is read from the caller's instance, not from the reattached one. The
    // desired size therefore takes the value held by whoever passed the repository in.
    public void revertDesiredSize(BackupRepository br) throws RepositoryServiceException {
        try {
            gr.writeInNew(() -> {
                BackupRepository localRepository = gr.reattach(br);
                localRepository.setStorageSizeDesired(br.getStorageSize());
                gr.saveAndFlush(localRepository);
            });

            alerter.l7info(Options.prefixedBy(br), "services.br.storage.size.reverted");
        } catch (Throwable t) {
            throw new RepositoryServiceException(t);
        }
    }

    // Both sizes must be non-null because they are unboxed. The minimum size is twice the chunk
    // size, capped at the storage size. Example: chunk 32 and storage 100 give 64, while chunk 64
    // and storage 100 give 100. Current and desired fields are set to the same values.
    public void setVolumeInfo(BackupRepository br, Long storageSize, Long chunkSize, String volumeType) throws RepositoryServiceException {
        try {
            gr.writeInNew(() -> {
                BackupRepository localRepository = gr.reattach(br);
                Long minStorageSize = (chunkSize * 2) > storageSize ? storageSize : (chunkSize * 2);
                localRepository.setStorageSizeDesired(storageSize)
                    .setStorageSize(storageSize)
                    .setMinStorageSize(minStorageSize)
                    .setMinStorageSizeDesired(minStorageSize)
                    .setChunkSize(chunkSize)
                    .setVolumeType(volumeType);

                gr.saveAndFlush(localRepository);
            });

            alerter.l7info(Options.prefixedBy(br), "services.br.volume.info.change", storageSize, chunkSize, volumeType);
        } catch (Throwable t) {
            throw new RepositoryServiceException(t);
        }
    }

    // Sets the desired and current size together, so no size change is left pending afterwards.
    public void updateStorageSize(BackupRepository br, Long storageSize) throws RepositoryServiceException {
        try {
            gr.writeInNew(() -> {
                BackupRepository localRepository = gr.reattach(br);
                localRepository.setStorageSizeDesired(storageSize)
                    .setStorageSize(storageSize);
                gr.saveAndFlush(localRepository);
            });

            alerter.l7info(Options.prefixedBy(br), "services.br.storage.size.change", storageSize);
        } catch (Throwable t) {
            throw new RepositoryServiceException(t);
        }
    }

    // Looks up the repository of type LOCAL through a single-result query.
    public BackupRepository getOnboardRepository() throws RepositoryServiceException {
        try {
            return gr.getSingleByAttribute(BackupRepository.class, null, "type",
                    BackupRepository.TYPE.LOCAL);
        } catch (Throwable t) {
            throw new RepositoryServiceException(t);
        }
    }

    // Any candidate with the same id is the repository itself and is ignored. The first other
    // candidate causes a warning and a DuplicateRepositoryException that carries that candidate's
    // import-approval flag.
    public void checkBackupRepositoryPathInUse(BackupRepository br) throws DuplicateRepositoryException {
        List<BackupRepository> candidates = handleCheckPathInUsedLogic(br);
        for (BackupRepository candidate : candidates) {
            if (!br.getId().equals(candidate.getId())) {
                alerter.l7warn(Lang.get("services.br.path.already.exists", candidate.getName()));
                throw new DuplicateRepositoryException(candidate).setExistingImportApprovalPending(candidate.isImportApprovalPending());
            }
        }
    }

    // Starts from repositories whose desired path matches case-insensitively. Cloud types keep
    // only those with the same current type and a current username equal to this repository's
    // desired username. LOCAL, SAAS and AMAZON_EBS keep only those on the same host and port. Any
    // other type keeps every path match.
    private List<BackupRepository> handleCheckPathInUsedLogic(BackupRepository br) {
        List<BackupRepository> candidates = gr.getMultipleByAttribute(BackupRepository.class,
            Restriction.ignoreCaseEq(),
            "pathDesired", br.getPathDesired());

        BackupRepository.TYPE typeDesired = br.getTypeDesired();
        if (BackupRepository.TYPE.isCloudRepository(typeDesired)) {
            return candidates.stream()
                .filter(r -> r.getType().equals(typeDesired) && r.getUsername().equals(br.getUsernameDesired()))
                .collect(Collectors.toList());
        } else if (BackupRepository.TYPE.LOCAL.equals(typeDesired)
            || BackupRepository.TYPE.SAAS.equals(typeDesired)
            || BackupRepository.TYPE.AMAZON_EBS.equals(typeDesired)) {
            return candidates.stream()
                .filter(r -> r.getTransporterHost().getHost().equals(br.getTransporterHostDesired().getHost()) &&
                    r.getTransporterHost().getPort().equals(br.getTransporterHostDesired().getPort()))
                .collect(Collectors.toList());
        }

        return candidates;
    }

    // Of the matching candidates, only those that have a uuid and no master tenant vid count. A
    // repository linked to a master repository, or one still without a uuid, never makes this
    // true.
    public boolean isRepositoryPathUsedInCurrentTenant(BackupRepository br) throws RepositoryServiceException {
        try {
            List<BackupRepository> candidates = handleCheckPathInUsedLogic(br);

            if (!candidates.isEmpty()) {
                candidates = candidates.stream().filter(r -> r.getUuid() != null && r.getMasterTenantVid() == null)
                    .collect(Collectors.toList());
            }

            return !candidates.isEmpty();
        } catch (Throwable t) {
            throw new RepositoryServiceException(t);
        }
    }

    // Copies statistics into the given master-side repository from the repository in its tenant
    // whose masterTenantVid is this repository's vid. It does nothing when the path is empty and
    // logs a warning when no linked repository exists. Stats are copied only if both paths are
    // equal, and failures are logged instead of rethrown.
    public void updateBackupStats(BackupRepository br) {
        try {
            final String masterVid = InventoryTypeService.toVid(br);
            final String tenantUuid = gr.reattach(br.getTenant()).getUuid();
            final String pathInMaster = br.getPath();

            if (StringUtils.isEmpty(pathInMaster))
                return;

            // The snapshot is built inside the tenant's system context. Only plain values are
            // carried back to the master-side entity, which must already have statistics.
            BackupRepositoryStats localStats = (BackupRepositoryStats) new RunAsClosure() {
                @Override
                public <T> T execute() {
                    BackupRepository localRepo = gr.getSingleByAttribute(BackupRepository.class, null,
                        "masterTenantVid", masterVid);
                    if (localRepo == null) {
                        alerter.l7warn("services.br.local.br.not.existed", masterVid, tenantUuid);
                    } else if (pathInMaster.equals(localRepo.getPath())) {
                        return (T) (localRepo != null ? new BackupRepositoryStats()
                            .setBackupCount(localRepo.getStats().getBackupCount())
                            .setFreeSpace(localRepo.getStats().getFreeSpace())
                            .setConsumed(localRepo.getStats().getConsumed())
                            .setAllocated(localRepo.getStats().getAllocated())
                            .setLogicalSize(localRepo.getStats().getLogicalSize())
                            .setCompressionRatio(localRepo.getStats().getCompressionRatio())
                            .setDeduplicationRatio(localRepo.getStats().getDeduplicationRatio())
                            .setObjectLockSupported(localRepo.getStats().getObjectLockSupported())
                            .setRepositoryTime(localRepo.getStats().getRepositoryTime())
                            .setUpdatedRepositoryTime(localRepo.getStats().getUpdatedRepositoryTime()) : null);
                    }
                    return null;
                }
            }.runAsSystem(tenantUuid);

            if (localStats != null) {
                br.getStats()
                    .setBackupCount(localStats.getBackupCount())
                    .setFreeSpace(localStats.getFreeSpace())
                    .setConsumed(localStats.getConsumed())
                    .setAllocated(localStats.getAllocated())
                    .setLogicalSize(localStats.getLogicalSize())
                    .setCompressionRatio(localStats.getCompressionRatio())
                    .setDeduplicationRatio(localStats.getDeduplicationRatio())
                    .setObjectLockSupported(localStats.getObjectLockSupported())
                    .setRepositoryTime(localStats.getRepositoryTime())
                    .setUpdatedRepositoryTime(localStats.getUpdatedRepositoryTime());

                gr.save(br);
            }

        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    // Carries the stored clock forward by the local time that has passed since it was recorded.
    // Example: repository time 10:00:00 recorded at local 10:00:05, now 10:01:05, gives 10:01:00.
    // Without stats or a stored time it returns the local now. updateStats always sets both
    // timestamps together.
    public DateTime getRepositoryTime(BackupRepository br) {
        br = gr.reattach(br);
        BackupRepositoryStats stats = br.getStats();
        DateTime now = DateTime.now();
        if (stats != null && stats.getRepositoryTime() != null) {
            long diffTime = now.getMillis() - stats.getUpdatedRepositoryTime().getMillis();
            return br.getStats().getRepositoryTime().plus(diffTime);
        }
        return now;
    }

    // Same extrapolation as getRepositoryTime, but it returns null when the repository, the stats
    // or either timestamp is missing, instead of falling back to local time.
    public DateTime getRepositoryClock(BackupRepository br) {
        BackupRepository repository = gr.reattach(br);
        BackupRepositoryStats stats = repository == null ? null : repository.getStats();
        if (stats != null && stats.getRepositoryTime() != null && stats.getUpdatedRepositoryTime() != null) {
            return stats.getRepositoryTime().plus(DateTime.now().getMillis() - stats.getUpdatedRepositoryTime().getMillis());
        }
        return null;
    }

    /**
     * Resolves the timestamp used to classify a saved object as expired.
     *
     * <p>For repositories supporting immutable object lock the repository's
     * clock (via {@link #getRepositoryTime}) is used; otherwise the given
     * {@code fallback} is returned.
     *
     * @param br the source backup repository (may be {@code null}, in which case
     *           the fallback is used)
     * @param fallback the value to fall back to
     * @return the source repository clock when available, otherwise the
     *         provided {@code fallback}
     */
    public DateTime getExpirationReference(BackupRepository br, DateTime fallback) {
        DateTime repositoryTime = null;
        if (br != null && br.isImmutableObjectLockSupported()) {
            // getRepositoryTime falls back to the local now. For an object-lock repository with no
            // stored clock, the result is therefore the local time and not the given fallback.
            repositoryTime = getRepositoryTime(br);
        }
        return resolveExpirationReference(repositoryTime, fallback);
    }

    /**
     * Returns {@code repositoryTime} when present, otherwise {@code fallback}.
     */
    public static DateTime resolveExpirationReference(DateTime repositoryTime, DateTime fallback) {
        return repositoryTime != null ? repositoryTime : fallback;
    }

    /**
     * Whether the given repository has any savepoint whose immutability has
     * not yet expired at the repository's clock.
     *
     * <p>Federated repository members are matched by the savepoint's actual
     * repository id, other repositories by the ids of their backup objects.
     * Returns {@code false} if any lookup fails.
     *
     * @param br source repository; {@code null} or non-Immutable-supported
     *           repositories return {@code false} without querying the DB.
     * @return {@code true} if any retained Immutable restore point exists,
     *         otherwise {@code false}.
     */
    @Transactional(readOnly = true)
    public boolean hasImmutableSavepoint(BackupRepository br) {
        try {
            br = gr.reattach(br);
            if (br == null || !br.isImmutableObjectLockSupported()) {
                return false;
            }
            // A savepoint counts as still immutable when its immutableExpired is at or after this
            // extrapolated repository time. Example: time 12:00 matches expiry 12:00 or 13:00 but
            // not 11:59.
            DateTime repositoryTime = getRepositoryTime(br);

            List<FilterCriterion> criteria;
            if (br.isFederatedRepositoryMember()) {
                criteria = CollectionUtils.arl(
                    new FilterCriterion()
                        .setName("actualRepositoryId")
                        .setType(FilterCriterion.TYPE.EQ)
                        .setValue(br.getId()),
                    new FilterCriterion()
                        .setName("immutableExpired")
                        .setType(FilterCriterion.TYPE.GTE)
                        .setValue(repositoryTime)
                );
            } else {
                // For repositories that are not members, savepoints are matched through the
                // repository's backup object ids. No ids means no savepoints, so the method
                // returns before building an empty IN criterion.
                List<Long> backupObjectIdList = backupObjectService.getIdsByRepository(br);
                if (backupObjectIdList.isEmpty()) {
                    return false;
                }
                criteria = CollectionUtils.arl(
                    new FilterCriterion()
                        .setName("backupObjectSavepointId")
                        .setType(FilterCriterion.TYPE.IN)
                        .setValues(new ArrayList<>(backupObjectIdList)),
                    new FilterCriterion()
                        .setName("immutableExpired")
                        .setType(FilterCriterion.TYPE.GTE)
                        .setValue(repositoryTime)
                );
            }

            Filter filter = Filter.create().setCriteria(criteria);
            // Only a database count is taken, so no savepoint is loaded. Any failure is logged and
            // reported as false.
            int totalImmutableSp = gr.getInstanceCount(Savepoint.class, filter);
            return totalImmutableSp > 0;
        } catch (Throwable t) {
            alerter.error(t);
            return false;
        }
    }

    // Sums with BigInteger so that totals over many repositories cannot overflow a long. Free
    // space is added only for repositories that report a capacity, while capacity, allocated and
    // consumed are added for every repository in the list.
    @Transactional(readOnly = true)
    public GetStorageStatisticResponse getSumStorageValues() throws RepositoryServiceException {
        try {
            final List<BackupRepository> repositoryList = getBackupRepositoryListForStorageStatistic();
            final StorageStatisticDto dto = new StorageStatisticDto();
            repositoryList.forEach(br -> {
                dto.setAllocated(dto.getAllocated().add(BigInteger.valueOf(br.getAllocated())));
                dto.setConsumed(dto.getConsumed().add(BigInteger.valueOf(br.getConsumed())));
                dto.setCapacity(dto.getCapacity().add(BigInteger.valueOf(br.getCapacity())));
                if (br.hasCapacity()) {
                    dto.setFreeSpace(dto.getFreeSpace().add(BigInteger.valueOf(br.getFreeSpace())));
                }
            });
            return new GetStorageStatisticResponse(dto);
        } catch (Throwable t) {
            throw new RepositoryServiceException(t);
        }
    }

    // Each available, non-federated-member repository goes into the first matching bucket only, in
    // this order: detached, inaccessible, free space below the setting, maintenance, good.
    // Example: a repository that is detached and also low on space counts as detached only. The
    // total is the size of the list.
    public GetRepositoryStatusStatisticResponse getRepositoryStatus() throws RepositoryServiceException {
        try {
            final List<BackupRepository> list = getAvailableRepositories(GetAvailableRepositoriesRequest.SKIP_FEDERATED);
            RepositoryStatusDto dto = new RepositoryStatusDto();

            if (!CollectionUtils.isNullOrEmpty(list)) {
                // The threshold is read once per call and only when there is at least one
                // repository.
                Long minFreeSpaceByte = settingsService.getLongValue("system.repository.min.free.space.byte");
                for (BackupRepository repo : list) {
                    if (!repo.getStateInfo().getAttached()) {
                        dto.setDetachedCount(dto.getDetachedCount() + 1);
                        continue;
                    }

                    if (!repo.isAccessible()) {
                        dto.setInaccessibleCount(dto.getInaccessibleCount() + 1);
                        continue;
                    }

                    if (repo.getStats().isFreeLowerAbs(minFreeSpaceByte)) {
                        dto.setLowerCapacityCount(dto.getLowerCapacityCount() + 1);
                        continue;
                    }

                    if (isRepoInMaintenanceState(repo)) {
                        dto.setMaintenanceCount(dto.getMaintenanceCount() + 1);
                        continue;
                    }

                    dto.setGoodCount(dto.getGoodCount() + 1);
                }
            }
            return new GetRepositoryStatusStatisticResponse(list.size(), dto);
        } catch (Throwable t) {
            throw new RepositoryServiceException(t);
        }
    }

    // Same current-or-desired match, applied to the Azure Blob container attributes.
    @Transactional(readOnly = true, propagation = Propagation.REQUIRES_NEW)
    public List<BackupRepository> getByBlobContainers(List<AzureBlobContainer> azureBlobContainers) throws RepositoryServiceException {
        try {
            return gr.getMultipleByAttribute(BackupRepository.class, Restriction.useDisjunction(),
                "container", azureBlobContainers,
                "containerDesired", azureBlobContainers);
        } catch (Throwable t) {
            throw new RepositoryServiceException(t);
        }
    }

    // filter repositories which are active normally
    public List<BackupRepository> getBackupRepositoryListForStorageStatistic() {
        // A repository is kept only when it is accessible, attached, not new, not in maintenance
        // and not a federated member. The maintenance check asks the operation service once for
        // each repository that gets that far.
        return gr.getAllSortedByName(BackupRepository.class)
            .stream()
            .filter(rp -> rp.isAccessible()
                && rp.getStateInfo().getAttached()
                && !rp.isNew()
                && !isRepoInMaintenanceState(rp)
                && !rp.isFederatedRepositoryMember())
            .collect(Collectors.toList());
    }

    // Walks from the savepoint to its backup object and on to that object's repository. For a
    // federated repository it returns the member that actually holds the savepoint, looked up by
    // the savepoint's actual repository id.
    public BackupRepository getBackupRepositoryBySavepoint(Long spId) throws RepositoryServiceException {
        try {
            Savepoint sp = savepointService.getById(spId);
            Long boId = sp.getBackupObjectSavepointId();
            BackupObject backupObject = backupObjectService.getBoById(boId);
            BackupRepository backupRepository = gr.reattach(backupObject.getRepository());
            return backupRepository.isFederatedRepository()
                    ? gr.get(BackupRepository.class, sp.getActualRepositoryId())
                    : backupRepository;
        } catch(Throwable t) {
            throw new RepositoryServiceException(t);
        }
    }

    // True only when the single operation for the vid is a MaintenanceOperation and the status is
    // self-healing, space reclaim, verify backups or repairing. Any other operation, or any other
    // status, gives false.
    private boolean isRepoInMaintenanceState(BackupRepository br) {
        Operation operation = operationService.getUnique(InventoryTypeService.toVid(br));
        if (operation != null) {
            STATUS status = br.getStateInfo().getStatus();
            if (operation instanceof MaintenanceOperation && (
                    STATUS.SELF_HEALING.equals(status) || STATUS.SPACE_RECLAIM.equals(status)
                            || STATUS.VERIFY_BACKUPS.equals(status) || STATUS.REPAIRING.equals(status)
            )) return true;
        }
        return false;
    }

    // Scans the members and stops at the first one that is attached and accessible. Detached
    // members are counted, while attached but inaccessible ones are not. Example: one detached and
    // two inaccessible members give INACCESSIBLE and attached. All three detached give OK but
    // detached. No members give OK and attached.
    @Transactional(readOnly = false, rollbackFor = Throwable.class, propagation = Propagation.REQUIRES_NEW)
    public void updateFederatedRepositoryState(BackupRepository federatedRepository) throws BackupServiceException, RepositoryServiceException, BackupObjectServiceException {
        List<BackupRepository> repositoryMembers = backupService.getAllFederatedRepositoryMember(federatedRepository);

        int totalRepoDetached = 0;
        boolean hasAccessible = false;
        boolean hasMember = false;

        for (BackupRepository repositoryMember : repositoryMembers) {

            boolean isAttached = repositoryMember.getStateInfo().getAttached();
            boolean isAccessible = repositoryMember.isAccessible();
            hasMember = true;
            if (isAttached && isAccessible) {
                hasAccessible = true;
                break;
            } else if (!isAttached) {
                totalRepoDetached++;
            }
        }
        // Detach federated repository only
        // when all of its repository members are detached.
        boolean allDetached = hasMember && totalRepoDetached == repositoryMembers.size();
        if (!hasAccessible && hasMember && !allDetached) {
            // updateRepositoryState commits in its own new transaction. The repository is
            // therefore reattached afterwards so that the attached flag is written on the current
            // managed instance.
            updateRepositoryState(new UpdateRepositoryStateRequest(federatedRepository, Stateful.STATE.INACCESSIBLE));
        } else {
            updateRepositoryState(new UpdateRepositoryStateRequest(federatedRepository, Stateful.STATE.OK));
        }

        federatedRepository = gr.reattach(federatedRepository);
        federatedRepository.getStateInfo().setAttached(!allDetached);
        gr.save(federatedRepository);

        // Statistics are rebuilt before the federated backup objects' state is updated, in the
        // same transaction.
        updateFederatedRepositoryStats(federatedRepository);
        backupObjectService.updateFederatedBackupObjectState(federatedRepository);
    }

    // The federated check runs on the passed instance before reattaching, and a non-federated
    // repository ends in a wrapped IllegalArgumentException. Member capacity, allocated, consumed
    // and free space are summed into the federated statistics. Failures are logged and also
    // rethrown.
    @Transactional(readOnly = false, rollbackFor = Throwable.class, propagation = Propagation.REQUIRES_NEW)
    public void updateFederatedRepositoryStats(BackupRepository br) throws RepositoryServiceException {
        try {
            if (!br.isFederatedRepository()) {
                throw new IllegalArgumentException();
            }

            br = gr.reattach(br);
            List<BackupRepository> repositoryMembers = backupService.getAllFederatedRepositoryMember(br);

            long totalBackup = backupObjectService.getCountByRepository(br);
            BackupRepositoryStats stats = br.getStats();
            if (stats == null) {
                stats = new BackupRepositoryStats();
                // Statistics created here start with zero compression and deduplication ratios,
                // because this method sums sizes only and never computes ratios.
                stats.setCompressionRatio(0).setDeduplicationRatio(0);
                br.setStats(stats);
            }

            long allocated = 0, capacity = 0, consumed = 0, freeSpace = 0;
            // The federated repository's logical size sums each member's
            // logical size; it is kept only when every member measured it and
            // the sum does not overflow.
            long logicalSize = 0;
            // Object lock stays true only while every member supports it. With no members it stays
            // true.
            boolean objectLockSupported = true;
            // With no members the logical size ends up null. Example: members with 100 and null
            // store null, while members with 100 and 200 store 300.
            boolean everyMemberMeasuredLogicalSize = !repositoryMembers.isEmpty();
            for (BackupRepository frm : repositoryMembers) {
                BackupRepositoryStats memberStats = frm.getStats();
                Long memberLogicalSize = memberStats.getLogicalSize();
                if (memberLogicalSize != null && logicalSize <= Long.MAX_VALUE - memberLogicalSize) {
                    logicalSize += memberLogicalSize;
                } else {
                    everyMemberMeasuredLogicalSize = false;
                }
                allocated += memberStats.getAllocated();
                capacity += memberStats.getCapacity();
                consumed += memberStats.getConsumed();
                freeSpace += memberStats.getFreeSpace();
                if (objectLockSupported && !frm.getStats().getObjectLockSupported()) {
                    objectLockSupported = false;
                }
                // When the federated repository holds no backups, the per-member count queries are
                // skipped and each member's count is set to 0.
                long totalBackupMember = (totalBackup == 0) ? 0 : backupObjectService.getCountByFederatedRepositoryMember(br, frm);
                memberStats.setBackupCount(totalBackupMember);
                gr.save(memberStats);
            }

            stats.setAllocated(allocated);
            stats.setCapacity(capacity);
            stats.setConsumed(consumed);
            // Present only when every member measured its logical size.
            stats.setLogicalSize(everyMemberMeasuredLogicalSize ? logicalSize : null);
            stats.setFreeSpace(freeSpace);
            stats.setBackupCount(totalBackup);
            stats.setObjectLockSupported(objectLockSupported);
            gr.save(br.getStats());
        } catch (Throwable t) {
            alerter.error(t);
            throw new RepositoryServiceException(t);
        }
    }

    /**
     * Determine the actual {@link BackupRepository} for a given {@link BackupObject} and a given {@link Savepoint}.
     *
     * @param backupObject the backup object
     * @param savepoint the savepoint, can be {@code null}
     *
     * @return When the backup object's repository is federated, the repository
     *         that holds the given {@code savepoint} (or the last savepoint when
     *         none is given) will be returned.
     *         Otherwise, return the backup object's repository.
     */
    public BackupRepository getActualBackupRepository(BackupObject backupObject, Savepoint savepoint) throws BackupObjectServiceException {
        try {
            // Runs inside a read closure. For a federated repository it uses the savepoint's
            // actual repository id, and falls back to the backup object's last savepoint when the
            // savepoint or its id is null. The result is reattached before it is returned.
            return (BackupRepository) gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() throws Exception {
                    final BackupObject localBackupObject = gr.reattach(backupObject);
                    BackupRepository backupRepository = localBackupObject.getRepository();
                    if (backupRepository.isFederatedRepository()) {
                        Long repositoryId = (savepoint == null) ? null : savepoint.getActualRepositoryId();
                        if (repositoryId == null) {
                            repositoryId = localBackupObject.getLastSavepoint().getActualRepositoryId();
                        }
                        backupRepository = gr.get(BackupRepository.class, repositoryId);
                    }
                    return (T) gr.reattach(backupRepository);
                }
            });
        } catch (Throwable t) {
            throw new BackupObjectServiceException(t);
        }
    }

    // The second element of the parsed vid is used as the savepoint id. A null vid takes the
    // last-savepoint path of the other overload.
    public BackupRepository getActualBackupRepository(BackupObject backupObject, String savepointVid) throws BackupObjectServiceException {
        try {
            Savepoint savepoint = null;
            if (savepointVid != null) {
                Pair<String, Long> spInfo = InventoryTypeService.fromVid(savepointVid);
                savepoint = gr.get(Savepoint.class, spInfo.getTwo());
            }
            return getActualBackupRepository(backupObject, savepoint);
        } catch (Throwable t) {
            throw new BackupObjectServiceException(t);
        }
    }

    public List<BackupRepository> getAllFederatedRepositoryMember(BackupRepository federatedRepository) throws RepositoryServiceException {
        try {
            // Members are returned in ascending id order, which keeps member order stable for the
            // federated state and statistics loops.
            return gr.getMultipleByAttribute(BackupRepository.class, Restriction.asc("id"), "federatedRepositoryId", federatedRepository.getId());
        } catch (Throwable t) {
            throw new RepositoryServiceException(t);
        }
    }

    @Transactional(readOnly = true)
    public boolean isIncrementalWithFullBackup(Long backupRepositoryId) throws RepositoryServiceException {
        try {
            // Only the data storage type is read through the DAO. Any other type, or null, gives
            // false.
            BackupRepository.DATA_STORAGE_TYPE type = backupRepositoryDao.getBackupRepositoryDataStorageType(backupRepositoryId);

            return type == BackupRepository.DATA_STORAGE_TYPE.INCREMENTAL_WITH_FULL_BACKUPS;
        } catch (Throwable t) {
            throw new RepositoryServiceException(t);
        }
    }

    // Each of the five S3 tuning values is copied whenever it differs from the stored one,
    // including null, which clears a stored value. The repository is saved only when at least one
    // value changed.
    public void updateRepositoryAttributes(UpdateRepositoryAttributeRequest request) throws RepositoryServiceException {
        try {
            gr.writeInNew(() -> {
                boolean hasChanges = false;
                BackupRepository br = gr.reattach(request.getBackupRepository());

                Integer s3UploadChunkSize = request.getS3UploadChunkSizeInMb();
                Integer s3DownloadChunkSize = request.getS3DownloadChunkSizeInKb();
                Integer s3MinRetryDelay = request.getS3MinRetryDelayInSecond();
                Integer s3MaxRetryCount = request.getS3MaxRetryCount();
                Boolean s3UseCaCertificate = request.getS3UseCaCertificate();

                if (!Objects.equals(s3UploadChunkSize, br.getS3UploadChunkSizeInMb())) {
                    br.setS3UploadChunkSizeInMb(s3UploadChunkSize);
                    hasChanges = true;
                }
                if (!Objects.equals(s3DownloadChunkSize, br.getS3DownloadChunkSizeInKb())) {
                    br.setS3DownloadChunkSizeInKb(s3DownloadChunkSize);
                    hasChanges = true;
                }
                if (!Objects.equals(s3MinRetryDelay, br.getS3MinRetryDelayInSecond())) {
                    br.setS3MinRetryDelayInSecond(s3MinRetryDelay);
                    hasChanges = true;
                }
                if (!Objects.equals(s3MaxRetryCount, br.getS3MaxRetryCount())) {
                    br.setS3MaxRetryCount(s3MaxRetryCount);
                    hasChanges = true;
                }
                if (!Objects.equals(s3UseCaCertificate, br.getS3UseCaCertificate())) {
                    br.setS3UseCaCertificate(s3UseCaCertificate);
                    hasChanges = true;
                }

                if (hasChanges) {
                    gr.saveAndFlush(br);
                }
            });
        } catch (Throwable t) {
            throw new RepositoryServiceException(t);
        }
    }

    /**
     * Counts cloud backup repositories that are neither federated repository members
     * nor linked to a master tenant repository.
     */
    public int countCloudBackupRepositories() throws RepositoryServiceException {
        try {
            final Filter filter = Filter.create(
                    FilterCriterion.create("federatedRepositoryId", FilterCriterion.TYPE.NULL)
            );
            filter.add(FilterCriterion.create("masterTenantVid", FilterCriterion.TYPE.NULL));

            // The federation and master-tenant filters run in the database. The cloud type check
            // is applied in memory to the rows that come back.
            List<BackupRepository> candidates = gr.getList(BackupRepository.class, filter).getList();
            int count = 0;
            for (BackupRepository br : candidates) {
                if (BackupRepository.TYPE.isCloudRepository(br.getType())) {
                    count++;
                }
            }
            return count;
        } catch (Throwable t) {
            throw new RepositoryServiceException(t);
        }
    }
}
