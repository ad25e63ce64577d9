/*
 * Connects physical jobs to the job-management framework. For flash-boot and VM recovery jobs,
 * populateJobContainerTargets checks the four raw targets against VMware inventory types and
 * appends them to the caller's list in a fixed order. The class also tells the framework how
 * file-level jobs map components and which repositories they accept. The site-recovery,
 * target-storage and child-object hooks do nothing. After injection, init registers this instance
 * with the jobs alerter.
 */
package com.company.product.hypervisors.physical.job.management;

import com.company.product.api.services.job.management.dto.JobDto;
import com.company.product.api.services.job.management.dto.SiteRecoveryActionDto;
import com.company.product.hypervisors.vmware.constants.VmwareConstants;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.integration.JobManagementIntegration;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.NetworkUtils;

import jakarta.annotation.PostConstruct;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class PhysicalJobManagementIntegration implements JobManagementIntegration {

    @Autowired
    @Qualifier("AlerterJobs")
    private Alerter alerter;

    /**
     * rawTargets must hold exactly this many entries, one for each of the index constants below.
     */
    private static final int VALID_RECOVERY_TARGET_COUNT = 4;

    // js = job source
    private static final int JS_LU_INDEX = 0;
    private static final int JS_STORAGE_INDEX = 1;
    private static final int JS_NETWORK_INDEX = 2;
    private static final int JS_VM_FOLDER_INDEX = 3;

    /**
     * Inventory type names accepted in the LU slot. A blank slot skips the check, and any other
     * type makes the job unsupported.
     */
    private static final Set<String> VALID_TARGET_LU_REPLICATION_RECOVERY = CollectionUtils.set(
            VmwareConstants.TYPE.VMWARE_CLUSTER.getTypeName(),
            VmwareConstants.TYPE.VMWARE_RESOURCE_POOL.getTypeName(),
            VmwareConstants.TYPE.VMWARE_ESX.getTypeName()
    );

    /**
     * Type names accepted in the storage slot, either a single datastore or a datastore cluster.
     */
    private static final Set<String> VALID_TARGET_STORAGE_REPLICATION_RECOVERY = CollectionUtils.set(
            VmwareConstants.TYPE.VMWARE_DATASTORE.getTypeName(),
            VmwareConstants.TYPE.VMWARE_DATASTORE_CLUSTER.getTypeName()
    );

    /**
     * The VM folder slot accepts only a VMware folder.
     */
    private static final Set<String> VALID_TARGET_VM_FOLDER_REPLICATION_RECOVERY = CollectionUtils.set(
            VmwareConstants.TYPE.VMWARE_FOLDER.getTypeName()
    );

    @PostConstruct
    private void init() {
        alerter.addListenersForInstance(this);
    }

    @Override
    public void populateJobContainerTargets(final Job.TYPE jobType, List<String> vidList, final String[] rawTargets,
            final boolean fromBackup, final boolean toOriginalLocation) {
        // Other job types carry no recovery targets here, so vidList is left untouched.
        if (jobType != Job.TYPE.FLASH_BOOT &&
                jobType != Job.TYPE.RECOVERY_VMS &&
                jobType != Job.TYPE.RECOVERY_VMS_FROM_TAPE) {
            return;
        }

        // A null array is reported as count 0. For example, three targets give a message built
        // from 3 and 4.
        if (rawTargets == null || rawTargets.length != VALID_RECOVERY_TARGET_COUNT) {
            throw new FeatureNotSupportedException(Lang.get("vmware.services.job.bad.job.source.target.count",
                    rawTargets == null ? 0 : rawTargets.length, VALID_RECOVERY_TARGET_COUNT));
        }
        // The network slot passes if it is blank, a skip-adapter marker or a special target. Only
        // otherwise is it looked up in inventory, where it must resolve to VMWARE_NETWORK.
        final String targetNetVid = rawTargets[JS_NETWORK_INDEX];
        if (StringUtils.isNotBlank(targetNetVid) &&
                !NetworkUtils.isSkipNetworkAdapter(targetNetVid) &&
                !NetworkUtils.isSpecialTarget(targetNetVid) &&
                !VmwareConstants.TYPE.VMWARE_NETWORK.getTypeName().equals(
                        InventoryTypeService.fromVid(targetNetVid).getOne())) {
            throw new FeatureNotSupportedException(Lang.get("vmware.services.job.bad.job.source.target.network"));
        }

        final String targetLuVid = rawTargets[JS_LU_INDEX];
        final String targetStorageVid = rawTargets[JS_STORAGE_INDEX];
        final String targetVmFolderVid = rawTargets[JS_VM_FOLDER_INDEX];
        // Each remaining slot is checked only when non-blank. For example, a datastore vid in the
        // LU slot fails here with the LU message.
        if (StringUtils.isNotBlank(targetLuVid) &&
                !VALID_TARGET_LU_REPLICATION_RECOVERY.contains(InventoryTypeService.fromVid(targetLuVid).getOne())) {
            throw new FeatureNotSupportedException(Lang.get("vmware.services.job.bad.job.source.target.lu"));
        }

        if (StringUtils.isNotBlank(targetStorageVid) &&
                !VALID_TARGET_STORAGE_REPLICATION_RECOVERY.contains(
                        InventoryTypeService.fromVid(targetStorageVid).getOne())) {
            throw new FeatureNotSupportedException(Lang.get("vmware.services.job.bad.job.source.target.storage"));
        }

        if (StringUtils.isNotBlank(targetVmFolderVid) &&
                !VALID_TARGET_VM_FOLDER_REPLICATION_RECOVERY.contains(
                        InventoryTypeService.fromVid(targetVmFolderVid).getOne())) {
            throw new FeatureNotSupportedException(Lang.get("vmware.services.job.bad.job.source.target.vm.folder"));
        }

        // All checks run before the first add, so a rejected target leaves vidList unchanged.
        // Targets are appended in index order: LU, storage, network, folder. Only a null folder is
        // turned into an empty string, and the other slots are added as given.
        vidList.add(targetLuVid);
        vidList.add(targetStorageVid);
        vidList.add(targetNetVid);
        vidList.add((targetVmFolderVid == null) ? "" : targetVmFolderVid);
    }

    /**
     * Physical jobs need no work in this hook or in the site-recovery, savepoint and child-object
     * hooks below, which leave their arguments unchanged.
     */
    @Override
    public void updateJobObjectTargetStorages(final Job.TYPE jobType, final JobObject jo) {

    }

    @Override
    public void createSiteRecoveryActionDetails(final SiteRecoveryAction action, final SiteRecoveryActionDto actionDto) {

    }

    @Override
    public void updateSiteRecoveryActionDetails(final SiteRecoveryAction existingAction, final SiteRecoveryActionDto actionDto) {

    }

    @Override
    public void removeSiteRecoveryActionDetails(final SiteRecoveryAction existingAction, final boolean keepPhysicalItems) {

    }

    @Override
    public void createSiteRecoveryActionDetailsDto(final SiteRecoveryAction action, final SiteRecoveryActionDto actionDto) {

    }

    @Override
    public void updateOriginalLocationByLastSavepoint(final Job.TYPE jobType, final JobObject jo) {

    }

    @Override
    public void createOrUpdateChildJobObject(final Job job, final JobObject jo, JobDto dto) {

    }

    @Override
    public JobManagementIntegration.IDENTIFIER_TYPE getComponentMappingIdentifierType(final Job.TYPE jobType) {
        // File-level jobs map components by identifier, and every other job type maps them by vid.
        if (jobType == Job.TYPE.FILE_LEVEL) {
            return JobManagementIntegration.IDENTIFIER_TYPE.IDENTIFIER;
        }

        return JobManagementIntegration.IDENTIFIER_TYPE.VID;
    }

    @Override
    public List<BackupRepository.TYPE> getSupportedRepoTypes(final BackupObject.SOURCE_TYPE sourceType) {
        // Comparing from the constant means a null sourceType falls through to the interface
        // default instead of throwing.
        if (BackupObject.SOURCE_TYPE.FILE_LEVEL.equals(sourceType)) {
            // Wrapped in an ArrayList so the caller gets a list it can grow, which the fixed-size
            // Arrays.asList view alone would not allow.
            return new ArrayList<>(Arrays.asList(
                    BackupRepository.TYPE.SHARE,
                    BackupRepository.TYPE.NFS_SHARE,
                    BackupRepository.TYPE.AMAZON_EBS,
                    BackupRepository.TYPE.LOCAL,
                    BackupRepository.TYPE.AMAZON_S3,
                    BackupRepository.TYPE.DEDUPLICATION_APPLIANCE,
                    BackupRepository.TYPE.WASABI,
                    BackupRepository.TYPE.BACKBLAZE,
                    BackupRepository.TYPE.AZURE_BLOB,
                    BackupRepository.TYPE.S3_COMPATIBLE,
                    BackupRepository.TYPE.FEDERATED
            ));
        }
        // Non-file-level sources use the interface's default repository list.
        return JobManagementIntegration.super.getSupportedRepoTypes(sourceType);
    }

    @Override
    public boolean isDirectConnectSupported() {
        // Direct connect is reported as supported for every physical job.
        return true;
    }
}
