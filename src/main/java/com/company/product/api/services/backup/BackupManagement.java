/*
 * Declares the console's operations on backup repositories, the backups they hold and their
 * recovery points, and every method throws the checked BackupManagementException. Lists are paged
 * through ListRequest and ListResponse, while single items are fetched by numeric id. Several
 * actions are paired with a can-method that returns a check response for the same ids. The two
 * removal flows have collect-methods that share one response type.
 */
package com.company.product.api.services.backup;

import com.company.product.api.constants.ApiConstants;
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
import com.company.product.api.services.core.dto.OperationCheckResponseDto;
import com.company.product.api.services.job.management.dto.SavepointDto;
import com.company.product.ui.api.filter.ListRequest;
import com.company.product.ui.api.filter.ListResponse;

import java.util.List;

/**
 * The console's management of backup repositories, the backups (backup objects) they hold and
 * their recovery points: listing, create/open/attach/detach/update/remove, refresh, repair,
 * maintenance and verification, retention changes, removal and federated repository members.
 */
public interface BackupManagement {

    /**
     * Paged: the ListRequest carries the filter and paging, and the ListResponse carries one page
     * of repositories.
     */
    ListResponse<BackupRepositoryDto> getBackupRepositories(ListRequest request) throws BackupManagementException;

    BackupRepositoryDto getBackupRepository(Long id) throws BackupManagementException;

    /**
     * Takes only the repository id and returns nothing.
     */
    void updateLastViewed(Long id) throws BackupManagementException;

    ListResponse<BackupObjectDto> getBackupObjects(ListRequest request) throws BackupManagementException;

    BackupObjectDto getBackupObject(Long id) throws BackupManagementException;

    /**
     * Returns a check result for one repository and one kind of operation, without starting the
     * operation.
     */
    OperationCheckResponseDto canStart(Long id, ApiConstants.BACKUP_REPOSITORY_OPERATION operation) throws BackupManagementException;

    /**
     * Runs the same check over an array of repository ids and returns one combined response for
     * the whole set.
     */
    OperationCheckResponseDto canStartMultiple(Long[] idList, ApiConstants.BACKUP_REPOSITORY_OPERATION operation) throws BackupManagementException;

    /**
     * destroy is a boxed Boolean, so a caller may pass null as well as true or false.
     */
    void remove(Long id, Boolean destroy) throws BackupManagementException;

    void detach(Long id) throws BackupManagementException;

    void attach(Long id) throws BackupManagementException;

    /**
     * Starting takes a request object, while stopping needs only the repository id.
     */
    void startMaintenance(StartMaintenanceRequestDto requestDto) throws BackupManagementException;

    void stopMaintenance(Long id) throws BackupManagementException;

    /**
     * The backup-level verification has its own check method, which takes the backup object id
     * rather than a repository id.
     */
    OperationCheckResponseDto canStartBackupObjectVerification(Long id) throws BackupManagementException;

    void startBackupObjectVerification(Long id) throws BackupManagementException;

    void stopBackupObjectVerification(Long id) throws BackupManagementException;

    /**
     * open, create and update all take the same BackupRepositoryDto and return a Long id.
     */
    Long open(BackupRepositoryDto instance) throws BackupManagementException;

    Long create(BackupRepositoryDto instance) throws BackupManagementException;

    Long update(BackupRepositoryDto instance) throws BackupManagementException;

    void repair(RepairRepositoryRequestDto request) throws BackupManagementException;

    void rollback(Long id) throws BackupManagementException;

    void refresh(Long id) throws BackupManagementException;

    void refreshAll() throws BackupManagementException;

    /**
     * Removing one backup answers with CheckBackupObjectResponseDto, not with the
     * OperationCheckResponseDto used for repositories.
     */
    CheckBackupObjectResponseDto canRemoveBackupObject(Long id) throws BackupManagementException;

    void removeBackupObject(Long id) throws BackupManagementException;

    /**
     * Bulk variant that takes an array of backup object ids in one call.
     */
    void removeBackupObjects(Long[] idList) throws BackupManagementException;

    /**
     * Identifies one recovery point by two ids: the backup object id first, then the recovery
     * point id.
     */
    CheckBackupObjectResponseDto canRemoveBackupObjectSavepoint(Long id, Long spId) throws BackupManagementException;

    void removeBackupObjectSavepoint(Long id, Long spId) throws BackupManagementException;

    void updateSavepointInfo(UpdateSavePointRequestDto request) throws BackupManagementException;

    SavepointRetentionResultDto updateSavepointsRetention(UpdateSavepointsRetentionRequestDto request) throws BackupManagementException;

    SavepointRetentionResultDto recalculateSavepointsRetention(RecalculateSavepointsRetentionRequestDto request) throws BackupManagementException;

    void removeBackupObjectSavepoints(RemoveBackupObjectSavepointsRequestDto request) throws BackupManagementException;

    /**
     * Both collect calls return CollectRemoveListResponseDto, so the lists for backup removal and
     * recovery-point removal are read the same way.
     */
    CollectRemoveListResponseDto collectBackupObjectRemoveList(CollectBackupObjectRemoveListRequestDto request) throws BackupManagementException;

    CollectRemoveListResponseDto collectSavepointRemoveList(CollectSavepointRemoveListRequestDto request) throws BackupManagementException;

    RepositoryMaintenanceInfoDto collectRepoMaintenanceInfo(CollectRepoMaintenanceInfoRequestDto request) throws BackupManagementException;

    void repairSpaceReclaim(RepairSpaceReclaimRequestDto request) throws BackupManagementException;

    /**
     * Paged listing through ListRequest, whereas getSavepoints below returns the full list for one
     * backup chosen by its vid string.
     */
    ListResponse<SavepointDto> listSavepoints(ListRequest request) throws BackupManagementException;

    List<SavepointDto> getSavepoints(String boVid) throws BackupManagementException;

    /**
     * Returns the affected recovery points as a plain list of SavepointDto.
     */
    List<SavepointDto> providePasswordEncryptedSavepoint(ProvidePasswordRequestDto request) throws BackupManagementException;

    /**
     * Takes repository vid strings rather than numeric ids, and answers with the same check type
     * as canStart.
     */
    OperationCheckResponseDto getAffectedJobs(List<String> repositoryVidList) throws BackupManagementException;

    /**
     * Takes the same BackupRepositoryDto as create and likewise returns the new id.
     */
    Long createFederatedRepository(BackupRepositoryDto instance) throws BackupManagementException;

    /**
     * The boolean sets the member's locked state: true locks it and false unlocks it.
     */
    void lockFederatedRepositoryMember(Long id, boolean locked) throws BackupManagementException;

    /**
     * Takes the member repository id and the id of the backup object to migrate.
     */
    void migrateFederatedRepositoryMember(Long id, Long backupObjectId) throws BackupManagementException;
}
