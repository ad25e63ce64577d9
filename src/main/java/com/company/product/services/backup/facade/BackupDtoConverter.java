/*
 * Converts backup objects, backup repositories, repository maintenance runs and savepoint details
 * into API DTOs. While building each DTO it pulls lock, operation, immutability, encryption,
 * tenant and transporter data from the injected services. Backup objects go through toDto or
 * toDtos, which gather the per-object inputs and hand them to one shared builder: the single case
 * uses separate lookups, while a list uses one batch support result. Repository conversion fills
 * the common fields, then the type-specific fields, then count maps, maintenance schedules, lock
 * and operation state, and tenant data, and wraps any failure in BackupObjectServiceException.
 * Maintenance info reuses the repository conversion, and setOtherSavepointInfo adds derived flags
 * to a savepoint DTO that the caller has already filled.
 */
package com.company.product.services.backup.facade;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.backup.dto.BackupObjectDto;
import com.company.product.api.services.backup.dto.BackupRepositoryDto;
import com.company.product.api.services.backup.dto.RepositoryMaintenanceInfoDto;
import com.company.product.api.services.calendar.dto.CalendarEventDto;
import com.company.product.api.services.job.management.dto.SavepointDto;
import com.company.product.constants.CommonConstants;
import com.company.product.constants.ResourceConstants;
import com.company.product.hypervisors.aws.discovery.core.model.Bucket;
import com.company.product.hypervisors.azure.discovery.core.model.AzureBlobContainer;
import com.company.product.hypervisors.backblaze.discovery.core.model.BackblazeBucket;
import com.company.product.hypervisors.s3compatible.discovery.core.model.S3CompatibleBucket;
import com.company.product.hypervisors.wasabi.discovery.core.model.WasabiBucket;
import com.company.product.services.backup.core.BackupService;
import com.company.product.services.backup.core.exception.BackupServiceException;
import com.company.product.services.backup.object.BackupObjectService;
import com.company.product.services.backup.object.BackupObjectServiceException;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.object.operation.GetBackupObjectListSupportOperation;
import com.company.product.services.backup.repository.BackupRepositoryService;
import com.company.product.services.backup.repository.execution.model.MaintenanceExecution;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.backup.repository.model.BackupRepositoryMaintenanceInfo;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.state.Alert;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.JobServiceException;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.processing.service.federated.spaceStatistic.FederatedRepositorySpaceUsageStatisticService;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.services.savepoint.core.SavepointExpiryFlag;
import com.company.product.services.savepoint.core.SavepointService;
import com.company.product.services.savepoint.core.call.CheckEncryptionStateResponse;
import com.company.product.services.savepoint.core.call.CollectFullSavepointsCorruptionStateResponse;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.selfbackup.core.SelfBackupService;
import com.company.product.services.tape.cartridge.core.TapeCartridgeService;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.device.core.model.TapeDevice;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.model.LockedStatus;
import com.company.product.services.util.operation.OperationService;
import com.company.product.services.util.operation.model.Operation;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.RenderingUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring service with no mutable state of its own; every method works only from its arguments and
 * the injected services, so the public methods can be called in any order.
 */
@Service
public class BackupDtoConverter
{
    @Autowired
    private BackupObjectService backupObjectService;
    @Autowired
    private BackupRepositoryService backupRepositoryService;
    @Autowired
    private DtoHelperService dtoHelperService;
    @Autowired
    private LockService lockService;
    @Autowired
    private OperationService operationService;
    @Autowired
    private TapeCartridgeService tapeCartridgeService;
    /**
     * Generic persistence resolver, used here for lookups by id, existence checks, attribute
     * queries and reattaching entities.
     */
    @Autowired
    private GenericResolver gr;
    @Autowired
    private SavepointService savepointService;
    @Autowired
    private JobService jobService;
    @Autowired
    private BackupService backupService;
    @Autowired
    private FederatedRepositorySpaceUsageStatisticService federatedRepositorySpaceUsageStatisticService;
    @Autowired
    private SelfBackupService selfBackupService;

    /**
     * Single-object path: each input comes from its own service call, so converting many objects
     * this way issues several queries per object, while toDtos loads the same inputs in one batch.
     */
    public BackupObjectDto toDto(BackupObject bo) throws BackupObjectServiceException
    {
        LockedStatus lockedStatus = lockService.getLockedStatus(bo);

        DateTime lastSavepointCreatedDate = backupObjectService.getLatestSavepointCreatedDate(bo);

        // The job counts as existing only when a job UUID is set and a Job with that UUID is
        // found; a null UUID skips the query and gives false.
        boolean existsJob = bo.getJobUuid() != null && gr.exists(Job.class, "uuid", bo.getJobUuid());

        ImmutableRepositoryIds immutableBrIdList = getImmutableRepositoryList(bo);

        CheckEncryptionStateResponse response = backupObjectService.getBackupObjectEncryptionState(bo);

        return buildDto(bo, lockedStatus, lastSavepointCreatedDate, existsJob, immutableBrIdList, response);
    }

    /**
     * Batch path that gives, for each object and in input order, the same kind of DTO as toDto. It
     * reads job existence, latest savepoint date, encryption state and most immutability flags
     * from one support result loaded for the whole list.
     */
    public List<BackupObjectDto> toDtos(List<BackupObject> bos) throws BackupObjectServiceException
    {
        List<BackupObjectDto> result = new ArrayList<>(bos == null ? 0 : bos.size());
        // Null and empty input both return an empty list before the support lookup, so the batch
        // service is never called with nothing to load.
        if (bos == null || bos.isEmpty())
        {
            return result;
        }

        GetBackupObjectListSupportOperation.BackupObjectListSupport support = backupObjectService.getBackupObjectListSupport(bos);

        for (BackupObject bo : bos)
        {
            // Lock status is still queried per object; only the other inputs come from the batch
            // support result.
            LockedStatus lockedStatus = lockService.getLockedStatus(bo);

            boolean existsJob = support.isJobExists(bo.getJobUuid());

            // Immutability for federated or repository-less objects still falls back to per-object
            // queries inside resolveImmutableRepositoryList.
            ImmutableRepositoryIds immutableBrIdList = resolveImmutableRepositoryList(bo, support);

            result.add(buildDto(bo, lockedStatus, support.getLatestSavepointCreatedDate(bo.getId()), existsJob, immutableBrIdList, support.getEncryptionState(bo.getId())));
        }

        return result;
    }

    /**
     * Shared builder for both conversion paths; it takes the lock, date, job, immutability and
     * encryption inputs as given and only resolves the repository or tape identifiers and the
     * transporter itself.
     */
    private BackupObjectDto buildDto(BackupObject bo, LockedStatus lockedStatus, DateTime lastSavepointCreatedDate, boolean existsJob, ImmutableRepositoryIds immutableBrIdList, CheckEncryptionStateResponse response)
    {
        List<Long> immutableSavePointBrIdList = immutableBrIdList.immutableRepositoryIds();
        List<Long> immutableCorruptedSavepointBrIdList = immutableBrIdList.immutableCorruptedRepositoryIds();
        // Status and progress stay null when the object has no state info instead of failing. The
        // encryption response carries a pair: its first element becomes the encryption state and
        // its second the password state.
        BackupObjectDto dto = new BackupObjectDto()
                .setId(bo.getId())
                .setUuid(bo.getUuid())
                .setName(bo.getName())
                .setHasRootDisk(bo.hasRootDisk())
                .setUpdated(bo.getUpdated())
                .setHvType(DtoHelperService.convertTo(ApiConstants.HvType.class, bo.getHvType()))
                .setSourceType(DtoHelperService.convertTo(BackupObjectDto.SOURCE_TYPE.class, bo.getSourceType()))
                .setCorrupted(bo.getStats().getCorrupted())
                .setNotFound(bo.getStats().getNotFound())
                .setConsumed(bo.getStats().getConsumed())
                .setStatus(bo.getStateInfo() != null ? DtoHelperService.convertTo(BackupObjectDto.STATUS.class, bo.getStateInfo().getStatus()) : null)
                .setProgress(bo.getStateInfo() != null ? bo.getStateInfo().getProgress() : null)
                .setLockedShared(lockedStatus.isShared())
                .setLockedExclusive(lockedStatus.isExclusive())
                .setLockReasons(dtoHelperService.getLockReasons(lockedStatus))
                .setIsAccessible(bo.isAccessible())
                .setLastSavePointCreatedDate(lastSavepointCreatedDate)
                .setIsChild(bo.isChild())
                .setJobName(bo.getJobName())
                .setJobUuid(bo.getJobUuid())
                .setIsExistJob(existsJob)
                .setImmutableSavepointRepositoryIdList(immutableSavePointBrIdList)
                .setImmutableCorruptedSavepointRepositoryIdList(immutableCorruptedSavepointBrIdList)
                .setIsVmTemplate(bo.isVmTemplate())
                .setEncryptionState(DtoHelperService.convertTo(BackupObjectDto.ENCRYPTION_STATE.class, (Enum) response.getEncryptionState().getOne()))
                .setPasswordState(DtoHelperService.convertTo(BackupObjectDto.ENCRYPTION_PASSWORD_STATE.class, (Enum) response.getEncryptionState().getTwo()))
                .setCanProvidePassword(response.isCanProvidePassword());

        // Objects with a repository report that repository and a transporter; objects without one
        // are resolved through the last tape cartridge that holds them.
        if (bo.getRepository() != null)
        {
            TransporterHost transporterHost;
            // For a federated repository the transporter comes from the member repository that
            // actually stores the last savepoint. Without a last savepoint it falls back to the
            // federated repository's own desired transporter, which may be null and then leaves
            // the transporter vid null.
            if (bo.getRepository().isFederatedRepository() && bo.getLastSavepoint() != null)
            {
                BackupRepository lastBr = gr.get(BackupRepository.class, bo.getLastSavepoint().getActualRepositoryId());
                transporterHost = lastBr.getTransporterHostDesired();
            }
            else
                transporterHost = bo.getRepository().getTransporterHostDesired();

            dto.setRepositoryVid(InventoryTypeService.toVid(bo.getRepository()))
                    .setTransporterVid(transporterHost == null ? null : InventoryTypeService.toVid(transporterHost));
        }
        else
        {
            // The tape path expects a last cartridge to exist for the object; its vid always
            // becomes the repository vid.
            TapeCartridge cartridge = tapeCartridgeService.getLastCartridgeByBo(bo);
            dto.setRepositoryVid(InventoryTypeService.toVid(cartridge));

            // An offline cartridge leaves the transporter vid unset; otherwise the device's
            // assigned transporter, if any, is used.
            if (cartridge.getStatus() != TapeCartridge.TAPE_CARTRIDGE_STATUS.OFFLINE)
            {
                TapeDevice tapeDevice = cartridge.getDevice();
                dto.setTransporterVid(tapeDevice.getAssignedTransporter() == null ? null : InventoryTypeService.toVid(tapeDevice.getAssignedTransporter()));
            }
        }

        return dto;
    }

    /**
     * Chooses between the batch flags and the direct queries. Repository-less objects get two
     * empty lists from getImmutableRepositoryList, and federated objects need a per-member scan
     * that the batch flags do not provide.
     */
    private ImmutableRepositoryIds resolveImmutableRepositoryList(BackupObject bo, GetBackupObjectListSupportOperation.BackupObjectListSupport support)
    {
        BackupRepository repository = bo.getRepository();
        if (repository == null || repository.isFederatedRepository())
            return getImmutableRepositoryList(bo);

        List<Long> immutableRepoIdList = new ArrayList<>();
        List<Long> immutableCorruptedRepoIdList = new ArrayList<>();
        // The corrupted check runs only when the object is immutable, so the corrupted list is
        // always a subset of the immutable list, and each list holds at most the one repository
        // id.
        if (support.isImmutable(bo.getId()))
        {
            immutableRepoIdList.add(repository.getId());

            if (support.isImmutableCorrupted(bo.getId()))
                immutableCorruptedRepoIdList.add(repository.getId());
        }

        return new ImmutableRepositoryIds(immutableRepoIdList, immutableCorruptedRepoIdList);
    }

    /**
     * Uses direct service calls to find which repositories hold immutable savepoints of the object
     * and which of those also hold corrupted ones; a repository-less object gets two empty lists.
     */
    private ImmutableRepositoryIds getImmutableRepositoryList(BackupObject bo)
    {
        List<Long> immutableRepoIdList = new ArrayList<>();
        List<Long> immutableCorruptedRepoIdList = new ArrayList<>();
        if (bo.getRepository() == null)
            return new ImmutableRepositoryIds(immutableRepoIdList, immutableCorruptedRepoIdList);

        // Federated objects are checked once per member repository that actually stores one of
        // their savepoints. For example, savepoints stored in repositories 5, 5 and 7 give two
        // checks, for 5 and then 7, in first-seen order.
        if (bo.getRepository().isFederatedRepository())
        {
            List<Long> actualBrs = bo.getSavepoints().stream().map(Savepoint::getActualRepositoryId).distinct().toList();
            for (Long brmId : actualBrs)
            {
                BackupRepository brm = gr.get(BackupRepository.class, brmId);
                if (backupObjectService.hasImmutableSavepointInFederatedRepositoryMember(bo, brm, false))
                {
                    immutableRepoIdList.add(brm.getId());
                    // The second call, with the flag set to true, asks about corrupted immutable
                    // savepoints and runs only for members already found immutable.
                    if (backupObjectService.hasImmutableSavepointInFederatedRepositoryMember(bo, brm, true))
                        immutableCorruptedRepoIdList.add(brm.getId());
                }
            }
        }
        else
        {
            // Non-federated objects yield at most one id in each list: the object's own
            // repository.
            if (backupObjectService.hasImmutableSavepoint(bo))
            {
                immutableRepoIdList.add(bo.getRepository().getId());

                if (backupObjectService.hasImmutableCorruptedOrMissingSavepoint(bo))
                    immutableCorruptedRepoIdList.add(bo.getRepository().getId());
            }
        }

        return new ImmutableRepositoryIds(immutableRepoIdList, immutableCorruptedRepoIdList);
    }

    /**
     * Holds the two id lists passed to the DTO; every builder here adds an id to the corrupted
     * list only after adding the same id to the immutable list.
     */
    private record ImmutableRepositoryIds(List<Long> immutableRepositoryIds, List<Long> immutableCorruptedRepositoryIds)
    {
    }

    /**
     * Builds the full repository DTO; now is used only for the relative operation start time, so
     * the caller sets the reference clock. Any Throwable raised while building, runtime errors
     * included, is rethrown wrapped in BackupObjectServiceException, which keeps a single checked
     * exception type for callers.
     */
    public BackupRepositoryDto toDto(BackupRepository br, DateTime now) throws BackupObjectServiceException
    {
        try
        {
            // Size, free, allocated, consumed and backup count fall back to 0 without stats.
            // Discovered-once means no create or import is pending. A non-empty password or
            // encryption password is sent as a fixed placeholder, and an empty one as null. Any
            // blob type other than BLOCK_BLOB, null included, is reported as PAGE_BLOB.
            BackupRepositoryDto dto = new BackupRepositoryDto()
                    .setId(br.getId())
                    .setState(DtoHelperService.convertTo(ApiConstants.STATE.class, br.getState()))
                    .setStatus(DtoHelperService.convertTo(BackupRepositoryDto.STATUS.class, br.getStateInfo().getStatus()))
                    .setChangeStatus(DtoHelperService.convertTo(BackupRepositoryDto.CHANGE_STATUS.class, br.getStateInfo().getChangeStatus()))
                    .setDataStorageType(DtoHelperService.convertTo(BackupRepositoryDto.DATA_STORAGE_TYPE.class, br.getDataStorageType()))
                    .setType(DtoHelperService.convertTo(BackupRepositoryDto.TYPE.class, br.getTypeDesired()))
                    .setName(br.getNameDesired())
                    .setDescription(br.getDescriptionDesired())
                    .setSize(br.getStats() != null ? br.getStats().getCapacity().longValue() : 0)
                    .setFree(br.getStats() != null ? br.getStats().getFreeSpace().longValue() : 0)
                    .setAllocated(br.getStats() != null ? br.getStats().getAllocated().longValue() : 0)
                    .setConsumed(br.getStats() != null ? br.getStats().getConsumed().longValue() : 0)
                    .setAttached(br.getStateInfo().getAttached())
                    .setIsAccessible(br.isAccessible())
                    .setConsistent(br.getStateInfo().getConsistent())
                    .setLicensed(br.getStateInfo().getLicensed())
                    .setCreateIsPending(br.getStateInfo().getChangeStatus().createIsPending())
                    .setImportIsPending(br.getStateInfo().getChangeStatus().importIsPending())
                    .setImportApprovalPending(br.isImportApprovalPending())
                    .setWasEdited(br.getStateInfo().getChangeStatus().changeIsPending())
                    .setWasDiscoveredOnce(!br.getStateInfo().getChangeStatus().createIsPending() && !br.getStateInfo().getChangeStatus().importIsPending())
                    .setBackupCount(br.getStats() != null ? br.getStats().getBackupCount().longValue() : 0)
                    .setPath(br.getPathDesired())
                    .setTransporterId(br.getTransporterHostDesired() == null ? null : br.getTransporterHostDesired().getId())
                    .setTransporterVid(br.getTransporterHostDesired() == null ? null : InventoryTypeService.toVid(br.getTransporterHostDesired()))
                    .setTransporterName(br.getTransporterHostDesired() == null ? null : br.getTransporterHostDesired().getName())
                    .setTransporterState(br.getTransporterHostDesired() == null ? null : DtoHelperService.convertTo(ApiConstants.STATE.class, br.getTransporterHostDesired().getState()))
                    .setTransporterCaps(getTransporterCapsMap(br))
                    .setUsername(br.getUsernameDesired())
                    .setPassword(!StringUtils.isEmpty(br.getPasswordDesired()) ? "$FAKE_PASSWORD$" : null)
                    .setAdvancedMountOptions(br.getAdvancedMountOptionsDesired())
                    .setStorageSize(br.getStorageSizeDesired())
                    .setChunkSize(br.getChunkSize())
                    .setVolumeType(br.getVolumeType())
                    .setAutoSize(br.getAutoSizeDesired())
                    .setIsStoreInSeparateFile(br.isIncrementalWithFullBackup())
                    .setCompression(DtoHelperService.convertTo(ApiConstants.COMPRESSION.class, br.getCompression()))
                    .setCompressionRatio(br.getCompressionRatio())
                    .setDeduplication(br.getDeduplication())
                    .setDeduplicationRatio(br.getDeduplicationRatio())
                    .setLogicalSize(br.getLogicalSize())
                    .setEncryption(br.getEncryption())
                    .setEncryptionPassword(!StringUtils.isEmpty(br.getEncryptionPassword()) ? "$FAKE_PASSWORD$" : null)
                    .setEnforceExplicitFileSystemSync(br.getEnforceExplicitFileSystemSyncDesired())
                    .setFederatedRepositoryId(br.getFederatedRepositoryId())
                    .setAzureBlobType(br.getAzureBlobType() != null && br.getAzureBlobType() == BackupRepository.AZURE_BLOB_TYPE.BLOCK_BLOB
                            ? BackupRepositoryDto.AZURE_BLOB_TYPE.BLOCK_BLOB : BackupRepositoryDto.AZURE_BLOB_TYPE.PAGE_BLOB);

            // set dto if br is FRM
            if (br.isFederatedRepositoryMember())
            {
                // A member repository reports the name of its federated parent, looked up by the
                // parent id, along with its own federated state.
                dto.setFederatedRepositoryName(gr.get(BackupRepository.class, br.getFederatedRepositoryId()).getName());

                dto.setFederatedRepositoryState(DtoHelperService.convertTo(BackupRepositoryDto.FEDERATED_REPOSITORY_STATE.class, br.getStateInfo().getFederatedRepositoryState()));
            }

            // set type specific dto fields
            if (br.getType() == BackupRepository.TYPE.AMAZON_S3 && br.getBucketDesired() != null)
            {
                // At most one type-specific block runs; each cloud type fills its account, region
                // and bucket or container fields only when the desired bucket or container is
                // present, and otherwise those fields stay unset.
                Bucket bucket = br.getBucketDesired();
                dto.setAwsAccountId(bucket.getDiscoveryItem().getId())
                        .setAwsAccountName(bucket.getDiscoveryItem().getName())
                        .setRegionId(bucket.getRegion().getId())
                        .setRegionName(bucket.getRegion().getName())
                        .setBucketId(bucket.getId())
                        .setBucketName(bucket.getName());
            }
            else if (br.getType() == BackupRepository.TYPE.WASABI && br.getWasabiBucketDesired() != null)
            {
                WasabiBucket wasabiBucket = br.getWasabiBucketDesired();
                dto.setWasabiAccountId(wasabiBucket.getDiscoveryItem().getId())
                        .setWasabiAccountName(wasabiBucket.getDiscoveryItem().getName())
                        .setWasabiRegionId(wasabiBucket.getRegion().getId())
                        .setWasabiRegionName(wasabiBucket.getRegion().getName())
                        .setWasabiBucketId(wasabiBucket.getId())
                        .setWasabiBucketName(wasabiBucket.getName());
            }
            else if (br.getType() == BackupRepository.TYPE.AZURE_BLOB && br.getContainerDesired() != null)
            {
                AzureBlobContainer container = br.getContainerDesired();
                // Azure fills the account id, container id, storage account and access tier, but
                // no region fields.
                dto.setAzureAccountId(container.getDiscoveryItem().getId())
                        .setAzureBlobContainerId(container.getId())
                        .setAzureAccountName(container.getDiscoveryItem().getStorageAccount())
                        .setAzureAccessTier(DtoHelperService.convertTo(BackupRepositoryDto.AZURE_ACCESS_TIER.class, container.getDiscoveryItem().getAccessTier()));
            }
            else if (br.getType() == BackupRepository.TYPE.BACKBLAZE && br.getBackblazeBucketDesired() != null)
            {
                BackblazeBucket backblazeBucket = br.getBackblazeBucketDesired();
                // Backblaze takes its region name from the discovery item, not from a region
                // object as the AWS, Wasabi and S3-compatible blocks do.
                dto.setBackblazeAccountId(backblazeBucket.getDiscoveryItem().getId())
                        .setBackblazeAccountName(backblazeBucket.getDiscoveryItem().getName())
                        .setBackblazeRegionName(backblazeBucket.getDiscoveryItem().getRegion())
                        .setBackblazeBucketId(backblazeBucket.getId())
                        .setBackblazeBucketName(backblazeBucket.getName());
            }
            else if (br.getType() == BackupRepository.TYPE.S3_COMPATIBLE && br.getS3CompatibleBucket() != null)
            {
                S3CompatibleBucket s3CompatibleBucket = br.getS3CompatibleBucket();
                dto.setS3CompatibleAccountId(s3CompatibleBucket.getDiscoveryItem().getId())
                        .setS3CompatibleAccountName(s3CompatibleBucket.getDiscoveryItem().getName())
                        .setS3CompatibleRegionName(s3CompatibleBucket.getRegion().getName())
                        .setS3CompatibleBucketId(s3CompatibleBucket.getId())
                        .setS3CompatibleBucketName(s3CompatibleBucket.getName());
            }
            else if (br.getType() == BackupRepository.TYPE.DEDUPLICATION_APPLIANCE)
            {
                BackupRepositoryDto.DEVICE_TYPE deviceType = DtoHelperService.convertTo(BackupRepositoryDto.DEVICE_TYPE.class, br.getDeviceTypeDesired());
                // Immutability support is reported as true only when the desired flag is exactly
                // TRUE; null counts as false.
                dto
                        .setDeviceType(deviceType)
                        .setConnectionType(DtoHelperService.convertTo(BackupRepositoryDto.CONNECTION_TYPE.class, br.getConnectionTypeDesired()))
                        .setServerName(br.getServerNameDesired())
                        .setCofcIdentifier(br.getCofcIdentifierDesired())
                        .setCatalystStoreName(br.getCatalystStoreNameDesired())
                        .setBackupImmutabilitySupport(Boolean.TRUE.equals(br.getBackupImmutabilitySupportDesired()));
            }
            else if (br.getType() == BackupRepository.TYPE.FEDERATED)
            {
                // Members are all repositories whose federatedRepositoryId equals this
                // repository's id.
                List<BackupRepository> repositoryMembers = gr.getMultipleByAttribute(BackupRepository.class, null, "federatedRepositoryId", br.getId());

                List<String> transporterVids = new ArrayList<>(repositoryMembers.size());
                List<String> transporterNames = new ArrayList<>(repositoryMembers.size());
                List<Long> repositoryMemberIds = new ArrayList<>(repositoryMembers.size());

                int totalAvailableMember = 0;
                Long spaceStatistics = 0L;
                for (BackupRepository member : repositoryMembers)
                {
                    // Transporters are deduplicated by vid, so members sharing a transporter list
                    // it once, and names stay in the same order as the vids.
                    String transporterVid = InventoryTypeService.toVid(member.getTransporterHost());
                    if (!transporterVids.contains(transporterVid))
                    {
                        transporterVids.add(transporterVid);
                        transporterNames.add(member.getTransporterHost().getName());
                    }

                    // Every member id is listed, but locked members are left out of the
                    // available-member count and the space statistics.
                    repositoryMemberIds.add(member.getId());

                    if (member.isFederatedRepositoryMemberLocked())
                        continue;

                    totalAvailableMember++;
                    spaceStatistics += federatedRepositorySpaceUsageStatisticService.getSpaceStatistic(member);
                }
                // Available free is the repository's free space minus the space statistics of the
                // unlocked members. For example, 1000 free with unlocked members reporting 200 and
                // 300 gives 500; a locked member's usage is not subtracted.
                dto
                        .setAvailableFree(br.getFreeSpace() - spaceStatistics)
                        .setTotalAvailableMember(totalAvailableMember)
                        .setFederatedRepositoryMembers(repositoryMemberIds)
                        .setTransporterVids(transporterVids)
                        .setTransporterNames(transporterNames);
            }

            // These run after the main field chain, so setupBackupCountMap can replace the
            // stats-based backup count set earlier.
            setupBackupCountMap(br, dto);
            setupAwsBackupRootDiskMap(br, dto);

            BackupRepositoryMaintenanceInfo shi = br.getMaintenanceInfo();
            if (shi != null)
            {
                // Maintenance fields are set only when maintenance info exists; each schedule is
                // converted only when present and otherwise left null.
                dto.setSelfHeal(shi.getSelfHealDesired()).setUseSelfHealSchedule(shi.getUseSelfHealScheduleDesired()).setUseVerificationSchedule(shi.getUseVerificationScheduleDesired()).setUseConsolidationSchedule(shi.getUseConsolidationScheduleDesired()).setUseDetachSchedule(shi.getUseDetachScheduleDesired());

                Schedule sch = shi.getSelfHealScheduleDesired();
                dto.setSelfHealSchedule(sch == null ? null : DtoHelperService.create(sch)).setSelfHealOverrideJobs(shi.getSelfHealOverrideJobsDesired());

                sch = shi.getVerificationScheduleDesired();
                dto.setVerificationSchedule(sch == null ? null : DtoHelperService.create(sch)).setVerificationOverrideJobs(shi.getVerificationOverrideJobsDesired());

                sch = shi.getConsolidationScheduleDesired();
                dto.setConsolidationSchedule(sch == null ? null : DtoHelperService.create(sch)).setConsolidationOverrideJobs(shi.getConsolidationOverrideJobsDesired());

                sch = shi.getDetachScheduleDesired();
                dto.setDetachSchedule(sch == null ? null : DtoHelperService.create(sch));

                sch = shi.getAttachScheduleDesired();
                dto.setAttachSchedule(sch == null ? null : DtoHelperService.create(sch)).setDeleteAndRecreateOnAttach(shi.getDeleteAndRecreateOnAttachDesired());
            }

            // The progress set here from state info is replaced further down by the operation
            // progress, which becomes 0 when there is no operation.
            dto.setProgress(br.getStateInfo().getProgress()).setPreventModification(br.getPreventModification());

            Alert alert = br.getStateInfo().getAlert();
            if (alert != null)
            {
                dto.setAlertErrorCode(alert.getErrorCode()).setAlertTitle(br.getStateInfo().getAlert().getTitle()).setAlertDescription(br.getStateInfo().getAlert().getDescription());
            }

            // A federated repository has no single desired transporter, so it gets an unlocked
            // status with empty reason lists instead of a lock query.
            LockedStatus transporterLockedStatus;
            if (br.isFederatedRepository())
                transporterLockedStatus = new LockedStatus(false, false, Collections.emptyList(), Collections.emptyList());
            else
                transporterLockedStatus = lockService.getLockedStatus(br.getTransporterHostDesired());

            LockedStatus lockedStatus = lockService.getLockedStatus(br);

            // backup repository fetch operation
            Operation operation = operationService.getUnique(InventoryTypeService.toVid(ResourceConstants.TYPE.BACKUP_REPOSITORY, dto.getId()));
            // The operation start is the running operation's create time. Without an operation, a
            // repository awaiting import approval uses its added time; otherwise the start stays
            // null and the relative value is 0.
            DateTime operationStart = operation != null ? operation.getCreateTime() : (br.isImportApprovalPending() ? br.getAdded() : null);
            dto.setOperationStart(operationStart).setOperationStartRelative(operationStart == null ? 0 : RenderingUtils.msRelative(operationStart, now)).setProgress(operation == null ? 0 : operation.getProgressListener().getCurrentProgress()).setTransporterLockedExclusive(transporterLockedStatus.isExclusive()).setTransporterLockedReasons(dtoHelperService.getLockReasons(transporterLockedStatus)).setLockedShared(lockedStatus.isShared()).setLockedExclusive(lockedStatus.isExclusive()).setLockReasons(dtoHelperService.getLockReasons(lockedStatus));

            // In multitenancy mode the master tenant sees which tenant owns the repository and
            // which tenants the transporter is assigned to, while other tenants see only the
            // master tenant vid. Outside that mode none of these fields are set.
            if (MultitenancyInfoService.isMultitenancyModeEnabled())
            {
                if (MultitenancyInfoService.isMasterTenant())
                {
                    Tenant tenant = br.getTenant();
                    if (tenant != null)
                    {
                        dto.setLocalTenantVid(InventoryTypeService.toVid(tenant));
                        dto.setLocalTenantName(tenant.getName());
                    }

                    // Federated repositories are skipped here because they have no single desired
                    // transporter whose tenants could be listed.
                    if (!br.isFederatedRepository())
                    {
                        TransporterHost transporterHost = br.getTransporterHostDesired();
                        if (transporterHost != null && transporterHost.getTenants() != null)
                            dto.setTransporterAssignedTenantVids(transporterHost.getTenants().stream().map(t -> InventoryTypeService.toVid(t)).collect(Collectors.toList()));
                    }
                }
                else
                    dto.setMasterTenantVid(br.getMasterTenantVid());
            }

            boolean hasImmutableSavepoint = backupRepositoryService.hasImmutableSavepoint(br);
            dto.setObjectLockSupported(br.isImmutableObjectLockSupported()).setHasImmutableSavepoint(hasImmutableSavepoint).setRunUnderElevatedPrivileges(br.getRunUnderElevatedPrivilegesDesired());

            dto.setMaintenanceInterrupted(br.getStateInfo().getMaintenanceInterrupted());

            // Self backup is reported when the repository holds self-backup objects or is
            // configured as a self-backup target.
            boolean hasSelfBackup = backupObjectService.hasSelfBackupObject(br) || selfBackupService.isBackupTarget(br);
            dto.setHasSelfBackup(hasSelfBackup);

            boolean hasJobUseImmutable = false;
            // The immutable-job lookup runs only for repositories that support object lock;
            // otherwise the flag keeps its false start value.
            if (br.isImmutableObjectLockSupported())
            {
                try
                {
                    hasJobUseImmutable = jobService.hasImmutableJobUseRepository(InventoryTypeService.toVid(br));
                }
                catch (JobServiceException ex)
                {
                }
            }
            dto.setHasJobUseImmutable(hasJobUseImmutable);

            dto.setSupportFederatedRepository(br.isSupportFederatedRepository());

            return dto;
        }
        catch (Throwable t)
        {
            throw new BackupObjectServiceException(t);
        }
    }

    /**
     * Counts AWS backup objects that have a root disk, grouped by converted hypervisor type and
     * then by source type; SaaS repositories get an empty map without a query. For example, two
     * root-disk objects of one source type and one of another give counts 2 and 1 under one
     * hypervisor key, and objects without a root disk are not counted.
     */
    private void setupAwsBackupRootDiskMap(BackupRepository br, BackupRepositoryDto dto) throws BackupObjectServiceException
    {
        Map<ApiConstants.HvType, Map<ApiConstants.BACKUP_OBJECT_SOURCE_TYPE, Long>> hvTypeBackupHasRootDiskMap;
        if (br.getDataStorageType() != BackupRepository.DATA_STORAGE_TYPE.SAAS_REPOSITORY)
        {
            List<BackupObject> boList = backupObjectService.getByRepositoryAndHvType(br, CommonConstants.HvType.AWS);
            hvTypeBackupHasRootDiskMap = new LinkedHashMap<>();
            for (BackupObject bo : boList)
            {
                if (bo.hasRootDisk())
                {
                    ApiConstants.HvType hvType = DtoHelperService.convertTo(ApiConstants.HvType.class, bo.getHvType());
                    // The linked map keeps hypervisor types in first-seen order, and each inner
                    // map is created on first use.
                    Map<ApiConstants.BACKUP_OBJECT_SOURCE_TYPE, Long> currentBackupHasRootDiskCount = hvTypeBackupHasRootDiskMap.computeIfAbsent(hvType, k -> new HashMap<>());

                    ApiConstants.BACKUP_OBJECT_SOURCE_TYPE sourceType = DtoHelperService.convertTo(ApiConstants.BACKUP_OBJECT_SOURCE_TYPE.class, bo.getSourceType());
                    Long total = currentBackupHasRootDiskCount.get(sourceType);
                    if (total == null)
                        total = 0L;
                    currentBackupHasRootDiskCount.put(sourceType, total + 1);
                }
            }
        }
        else
        {
            hvTypeBackupHasRootDiskMap = Collections.emptyMap();
        }

        dto.setHvTypeBackupHasRootDiskCount(hvTypeBackupHasRootDiskMap);
    }

    /**
     * Converts the per-hypervisor, per-source-type counts to API enums and sums them all. For
     * example, raw counts {A: {s1: 3, s2: 2}, B: {}} give a total of 5 and a map holding only A,
     * because hypervisor types with no source entries are dropped.
     */
    private void setupBackupCountMap(BackupRepository br, BackupRepositoryDto dto) throws BackupObjectServiceException
    {
        Map<ApiConstants.HvType, Map<ApiConstants.BACKUP_OBJECT_SOURCE_TYPE, Long>> hvTypeBackupCountMap;
        long total = 0;
        Map<CommonConstants.HvType, Map<BackupObject.SOURCE_TYPE, Long>> hvTypeBackupCountMapRaw = backupObjectService.getPerHypervisorCount(br);

        hvTypeBackupCountMap = new HashMap<>();
        for (Map.Entry<CommonConstants.HvType, Map<BackupObject.SOURCE_TYPE, Long>> entry : hvTypeBackupCountMapRaw.entrySet())
        {
            Map<BackupObject.SOURCE_TYPE, Long> valueSourceTypeRaw = entry.getValue();
            Map<ApiConstants.BACKUP_OBJECT_SOURCE_TYPE, Long> valueSourceType = new HashMap<>();
            for (Map.Entry<BackupObject.SOURCE_TYPE, Long> entrySourceType : valueSourceTypeRaw.entrySet())
            {
                valueSourceType.put(DtoHelperService.convertTo(ApiConstants.BACKUP_OBJECT_SOURCE_TYPE.class, entrySourceType.getKey()), entrySourceType.getValue());
                total += entrySourceType.getValue();
            }

            if (!valueSourceType.keySet().isEmpty())
            {
                hvTypeBackupCountMap.put(DtoHelperService.convertTo(ApiConstants.HvType.class, entry.getKey()), valueSourceType);
            }
        }

        dto.setHvTypeBackupCount(hvTypeBackupCountMap);

        // Only repositories without a tenant have their backup count replaced by this total;
        // tenant repositories keep the stats-based count.
        if (br.getTenant() == null)
        {
            dto.setBackupCount(total);
        }
    }

    /**
     * Wraps the full repository DTO, built against the current time, with the calendar event type
     * and the last run status; any failure, one from toDto included, comes back as
     * BackupObjectServiceException.
     */
    public RepositoryMaintenanceInfoDto toRepoMaintenanceInfoDto(BackupRepository br, MaintenanceExecution execution, CalendarEventDto.TYPE calendarEventType) throws BackupObjectServiceException
    {
        try
        {
            RepositoryMaintenanceInfoDto dto = new RepositoryMaintenanceInfoDto().setBackupRepository(toDto(br, DatetimeUtils.getCurrentDatetime())).setType(calendarEventType);

            // No execution means there was no last run, so the last run status stays unset.
            if (execution == null)
            {
                dto.setHasLastRunMaintenace(false);
                return dto;
            }

            dto.setHasLastRunMaintenace(true);

            MaintenanceExecution.STATE executionState = execution.getState();
            dto.setLastRunStatus(DtoHelperService.convertTo(ApiConstants.CALENDAR_EVENT_LAST_RUN_STATUS.class, executionState));

            return dto;
        }
        catch (Throwable t)
        {
            throw new BackupObjectServiceException(t);
        }
    }

    /**
     * Adds derived flags to a savepoint DTO: accessibility, immutability and its expiry, general
     * expiry, last remaining healthy or corrupted full savepoint, root disk presence, and whether
     * the supplied previousSavepoint is an incremental not pending removal. It runs in a read-only
     * transaction that does not roll back on anything thrown inside. The caller supplies the
     * corruption counts and the neighbouring savepoint.
     */
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public void setOtherSavepointInfo(Long boId, Savepoint sp, SavepointDto dto, CollectFullSavepointsCorruptionStateResponse stateInfo, Savepoint previousSavepoint)
    {
        boolean shouldCheckDependentSp;
        boolean shouldCheckImmutableSavepoint = false;
        boolean isImmutableSavepoint = false;
        boolean hasImmutableExpired = false;
        DateTime repositoryTime = null;
        DateTime immutableExpired = null;

        BackupObject bo = gr.get(BackupObject.class, boId);
        // The repository is reattached to the current session before its fields are read; a null
        // repository skips every repository-based check.
        BackupRepository repository = gr.reattach(bo.getRepository());
        if (repository != null)
        {
            // Dependent savepoints are checked only for incremental-with-full-backups
            // repositories, or always when the object has no repository.
            shouldCheckDependentSp = repository.getDataStorageType().equals(BackupRepository.DATA_STORAGE_TYPE.INCREMENTAL_WITH_FULL_BACKUPS);

            shouldCheckImmutableSavepoint = repository.isImmutableObjectLockSupported();

            // Repository time is fetched only when object lock is supported; otherwise the
            // immutability values keep their null and false start values.
            repositoryTime = shouldCheckImmutableSavepoint ? backupRepositoryService.getRepositoryTime(repository) : null;
        }
        else
            shouldCheckDependentSp = true;

        if (shouldCheckImmutableSavepoint)
        {
            immutableExpired = savepointService.getImmutableExpiredDate(sp, repositoryTime);

            // A savepoint counts as immutable exactly when an immutable expiry date exists for it.
            isImmutableSavepoint = immutableExpired != null;

            hasImmutableExpired = savepointService.isImmutableExpired(sp, repositoryTime);
        }

        boolean hasDependentSp = shouldCheckDependentSp && previousSavepoint != null && previousSavepoint.getType().equals(Savepoint.TYPE.INCREMENTAL) && !previousSavepoint.isPendingRemoval();

        boolean isLastCorruptedRemaining = false;
        boolean isLastUncorruptedRemaining = false;

        Savepoint lastUncorruptedSp = stateInfo.getLastUncorruptedSp();
        Savepoint lastCorruptedSp = stateInfo.getLastCorruptedSp();
        int totalUncorruptedSpCount = stateInfo.getHealthy();
        int totalCorruptedSpCount = stateInfo.getCorrupted();

        // Only full savepoints are flagged. If one healthy savepoint remains and it is this one,
        // this is the last uncorrupted. If none is healthy and one corrupted remains and it is
        // this one, this is the last corrupted. A count of 2 healthy, for example, sets neither
        // flag.
        if (sp.getType() == Savepoint.TYPE.FULL)
        {
            if (totalUncorruptedSpCount == 1)
            {
                if (lastUncorruptedSp != null && sp.getId().equals(lastUncorruptedSp.getId()))
                    isLastUncorruptedRemaining = true;
            }
            else if (totalUncorruptedSpCount == 0 && totalCorruptedSpCount == 1)
            {
                if (lastCorruptedSp != null && sp.getId().equals(lastCorruptedSp.getId()))
                    isLastCorruptedRemaining = true;
            }
        }

        boolean isAccessible = bo.isAccessible();
        // An accessible object is still reported as inaccessible when the repository that actually
        // stores this savepoint is not accessible.
        if (isAccessible && sp.getActualRepositoryId() != null)
        {
            BackupRepository actualRepository = gr.get(BackupRepository.class, sp.getActualRepositoryId());
            isAccessible = actualRepository.isAccessible();
        }

        // Expiry is judged against a reference resolved from the repository time, which is null
        // unless object lock is supported, and the current time.
        DateTime expirationReference = BackupRepositoryService.resolveExpirationReference(repositoryTime, DatetimeUtils.getCurrentDatetime());

        dto
                .setAccessible(isAccessible)
                .setImmutableExpired(immutableExpired)
                .setHasImmutableExpired(hasImmutableExpired)
                .setHasExpired(SavepointExpiryFlag.of(sp, expirationReference))
                .setImmutableSavepoint(isImmutableSavepoint)
                .setLastCorruptedRemaining(isLastCorruptedRemaining)
                .setLastUncorruptedRemaining(isLastUncorruptedRemaining)
                .setHasDependentSp(hasDependentSp);

        // Root disk presence is set only for objects that support it, and is read from the
        // reattached savepoint.
        if (bo.supportsRootDisk())
            dto.setHasRootDisk(gr.reattach(sp).hasRootDisk());
    }

    /**
     * Non-federated repositories use the caps of their own desired transporter. A
     * BackupServiceException while listing federated members gives an empty map.
     */
    private Map<ApiConstants.TRANSPORTER_CAPABILITY_TYPE, Boolean> getTransporterCapsMap(BackupRepository br)
    {
        try
        {
            if (br.isFederatedRepository())
            {
                // a capability counts as available if any member's transporter supports it
                Map<ApiConstants.TRANSPORTER_CAPABILITY_TYPE, Boolean> capsMap = null;
                List<BackupRepository> repositoryMembers = backupService.getAllFederatedRepositoryMember(br);
                for (BackupRepository member : repositoryMembers)
                {
                    Map<ApiConstants.TRANSPORTER_CAPABILITY_TYPE, Boolean> capsMapMember = dtoHelperService.getTransporterCapsMap(member.getTransporterHostDesired());
                    // The first member's map becomes the result, and later members are merged into
                    // it in place, so only keys present in the first member's map are ever
                    // reported.
                    if (capsMap == null)
                        capsMap = capsMapMember;
                    else
                    {
                        // An entry is overwritten only while it is null or false; for example, a
                        // capability that is false for the first member and true for the second
                        // ends up true and is never reset by later members.
                        for (Map.Entry<ApiConstants.TRANSPORTER_CAPABILITY_TYPE, Boolean> entry : capsMap.entrySet())
                        {
                            if (entry.getValue() == null || !entry.getValue())
                                entry.setValue(capsMapMember.get(entry.getKey()));
                        }
                    }
                }
                // With no members this returns null, since capsMap is never assigned.
                return capsMap;
            }
            else
                return dtoHelperService.getTransporterCapsMap(br.getTransporterHostDesired());
        }
        catch (BackupServiceException ex)
        {
            return Collections.emptyMap();
        }
    }
}
