package com.company.product.services.savepoint.processing;

import com.company.product.api.plugin.features.repository.model.AbstractPluginSavepoint;
import com.company.product.constants.CommonConstants;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.savepoint.core.call.EditSavepointMetadataRequest;
import com.company.product.services.savepoint.processing.call.GetMetadataInfoResponse;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;

import java.util.Collection;
import java.util.List;

/**
 * Hypervisor-specific handling of savepoints, found per hypervisor type through the integration
 * locator: building Savepoint rows from plugin savepoints, reading and editing the metadata the
 * plugin keeps with each savepoint, and removing savepoints of inventory items.
 */
public interface SavepointProcessingIntegration {

    Savepoint wrapSavepoint(BackupObject backupObject, AbstractPluginSavepoint psp);

    void updateSavepoint(Savepoint sp, AbstractPluginSavepoint aps);

    Savepoint wrapTapeSavepoint(TapeCartridge tapeCartridge, AbstractPluginSavepoint psp);

    SavepointMetadata getSavepointMetadata(Savepoint savepoint) throws SavepointProcessingIntegrationException;

    /**
     * Removes the candidates' backup data and returns the uuids of the savepoints removed.
     */
    Collection<String> removeSavepoints(Identifiable object, List<Savepoint> candidates, BackupObject.REMOVE_ACTION removeAction) throws SavepointProcessingIntegrationException;

    GetMetadataInfoResponse getMetadataInfo(String metadata, BackupObject.SOURCE_TYPE sourceType);

    byte[] editSavepointInfoMetadata(EditSavepointMetadataRequest request, BackupObject.SOURCE_TYPE sourceType);

    byte[] editSavepointExpiredDateMetadata(EditSavepointMetadataRequest request, CommonConstants.JobType jobType);

    byte[] editSavepointBackupEncryptionMetadata(EditSavepointMetadataRequest request, CommonConstants.JobType jobType);

    List<String> getChildBackupObjectUuidsFromPluginSavepoint(AbstractPluginSavepoint savepoint);

    /**
     * Uuids of the child savepoints (e.g. of the VMs of a vApp) that belong to the given parent
     * savepoint; none for hypervisors without child backups.
     */
    default List<String> getChildSavepointUuidsFromSavepoint(Savepoint savepoint) {
        return java.util.Collections.emptyList();
    }

    /**
     * Savepoint property (and Savepoints column) that links savepoints to the item of the vid.
     */
    String getSavepointColumnName(String itemVid);

    String getStatisticsFromJson(AbstractPluginSavepoint savepoint);

    boolean useLatestSavepointNameAsBackupObjectName();
}
