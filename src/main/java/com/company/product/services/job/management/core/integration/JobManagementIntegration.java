package com.company.product.services.job.management.core.integration;

import com.company.product.api.services.job.management.dto.JobDto;
import com.company.product.api.services.job.management.dto.SiteRecoveryActionDto;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * What job management needs to know from a hypervisor type when jobs are created or edited:
 * how targets of containers are given, how target storages and original locations are filled in,
 * which repositories its backups may go to, and the hypervisor-specific parts of site recovery
 * actions. Found per hypervisor type through the integration locator.
 */
public interface JobManagementIntegration {

    /**
     * How the component mappings of a job type refer to the source components: by inventory vid
     * or by the plugin's identifier (for components that are not in the inventory).
     */
    enum IDENTIFIER_TYPE {
        VID,
        IDENTIFIER
    }

    /**
     * Checks the raw targets given for a container of a job of this type and adds them to the
     * vid list in the order the job expects them.
     */
    void populateJobContainerTargets(Job.TYPE jobType, List<String> vidList, String[] rawTargets, boolean fromBackup,
                                     boolean toOriginalLocation);

    /**
     * Fills in the target storages of a job object that the user did not give.
     */
    void updateJobObjectTargetStorages(Job.TYPE jobType, JobObject jo);

    void createSiteRecoveryActionDetails(SiteRecoveryAction action, SiteRecoveryActionDto actionDto);

    void updateSiteRecoveryActionDetails(SiteRecoveryAction existingAction, SiteRecoveryActionDto actionDto);

    void removeSiteRecoveryActionDetails(SiteRecoveryAction existingAction, boolean keepPhysicalItems);

    /**
     * Fills the hypervisor-specific part of an action's DTO.
     */
    void createSiteRecoveryActionDetailsDto(SiteRecoveryAction action, SiteRecoveryActionDto actionDto);

    /**
     * For a recovery to the original location, takes the location from the last savepoint of the
     * object's backup.
     */
    void updateOriginalLocationByLastSavepoint(Job.TYPE jobType, JobObject jo);

    /**
     * Creates or updates the children of a job object (for example the VMs of a vApp).
     */
    void createOrUpdateChildJobObject(Job job, JobObject jo, JobDto dto);

    default IDENTIFIER_TYPE getComponentMappingIdentifierType(Job.TYPE jobType) {
        return IDENTIFIER_TYPE.VID;
    }

    /**
     * Repository types that backups of this source type may be written to; all types by default.
     */
    default List<BackupRepository.TYPE> getSupportedRepoTypes(BackupObject.SOURCE_TYPE sourceType) {
        return new ArrayList<>(Arrays.asList(BackupRepository.TYPE.values()));
    }

    /**
     * Data storage types that backups of this source type may use; all types by default.
     */
    default List<BackupRepository.DATA_STORAGE_TYPE> getSupportedStorageTypes(BackupObject.SOURCE_TYPE sourceType) {
        return new ArrayList<>(Arrays.asList(BackupRepository.DATA_STORAGE_TYPE.values()));
    }

    /**
     * Whether jobs of this hypervisor type may use direct connect (a transporter reached through
     * the agent's tunnel).
     */
    default boolean isDirectConnectSupported() {
        return false;
    }
}
