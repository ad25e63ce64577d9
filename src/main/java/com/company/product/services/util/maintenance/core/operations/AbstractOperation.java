/*
 * Gives self-backup operations shared helpers over injected services: a precondition check before
 * creating a backup, a synchronous export-bundle run to a file, a default progress listener, a
 * lock-owner label and a timestamped temp output file. Subclasses call ensureValidStateForCreate
 * first, then the export run, whose failures all arrive wrapped in MaintenanceServiceException.
 * State is read from a copy taken from SelfBackupService, and the static LOCK is one monitor
 * shared across every subclass.
 */
package com.company.product.services.util.maintenance.core.operations;

import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.selfbackup.core.SelfBackupService;
import com.company.product.services.selfbackup.core.SelfBackupServiceException;
import com.company.product.services.selfbackup.core.dto.SelfBackupState;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.maintenance.core.MaintenanceService;
import com.company.product.services.util.maintenance.core.MaintenanceServiceException;
import com.company.product.services.util.maintenance.core.call.CreateExportBundleRequest;
import com.company.product.services.util.operation.OperationService;
import com.company.product.services.util.storage.core.StorageFolderService;
import com.company.product.services.util.storage.core.StorageFolderServiceException;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.RenderingUtils;

import java.io.File;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public abstract class AbstractOperation {

    @Autowired
    @Qualifier("AlerterSelfBackup")
    protected Alerter alerter;
    @Autowired
    protected SelfBackupService selfBackupService;
    @Autowired
    protected MaintenanceService maintenanceService;
    @Autowired
    protected OperationService operationService;
    @Autowired
    protected GenericResolver gr;
    @Autowired
    protected LockService lockService;
    @Autowired protected StorageFolderService storageFolderService;

    protected static final Object LOCK = new Object();


    protected void ensureValidStateForCreate() throws SelfBackupServiceException {
        // refuse while a self-backup or restore is running, or outside the master tenant
        SelfBackupState state = selfBackupService.getStateCopy();
        // The running check comes before the tenant check, so a running job is reported even when
        // the caller is also outside the master tenant.
        if (SelfBackupState.STATE.RUNNING.equals(state.getState())) {
            String message = Lang.get("selfbackup.already.running", resolveSubsystemName(state.getMode()));
            throw new SelfBackupServiceException(message);
        }
        boolean isMasterTenant = MultitenancyInfoService.isMasterTenant();
        if (!isMasterTenant) {
            // The mode is resolved here too, so a state whose mode is neither BACKUP nor RESTORE
            // raises FeatureNotSupportedException instead of the tenant message.
            String message = Lang.get("selfbackup.not.mt", resolveSubsystemName(state.getMode()));
            throw new SelfBackupServiceException(message);
        }

    }

    protected File runExportSystemAndGetExportBundleFile(final ProgressListener pl, boolean isOnline) throws MaintenanceServiceException {
        // Same export with no protection password, passing null as the password id.
        return runExportSystemAndGetExportBundleFile(pl, isOnline, null);
    }

    protected File runExportSystemAndGetExportBundleFile(final ProgressListener pl, boolean isOnline, Long protectionPasswordId) throws MaintenanceServiceException {
        try {
            // Builds a synchronous, file-target request, so createExportBundle returns only after
            // the bundle is written; the client time offset is left null.
            CreateExportBundleRequest request =
                    new CreateExportBundleRequest()
                            .setTarget(CreateExportBundleRequest.TARGET.FILE)
                            .setAsync(false)
                            .setOnline(isOnline)
                            .setProgressListener(pl)
                            .setClientTimeOffsetToUtc(null)
                            .setProtectionPasswordId(protectionPasswordId);

            File bundleFile = maintenanceService.createExportBundle(request);
            // A null result is turned into an exception, so callers never receive a null file.
            if (bundleFile == null) {
                // no bundle file was produced
                throw new SelfBackupServiceException(Lang.get("selfbackup.backup.system.no.eb"));
            }
            return bundleFile;
        }
        catch (Exception ex) {
            // Every failure, including the no-bundle exception thrown just above, is wrapped in
            // MaintenanceServiceException.
            throw new MaintenanceServiceException(ex);
        }
    }

    protected ProgressListener getProgressListener() {
        // Listener spanning a 0 to 100 range, with null passed as its third argument.
        return ProgressListener.create(0, 100, null);
    }

    protected LockOwner toLockOwner(String actionName) {
        return LockOwner.create(Lang.get("selfbackup.backup.repo.lock.owner.base", actionName));
    }

    protected File createOutputFile() throws StorageFolderServiceException {
        DateTime now = DatetimeUtils.getCurrentDatetime();
        // The DateTime string form plus .zip goes through renderFilename with "-" as its
        // replacement argument.
        String fullFileName = RenderingUtils.renderFilename(now+".zip", "-");
        // Returns only a File path inside the temp storage folder; nothing is created on disk
        // here.
        return new File(storageFolderService.getFolder("temp"), fullFileName);
    }

    private String resolveSubsystemName(SelfBackupState.MODE mode) {
        String name;
        switch (mode) {
            case BACKUP: name = Lang.get("selfbackup.backup.system"); break;
            case RESTORE: name = Lang.get("selfbackup.restore.system"); break;
            // Any other mode fails fast rather than producing a message with no subsystem name.
            default: throw new FeatureNotSupportedException("unsupported mode: "+mode);
        }
        return name;
    }
}
