/*
 * Exposes backup repository, backup object and savepoint management as remote, permission-checked
 * operations. Each operation turns request DTOs into service-layer request objects and turns the
 * results back into DTOs. Most mutating operations first load entities through the shared lookups
 * getRepo, getBoById and getSpById. They then apply guards such as the import-approval and
 * readiness checks, and pass an asynchronous, user-initiated request to BackupService. Failures
 * from the service calls are wrapped in BackupManagementException. Create, open and update share
 * fillData, which derives path and credentials per repository type; create and open always queue
 * an asynchronous attach afterwards, while update does so only in certain states.
 */
package com.company.product.services.backup.facade;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.licensing.LicensingConstants;
import com.company.product.api.plugin.features.job.model.BackupEncryptionInfo;
import com.company.product.api.plugin.features.repository.RepositoryConstants;
import com.company.product.api.services.backup.BackupManagement;
import com.company.product.api.services.backup.BackupManagementException;
import com.company.product.api.services.backup.dto.BackupObjectDto;
import com.company.product.api.services.backup.dto.BackupRepositoryDto;
import com.company.product.api.services.backup.dto.CheckBackupObjectResponseDto;
import com.company.product.api.services.backup.dto.CollectBackupObjectRemoveListRequestDto;
import com.company.product.api.services.backup.dto.CollectRemoveListResponseDto;
import com.company.product.api.services.backup.dto.CollectRepoMaintenanceInfoRequestDto;
import com.company.product.api.services.backup.dto.CollectSavepointRemoveListRequestDto;
import com.company.product.api.services.backup.dto.ProvidePasswordRequestDto;
import com.company.product.api.services.backup.dto.RecalculateSavepointsRetentionRequestDto;
import com.company.product.api.services.backup.dto.RemoveBackupObjectSavepointsRequestDto;
import com.company.product.api.services.backup.dto.RepairRepositoryRequestDto;
import com.company.product.api.services.backup.dto.RepairSpaceReclaimRequestDto;
import com.company.product.api.services.backup.dto.RepositoryMaintenanceInfoDto;
import com.company.product.api.services.backup.dto.SavepointRetentionResultDto;
import com.company.product.api.services.backup.dto.StartMaintenanceRequestDto;
import com.company.product.api.services.backup.dto.UpdateSavePointRequestDto;
import com.company.product.api.services.backup.dto.UpdateSavepointsRetentionRequestDto;
import com.company.product.api.services.calendar.dto.CalendarEventDto;
import com.company.product.api.services.core.dto.OperationCheckResponseDto;
import com.company.product.api.services.job.management.dto.SavepointDto;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.aws.discovery.core.model.AwsDiscoveryItem;
import com.company.product.hypervisors.aws.discovery.core.model.Bucket;
import com.company.product.hypervisors.aws.discovery.core.model.Region;
import com.company.product.hypervisors.aws.discovery.core.util.AwsUtils;
import com.company.product.hypervisors.azure.discovery.core.model.AzureBlobContainer;
import com.company.product.hypervisors.azure.discovery.core.model.AzureDiscoveryItem;
import com.company.product.hypervisors.azure.discovery.core.util.AzureBlobUtils;
import com.company.product.hypervisors.backblaze.discovery.core.model.BackblazeBucket;
import com.company.product.hypervisors.backblaze.discovery.core.model.BackblazeDiscoveryItem;
import com.company.product.hypervisors.backblaze.discovery.core.util.BackblazeUtils;
import com.company.product.hypervisors.s3compatible.discovery.core.model.S3CompatibleBucket;
import com.company.product.hypervisors.s3compatible.discovery.core.model.S3CompatibleDiscoveryItem;
import com.company.product.hypervisors.s3compatible.discovery.core.util.S3CompatibleUtils;
import com.company.product.hypervisors.wasabi.discovery.core.model.WasabiBucket;
import com.company.product.hypervisors.wasabi.discovery.core.model.WasabiDiscoveryItem;
import com.company.product.hypervisors.wasabi.discovery.core.model.WasabiRegion;
import com.company.product.hypervisors.wasabi.discovery.core.util.WasabiUtils;
import com.company.product.services.backup.core.BackupService;
import com.company.product.services.backup.core.RetentionImportApprovalGuard;
import com.company.product.services.backup.core.call.AttachBackupRepositoryRequest;
import com.company.product.services.backup.core.call.BulkSavepointRetentionRequest;
import com.company.product.services.backup.core.call.CollectBackupObjectRemoveListRequest;
import com.company.product.services.backup.core.call.CollectBackupObjectRemoveListResponse;
import com.company.product.services.backup.core.call.CollectSavepointRemoveListRequest;
import com.company.product.services.backup.core.call.CollectSavepointRemoveListResponse;
import com.company.product.services.backup.core.call.CreateBackupRepositoryRequest;
import com.company.product.services.backup.core.call.CreateFederatedBackupRepositoryRequest;
import com.company.product.services.backup.core.call.DetachBackupRepositoryRequest;
import com.company.product.services.backup.core.call.DiscoverAllBackupRepositoryRequest;
import com.company.product.services.backup.core.call.DiscoverBackupRepositoryRequest;
import com.company.product.services.backup.core.call.MigrateFederatedRepositoryRequest;
import com.company.product.services.backup.core.call.OpenBackupRepositoryRequest;
import com.company.product.services.backup.core.call.RecalculateSavepointRetentionRequest;
import com.company.product.services.backup.core.call.RemoveBackupObjectRequest;
import com.company.product.services.backup.core.call.RemoveBackupRepositoryRequest;
import com.company.product.services.backup.core.call.RemoveBulkBackupObjectSavepointsRequest;
import com.company.product.services.backup.core.call.RemoveBulkBackupObjectsRequest;
import com.company.product.services.backup.core.call.RemoveSavepointsRequest;
import com.company.product.services.backup.core.call.RepairBackupObjectRequest;
import com.company.product.services.backup.core.call.RepairBackupRepositoryRequest;
import com.company.product.services.backup.core.call.RepairSpaceReclaimRequest;
import com.company.product.services.backup.core.call.SavepointRetentionResult;
import com.company.product.services.backup.core.call.StartBackupObjectVerificationRequest;
import com.company.product.services.backup.core.call.StartMaintenanceRequest;
import com.company.product.services.backup.core.call.StopBackupObjectVerificationRequest;
import com.company.product.services.backup.core.call.StopMaintenanceRequest;
import com.company.product.services.backup.core.call.UpdateBackupRepositoryRequest;
import com.company.product.services.backup.core.call.UpdateSavepointInfoRequest;
import com.company.product.services.backup.core.dto.MaintenanceInfo;
import com.company.product.services.backup.core.exception.BackupServiceException;
import com.company.product.services.backup.core.exception.BulkSavepointRetentionAbortedException;
import com.company.product.services.backup.core.exception.ImportApprovalPendingException;
import com.company.product.services.backup.object.BackupObjectService;
import com.company.product.services.backup.object.BackupObjectServiceException;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.object.model.BackupObjectFilter;
import com.company.product.services.backup.repository.execution.RepositoryMaintenanceExecutionService;
import com.company.product.services.backup.repository.execution.model.MaintenanceExecution;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.backup.repository.model.BackupRepositoryFilter;
import com.company.product.services.backup.repository.model.StateInfo;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.FilterUtils;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.ListResult;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.core.request.misc.OperationCheckResponse;
import com.company.product.services.hypervisor.interfaces.Storage;
import com.company.product.services.i18n.Lang;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.licensing.core.LicensingService;
import com.company.product.services.licensing.instrumentation.Licensed;
import com.company.product.services.multitenancy.discovery.TenantRepositoryDiscoverService;
import com.company.product.services.reporting.util.SavepointRenderingUtils;
import com.company.product.services.savepoint.core.SavepointEncryptionOptionsService;
import com.company.product.services.savepoint.core.SavepointService;
import com.company.product.services.savepoint.core.SavepointServiceException;
import com.company.product.services.savepoint.core.call.CheckEncryptionStateResponse;
import com.company.product.services.savepoint.core.call.CollectFullSavepointsCorruptionStateResponse;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.savepoint.core.model.SavepointEncryptionOptions;
import com.company.product.services.savepoint.core.model.SavepointFilter;
import com.company.product.services.savepoint.processing.SavepointProcessingIntegration;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.model.LockedStatus;
import com.company.product.services.util.logging.Alerter;
import com.company.product.ui.api.filter.DataFilter;
import com.company.product.ui.api.filter.DataFilterCriterion;
import com.company.product.ui.api.filter.ListRequest;
import com.company.product.ui.api.filter.ListResponse;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.CommonUtils;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.RenderingUtils;
import com.company.product.utils.Utils;
import com.company.product.utils.ValidationUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.security.access.annotation.Secured;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RemotingApiAction(BackupManagement.class)
public class BackupFacade implements BackupManagement, OpenRepositoryRequestFactory {
    /**
     * Receives nearly every request built here; repository, backup object and savepoint changes,
     * checks and repairs all go through it.
     */
    @Autowired
    private BackupService backupService;

    /**
     * Generic data access used for lookups by id, filtered listings and counts, reattaching
     * entities to the current session, and saving savepoints after encryption options are
     * attached.
     */
    @Autowired
    private GenericResolver gr;

    @Autowired
    private LicensingService licensingService;

    @Autowired
    private DtoHelperService dtoHelperService;

    /**
     * Converts repositories, backup objects and maintenance executions to DTOs, and fills the
     * savepoint DTO fields that depend on corruption state and the previous savepoint.
     */
    @Autowired
    private BackupDtoConverter backupDtoConverter;

    /**
     * Supplies the most recent maintenance execution of a given type for a repository, used only
     * by collectRepoMaintenanceInfo.
     */
    @Autowired
    private RepositoryMaintenanceExecutionService repositoryMaintenanceExecutionService;

    @Autowired
    private BackupObjectService backupObjectService;

    @Autowired
    private SavepointService savepointService;

    /**
     * Asked for each savepoint's shared or exclusive lock status while savepoint DTOs are built,
     * so the list can show lock flags and reasons.
     */
    @Autowired
    private LockService lockService;

    /**
     * Reports whether a savepoint can take a password and creates and saves the encryption options
     * when one is provided.
     */
    @Autowired
    private SavepointEncryptionOptionsService savepointEncryptionOptionsService;

    /**
     * Called after update and after federated repository creation to sync the resulting repository
     * to its related tenant.
     */
    @Autowired
    private TenantRepositoryDiscoverService tenantRepositoryDiscoverService;

    /**
     * Backup-specific alerter bean selected by qualifier; used for warnings about skipped
     * savepoints and for exceptions raised inside repair callbacks.
     */
    @Autowired
    @Qualifier("AlerterBackup")
    private Alerter alerter;

    /**
     * Looked up by hypervisor type to get the integration that maps a parent savepoint to the
     * UUIDs of its child savepoints.
     */
    @Autowired
    private IntegrationLocatorService integrationLocatorService;

    /**
     * Source of the job UUID to job type map used to label savepoint removal candidates.
     */
    @Autowired
    private JobService jobService;

    /**
     * Checks import approval for a set of savepoint ids before any retention change is applied to
     * them.
     */
    @Autowired
    private RetentionImportApprovalGuard retentionImportApprovalGuard;


    /**
     * Lists repositories for the remote UI. A missing request or filter falls back to name
     * ordering, and the total comes from the same query as the page.
     */
    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true, disableBuffering = true)
    @Secured("PERMISSION_VIEW_REPOSITORIES_INFO")
    @Transactional(readOnly = true)
    public ListResponse<BackupRepositoryDto> getBackupRepositories(ListRequest request) throws BackupManagementException {
        try {
            DataFilter filter = request != null && request.getFilter() != null ? request.getFilter() : DataFilter.createSortedBy(BackupRepositoryFilter.NAME);
            ListResult list = gr.getList(BackupRepository.class, FilterUtils.convertCriteria(BackupRepositoryFilter.class, filter));
            List<BackupRepositoryDto> dtoList = toDtoBackupRepositories(list.getList());
            // The total count is a Long in ListResult and is narrowed to int for the response.
            return new ListResponse<>(dtoList, list.getTotalCount().intValue());
        } catch (Exception e) {
            throw new BackupManagementException(e);
        }
    }

    /**
     * Returns one repository DTO. Its backup count is raised by the number of child backup objects
     * that resolve under parents in this repository, because the converter's count does not
     * include them.
     */
    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true, disableBuffering = true)
    @Secured("PERMISSION_VIEW_REPOSITORIES_INFO")
    @Transactional(readOnly = true)
    public BackupRepositoryDto getBackupRepository(Long id) throws BackupManagementException {
        try {
            BackupRepository backupRepository = getRepo(id);
            BackupRepositoryDto dto = backupDtoConverter.toDto(backupRepository, DatetimeUtils.getCurrentDatetime());
            // getRepo has already rejected a null or unknown id, so id.toString() yields a numeric
            // string such as "42". That string becomes the repository criterion of the child
            // count.
            dto.setBackupCount(dto.getBackupCount() + getTotalChildBoThatHasParent(id.toString()));
            return dto;
        } catch (Exception e) {
            throw new BackupManagementException(e);
        }
    }

    /**
     * Only delegates to the service; no repository lookup or approval check is done here.
     */
    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_VIEW_REPOSITORIES_INFO")
    public void updateLastViewed(Long id) throws BackupManagementException {
        try {
            backupService.updateLastViewed(id);
        } catch (Exception e) {
            throw new BackupManagementException(e);
        }
    }

    /**
     * Pages top-level backup objects and places each one's children right after it. The children
     * follow the order of the parent's child UUID list, so the result reads parent, its children,
     * next parent, and so on.
     */
    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true, disableBuffering = true)
    @Secured("PERMISSION_VIEW_REPOSITORIES_INFO")
    @Transactional(readOnly = true)
    public ListResponse<BackupObjectDto> getBackupObjects(ListRequest request) throws BackupManagementException {
        try {
            DataFilter filter = request != null && request.getFilter() != null ? request.getFilter() : DataFilter.createSortedBy(BackupObjectFilter.NAME);

            // add `is_child = false` to fetch top-level bos only
            DataFilterCriterion ignoreChildBoCriterion = new DataFilterCriterion()
                    .setName(BackupObjectFilter.IS_CHILD.toString())
                    .setType(DataFilterCriterion.TYPE.EQ)
                    .setValue(Boolean.FALSE.toString());

            // The is_child criterion is added to the caller's filter object itself, so the same
            // narrowed filter serves both the page query and the count query below. An absent list
            // is replaced by a one-element list.
            if (filter.getCriteria() != null) {
                filter.getCriteria().add(ignoreChildBoCriterion);
            } else {
                filter.setCriteria(Collections.singletonList(ignoreChildBoCriterion));
            }

            // fetch top-level bos only
            List<BackupObject> orderedBos = new ArrayList<>();
            // No total is requested here because the count is built separately from the instance
            // count plus the child count.
            List<BackupObject> parents = gr.getListNoTotalCount(BackupObject.class, FilterUtils.convertCriteria(BackupObjectFilter.class, filter)).getList();

            for (BackupObject parent : parents) {
                orderedBos.add(parent);

                // for each top-level bo, fetch its child bos
                if (!parent.getChildBackupObjectUuidList().isEmpty()) {
                    // All children of one parent come from a single lookup in the parent's
                    // repository. They are indexed by UUID so the output can follow the parent's
                    // list order rather than the lookup order.
                    List<BackupObject> children = backupObjectService.getBoByUuidsAndRepository(parent.getChildBackupObjectUuidList(), parent.getRepository());
                    Map<String, BackupObject> childByUuid = new HashMap<>();
                    for (BackupObject child : children) {
                        childByUuid.put(child.getUuid(), child);
                    }

                    for (String childUuid : parent.getChildBackupObjectUuidList()) {
                        BackupObject child = childByUuid.get(childUuid);
                        // A UUID with no matching backup object in that repository is silently
                        // skipped, so a parent can show fewer children than its list names.
                        if (child != null) {
                            orderedBos.add(child);
                        }
                    }
                }
            }

            List<BackupObjectDto> dtoList = backupDtoConverter.toDtos(orderedBos);
            // The count uses the filter that already holds is_child = false, so it counts only
            // top-level objects. Children are added to it after the repository id is found.
            Integer count = gr.getInstanceCount(BackupObject.class, FilterUtils.convertCriteria(BackupObjectFilter.class, filter));

            // Get repositoryID
            String repositoryId = null;
            // The repository id is taken from the first repository criterion whose value is
            // numeric. If none is numeric, repositoryId stays null and the child count below
            // covers all repositories.
            for (DataFilterCriterion criterion : filter.getCriteria()) {
                if (criterion.getName().equals(BackupObjectFilter.REPOSITORY_ID.toString()) && criterion.getValue() != null) {
                    if (StringUtils.isNumeric(criterion.getValue())) {
                        repositoryId = criterion.getValue();
                        break;
                    }
                }
            }
            // add number of child bo to total bo count.
            count = count + getTotalChildBoThatHasParent(repositoryId);
            // The total is the top-level count plus resolvable children. For example, 5 matching
            // parents and 3 children that resolve give 8, even though the page may hold fewer
            // items.
            return new ListResponse<>(dtoList, count);

        } catch (Exception e) {
            throw new BackupManagementException(e);
        }
    }

    /**
     * Counts child entries that resolve to an existing backup object, over every parent with a
     * non-empty child UUID list, in one repository or in all repositories when the id is null.
     * Each listed UUID is counted once per parent that lists it. For example, a parent listing
     * "a", "b", "c" where only "a" and "b" exist adds 2.
     */
    private int getTotalChildBoThatHasParent(String repositoryId) throws BackupManagementException {
        int totalChildBoThatHasParent = 0;
        DataFilter filter = DataFilter.createSortedBy(BackupObjectFilter.NAME);
        List<DataFilterCriterion> criterionList = new ArrayList<>();
        if (repositoryId != null) {
            criterionList.add(
                new DataFilterCriterion()
                        .setName(BackupObjectFilter.REPOSITORY_ID.toString())
                        .setType(DataFilterCriterion.TYPE.EQ)
                        .setValue(repositoryId)
            );
        }
        // Together with the next criterion this limits the query to parents whose child UUID
        // column is neither null nor empty, so parents without children are never loaded.
        criterionList.add(
            new DataFilterCriterion()
                    .setName(BackupObjectFilter.CHILD_BACKUP_OBJECT_UUIDS.toString())
                    .setType(DataFilterCriterion.TYPE.NOT_NULL)
        );
        criterionList.add(
            new DataFilterCriterion()
                .setName(BackupObjectFilter.CHILD_BACKUP_OBJECT_UUIDS.toString())
                .setType(DataFilterCriterion.TYPE.NEQ)
                .setValue("")
        );
        filter.setCriteria(criterionList);
        try {
            List<BackupObject> hasChildBos = gr.getList(BackupObject.class, FilterUtils.convertCriteria(BackupObjectFilter.class, filter)).getList();
            for (BackupObject bo : hasChildBos) {
                for (String childUuid: bo.getChildBackupObjectUuidList()) {
                    // One lookup per listed UUID, each scoped to the parent's own repository, so
                    // the cost grows with the total number of child entries.
                    BackupObject childBackupObject = backupObjectService.getBoByUuidAndRepository(childUuid, bo.getRepository());
                    if (childBackupObject != null) {
                        totalChildBoThatHasParent++;
                    }
                }
            }
            return totalChildBoThatHasParent;
        } catch (Throwable t) {
            throw new BackupManagementException(t);
        }
    }

    /**
     * Loads a backup object by id, where a missing id fails with the no-item message, and converts
     * it with the shared converter.
     */
    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true, disableBuffering = true)
    @Secured("PERMISSION_VIEW_REPOSITORIES_INFO")
    @Transactional(readOnly = true)
    public BackupObjectDto getBackupObject(Long id) throws BackupManagementException {
        try {
            BackupObject backupObject = getBoById(id);
            return backupDtoConverter.toDto(backupObject);
        } catch (Exception e) {
            throw new BackupManagementException(e);
        }
    }

    /**
     * Reports what blocks removal or maintenance of one repository. The operation enum picks which
     * service check runs, and both blocking items and the owning job are returned.
     */
    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_MANAGE_REPOSITORIES")
    @Transactional(readOnly = true)
    public OperationCheckResponseDto canStart(Long id, ApiConstants.BACKUP_REPOSITORY_OPERATION operation) throws BackupManagementException {
        ValidationUtils.assertValidId(id, "common.error.valid.id", "id");
        ValidationUtils.assertNotNull(operation, "common.error.empty.value", "operation");
        // The lookup runs outside the try, so its BackupManagementException reaches the caller
        // without being wrapped a second time.
        BackupRepository br = getRepo(id);
        try {
            OperationCheckResponse checkResponse = switch (operation) {
                case REMOVE-> backupService.canRemove(br);
                case MAINTENANCE-> backupService.canStartMaintenance(br);
            };
            return dtoHelperService.create(checkResponse.getBlockingItems(), checkResponse.getOwningJob());
        } catch (Throwable t) {
            throw new BackupManagementException(t);
        }
    }

    /**
     * Merges the blocking items of several repositories into one response, with duplicates removed
     * by id. The owning job is dropped and passed as null because there is no single owner across
     * repositories.
     */
    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_MANAGE_REPOSITORIES")
    @Transactional(readOnly = true)
    public OperationCheckResponseDto canStartMultiple(Long[] idList, ApiConstants.BACKUP_REPOSITORY_OPERATION operation) throws BackupManagementException {
        ValidationUtils.assertNotEmpty(idList, "common.error.empty.value", "idList");
        ValidationUtils.assertNotNull(operation, "common.error.empty.value", "operation");
        try {
            List<Identifiable> blockingItems = new ArrayList<>();

            for (Long id : idList) {
                BackupRepository br = getRepo(id);

                OperationCheckResponse checkResponse = switch (operation) {
                    case REMOVE-> backupService.canRemove(br);
                    case MAINTENANCE-> backupService.canStartMaintenance(br);
                };

                // The id snapshot is taken before this repository's items are added, so items are
                // deduplicated only against earlier repositories. For example, repo 1 blocked by
                // job 7 and repo 2 by jobs 7 and 9 give [7, 9].
                List<Long> currentBlockingItemIds = blockingItems.stream().map(Identifiable::getId).toList();
                if (checkResponse != null && !checkResponse.getBlockingItems().isEmpty()) {
                    blockingItems.addAll(checkResponse.getBlockingItems().stream().filter(item -> !currentBlockingItemIds.contains(item.getId())).toList());
                }
            }

            return dtoHelperService.create(blockingItems, null);
        } catch (Throwable t) {
            throw new BackupManagementException(t);
        }
    }

    /**
     * Removes a repository asynchronously after these checks in order: valid id, destroy flag
     * present, repository exists, modification not prevented, import approved, and a fresh
     * canRemove result. The destroy flag is passed through to the service request.
     */
    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_MANAGE_REPOSITORIES")
    public void remove(Long id, Boolean destroy) throws BackupManagementException {
        ValidationUtils.assertValidId(id, "common.error.valid.id", "id");
        ValidationUtils.assertNotNull(destroy, "common.error.empty.value", "destroy");

        BackupRepository br = getRepo(id);
        if (br.getPreventModification()) {
            throw new BackupManagementException(Lang.get("common.prevent.modification"));
        }
        assertImportApproved(br);
        try {
            // re-check ability to remove
            OperationCheckResponse response = backupService.canRemove(br);
            // The removal check is run again because the repository's state may have changed since
            // the caller's canStart query.
            if (!response.isCanProceed()) {
                throw new BackupManagementException(Lang.get("services.backup.repo.remove.failed"));
            }

            RemoveBackupRepositoryRequest request = new RemoveBackupRepositoryRequest().setBackupRepository(br).setDestroy(destroy);
            request.setAsync(true);
            request.setInitiator(AbstractRequest.INITIATOR.USER);
            backupService.remove(request);
        } catch (Throwable t) {
            throw new BackupManagementException(t);
        }
    }

    /**
     * Detaches a repository asynchronously with USER as the detach reason. A bean-based
     * pre-authorization check runs on top of the permission check, and the repository must not be
     * awaiting import approval.
     */
    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_MANAGE_REPOSITORIES")
    @PreAuthorize("@BackupFacadeSecurityCheckService.canDetach(authentication, #id)")
    public void detach(Long id) throws BackupManagementException {
        ValidationUtils.assertValidId(id, "common.error.valid.id", "id");

        BackupRepository br = getRepo(id);
        assertImportApproved(br);
        try {
            // The cast restores the concrete request type after the inherited setters in the
            // chain.
            DetachBackupRepositoryRequest request = (DetachBackupRepositoryRequest) new DetachBackupRepositoryRequest()
                    .setDetachReason(StateInfo.DETACH_REASON.USER)
                    .setBr(br)
                    .setAsync(true)
                    .setInitiator(AbstractRequest.INITIATOR.USER);
            backupService.detach(request);
        } catch (Throwable t) {
            throw new BackupManagementException(t);
        }
    }

    /**
     * Attaches a repository asynchronously. Access is guarded only by the bean-based
     * pre-authorization check and the import-approval assertion.
     */
    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @PreAuthorize("@BackupFacadeSecurityCheckService.canAttach(authentication, #id)")
    public void attach(Long id) throws BackupManagementException {
        ValidationUtils.assertValidId(id, "common.error.valid.id", "id");

        BackupRepository br = getRepo(id);
        assertImportApproved(br);
        try {
            AttachBackupRepositoryRequest request = new AttachBackupRepositoryRequest().setBr(br);
            request.setAsync(true).setInitiator(AbstractRequest.INITIATOR.USER);
            backupService.attach(request);
        } catch (Throwable t) {
            throw new BackupManagementException(t);
        }
    }

    /**
     * Starts repository maintenance once these hold: the three maintenance flags are all present
     * and at least one is true, the verification licence allows the verify flag, and the
     * repository exists and is import-approved. The interrupt-space-reclaim flag is passed as
     * given without validation.
     */
    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_MANAGE_REPOSITORIES")
    @Licensed(property = LicensingConstants.PROPERTY.BACKUP_REPOSITORY_ALLOW_START_MAINTENANCE, value = true)
    @PreAuthorize("@BackupFacadeSecurityCheckService.canStartMaintenance(authentication, #requestDto)")
    public void startMaintenance(StartMaintenanceRequestDto requestDto) throws BackupManagementException {
        ValidationUtils.assertNotNull(requestDto, "common.error.empty.value", "requestDto");
        ValidationUtils.assertValidId(requestDto.getId(), "common.error.valid.id", "id");
        ValidationUtils.assertNotNull(requestDto.getSelfHealing(), "common.error.empty.value", "selfHealing");
        ValidationUtils.assertNotNull(requestDto.getSpaceReclaim(), "common.error.empty.value", "spaceReclaim");
        ValidationUtils.assertNotNull(requestDto.getVerifyBackups(), "common.error.empty.value", "verifyBackups");
        // For example, selfHealing false, spaceReclaim false and verifyBackups false is rejected,
        // while only verifyBackups true passes here and then reaches the licence check.
        ValidationUtils.assertOneTrue(
                new Boolean[]{ requestDto.getSelfHealing(), requestDto.getSpaceReclaim(), requestDto.getVerifyBackups() },
                "common.error.not.true", "selfHealing, spaceReclaim, verifyBackups");
        licensingService.assertCanDo(LicensingConstants.PROPERTY.SYS_CAN_VERIFY_BACKUP, requestDto.getVerifyBackups(), "requestDto.verify");

        BackupRepository br = getRepo(requestDto.getId());
        assertImportApproved(br);
        try {
             StartMaintenanceRequest request = (StartMaintenanceRequest)new StartMaintenanceRequest()
                    .setBr(br)
                    .setSelfHealing(requestDto.getSelfHealing())
                    .setSpaceReclaim(requestDto.getSpaceReclaim())
                    .setVerifyBackups(requestDto.getVerifyBackups())
                    .setInterruptSpaceReclaim(requestDto.getInterruptSpaceReclaim())
                    .setInitiator(AbstractRequest.INITIATOR.USER);
            request.setAsync(true);

            backupService.startMaintenance(request);
        } catch (Throwable t) {
            throw new BackupManagementException(t);
        }
    }

    /**
     * Stops maintenance with a reason stored as a message key rather than translated text.
     * Authorization reuses the detach check, and unlike start there is no import-approval check.
     */
    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_MANAGE_REPOSITORIES")
    @PreAuthorize("@BackupFacadeSecurityCheckService.canDetach(authentication, #id)")
    public void stopMaintenance(Long id) throws BackupManagementException {
        ValidationUtils.assertValidId(id, "common.error.valid.id", "id");

        BackupRepository br = getRepo(id);
        try {
            StopMaintenanceRequest request = (StopMaintenanceRequest)new StopMaintenanceRequest(br)
                    .setReason(Lang.toKey("services.backup.maintenance.stop.reason.by.user"))
                    .setAsync(true)
                    .setInitiator(AbstractRequest.INITIATOR.USER);
            backupService.stopMaintenance(request);
        } catch (Throwable t) {
            throw new BackupManagementException(t);
        }
    }

    /**
     * Reports what blocks verification of a single backup object, with the blocking items and
     * owning job taken from the service check.
     */
    @RemotingApiMethod
    @Secured("PERMISSION_MANAGE_REPOSITORIES")
    public OperationCheckResponseDto canStartBackupObjectVerification(Long id) throws BackupManagementException {
        ValidationUtils.assertValidId(id, "common.error.valid.id", "id");

        BackupObject bo = getBoById(id);
        try {
            OperationCheckResponse response = backupService.canStartBackupObjectVerification(bo);
            return dtoHelperService.create(response.getBlockingItems(), response.getOwningJob());
        } catch (Throwable t) {
            throw new BackupManagementException(t);
        }
    }

    /**
     * Starts an asynchronous verification of one backup object; the licence annotation requires
     * the backup verification property to be true.
     */
    @RemotingApiMethod
    @Secured("PERMISSION_MANAGE_REPOSITORIES")
    @Licensed(property = LicensingConstants.PROPERTY.SYS_CAN_VERIFY_BACKUP, value = true)
    public void startBackupObjectVerification(Long id) throws BackupManagementException {
        ValidationUtils.assertValidId(id, "common.error.valid.id", "id");

        BackupObject bo = getBoById(id);
        try {
            StartBackupObjectVerificationRequest request = new StartBackupObjectVerificationRequest().setBo(bo);
            request.setAsync(true);
            request.setInitiator(AbstractRequest.INITIATOR.USER);

            backupService.startBackupObjectVerification(request);
        } catch (Throwable t) {
            throw new BackupManagementException(t);
        }
    }

    /**
     * Stops a running verification of one backup object through an asynchronous, user-initiated
     * request.
     */
    @RemotingApiMethod
    @Secured("PERMISSION_MANAGE_REPOSITORIES")
    public void stopBackupObjectVerification(Long id) throws BackupManagementException {
        ValidationUtils.assertValidId(id, "common.error.valid.id", "id");

        BackupObject bo = getBoById(id);
        try {
            StopBackupObjectVerificationRequest request = new StopBackupObjectVerificationRequest(bo);
            request.setAsync(true);
            request.setInitiator(AbstractRequest.INITIATOR.USER);
            backupService.stopBackupObjectVerification(request);
        } catch (Throwable t) {
            throw new BackupManagementException(t);
        }
    }

    /**
     * Registers an existing repository from the DTO, then queues an asynchronous attach whose
     * errors go to alerts. The new id returns at once, before the attach completes.
     */
    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_MANAGE_REPOSITORIES")
    public Long open(BackupRepositoryDto instance) throws BackupManagementException {
        try {
            OpenBackupRepositoryRequest request = toOpenRequest(instance);

            BackupRepository br = backupService.open(request);

            AttachBackupRepositoryRequest attachRequest = new AttachBackupRepositoryRequest().setBr(br);
            attachRequest.setAsync(true).setPreferredErrorTarget(AbstractRequest.ERROR_TARGET.ALERT).setInitiator(AbstractRequest.INITIATOR.USER);
            backupService.attach(attachRequest);

            return br.getId();
        } catch (Throwable t) {
            throw new BackupManagementException(t);
        }
    }

    /**
     * Creates a repository: checks the encryption password, normalizes storage settings, builds
     * the create request, fills the fields shared with open, creates, and queues an asynchronous
     * attach.
     */
    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @PreAuthorize("@BackupFacadeSecurityCheckService.canSave(authentication, #instance)")
    public Long create(BackupRepositoryDto instance) throws BackupManagementException {
        try {

            validateEncryptionPassword(instance);

            // The INCREMENTAL_WITH_FULL_BACKUPS storage type forces deduplication and the
            // consolidation schedule off. A SAAS repository is always given the SAAS_REPOSITORY
            // storage type, whatever the DTO sent.
            boolean isIncrementalWithFullBackups = BackupRepositoryDto.DATA_STORAGE_TYPE.INCREMENTAL_WITH_FULL_BACKUPS.equals(instance.getDataStorageType());
            boolean isSaasRepo = instance.getType() == BackupRepositoryDto.TYPE.SAAS;
            if (isIncrementalWithFullBackups) {
                instance.setDeduplication(false)
                        .setUseConsolidationSchedule(false);
            }
            if (isSaasRepo) {
                instance.setDataStorageType(BackupRepositoryDto.DATA_STORAGE_TYPE.SAAS_REPOSITORY);
            }
            // Null inputs get defaults here: compression falls back to FAST, and deduplication and
            // encryption become false unless exactly TRUE.
            CreateBackupRepositoryRequest request = new CreateBackupRepositoryRequest()
                    .setDataStorageType(DtoHelperService.convertTo(BackupRepository.DATA_STORAGE_TYPE.class, instance.getDataStorageType()))
                    .setCompression(DtoHelperService.convertTo(Storage.COMPRESSION.class, instance.getCompression(), Storage.COMPRESSION.FAST))
                    .setDeduplication(Boolean.TRUE.equals(instance.getDeduplication()))
                    .setEncryption(Boolean.TRUE.equals(instance.getEncryption()));
            // Created repositories always use block blobs. This is set before fillData, which does
            // not touch the blob type.
            request.setAzureBlobType(BackupRepository.AZURE_BLOB_TYPE.BLOCK_BLOB);
            fillData(instance, request);

            BackupRepository br = backupService.create(request);

            AttachBackupRepositoryRequest attachRequest = new AttachBackupRepositoryRequest().setBr(br);
            attachRequest.setAsync(true).setPreferredErrorTarget(AbstractRequest.ERROR_TARGET.ALERT).setInitiator(AbstractRequest.INITIATOR.USER);
            backupService.attach(attachRequest);

            return br.getId();
        } catch (Throwable t) {
            throw new BackupManagementException(t);
        }
    }

    /**
     * Updates a repository in this order: password check, load, modification-prevention check,
     * import approval, request build, service update, an optional attach, and a sync to the
     * related tenant.
     */
    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @PreAuthorize("@BackupFacadeSecurityCheckService.canSave(authentication, #instance)")
    public Long update(BackupRepositoryDto instance) throws BackupManagementException {
        try {

            validateEncryptionPassword(instance);

            BackupRepository br = getRepo(instance.getId());

            boolean preventModification = br.getPreventModification();
            if (preventModification) {
                // This exception is raised inside the try and so reaches the caller wrapped in
                // BackupManagementException.
                throw new BackupServiceException(Lang.get("common.prevent.modification"));
            }

            assertImportApproved(br);
            UpdateBackupRepositoryRequest request = new UpdateBackupRepositoryRequest().setId(instance.getId());



            boolean isIncrementalWithFullBackups = BackupRepositoryDto.DATA_STORAGE_TYPE.INCREMENTAL_WITH_FULL_BACKUPS.equals(instance.getDataStorageType());
            // The forced settings apply only while the repository's creation is still pending.
            // Once it exists, its deduplication and self-heal settings are kept as sent.
            if (isIncrementalWithFullBackups && br.getStateInfo().getChangeStatus().createIsPending()) {
                instance.setDeduplication(false)
                        .setSelfHeal(false)
                        .setUseSelfHealSchedule(false)
                        .setUseConsolidationSchedule(false);
            }

            // Unlike create, null values are passed through without defaults, so the service
            // decides how missing fields are treated.
            request.setDataStorageType(DtoHelperService.convertTo(BackupRepository.DATA_STORAGE_TYPE.class, instance.getDataStorageType()))
                    .setCompression(DtoHelperService.convertTo(Storage.COMPRESSION.class, instance.getCompression()))
                    .setDeduplication(instance.getDeduplication())
                    .setEncryption(instance.getEncryption());
            fillData(instance, request);
            br = backupService.update(request);

            StateInfo stateInfo = br.getStateInfo();
            boolean isCreate = stateInfo.getChangeStatus().createIsPending();
            boolean isImport = stateInfo.getChangeStatus().importIsPending();
            boolean hasChangesAndAttached = stateInfo.getChangeStatus().hasChanges() && stateInfo.getAttached();
            boolean hasChangesAndInaccessible = stateInfo.getChangeStatus().hasChanges() && stateInfo.getState().isInaccessible();

            // The attach is queued when creation or import is pending, or when there are changes
            // and the repository is attached or inaccessible. Otherwise the update ends without
            // reconnecting.
            if (isCreate || isImport || hasChangesAndInaccessible || hasChangesAndAttached) {
                AttachBackupRepositoryRequest attachRequest = new AttachBackupRepositoryRequest().setBr(br);
                attachRequest.setAsync(true).setPreferredErrorTarget(AbstractRequest.ERROR_TARGET.ALERT).setInitiator(AbstractRequest.INITIATOR.USER);
                backupService.attach(attachRequest);
            }

            tenantRepositoryDiscoverService.syncToRelatedTenant(br);

            return br.getId();
        } catch (Throwable t) {
            throw new BackupManagementException(t);
        }
    }

    /**
     * Repairs a whole repository, or a single backup object when its id is given. Object-lock
     * support on the repository is required either way, and the repair runs asynchronously with a
     * success callback.
     */
    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @PreAuthorize("@BackupFacadeSecurityCheckService.canRepair(authentication, #request)")
    public void repair(RepairRepositoryRequestDto request) throws BackupManagementException {
        ValidationUtils.assertNotNull(request, "common.error.empty.value", "request");
        ValidationUtils.assertNotNull(request.getRepositoryId(), "common.error.empty.value", "request.repositoryId");
        try {
            BackupRepository br = getRepo(request.getRepositoryId());
            assertImportApproved(br);
            BackupObject bo = request.getBackupObjectId() == null ? null : getBoById(request.getBackupObjectId());
            boolean useRepositoryTarget = bo == null;

            boolean isOverwriteRepositoryMetadata = request.isOverwriteRepositoryMetadata();
            boolean isOverwriteRecoveredBackupObject = request.isOverwriteRecoveredBackupObject();
            boolean isDeleteNonRecoverableObject = request.isDeleteNonRecoverableObject();
            boolean isVerifyBackupObject = request.isVerifyBackupObject();

            // Don't support repairing backup repository which hasn't object lock setting
            if (!br.isImmutableObjectLockSupported()) {
                throw new BackupServiceException(Lang.get("services.backup.repo.repair.not.supported", br.getNameDesired()));
            }

            if (useRepositoryTarget) {
                // Only the repository-level repair uses the two overwrite flags; the object-level
                // path takes just the delete and verify flags.
                repairRepository(br, isOverwriteRepositoryMetadata, isOverwriteRecoveredBackupObject, isDeleteNonRecoverableObject, isVerifyBackupObject);
            } else {
                repairBackupObject(br, bo, isDeleteNonRecoverableObject, isVerifyBackupObject);
            }
        } catch (Throwable t) {
            throw new BackupManagementException(t);
        }
    }

    /**
     * Rolls back a repository after checking only the id, existence and modification prevention;
     * no import-approval check is made.
     */
    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_MANAGE_REPOSITORIES")
    public void rollback(Long id) throws BackupManagementException {
        ValidationUtils.assertValidId(id, "common.error.valid.id", "id");

        BackupRepository br = getRepo(id);
        if (br.getPreventModification()) {
            throw new BackupManagementException(Lang.get("common.prevent.modification"));
        }
        try {
            backupService.rollback(br);
        } catch (Throwable t) {
            throw new BackupManagementException(t);
        }
    }

    /**
     * Queues a full discovery of one repository with REFRESH as the fallback discovery type. It is
     * set to skip when the lock can't be taken, so a busy repository is passed over instead of the
     * call failing.
     */
    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_VIEW_REPOSITORIES")
    public void refresh(Long id) throws BackupManagementException {
        ValidationUtils.assertValidId(id, "common.error.valid.id", "id");

        BackupRepository br = getRepo(id);
        try {
            DiscoverBackupRepositoryRequest discoveryRequest = new DiscoverBackupRepositoryRequest().setBr(br).setDiscoveryType(DiscoverBackupRepositoryRequest.DISCOVERY_TYPE.FULL).setDiscoveryFallbackType(DiscoverBackupRepositoryRequest.DISCOVERY_TYPE.REFRESH);
            discoveryRequest.setAsync(true).setSkipOnLockFail(true).setInitiator(AbstractRequest.INITIATOR.USER);
            backupService.discover(discoveryRequest);
        } catch (Throwable t) {
            throw new BackupManagementException(t);
        }
    }

    /**
     * Queues the same full-with-refresh-fallback discovery for all repositories, using the request
     * builder that runs asynchronously and ignores locks.
     */
    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_VIEW_REPOSITORIES")
    public void refreshAll() throws BackupManagementException {
        try {
            DiscoverAllBackupRepositoryRequest request = DiscoverAllBackupRepositoryRequest.buildAsyncIgnoreLocks().setDiscoveryType(DiscoverBackupRepositoryRequest.DISCOVERY_TYPE.FULL).setDiscoveryFallbackType(DiscoverBackupRepositoryRequest.DISCOVERY_TYPE.REFRESH);
            request.setInitiator(AbstractRequest.INITIATOR.USER);
            backupService.discoverAll(request);
        } catch (Throwable t) {
            throw new BackupManagementException(t);
        }
    }

    /**
     * Reports what blocks removing one backup object and adds the service-wide flag telling
     * whether objects used by a job may be removed.
     */
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_MANAGE_REPOSITORIES")
    @Transactional(readOnly = true)
    public CheckBackupObjectResponseDto canRemoveBackupObject(Long id) throws BackupManagementException {
        ValidationUtils.assertNotNull(id, "common.error.empty.value", "id");

        BackupObject bo = getBoById(id);
        try {
            OperationCheckResponse response = backupService.canRemove(bo);
            OperationCheckResponseDto dto = dtoHelperService.create(response.getBlockingItems(), response.getOwningJob());
            return new CheckBackupObjectResponseDto(dto).setCanRemoveBackupObjectsUsedByJob(backupService.canRemoveBackupObjectsUsedByJob());
        } catch (Throwable t) {
            throw new BackupManagementException(t);
        }
    }

    /**
     * Removes one backup object manually and destroys it, asynchronously. Its repository must be
     * ready for use first.
     */
    @RemotingApiMethod
    @Secured(value = {
            "PERMISSION_MANAGE_REPOSITORIES",
            "PERMISSION_JOB_BACKUP_COPY__FULL_ACCESS",
            "PERMISSION_JOB_BACKUP__FULL_ACCESS"
    })
    public void removeBackupObject(Long id) throws BackupManagementException {
        ValidationUtils.assertNotNull(id, "common.error.empty.value", "id");

        BackupObject bo = getBoById(id);
        assertRepositoryReadyForUse(bo);
        try {
            RemoveBackupObjectRequest request = new RemoveBackupObjectRequest(BackupObject.REMOVE_ACTION.MANUALLY).setBo(bo).setDestroy(true);
            request.setAsync(true);
            request.setInitiator(AbstractRequest.INITIATOR.USER);
            backupService.removeBackupObject(request);
        } catch (Throwable t) {
            throw new BackupManagementException(t);
        }
    }

    /**
     * Loads and checks every backup object before sending anything. One missing or not-ready
     * object therefore fails the whole batch and nothing is removed.
     */
    @RemotingApiMethod
    @Secured(value = {
            "PERMISSION_MANAGE_REPOSITORIES",
            "PERMISSION_JOB_BACKUP_COPY__FULL_ACCESS",
            "PERMISSION_JOB_BACKUP__FULL_ACCESS"
    })
    public void removeBackupObjects(Long[] idList) throws BackupManagementException {
        ValidationUtils.assertNotEmpty(idList, "common.error.empty.value", "idList");
        try {
            List<BackupObject> list = new ArrayList<>(idList.length);
            for (Long id : idList) {
                BackupObject bo = getBoById(id);
                assertRepositoryReadyForUse(bo);
                list.add(bo);
            }
            RemoveBulkBackupObjectsRequest serviceRequest = new RemoveBulkBackupObjectsRequest(list);
            serviceRequest.setAsync(true);
            serviceRequest.setInitiator(AbstractRequest.INITIATOR.USER);
            backupService.removeBulkBackupObjects(serviceRequest);

        } catch (Throwable t) {
            throw new BackupManagementException(t);
        }
    }

    /**
     * Reports what blocks removing one savepoint of a backup object. The savepoint must exist, and
     * the job-usage flag is added to the answer.
     */
    @RemotingApiMethod
    @Secured(value = {
            "PERMISSION_MANAGE_REPOSITORIES"
    })
    @Transactional(readOnly = true)
    public CheckBackupObjectResponseDto canRemoveBackupObjectSavepoint(Long id, Long spId) throws
            BackupManagementException {
        ValidationUtils.assertValidId(spId, "common.error.valid.id", "spId");
        ValidationUtils.assertNotNull(id, "common.error.empty.value", "id");

        BackupObject bo = getBoById(id);
        Savepoint sp = getSpById(spId, true);
        try {
            OperationCheckResponse response = backupService.canRemove(bo, sp);
            OperationCheckResponseDto dto = dtoHelperService.create(response.getBlockingItems(), response.getOwningJob());
            return new CheckBackupObjectResponseDto(dto).setCanRemoveBackupObjectsUsedByJob(backupService.canRemoveBackupObjectsUsedByJob());
        } catch (Throwable t) {
            throw new BackupManagementException(t);
        }
    }

    /**
     * Removes one savepoint of a backup object. If the object has child objects, the matching
     * child savepoints are removed with it in one bulk request; otherwise a single manual removal
     * request is sent.
     */
    @RemotingApiMethod
    @Secured("PERMISSION_MANAGE_REPOSITORIES")
    public void removeBackupObjectSavepoint(Long id, Long spId) throws BackupManagementException {
        ValidationUtils.assertValidId(spId, "common.error.valid.id", "spId");
        ValidationUtils.assertNotNull(id, "common.error.empty.value", "id");

        BackupObject bo = getBoById(id);
        Savepoint sp = getSpById(spId, true);
        assertRepositoryReadyForUse(bo);
        try {
            if (!bo.getChildBackupObjectUuidList().isEmpty()) {
                Map<BackupObject, List<Savepoint>> map = new HashMap<>();
                // The repository is reattached so its UUID can be read when looking up each child
                // by backup object UUID and repository UUID.
                BackupRepository br = gr.reattach(bo.getRepository());
                for (String uuid : bo.getChildBackupObjectUuidList()) {
                    BackupObject childBo = backupObjectService.getByBoUuidAndBrUuid(uuid, br.getUuid());
                    if (childBo != null) {
                        // The integration is chosen by the parent's hypervisor type and maps the
                        // parent savepoint to child savepoint UUIDs. Children of a parent are
                        // therefore handled by the parent's integration.
                        SavepointProcessingIntegration integration = integrationLocatorService.getIntegrations(SavepointProcessingIntegration.class).get(bo.getHvType());
                        List<String> savepointUuidList = integration.getChildSavepointUuidsFromSavepoint(sp);
                        List<Savepoint> spList = backupObjectService.getSavepoints(childBo);
                        if (!savepointUuidList.isEmpty() && !spList.isEmpty()) {
                            for (Savepoint childSp : spList) {
                                if (savepointUuidList.contains(childSp.getUuid())) {
                                    // Only the first child savepoint whose UUID is in the mapped
                                    // list is taken for each child, and a child with no match is
                                    // left out of the map.
                                    map.put(childBo, CollectionUtils.arl(childSp));
                                    break;
                                }
                            }
                        }
                    }
                }
                // The parent's own savepoint is added last, so the bulk request covers the parent
                // and every matched child together.
                map.put(bo, CollectionUtils.arl(sp));
                RemoveBulkBackupObjectSavepointsRequest serviceRequest = new RemoveBulkBackupObjectSavepointsRequest(map, false);
                backupService.removeBulkBackupObjectSavepoints(serviceRequest);
            } else {
                RemoveSavepointsRequest request = new RemoveSavepointsRequest(BackupObject.REMOVE_ACTION.MANUALLY)
                        .setBo(bo)
                        .setSpList(CollectionUtils.arl(sp));
                backupService.removeBackupObjectSavepoints(request);
            }
        } catch (Throwable t) {
            throw new BackupManagementException(t);
        }
    }


    /**
     * Updates protection policy, expiration and description of one savepoint. The retention
     * import-approval check runs only when a savepoint id is present.
     */
    @RemotingApiMethod
    @Secured("PERMISSION_MANAGE_REPOSITORIES")
    public void updateSavepointInfo(UpdateSavePointRequestDto request) throws BackupManagementException {
        Long savepointId = request == null ? null : request.getSavePointId();
        if (savepointId != null) {
            assertImportApprovedForRetention(CollectionUtils.arl(savepointId));
        }
        try {
            backupService.updateSavepointInfo(
                    new UpdateSavepointInfoRequest()
                            .setSavepointId(request.getSavePointId())
                            .setProtectedPolicy(DtoHelperService.convertTo(Savepoint.PROTECTED_POLICY.class, request.getProtectedPolicy()))
                            .setExpired(request.getExpired())
                            .setDescription(request.getDescription()));
        } catch (Throwable t) {
            throw new BackupManagementException(t);
        }
    }

    /**
     * Applies one protection policy to many savepoints. The input is validated, duplicate ids are
     * removed and import approval is checked before the service runs. An aborted run returns its
     * partial result instead of throwing.
     */
    @Override
    @RemotingApiMethod(disableBuffering = true)
    @Secured("PERMISSION_MANAGE_REPOSITORIES")
    public SavepointRetentionResultDto updateSavepointsRetention(UpdateSavepointsRetentionRequestDto request) throws BackupManagementException {
        ValidationUtils.assertNotNull(request, "common.error.empty.value", "request");
        ValidationUtils.assertNotEmpty(request.getSavepointIds(), "common.error.empty.value", "request.savepointIds");
        ValidationUtils.assertNotNull(request.getProtectedPolicy(), "common.error.empty.value", "request.protectedPolicy");

        validateBulkRetentionInput(request);

        // distinct keeps the first occurrence of each id in order, so [5, 3, 5] becomes [5, 3].
        List<Long> ids = request.getSavepointIds().stream().distinct().collect(Collectors.toList());
        assertImportApprovedForRetention(ids);

        try {
            SavepointRetentionResult result = backupService.applyBulkSavepointRetention(
                    new BulkSavepointRetentionRequest()
                            .setSavepointIds(ids)
                            .setProtectedPolicy(DtoHelperService.convertTo(Savepoint.PROTECTED_POLICY.class, request.getProtectedPolicy()))
                            .setExpired(request.getExpired())
                            .setKeepCount(request.getKeepCount())
                            .setKeepType(request.getKeepType()));
            return toRetentionResultDto(result);
        } catch (BulkSavepointRetentionAbortedException aborted) {
            return toAbortedRetentionResultDto(aborted);
        } catch (Throwable t) {
            throw new BackupManagementException(t);
        }
    }

    /**
     * Builds the DTO for an aborted bulk run from the partial result, or from an empty DTO when
     * there is none. Each id never attempted is then added as a failure carrying the abort
     * description, and the DTO is marked aborted with that reason.
     */
    private static SavepointRetentionResultDto toAbortedRetentionResultDto(BulkSavepointRetentionAbortedException aborted) {
        // Return the partial result of the aborted run.
        SavepointRetentionResult partial = aborted.getPartialResult();
        SavepointRetentionResultDto dto = partial != null ? toRetentionResultDto(partial) : new SavepointRetentionResultDto();
        // Report the savepoints that were not attempted as failures.
        String reason = Utils.getDescription(aborted);
        aborted.getUnattemptedIds().forEach(savepointId ->
                dto.addFailure(savepointId, Lang.get("services.backup.bulk.savepoint.retention.not.attempted", String.valueOf(reason))));
        return dto.setAborted(true).setAbortReason(reason);
    }

    /**
     * Recomputes retention for the given backup objects, optionally limited to some savepoint ids.
     * A pending import approval is rethrown with its own message kept.
     */
    @RemotingApiMethod(disableBuffering = true)
    @Secured("PERMISSION_MANAGE_REPOSITORIES")
    public SavepointRetentionResultDto recalculateSavepointsRetention(RecalculateSavepointsRetentionRequestDto request) throws BackupManagementException {
        ValidationUtils.assertNotNull(request, "common.error.empty.value", "request");
        ValidationUtils.assertNotEmpty(request.getBackupObjectVids(), "common.error.empty.value", "request.backupObjectVids");

        try {
            SavepointRetentionResult result = backupService.recalculateSavepointsRetention(
                    new RecalculateSavepointRetentionRequest()
                            .setBackupObjectVids(request.getBackupObjectVids())
                            .setSavepointIds(request.getSavepointIds())
                            .setRecomputeExplicitRetention(request.isRecomputeExplicitRetention()));
            return toRetentionResultDto(result);
        } catch (ImportApprovalPendingException e) {
            throw new BackupManagementException(e.getMessage(), e);
        } catch (Throwable t) {
            throw new BackupManagementException(t);
        }
    }

    // For PROTECT_UNTIL exactly one of the absolute (expiration date) or relative (keep type + count)
    // inputs is accepted; the keepCount range is validated before any service call.
    private static void validateBulkRetentionInput(UpdateSavepointsRetentionRequestDto request) throws BackupManagementException {
        boolean hasAbsolute = request.getExpired() != null;
        // Setting either keep field counts as relative input. A lone keepType therefore passes the
        // mode check and then fails the keepCount not-null assertion.
        boolean hasRelative = request.getKeepCount() != null || request.getKeepType() != null;

        if (request.getProtectedPolicy() != ApiConstants.SAVEPOINT_PROTECTED_POLICY.PROTECT_UNTIL) {
            // Absolute/relative fields only apply to PROTECT_UNTIL.
            if (hasAbsolute || hasRelative) {
                throw new BackupManagementException(
                        Lang.get("services.backup.bulk.savepoint.retention.fields.not.allowed", String.valueOf(request.getProtectedPolicy())));
            }
            return;
        }

        // Exactly one input mode for PROTECT_UNTIL.
        if (hasAbsolute == hasRelative) {
            throw new BackupManagementException(Lang.get("services.backup.bulk.savepoint.retention.protect.until.input"));
        }

        if (hasRelative) {
            ValidationUtils.assertNotNull(request.getKeepType(), "common.error.empty.value", "request.keepType");
            ValidationUtils.assertNotNull(request.getKeepCount(), "common.error.empty.value", "request.keepCount");
            // The upper bound depends on the keep type.
            int max = maxKeepCount(request.getKeepType());
            ValidationUtils.assertInRange(request.getKeepCount(), 1, max, "common.error.count",
                    "request.keepCount", 1, max);
        }
    }

    // Maximum keep count per keep type.
    private static int maxKeepCount(ApiConstants.CUSTOM_KEEP_SAVEPOINT_TYPE type) {
        // Upper bounds for the relative keep count. Any other keep type yields 0, which makes the
        // range 1..0 accept no count.
        return switch (type) {
            case DAYS -> 10_000;
            case WEEKS -> 3_000;
            case MONTHS -> 1_200;
            case YEARS -> 200;
            default -> 0;
        };
    }

    /**
     * Copies the updated and skipped id lists and adds each failure with its savepoint id and
     * reason.
     */
    private static SavepointRetentionResultDto toRetentionResultDto(SavepointRetentionResult result) {
        SavepointRetentionResultDto dto = new SavepointRetentionResultDto()
                .setUpdatedIds(result.getUpdated())
                .setSkippedIds(result.getSkipped());
        result.getFailures().forEach(failure -> dto.addFailure(failure.getSavepointId(), failure.getReason()));
        return dto;
    }

    /**
     * Removes savepoints grouped by backup object. Keys are backup object vids and values are
     * savepoint vids, each reduced to its numeric id. A missing backup object fails the call,
     * while missing savepoints are skipped.
     */
    @Override
    @RemotingApiMethod
    @Secured(value = {
            "PERMISSION_MANAGE_REPOSITORIES"
    })
    public void removeBackupObjectSavepoints(RemoveBackupObjectSavepointsRequestDto request) throws BackupManagementException {
        ValidationUtils.assertNotNull(request, "common.error.empty.value", "request");
        ValidationUtils.assertNotEmpty(request.getSavepoints(), "common.error.empty.value", "request.savepoints");
        try {
            Map<String, List<String>> sourceMap = request.getSavepoints();
            Map<BackupObject, List<Savepoint>> map = new HashMap<>(sourceMap.size());
            for (String boVid : sourceMap.keySet()) {
                BackupObject bo = getBoById(InventoryTypeService.fromVid(boVid).getTwo());
                List<String> sourceList = sourceMap.get(boVid);
                if (sourceList != null && !sourceList.isEmpty()) {
                    ArrayList<Savepoint> list = new ArrayList<>(sourceList.size());
                    for (String spVid : sourceList) {
                        // The lookup is called with checkExisting false, so an unknown savepoint
                        // id returns null and is dropped.
                        Savepoint sp = getSpById(InventoryTypeService.fromVid(spVid).getTwo(), false);
                        if (sp != null) {
                            list.add(sp);
                        }
                    }
                    // The readiness check runs only for objects that still have at least one
                    // savepoint to remove. An object whose savepoints were all missing is neither
                    // checked nor sent.
                    if (!list.isEmpty()) {
                        assertRepositoryReadyForUse(bo);
                        map.put(bo, list);
                    }
                }
            }
            // Nothing is sent when no savepoint was found, so the call then ends without effect.
            if (map.isEmpty()) {
                return;
            }
            RemoveBulkBackupObjectSavepointsRequest serviceRequest = new RemoveBulkBackupObjectSavepointsRequest(map, false);
            backupService.removeBulkBackupObjectSavepoints(serviceRequest);

        } catch (Throwable t) {
            throw new BackupManagementException(t);
        }
    }

    /**
     * Lists the backup objects of one repository that the chosen option would remove. The day
     * threshold is required only for the older-than option, and each item is labelled with the
     * object's and repository's vids.
     */
    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_VIEW_REPOSITORIES_INFO")
    public CollectRemoveListResponseDto collectBackupObjectRemoveList(CollectBackupObjectRemoveListRequestDto request) throws BackupManagementException {
        ValidationUtils.assertNotNull(request, "common.error.empty.value", "request");
        ValidationUtils.assertNotNull(request.getRemoveOption(), "common.error.empty.value", "removeOption");
        if (request.getRemoveOption() == CollectBackupObjectRemoveListRequestDto.REMOVE_OPTION.NO_JOB_BACKUPS_OLDER_THAN) {
            ValidationUtils.assertNotNull(request.getOlderThanDays(), "common.error.empty.value", "olderThanDays");
        }
        ValidationUtils.assertValidId(request.getBackupRepositoryId(), "common.error.valid.id", "brId");
        BackupRepository br = getRepo(request.getBackupRepositoryId());
        try {
            CollectBackupObjectRemoveListRequest serviceRequest = new CollectBackupObjectRemoveListRequest()
                    .setBr(br)
                    .setRemoveOption(DtoHelperService.convertTo(CollectBackupObjectRemoveListRequest.REMOVE_OPTION.class, request.getRemoveOption()))
                    .setOlderThanDays(request.getOlderThanDays());
            CollectBackupObjectRemoveListResponse serviceResponse = backupService.collectBackupObjectRemoveList(serviceRequest);
            List<CollectRemoveListResponseDto.ItemInfo> items = new ArrayList<>(serviceResponse.getBackups().size());
            for (BackupObject bo : serviceResponse.getBackups()) {
                CollectRemoveListResponseDto.ItemInfo dto = CollectRemoveListResponseDto.ItemInfo.builder()
                        .vid(InventoryTypeService.toVid(bo))
                        .parentVid(InventoryTypeService.toVid(br))
                        .name(bo.getName())
                        .timestamp(bo.getUpdated())
                        .build();
                items.add(dto);
            }
            // The second constructor argument is fixed at 0 here, while the savepoint list passes
            // the service's uncorrupted savepoint count.
            return new CollectRemoveListResponseDto(items, 0);
        } catch (Throwable t) {
            throw new BackupManagementException(t);
        }
    }

    /**
     * Lists savepoint removal candidates of one repository, grouped by backup object. The job
     * types are loaded once before the loop and looked up by each object's job UUID.
     */
    @Override
    @RemotingApiMethod(disableBuffering = true)
    @Secured("PERMISSION_VIEW_REPOSITORIES_INFO")
    public CollectRemoveListResponseDto collectSavepointRemoveList(CollectSavepointRemoveListRequestDto request) throws BackupManagementException {
        ValidationUtils.assertNotNull(request, "common.error.empty.value", "request");
        ValidationUtils.assertNotNull(request.getRemoveOption(), "common.error.empty.value", "removeOption");
        if (request.getRemoveOption() == CollectSavepointRemoveListRequestDto.REMOVE_OPTION.SAVEPOINTS_OLDER_THAN) {
            ValidationUtils.assertNotNull(request.getOlderThanDays(), "common.error.empty.value", "olderThanDays");
        }
        ValidationUtils.assertValidId(request.getBackupRepositoryId(), "common.error.valid.id", "brId");
        BackupRepository br = getRepo(request.getBackupRepositoryId());
        final Map<String, Job.TYPE> jobTypes = jobService.getJobTypes();
        try {
            CollectSavepointRemoveListRequest serviceRequest = new CollectSavepointRemoveListRequest()
                    .setBr(br)
                    .setRemoveOption(DtoHelperService.convertTo(CollectSavepointRemoveListRequest.REMOVE_OPTION.class, request.getRemoveOption()))
                    .setOlderThanDays(request.getOlderThanDays());
            CollectSavepointRemoveListResponse serviceResponse = backupService.collectSavepointRemoveList(serviceRequest);
            Set<BackupObject> boList = serviceResponse.getSavepoints().keySet();
            // Ten entries per backup object is only a starting capacity; the list grows as needed.
            List<CollectRemoveListResponseDto.ItemInfo> items = new ArrayList<>(boList.size() * 10);
            for (BackupObject bo : boList) {
                Job.TYPE jobType = jobTypes.get(bo.getJobUuid());
                List<Savepoint> spList = serviceResponse.getSavepoints().get(bo);
                for (Savepoint sp : spList) {
                    CollectRemoveListResponseDto.ItemInfo dto = CollectRemoveListResponseDto.ItemInfo.builder()
                            .vid(InventoryTypeService.toVid(sp))
                            .parentVid(InventoryTypeService.toVid(bo))
                            .name(bo.getName())
                            .timestamp(sp.getCreated())
                            .size(RenderingUtils.prettyBytes(sp.getConsumed()))
                            .jobName(bo.getJobName())
                            .scheduleName(sp.getScheduleName())
                            .jobType(jobType != null ? jobType.name() : null)
                            .savepointType(sp.getType() != null ? sp.getType().name() : null)
                            .protectedUntil(SavepointRenderingUtils.renderProtectUntil(sp.getRemovalState(), sp.getProtectedPolicy(), sp.getExpirationDate())).build();
                    items.add(dto);
                }
            }
            return new CollectRemoveListResponseDto(items, serviceResponse.getUncorruptedSavepointCount());
        } catch (Throwable t) {
            throw new BackupManagementException(t);
        }
    }

    /**
     * Returns maintenance info for one repository and one calendar event type. The event type is
     * mapped to a maintenance execution type and the latest execution of that type is looked up.
     */
    @Override
    @RemotingApiMethod
    @Secured({"PERMISSION_VIEW_REPOSITORIES_INFO"})
    @Transactional(readOnly = true)
    public RepositoryMaintenanceInfoDto collectRepoMaintenanceInfo(CollectRepoMaintenanceInfoRequestDto request) throws BackupManagementException {
        ValidationUtils.assertNotNull(request, "common.error.empty.value", "request");
        ValidationUtils.assertNotNull(request.getRepositoryId(), "common.error.empty.value", "repositoryId");
        ValidationUtils.assertNotNull(request.getCalendarEventType(), "common.error.empty.value", "maintenanceType");
        try {
            BackupRepository br = getRepo(request.getRepositoryId());

            MaintenanceExecution.TYPE maintenanceType = getRepoMaintenanceType(request.getCalendarEventType());
            MaintenanceExecution execution = getRepoMaintenanceExecution(br, maintenanceType);

            return backupDtoConverter.toRepoMaintenanceInfoDto(br, execution, request.getCalendarEventType());
        } catch (Throwable t) {
            throw new BackupManagementException(t);
        }
    }


    /**
     * Repairs an interrupted space reclaim. The repository must be import-approved, marked as
     * interrupted, attached and accessible, checked in that order, before an asynchronous repair
     * is queued.
     */
    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @PreAuthorize("@BackupFacadeSecurityCheckService.canRepairSpaceReclaim(authentication, #request)")
    public void repairSpaceReclaim(RepairSpaceReclaimRequestDto request) throws BackupManagementException {
        ValidationUtils.assertNotNull(request, "common.error.empty.value", "request");
        ValidationUtils.assertNotNull(request.getRepositoryId(), "common.error.empty.value", "request.repositoryId");
        try {
            BackupRepository br = getRepo(request.getRepositoryId());
            assertImportApproved(br);

            if (!br.getStateInfo().getMaintenanceInterrupted()) {
                throw new BackupServiceException(Lang.get("services.backup.repo.space.reclaim.repair.no.shift", br.getNameDesired()));
            }

            if (!br.getStateInfo().getAttached()) {
                throw new BackupServiceException(Lang.get("services.backup.repo.space.reclaim.repair.detached", br.getNameDesired()));
            }

            if (!br.isAccessible()) {
                throw new BackupServiceException(Lang.get("services.backup.repo.space.reclaim.repair.inaccessible", br.getNameDesired()));
            }

            // Calls the private overload with true as its verify argument, which is passed on to
            // the service's success handler.
            repairSpaceReclaim(br, true);
        } catch (Throwable t) {
            throw new BackupManagementException(t);
        }
    }

    /**
     * Lists savepoints. Encryption-state and password-state sorts are not passed to the query: it
     * sorts by date instead, and the converted page is then re-sorted in memory on that column,
     * within the page only.
     */
    @RemotingApiMethod
    @Secured({"PERMISSION_LIST_JOB_SAVEPOINTS"})
    public ListResponse<SavepointDto> listSavepoints(ListRequest request) throws BackupManagementException {
        try {
            DataFilter filter = request != null && request.getFilter() != null ? request.getFilter() : DataFilter.createSortedBy(SavepointFilter.DATE);
            // The sort name is compared with the filter fields, so a request sorted on either
            // encryption column switches to the DATE sort before the query.
            boolean isEncryptColumn = filter.getSort().equals(SavepointFilter.ENCRYPTION.getField());
            boolean isPasswordColumn = filter.getSort().equals(SavepointFilter.PASSWORD.getField());
            if (isEncryptColumn || isPasswordColumn) {
               filter.setSort(SavepointFilter.DATE.toString());
            }
            ListResult spList = gr.getList(Savepoint.class, FilterUtils.convertCriteria(SavepointFilter.class, filter));
            // The sort direction and the possibly replaced sort name are passed on so the
            // previous-savepoint lookup knows which neighbour in the list is older.
            List<SavepointDto> dtoList = toSavepointDto(spList.getList(), filter.getSortAsc(), filter.getSort());
            if (isEncryptColumn) {
                Comparator<SavepointDto> comparing = Comparator.comparing(SavepointDto::getEncryptionState);
                dtoList.sort(filter.getSortAsc() ? comparing : comparing.reversed());
            } else if (isPasswordColumn) {
                Comparator<SavepointDto> comparing = Comparator.comparing(SavepointDto::getPasswordState);
                dtoList.sort(filter.getSortAsc() ? comparing : comparing.reversed());
            }
            return new ListResponse<>(dtoList, spList.getTotalCount().intValue());
        } catch (Throwable t) {
            throw new BackupManagementException(t);
        }
    }

    /**
     * Returns every savepoint of one backup object, found by vid, converted with sortAsc false so
     * earlier list positions are treated as previous.
     */
    @RemotingApiMethod
    @Secured({"PERMISSION_LIST_JOB_SAVEPOINTS"})
    public List<SavepointDto> getSavepoints(String boVid) throws BackupManagementException {
        ValidationUtils.assertValidVid(boVid, "common.error.valid.vid", "vid");
        try {
            BackupObject bo = (BackupObject) InventoryUtils.getExisting(gr, boVid);
            List<Savepoint> savepoints = gr.getMultipleByAttribute(Savepoint.class, null, "backupObjectSavepointId", bo.getId());
            return new ArrayList<>(toSavepointDto(savepoints, false, null));
        } catch (Throwable t) {
            throw new BackupManagementException(t);
        }
    }

    /**
     * Gives a password to encrypted savepoints. Missing savepoints and those whose state does not
     * allow a password are skipped with a warning, and only the savepoints actually updated are
     * returned.
     */
    @RemotingApiMethod
    @Secured({"PERMISSION_MANAGE_REPOSITORIES"})
    public List<SavepointDto> providePasswordEncryptedSavepoint(ProvidePasswordRequestDto request) throws BackupManagementException {
        try {
            List<Savepoint> targetSavepoints = new ArrayList<>();
            for (Long spId : request.getSavepointIds()) {
                Savepoint sp = gr.get(Savepoint.class, spId);
                if (sp == null) {
                    alerter.l7warn("services.backup.operation.savepoint.not.exist", spId);
                    continue;
                }
                CheckEncryptionStateResponse encryptionStateResponse = savepointEncryptionOptionsService.getSavepointEncryptionState(sp);
                if (!encryptionStateResponse.isCanProvidePassword()) {
                    alerter.l7warn("services.backup.operation.savepoint.can.not.provide.password", sp.getUuid());
                    continue;
                }

                targetSavepoints.add(sp);
            }

            List<Savepoint> successSavepoints = providePassword(targetSavepoints, request.getPasswordId());
            return new ArrayList<>(toSavepointDto(successSavepoints));
        } catch (Throwable t) {
            throw new BackupManagementException(t);
        }
    }

    /**
     * For each savepoint that has no encryption options yet, builds options from the password id,
     * saves them, links them to the savepoint and saves it. Savepoints that already have options
     * are skipped and left out of the result.
     */
    private List<Savepoint> providePassword(List<Savepoint> targetSavepoints, long passwordId) throws BackupManagementException {
        List<Savepoint> savepoints = new ArrayList<>(targetSavepoints.size());
        try {

            for (Savepoint sp : targetSavepoints) {
                if (savepointEncryptionOptionsService.hasSavepointEncryption(sp)) {
                    continue;
                }
                BackupEncryptionInfo backupEncryptionInfo = savepointEncryptionOptionsService.getSavepointEncryptionInfo(sp, passwordId);

                SavepointEncryptionOptions spEncryptOption = savepointEncryptionOptionsService.createSavepointEncryptionOptions(backupEncryptionInfo, sp, passwordId);
                spEncryptOption = savepointEncryptionOptionsService.save(spEncryptOption);

                sp.setSavepointEncryptionOptions(spEncryptOption);
                gr.save(sp);

                savepoints.add(sp);
            }

            return savepoints;
        } catch (Throwable t) {
            throw new BackupManagementException(t);
        }
    }

    /**
     * Converts savepoints of one backup object. Corruption state is computed over all savepoints
     * of the first entry's backup object, so every entry is assumed to belong to that object.
     */
    private List<SavepointDto> toSavepointDto(List<Savepoint> savepoints, Boolean sortAsc, String sortAttribute) throws SavepointServiceException {
        if (savepoints == null || savepoints.isEmpty()) return Collections.emptyList();
        List<Savepoint> allBoSavePoints = gr.getMultipleByAttribute(Savepoint.class, null, "backupObjectSavepointId", savepoints.getFirst().getBackupObjectSavepointId());
        CollectFullSavepointsCorruptionStateResponse stateInfo = savepointService.collectFullSavepointsCorruptionState(allBoSavePoints);

        Savepoint previousSavepoint = null;

        List<SavepointDto> resultList = new ArrayList<>();
        // The newest savepoint is whichever end of the list was created later. For a list ordered
        // oldest first, the last entry is chosen, and a one-entry list uses its only entry.
        Savepoint newestSavepoint = savepoints.size() > 1 && savepoints.get(0).getCreated().isBefore(savepoints.getLast().getCreated()) ? savepoints.getLast() : savepoints.get(0);

        for (int i = 0; i < savepoints.size(); i++) {
            Savepoint sp = savepoints.get(i);
            Long boId = sp.getBackupObjectSavepointId();

            // The previous savepoint is found from the neighbours in this list and, at the list
            // edge, through the service. It feeds the extra fields set by setOtherSavepointInfo.
            previousSavepoint = getPreviousSavepoint(boId, sp, newestSavepoint, savepoints, sortAsc, i);

            LockedStatus lockedStatus = lockService.getLockedStatus(sp);
            Collection<ApiConstants.LOCK_REASON> lockReasons = dtoHelperService.getLockReasons(lockedStatus);

            SavepointDto dto = new SavepointDto();
            CheckEncryptionStateResponse encryptionStateResponse = backupObjectService.getSavepointEncryptionState(sp);
            Pair<RepositoryConstants.ENCRYPTION_STATE, RepositoryConstants.ENCRYPTION_PASSWORD_STATE> spEncryptionState = encryptionStateResponse.getEncryptionState();
            dto.setId(sp.getId())
                    .setUuid(sp.getUuid())
                    .setName(sp.getName())
                    .setAdded(String.valueOf(sp.getCreated()))
                    .setAddedRelative(RenderingUtils.msRelative(sp.getCreated(), DatetimeUtils.getCurrentDatetime()))
                    .setCheckedDate(String.valueOf(sp.getChecked()))
                    .setCheckState(DtoHelperService.convertTo(ApiConstants.CHECK_STATE.class, sp.getCheckState()))
                    .setType(DtoHelperService.convertTo(ApiConstants.SAVEPOINT_TYPE.class, sp.getType()))
                    .setProtectedPolicy(DtoHelperService.convertTo(SavepointDto.PROTECTED_POLICY.class, sp.getProtectedPolicy()))
                    .setExpired(sp.getExpirationDate())
                    .setUseJobRetention(sp.getUseJobRetention())
                    .setDescription(sp.getDescription())
                    .setEncrypted(encryptionStateResponse.isEncrypted())
                    .setConsumed(sp.getConsumed())
                    .setOriginalId(sp.getOriginalId())
                    .setScheduleName(sp.getScheduleName())
                    .setStatistics(sp.getStatistics())
                    .setLatest(false)
                    .setLockedShared(lockedStatus.isShared())
                    .setLockedExclusive(lockedStatus.isExclusive())
                    .setLockReasons(lockReasons)
                    .setEncryptionState(DtoHelperService.convertTo(SavepointDto.ENCRYPTION_STATE.class, spEncryptionState.getOne()))
                    .setPasswordState(DtoHelperService.convertTo(SavepointDto.ENCRYPTION_PASSWORD_STATE.class, spEncryptionState.getTwo()))
                    .setPendingRemoval(sp.isPendingRemoval())
                    .setCanProvidePassword(encryptionStateResponse.isCanProvidePassword());

            backupDtoConverter.setOtherSavepointInfo(boId, sp, dto, stateInfo, previousSavepoint);
            resultList.add(dto);
        }
        return resultList;
    }

    /**
     * Finds the savepoint taken before the current one. With sortAsc true it is the next list
     * entry; otherwise it is the prior one. At the list edge it falls back to the service,
     * relative to the newest savepoint's creation time. Federated savepoints only match entries
     * from the same actual repository.
     */
    private Savepoint getPreviousSavepoint(Long boId, Savepoint currentSavepoint, Savepoint newestSavepoint, List<Savepoint> savepointList,
                                           boolean sortAsc, int position) throws SavepointServiceException {
        Savepoint previousSavepoint = null;
        if (currentSavepoint.isFederatedRepositorySavepoint()) {
            if (sortAsc) {
                // position is a local copy, so scanning forward for a same-repository entry does
                // not move the caller's loop index.
                while (position + 1 < savepointList.size() && previousSavepoint == null) {
                    if (savepointList.get(position + 1).getActualRepositoryId().equals(currentSavepoint.getActualRepositoryId())) {
                        previousSavepoint = savepointList.get(position + 1);
                    } else {
                        position++;
                    }
                }
                if (previousSavepoint == null) {
                    previousSavepoint = savepointService.getPreviousSavepoint(boId, currentSavepoint.getActualRepositoryId(), newestSavepoint.getCreated());
                }
            } else {
                // For example, at position 3 with entries 2 and 1 in another repository and entry
                // 0 in the same one, entry 0 becomes the previous savepoint.
                while (position > 0 && previousSavepoint == null) {
                    if (savepointList.get(position - 1).getActualRepositoryId().equals(currentSavepoint.getActualRepositoryId())) {
                        previousSavepoint = savepointList.get(position - 1);
                    } else {
                        position--;
                    }
                }
                if (previousSavepoint == null) {
                    previousSavepoint = savepointService.getPreviousSavepoint(boId, currentSavepoint.getActualRepositoryId(), newestSavepoint.getCreated());
                }
            }

        } else {
            if (sortAsc) {
                if (position + 1 < savepointList.size()) {
                    previousSavepoint = savepointList.get(position + 1);
                } else {
                    previousSavepoint = savepointService.getPreviousSavepoint(boId, newestSavepoint.getCreated());
                }
            } else {
                if (position == 0) {
                    previousSavepoint = savepointService.getPreviousSavepoint(boId, newestSavepoint.getCreated());
                } else {
                    previousSavepoint = savepointList.get(position - 1);
                }
            }
        }
        return previousSavepoint;
    }

    /**
     * Converts savepoints by walking the list backwards, so the output is in reverse order. The
     * dto built from the last input entry, which comes first in the output, is the only one marked
     * latest.
     */
    private List<SavepointDto> toSavepointDto(List<Savepoint> savepoints) {
        if (savepoints == null || savepoints.isEmpty()) return Collections.emptyList();
        int size = savepoints.size();
        List<SavepointDto> resultList = new ArrayList<>();
        for (int i = size - 1; i >= 0; i--) {
            // The current time is read again for each savepoint, so the relative added text is
            // computed against a slightly later instant as the loop goes on.
            DateTime now = DatetimeUtils.getCurrentDatetime();
            Savepoint sp = savepoints.get(i);
            LockedStatus lockedStatus = lockService.getLockedStatus(sp);
            Collection<ApiConstants.LOCK_REASON> lockReasons = dtoHelperService.getLockReasons(lockedStatus);

            SavepointDto dto = new SavepointDto();
            CheckEncryptionStateResponse encryptionStateResponse = backupObjectService.getSavepointEncryptionState(sp);
            Pair<RepositoryConstants.ENCRYPTION_STATE, RepositoryConstants.ENCRYPTION_PASSWORD_STATE> spEncryptionState = encryptionStateResponse.getEncryptionState();
            dto.setId(sp.getId())
                    .setUuid(sp.getUuid())
                    .setName(sp.getName())
                    .setAdded(String.valueOf(sp.getCreated()))
                    .setAddedRelative(RenderingUtils.msRelative(sp.getCreated(), now))
                    .setCheckedDate(String.valueOf(sp.getChecked()))
                    .setCheckState(DtoHelperService.convertTo(ApiConstants.CHECK_STATE.class, sp.getCheckState()))
                    .setType(DtoHelperService.convertTo(ApiConstants.SAVEPOINT_TYPE.class, sp.getType()))
                    .setProtectedPolicy(DtoHelperService.convertTo(SavepointDto.PROTECTED_POLICY.class, sp.getProtectedPolicy()))
                    .setExpired(sp.getExpirationDate())
                    .setUseJobRetention(sp.getUseJobRetention())
                    .setDescription(sp.getDescription())
                    .setConsumed(sp.getConsumed())
                    .setOriginalId(sp.getOriginalId())
                    .setScheduleName(sp.getScheduleName())
                    .setStatistics(sp.getStatistics())
                    .setEncrypted(encryptionStateResponse.isEncrypted())
                    .setLatest(i == size - 1)
                    .setLockedShared(lockedStatus.isShared())
                    .setLockedExclusive(lockedStatus.isExclusive())
                    .setLockReasons(lockReasons)
                    .setEncryptionState(DtoHelperService.convertTo(SavepointDto.ENCRYPTION_STATE.class, spEncryptionState.getOne()))
                    .setPasswordState(DtoHelperService.convertTo(SavepointDto.ENCRYPTION_PASSWORD_STATE.class, spEncryptionState.getTwo()))
                    .setCanProvidePassword(encryptionStateResponse.isCanProvidePassword());

            resultList.add(dto);
        }
        return resultList;
    }

    /**
     * A null id skips the query and fails the not-null assertion with the no-item message. Any
     * failure reaches the caller as BackupManagementException.
     */
    private BackupRepository getRepo(Long id) throws BackupManagementException {
        try {
            BackupRepository br = id != null ? gr.get(BackupRepository.class, id) : null;
            ValidationUtils.assertNotNull(br, "common.no.item");
            return br;
        } catch (Exception e) {
            throw new BackupManagementException(e);
        }
    }

    private MaintenanceExecution getRepoMaintenanceExecution(BackupRepository br, MaintenanceExecution.TYPE maintenanceType) throws
            BackupManagementException {
        try {
            return repositoryMaintenanceExecutionService.getRecentExecution(br, maintenanceType);
        } catch (Exception e) {
            throw new BackupManagementException(e);
        }
    }

    /**
     * Maps the three repository maintenance calendar types to execution types; any other calendar
     * type raises FeatureNotSupportedException.
     */
    private MaintenanceExecution.TYPE getRepoMaintenanceType(CalendarEventDto.TYPE calendarEventType) {
        return switch (calendarEventType) {
            case BR_SELF_HEAL -> MaintenanceExecution.TYPE.SELF_HEAL;
            case BR_SPACE_RECLAIM -> MaintenanceExecution.TYPE.SPACE_RECLAIM;
            case BR_BACKUP_VERIFICATION -> MaintenanceExecution.TYPE.BACKUP_VERIFICATION;
            default -> throw new FeatureNotSupportedException("Unsupported repository maintenance execution type");
        };

    }

    /**
     * A null repository passes; only a repository still waiting for import approval is rejected,
     * with the not-ready message.
     */
    private void assertImportApproved(BackupRepository br) throws BackupManagementException {
        if (br != null && br.isImportApprovalPending()) {
            throw new BackupManagementException(Lang.get("services.backup.repo.is.not.ready"));
        }
    }

    /**
     * Delegates to the guard and keeps the pending-approval message; any other failure is wrapped
     * as is.
     */
    private void assertImportApprovedForRetention(List<Long> savepointIds) throws BackupManagementException {
        try {
            retentionImportApprovalGuard.assertImportApproved(savepointIds);
        } catch (ImportApprovalPendingException e) {
            throw new BackupManagementException(e.getMessage(), e);
        } catch (Throwable t) {
            throw new BackupManagementException(t);
        }
    }

    /**
     * A null backup object passes. Otherwise the object is reattached inside a read closure so its
     * repository can be loaded, and the check fails when that repository is not ready for use.
     */
    private void assertRepositoryReadyForUse(final BackupObject bo) throws BackupManagementException {
        if (bo == null) {
            return;
        }
        boolean notReady;
        try {
            notReady = gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() {
                    BackupRepository br = gr.reattach(bo).getRepository();
                    // The Boolean is returned through the closure's generic result type with an
                    // unchecked cast and unboxed into notReady.
                    return (T) Boolean.valueOf(br != null && br.isNotReadyForUse());
                }
            });
        } catch (Exception e) {
            throw new BackupManagementException(e);
        }
        if (notReady) {
            throw new BackupManagementException(Lang.get("services.backup.repo.is.not.ready"));
        }
    }

    /**
     * Loads a backup object and rejects a missing one with the no-item message, wrapped as
     * BackupManagementException.
     */
    private BackupObject getBoById(Long id) throws BackupManagementException {
        try {
            BackupObject bo = gr.get(BackupObject.class, id);
            ValidationUtils.assertNotNull(bo, "common.no.item");
            return bo;
        } catch (Exception e) {
            throw new BackupManagementException(e);
        }
    }

    /**
     * With checkExisting false a missing savepoint returns null instead of failing, which lets
     * bulk removal skip unknown ids.
     */
    private Savepoint getSpById(Long spId, boolean checkExisting) throws BackupManagementException {
        try {
            Savepoint sp = gr.get(Savepoint.class, spId);
            if (checkExisting) {
                ValidationUtils.assertNotNull(sp, "common.no.item");
            }
            return sp;
        } catch (Exception e) {
            throw new BackupManagementException(e);
        }
    }

    /**
     * Uses one timestamp for all repositories, so time-relative fields in the list are computed
     * against the same instant.
     */
    private List<BackupRepositoryDto> toDtoBackupRepositories(List<BackupRepository> list) throws BackupObjectServiceException {
        if (list == null || list.isEmpty()) return Collections.emptyList();
        List<BackupRepositoryDto> dtoList = new ArrayList<>(list.size());
        DateTime now = DatetimeUtils.getCurrentDatetime();
        for (BackupRepository backupRepository : list) {
            dtoList.add(backupDtoConverter.toDto(backupRepository, now));
        }
        return dtoList;
    }


    /**
     * Fills the open, create or update request from the DTO. Username, password and path are
     * derived per repository type: cloud types take trimmed credentials from their discovery
     * account and build an endpoint path from region and bucket.
     */
    private void fillData(BackupRepositoryDto dto, OpenBackupRepositoryRequest request) {
        boolean isCifsShare = dto.getType() == BackupRepositoryDto.TYPE.SHARE;
        boolean isNfsShare = dto.getType() == BackupRepositoryDto.TYPE.NFS_SHARE;
        boolean isAmazonEBS = dto.getType() == BackupRepositoryDto.TYPE.AMAZON_EBS;
        boolean isDeduplicationAppliance = dto.getType() == BackupRepositoryDto.TYPE.DEDUPLICATION_APPLIANCE;
        boolean isHpe = isDeduplicationAppliance && dto.getDeviceType() == BackupRepositoryDto.DEVICE_TYPE.HPE;
        boolean isIPAddress = isHpe && dto.getConnectionType() == BackupRepositoryDto.CONNECTION_TYPE.IP;
        boolean isAmazonS3 = dto.getType() == BackupRepositoryDto.TYPE.AMAZON_S3;
        boolean isWasabi = dto.getType() == BackupRepositoryDto.TYPE.WASABI;
        boolean isAzureBlob = dto.getType() == BackupRepositoryDto.TYPE.AZURE_BLOB;
        boolean isBackblaze = dto.getType() == BackupRepositoryDto.TYPE.BACKBLAZE;
        boolean isS3Compatible = dto.getType() == BackupRepositoryDto.TYPE.S3_COMPATIBLE;
        // Username and password from the DTO are kept only for SHARE repositories and the isHpe
        // case. Mount options are kept only for SHARE and NFS_SHARE, and every other type gets
        // null unless a branch below sets them.
        String username = (isCifsShare || isHpe) ? dto.getUsername() : null;
        String password = (isCifsShare || isHpe) ? dto.getPassword() : null;
        String advancedMountOptions = (isCifsShare || isNfsShare) ? dto.getAdvancedMountOptions() : null;
        // The encryption password is kept only for LOCAL and AMAZON_EBS repositories, and only
        // when non-empty; otherwise null is sent.
        String encryptionPassword = (dto.getType() == BackupRepositoryDto.TYPE.LOCAL || dto.getType() == BackupRepositoryDto.TYPE.AMAZON_EBS) && !StringUtils.isEmpty(dto.getEncryptionPassword()) ? dto.getEncryptionPassword() : null;
        String path = dto.getPath();

        // The path of an AMAZON_EBS repository ignores the DTO. With an encryption password it is
        // the fixed mapped-device path, and without one it is the fixed "/repo" mount point.
        if (isAmazonEBS) {
            if (!StringUtils.isEmpty(encryptionPassword)) {
                path = "/dev/mapper/repo-repoVol";
            } else {
                // Mount the default EBS mount point without other settings
                path = "/repo";
            }
        } else if (isAmazonS3) {
            // The bucket id is required. Credentials come from the discovery item of the bucket's
            // region, and the path is the endpoint address for that region followed by the bucket
            // name.
            ValidationUtils.assertNotNull(dto.getBucketId(), "common.error.empty.value", "bucketId");
            Bucket bucket = gr.get(Bucket.class, dto.getBucketId());
            Region region = bucket.getRegion();
            AwsDiscoveryItem di = gr.reattach(region.getDiscoveryItem());
            username = di.getAccessKey().trim();
            password = di.getSecretAccessKey().trim();
            path = AwsUtils.createEndpointAddress(region.getUuid(), di.getType(), true) + bucket.getName();
        } else if (isWasabi) {
            ValidationUtils.assertNotNull(dto.getWasabiBucketId(), "common.error.empty.value", "wasabiBucketId");
            WasabiBucket wasabiBucket = gr.get(WasabiBucket.class, dto.getWasabiBucketId());
            WasabiRegion wasabiRegion = wasabiBucket.getRegion();
            WasabiDiscoveryItem di = gr.reattach(wasabiRegion.getDiscoveryItem());
            username = di.getAccessKey().trim();
            password = di.getSecretAccessKey().trim();
            path = WasabiUtils.createEndpointAddress(wasabiRegion.getUuid(), di.getType(), true) + wasabiBucket.getName();
        } else if (isAzureBlob) {
            // The account id is asserted, but the container id is used without a check. The
            // container's URL gives the path, and its id is also set on the request.
            ValidationUtils.assertNotNull(dto.getAzureAccountId(), "common.error.empty.value", "azureAccountId");
            AzureDiscoveryItem di = gr.get(AzureDiscoveryItem.class, dto.getAzureAccountId());
            username = di.getClientId().trim();
            password = di.getClientSecret().trim();
            AzureBlobContainer azureBlobContainer = gr.get(AzureBlobContainer.class, dto.getAzureBlobContainerId());
            path = AzureBlobUtils.createEndpointAddress(azureBlobContainer.getUrl());
            request.setAzureBlobContainerId(azureBlobContainer.getId());
        } else if (isBackblaze) {
            // The account id is asserted, but the bucket is loaded by bucket id. The account id
            // set on the request comes from the bucket's discovery item, not from the DTO.
            ValidationUtils.assertNotNull(dto.getBackblazeAccountId(), "common.error.empty.value", "backblazeAccountId");
            BackblazeBucket backblazeBucket = gr.get(BackblazeBucket.class, dto.getBackblazeBucketId());
            BackblazeDiscoveryItem di = gr.reattach(backblazeBucket.getDiscoveryItem());
            username = di.getAccessKey().trim();
            password = di.getSecretAccessKey().trim();
            path = BackblazeUtils.createEndpointAddress(di.getRegion(), backblazeBucket.getName(), true);
            request.setBackblazeAccountId(di.getId());
            request.setBackblazeBucketId(backblazeBucket.getId());
        } else if (isS3Compatible) {
            // Same pattern for S3_COMPATIBLE: the bucket's own discovery item supplies credentials
            // and endpoint, and the path is built from region UUID, endpoint and bucket name.
            ValidationUtils.assertNotNull(dto.getS3CompatibleAccountId(), "common.error.empty.value", "s3CompatibleAccountId");
            S3CompatibleBucket s3CompatibleBucket = gr.get(S3CompatibleBucket.class, dto.getS3CompatibleBucketId());
            S3CompatibleDiscoveryItem di = gr.reattach(s3CompatibleBucket.getDiscoveryItem());
            username = di.getAccessKey().trim();
            password = di.getSecretAccessKey().trim();
            path = S3CompatibleUtils.createEndpointAddress(s3CompatibleBucket.getRegion().getUuid(), di.getEndpoint(), s3CompatibleBucket.getName());
            request.setS3CompatibleAccountId(di.getId());
            request.setS3CompatibleBucketId(s3CompatibleBucket.getId());
        } else if (isHpe) {
            ValidationUtils.assertNotNull(dto.getDeviceType(), "common.error.empty.value", "deviceType");
            ValidationUtils.assertNotNull(dto.getCatalystStoreName(), "common.error.empty.value", "catalystStoreName");
            // For the IP connection type the path is server name plus store name, for example
            // "srv1" and "store1" give "srv1/store1"; otherwise the identifier replaces the server
            // name.
            if (isIPAddress) {
                ValidationUtils.assertNotNull(dto.getServerName(), "common.error.empty.value", "serverName");
                path = dto.getServerName() + "/" + dto.getCatalystStoreName();
            } else {
                ValidationUtils.assertNotNull(dto.getCofcIdentifier(), "common.error.empty.value", "cofcIdentifier");
                path = dto.getCofcIdentifier() + "/" + dto.getCatalystStoreName();
            }
        }

        // Modification prevention is always sent as false, and the maintenance schedules are
        // converted from the DTO into a new MaintenanceInfo.
        request.setTransporterId(dto.getTransporterId())
                .setName(dto.getName())
                .setDescription(dto.getDescription())
                .setPreventModification(false)
                .setType(DtoHelperService.convertTo(BackupRepository.TYPE.class, dto.getType()))
                .setRepositoryType(DtoHelperService.convertTo(BackupRepository.REPOSITORY_TYPE.class, dto.getRepositoryType()))
                .setPath(path)
                .setDeviceType(DtoHelperService.convertTo(BackupRepository.DEVICE_TYPE.class, dto.getDeviceType()))
                .setConnectionType(DtoHelperService.convertTo(BackupRepository.CONNECTION_TYPE.class, dto.getConnectionType()))
                .setCatalystStoreName(dto.getCatalystStoreName())
                .setServerName(dto.getServerName())
                .setCofcIdentifier(dto.getCofcIdentifier())
                .setUsername(username)
                .setPassword(password)
                .setAdvancedMountOptions(advancedMountOptions)
                .setVolumeType(dto.getVolumeType())
                .setStorageSize(dto.getStorageSize())
                .setChunkSize(dto.getChunkSize())
                .setAutoSize(dto.getAutoSize())
                .setEncryptionPassword(encryptionPassword)
                .setAwsAccountId(dto.getAwsAccountId())
                .setRegionId(dto.getRegionId())
                .setBucketId(dto.getBucketId())
                .setWasabiAccountId(dto.getWasabiAccountId())
                .setWasabiRegionId(dto.getWasabiRegionId())
                .setWasabiBucketId(dto.getWasabiBucketId())
                .setEnforceExplicitFileSystemSync(dto.isEnforceExplicitFileSystemSync())
                .setRunUnderElevatedPrivileges(dto.isRunUnderElevatedPrivileges())
                .setBackupImmutabilitySupport(dto.isBackupImmutabilitySupport())
                .setMaintenanceInfo(new MaintenanceInfo()
                        .setSelfHeal(dto.isSelfHeal())
                        .setUseSelfHealSchedule(dto.isUseSelfHealSchedule())
                        .setSelfHealSchedule(DtoHelperService.create(dto.getSelfHealSchedule()))
                        .setSelfHealOverrideJobs(dto.isSelfHealOverrideJobs())
                        .setUseVerificationSchedule(dto.isUseVerificationSchedule())
                        .setVerificationSchedule(DtoHelperService.create(dto.getVerificationSchedule()))
                        .setVerificationOverrideJobs(dto.isVerificationOverrideJobs())
                        .setUseConsolidationSchedule(dto.isUseConsolidationSchedule())
                        .setConsolidationSchedule(DtoHelperService.create(dto.getConsolidationSchedule()))
                        .setConsolidationOverrideJobs(dto.isConsolidationOverrideJobs())
                        .setUseDetachSchedule(dto.isUseDetachSchedule())
                        .setDetachSchedule(DtoHelperService.create(dto.getDetachSchedule()))
                        .setAttachSchedule(DtoHelperService.create(dto.getAttachSchedule()))
                        .setDeleteAndRecreateOnAttach(dto.isDeleteAndRecreateOnAttach()))
                .setFederatedRepositoryMembers(dto.getFederatedRepositoryMembers());
    }

    /**
     * Queues an asynchronous repository repair whose errors go to alarms. When it succeeds, the
     * callback hands the repository and the verify flag to the service for follow-up work; on
     * failure it does nothing.
     */
    private void repairRepository(BackupRepository br,
                                  boolean isOverwriteRepositoryMetadata,
                                  boolean isOverwriteRecoveredBackupObject,
                                  boolean isDeleteNonRecoverableObjects,
                                  boolean isVerifyBackupObject) throws BackupServiceException {
        RepairBackupRepositoryRequest repairRequest = new RepairBackupRepositoryRequest(br,
                isOverwriteRepositoryMetadata, isOverwriteRecoveredBackupObject, isDeleteNonRecoverableObjects);
        repairRequest.setAsync(true)
                .setPreferredErrorTarget(AbstractRequest.ERROR_TARGET.ALARM)
                .setInitiator(AbstractRequest.INITIATOR.USER);
        repairRequest.setCallback((success, e) -> {
            // After a successful repair, let the service run the follow-up actions
            if (!success) {
                return;
            }

            backupService.handleRepairRepositorySuccess(br, isVerifyBackupObject);
        });
        backupService.repairRepository(repairRequest);
    }

    /**
     * Queues an asynchronous repair of one backup object. On success the callback starts
     * verification of that object, or, when verification is not requested, a self-heal-only
     * maintenance of the repository.
     */
    private void repairBackupObject(BackupRepository br, BackupObject bo,
                                    boolean isDeleteNonRecoverableObjects,
                                    boolean isVerifyBackupObject) throws BackupServiceException {
        RepairBackupObjectRequest repairRequest = new RepairBackupObjectRequest(bo, br, isDeleteNonRecoverableObjects);
        repairRequest.setAsync(true)
                .setPreferredErrorTarget(AbstractRequest.ERROR_TARGET.ALARM)
                .setInitiator(AbstractRequest.INITIATOR.USER);
        repairRequest.setCallback((success, e) -> {
            if (!success) {
                return;
            }

            try {
                // 1. If verification needs to be started, ignore starting maintenance operation
                if (isVerifyBackupObject) {
                    StartBackupObjectVerificationRequest verificationRequest = new StartBackupObjectVerificationRequest().setBo(bo);
                    verificationRequest.setAsync(true);
                    backupService.startBackupObjectVerification(verificationRequest);
                    return;
                }

                // 2. Start maintenance operation silently
                StartMaintenanceRequest maintenanceRequest = (StartMaintenanceRequest) new StartMaintenanceRequest()
                        .setBr(br).setSelfHealing(true).setSpaceReclaim(false).setVerifyBackups(false).setInterruptSpaceReclaim(false)
                        .setInitiator(AbstractRequest.INITIATOR.USER);
                maintenanceRequest.setAsync(true);

                backupService.startMaintenance(maintenanceRequest);
            } catch (Exception ex) {
                alerter.warn(ex);
            }
        });
        backupService.repairBackupObject(repairRequest);
    }

    /**
     * Builds an open request for an existing repository: the storage type depends on the
     * repository type, the blob type is fixed to block blobs, and the shared fields come from
     * fillData.
     */
    @Override
    public OpenBackupRepositoryRequest toOpenRequest(BackupRepositoryDto instance) {
        OpenBackupRepositoryRequest request = new OpenBackupRepositoryRequest();
        request.setDataStorageType(getDataStorageTypeForAddExisting(instance)).setAzureBlobType(BackupRepository.AZURE_BLOB_TYPE.BLOCK_BLOB);
        fillData(instance, request);
        return request;
    }

    /**
     * Only SAAS, LOCAL, AMAZON_EBS and DEDUPLICATION_APPLIANCE keep the storage type from the DTO.
     * Every other type, such as AMAZON_S3, is opened as FOREVER_INCREMENTAL.
     */
    private BackupRepository.DATA_STORAGE_TYPE getDataStorageTypeForAddExisting(BackupRepositoryDto repositoryDto) {
        BackupRepositoryDto.TYPE type = repositoryDto.getType();

        if (!((BackupRepositoryDto.TYPE.SAAS.equals(type)) ||
                (BackupRepositoryDto.TYPE.LOCAL.equals(type)) ||
                (BackupRepositoryDto.TYPE.AMAZON_EBS.equals(type)) ||
                BackupRepositoryDto.TYPE.DEDUPLICATION_APPLIANCE.equals(type))) {
            return BackupRepository.DATA_STORAGE_TYPE.FOREVER_INCREMENTAL;
        }

        return DtoHelperService.convertTo(BackupRepository.DATA_STORAGE_TYPE.class, repositoryDto.getDataStorageType());
    }

    /**
     * Queues an asynchronous space-reclaim repair whose errors go to alarms. On success the
     * service's follow-up handler receives the repository and the verify flag.
     */
    private void repairSpaceReclaim(BackupRepository br, boolean isVerifyBackupObject) throws BackupServiceException {
        RepairSpaceReclaimRequest repairRequest = new RepairSpaceReclaimRequest(br);
        repairRequest.setAsync(true)
                .setPreferredErrorTarget(AbstractRequest.ERROR_TARGET.ALARM)
                .setInitiator(AbstractRequest.INITIATOR.USER);
        repairRequest.setCallback((success, e) -> {
            if (!success) {
                return;
            }

            backupService.handleRepairSpaceReclaimSuccess(br, isVerifyBackupObject);
        });
        backupService.repairSpaceReclaim(repairRequest);
    }

    /**
     * Returns the jobs depending on the given repository vids as blocking items, with the owning
     * job taken from the service response.
     */
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_MANAGE_REPOSITORIES")
    @Transactional(readOnly = true)
    public OperationCheckResponseDto getAffectedJobs(List<String> repositoryVidList) throws BackupManagementException {
        ValidationUtils.assertNotEmpty(repositoryVidList, "common.error.empty.value", "idList");
        try {
            OperationCheckResponse response = backupService.getDependentJobs(repositoryVidList);
            return dtoHelperService.create(response.getBlockingItems(), response.getOwningJob());
        } catch (Throwable t) {
            throw new BackupManagementException(t);
        }
    }

    /**
     * Creates a federated repository from name, description, members and maintenance settings
     * only. Unlike create it uses neither fillData nor an attach, and it syncs the result to the
     * related tenant.
     */
    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @PreAuthorize("@BackupFacadeSecurityCheckService.canSave(authentication, #instance)")
    public Long createFederatedRepository(BackupRepositoryDto instance) throws BackupManagementException {
        try {
            validateEncryptionPassword(instance);

            CreateFederatedBackupRepositoryRequest request = new CreateFederatedBackupRepositoryRequest()
                    .setId(instance.getId())
                    .setName(instance.getName())
                    .setDescription(instance.getDescription())
                    .setFederatedRepositoryMembers(instance.getFederatedRepositoryMembers())
                    .setMaintenanceInfo(new MaintenanceInfo()
                            .setSelfHeal(instance.isSelfHeal())
                            .setUseSelfHealSchedule(instance.isUseSelfHealSchedule())
                            .setSelfHealSchedule(DtoHelperService.create(instance.getSelfHealSchedule()))
                            .setSelfHealOverrideJobs(instance.isSelfHealOverrideJobs())
                            .setUseVerificationSchedule(instance.isUseVerificationSchedule())
                            .setVerificationSchedule(DtoHelperService.create(instance.getVerificationSchedule()))
                            .setVerificationOverrideJobs(instance.isVerificationOverrideJobs())
                            .setUseConsolidationSchedule(instance.isUseConsolidationSchedule())
                            .setConsolidationSchedule(DtoHelperService.create(instance.getConsolidationSchedule()))
                            .setConsolidationOverrideJobs(instance.isConsolidationOverrideJobs())
                            .setUseDetachSchedule(instance.isUseDetachSchedule())
                            .setDetachSchedule(DtoHelperService.create(instance.getDetachSchedule()))
                            .setAttachSchedule(DtoHelperService.create(instance.getAttachSchedule()))
                            .setDeleteAndRecreateOnAttach(instance.isDeleteAndRecreateOnAttach()));

            BackupRepository br = backupService.createFederatedRepository(request);

            tenantRepositoryDiscoverService.syncToRelatedTenant(br);

            return br.getId();
        } catch (Throwable t) {
            throw new BackupManagementException(t);
        }
    }



    /**
     * Locks or unlocks a federated repository member with USER as the reason; a repository that is
     * not a member is rejected before the service is called.
     */
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_MANAGE_REPOSITORIES")
    @PreAuthorize("@BackupFacadeSecurityCheckService.canLock(authentication, #id)")
    public void lockFederatedRepositoryMember(Long id, boolean locked) throws BackupManagementException {
        ValidationUtils.assertValidId(id, "common.error.valid.id", "id");
        BackupRepository br = getRepo(id);


        if (!br.isFederatedRepositoryMember()) {
            throw new BackupManagementException(Lang.get("services.backup.federated.operation.lock.member.fail.no.member", br.getNameDesired()));
        }

        try {
            backupService.lockFederatedRepositoryMember(br, locked, StateInfo.FEDERATED_REPOSITORY_STATE_REASON.USER);
        } catch (Throwable t) {
            throw new BackupManagementException(t);
        }
    }

    /**
     * Migrates a federated repository member, optionally for one backup object when its id is
     * given. The repository must be a member and already locked. The request is not marked
     * asynchronous here.
     */
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_MANAGE_REPOSITORIES")
    @PreAuthorize("@BackupFacadeSecurityCheckService.canLock(authentication, #id)")
    public void migrateFederatedRepositoryMember(Long id, Long backupObjectId) throws BackupManagementException {
        ValidationUtils.assertValidId(id, "common.error.valid.id", "id");
        BackupRepository br = getRepo(id);
        BackupObject bo = backupObjectId != null ? getBoById(backupObjectId) : null;

        if (!br.isFederatedRepositoryMember()) {
            throw new BackupManagementException(Lang.get("services.backup.federated.operation.migrate.fail.no.member", br.getNameDesired()));
        }

        if (!br.isFederatedRepositoryMemberLocked()) {
            throw new BackupManagementException(Lang.get("services.backup.federated.operation.migrate.fail.no.lock", br.getNameDesired()));
        }

        try {
            MigrateFederatedRepositoryRequest request = (MigrateFederatedRepositoryRequest) new MigrateFederatedRepositoryRequest()
                    .setBackupRepository(br)
                    .setBackupObject(bo)
                    .setInitiator(AbstractRequest.INITIATOR.USER);
            backupService.migrateFederatedRepositoryMember(request);
        } catch (Throwable t) {
            throw new BackupManagementException(t);
        }
    }

    /**
     * The password rule is checked only when encryption is on and a non-empty password is
     * supplied, so an empty or null password passes here.
     */
    private void validateEncryptionPassword(BackupRepositoryDto instance) throws BackupManagementException {
        Boolean shouldCheckEncryptionPassword = instance.getEncryption() &&
                instance.getEncryptionPassword() != null && !instance.getEncryptionPassword().isEmpty();
        if (shouldCheckEncryptionPassword && !CommonUtils.isPasswordValid(instance.getEncryptionPassword())) {
            throw new BackupManagementException(Lang.get("common.error.invalid.password"));
        }
    }
}
