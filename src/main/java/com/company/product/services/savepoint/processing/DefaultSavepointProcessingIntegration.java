package com.company.product.services.savepoint.processing;

import com.company.product.api.plugin.features.repository.model.AbstractPluginSavepoint;
import com.company.product.constants.CommonConstants;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.savepoint.core.call.EditSavepointMetadataRequest;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.savepoint.processing.call.GetMetadataInfoResponse;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.utils.StringUtils;
import com.nakivo.nbr.controller.PluginInfoService;

import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.List;

import org.springframework.stereotype.Component;

/**
 * Default implementation of the savepoint processing integration.
 */
@Component
public class DefaultSavepointProcessingIntegration implements SavepointProcessingIntegration {
    /**
     * Create Savepoint object using plugin-specific info
     *
     * @param backupObject Savepoint parent
     * @return created Savepoint
     */
    @Override
    public Savepoint wrapSavepoint(BackupObject backupObject, final AbstractPluginSavepoint psp) {
        // Hypervisor types without their own integration fail here, and callers must handle the
        // exception.
        throw new FeatureNotSupportedException();
    }

    /**
     * By default an update does nothing and does not throw.
     */
    @Override
    public void updateSavepoint(Savepoint sp, AbstractPluginSavepoint aps) {

    }

    @Override
    public Savepoint wrapTapeSavepoint(TapeCartridge tapeCartridge, AbstractPluginSavepoint psp) {
        throw new FeatureNotSupportedException();
    }

    /**
     * Get SavepointMetadata object using Savepoint metadata field info
     *
     * @param savepoint savepoint
     * @return savepoint metadata info
     */
    @Override
    public SavepointMetadata getSavepointMetadata(Savepoint savepoint) throws SavepointProcessingIntegrationException {
        // Unlike getMetadataInfo, metadata lookup has no default and throws.
        throw new FeatureNotSupportedException();
    }

    /**
     * Remove the backup metadata files from the backupObject and also return list of removed savepoints
     *
     * @param candidates list of savepoints for removal
     * @return list of removed savepoints
     */
    @Override
    public Collection<String> removeSavepoints(Identifiable object, List<Savepoint> candidates, BackupObject.REMOVE_ACTION removeAction) throws SavepointProcessingIntegrationException {
        // In the pending-removal run this is caught per BO and logged as a failure.
        throw new FeatureNotSupportedException();
    }

    @Override
    public GetMetadataInfoResponse getMetadataInfo(String metadata, BackupObject.SOURCE_TYPE sourceType) {
        // Returns a shared empty response rather than null, so callers can read the getters
        // directly.
        return GetMetadataInfoResponse.EMPTY;
    }

    @Override
    public byte[] editSavepointInfoMetadata(EditSavepointMetadataRequest request, BackupObject.SOURCE_TYPE sourceType) {
        throw new FeatureNotSupportedException();
    }

    @Override
    public byte[] editSavepointExpiredDateMetadata(EditSavepointMetadataRequest request, CommonConstants.JobType jobType) {
        throw new FeatureNotSupportedException();
    }

    @Override
    public byte[] editSavepointBackupEncryptionMetadata(EditSavepointMetadataRequest request, CommonConstants.JobType jobType) {
        String metadataString;
        // Original metadata takes precedence when it is non-empty. Otherwise the savepoint's
        // current metadata is the input.
        if (!StringUtils.isEmpty(request.getOriginalSavepointMetadata())) {
            metadataString = request.getOriginalSavepointMetadata();
        } else {
            metadataString = request.getSavepoint().getMetadata();
        }
        String jsonResult = PluginInfoService.getService().updateRecoveryPointBackupEncryptionInfo(metadataString, request.getBackupEncryptionInfo());
        // The updated JSON is returned as UTF-8 bytes.
        return jsonResult.getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public List<String> getChildBackupObjectUuidsFromPluginSavepoint(AbstractPluginSavepoint savepoint) {
        throw new FeatureNotSupportedException();
    }

    @Override
    public String getSavepointColumnName(String itemVid) {
        // The same column is used whatever itemVid is passed.
        return "backupObjectSavepointId";
    }

    /**
     * By default no metrics in template
     */
    @Override
    public String getStatisticsFromJson(AbstractPluginSavepoint savepoint) {
        // Null means the template has no statistics to report.
        return null;
    }

    /**
     * @return true if it should use always latest run savepoint name as backup object name, otherwise use first one.
     */
    @Override
    public boolean useLatestSavepointNameAsBackupObjectName() {
        // True means each run's savepoint name replaces the backup object name.
        return true;
    }
}
