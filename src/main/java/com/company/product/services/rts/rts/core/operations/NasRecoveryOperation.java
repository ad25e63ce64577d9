/*
 * Adapts a NAS share recovery to the flow of AbstractRecoveryOperation through its overridden
 * hooks. createSession turns a NasRecoveryRequest into a SessionRecoveryRequest that carries the
 * selected paths, the share path and optional password credentials. The started, progress and
 * complete events each carry the backup object's display name, which is looked up again for every
 * event. A failure becomes reason text that names the transporter host and the share type. Closing
 * the session is delegated to the injected NasSessionCloseOperation.
 */
package com.company.product.services.rts.rts.core.operations;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.plugin.features.itemrestore.call.SessionRecoveryRequest;
import com.company.product.api.plugin.features.itemrestore.data.RecoveryType;
import com.company.product.api.plugin.features.nas.model.NasFlrSession;
import com.company.product.api.services.credential.dto.CredentialDto;
import com.company.product.api.services.recovery.call.NasRecoveryRequest;
import com.company.product.constants.ResourceConstants;
import com.company.product.services.backup.object.BackupObjectServiceException;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.BackupRepositoryService;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.credential.core.model.Credential;
import com.company.product.services.event.core.interfaces.BasicEvent;
import com.company.product.services.exportbackup.ExportBackupConstants;
import com.company.product.services.exportbackup.core.ExportBackupUtils;
import com.company.product.services.flr.FlrConstants;
import com.company.product.services.flr.core.ItemRecoveryServiceException;
import com.company.product.services.flr.core.events.dto.SessionRequestDto;
import com.company.product.services.flr.core.operations.AbstractRecoveryOperation;
import com.company.product.services.flr.core.operations.CloseableItemRecoveryOperation;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.rts.nas.core.operations.NasSessionCloseOperation;
import com.company.product.services.rts.nas.core.session.NasSessionContext;
import com.company.product.services.rts.rts.core.events.NasRecoveryCompleteEvent;
import com.company.product.services.rts.rts.core.events.NasRecoveryProgressEvent;
import com.company.product.services.rts.rts.core.events.NasRecoveryStartedEvent;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import java.util.Objects;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class NasRecoveryOperation extends AbstractRecoveryOperation<NasSessionContext, NasFlrSession, NasRecoveryRequest, SessionRecoveryRequest> implements CloseableItemRecoveryOperation<NasSessionContext, NasFlrSession> {

    @Autowired
    private NasSessionCloseOperation nasSessionCloseOperation;
    @Autowired
    private BackupRepositoryService backupRepositoryService;
    @Autowired
    protected GenericResolver gr;


    @Override
    public AbstractSessionCloseOperation getSessionCloseOperation() {
        return this.nasSessionCloseOperation;
    }

    @Override
    protected SessionRecoveryRequest createSession(final NasRecoveryRequest recoveryRequest) throws ItemRecoveryServiceException {
        try {
            CredentialDto credential = recoveryRequest.getCredential();
            // Only PASSWORD-type credentials supply a username and password. For any other type,
            // or with no credential, both stay null.
            boolean isCredential = credential != null && credential.getType() == ApiConstants.CREDENTIAL_TYPE.PASSWORD;
            String username = null;
            String password = null;
            if (isCredential) {
                // With an id, the stored credential entity is read through the resolver. Without
                // one, the values sent in the DTO are used as they are.
                if (credential.getId() != null) {
                    Credential dbCredential = gr.get(Credential.class, credential.getId());
                    username = dbCredential.getUsername();
                    password = dbCredential.getPassword();
                } else {
                    username = credential.getUsername();
                    password = credential.getPassword();
                }
            }
            // Whether a non-empty username is present here later decides between CIFS and NFS in
            // prepareRecoveryResponseReason.
            return new SessionRecoveryRequest(recoveryRequest.getSessionUuid(),
                    DtoHelperService.convertTo(RecoveryType.class, recoveryRequest.getRecoveryType()),
                    null,
                    recoveryRequest.getSelectedPaths(),
                    null,
                    recoveryRequest.getPathToTheShare(),
                    username,
                    password).setResultingFilename(recoveryRequest.getResultingFilename());
        } catch (Throwable th) {
            // Any failure, including a failed credential lookup, is rethrown as
            // ItemRecoveryServiceException.
            throw new ItemRecoveryServiceException(th);
        }
    }

    @Override
    protected BasicEvent prepareStartedEvent(final NasRecoveryRequest nasRecoveryRequest, final NasSessionContext sessionContext, final String operationUuid,
                                             final SessionRequestDto sessionRequestDto) {
        return new NasRecoveryStartedEvent(sessionContext.getUuid(), operationUuid, sessionRequestDto, nasRecoveryRequest, getBackupObjectName(sessionContext));
    }

    @Override
    protected BasicEvent prepareProgressEvent(final String operationUuid, final long totalFound, final NasSessionContext sessionContext) {
        return new NasRecoveryProgressEvent(operationUuid, totalFound, getBackupObjectName(sessionContext));
    }

    @Override
    protected BasicEvent prepareCompleteEvent(final NasSessionContext sessionContext, final String operationUuid, final FlrConstants.OPERATION_STATUS operationStatus, final String operationReason) {
        return new NasRecoveryCompleteEvent(operationUuid, operationStatus, operationReason, getBackupObjectName(sessionContext));
    }

    /**
     * Resolves the session's target type and id to an inventory item. A missing item yields the
     * localized no-backup text, and a name that is blank after trimming yields the empty-backup
     * text.
     */
    private String getBackupObjectName(NasSessionContext sessionContext) {
        BackupObject targetItem = InventoryUtils.get(gr, InventoryTypeService.toVid(sessionContext.getTargetType(), sessionContext.getTargetId()));
        String backupObjectName = Objects.nonNull(targetItem) ? targetItem.getName() : Lang.get("services.rts.nas.no.backup");
        if (backupObjectName.trim().isEmpty()) {
            backupObjectName = Lang.get("services.rts.nas.empty.backup");
        }
        return backupObjectName;
    }

    @Override
    protected String prepareRecoveryResponseReason(Throwable throwable, SessionRecoveryRequest sessionRecoveryRequest, NasSessionContext sessionContext) {
        // Without a backup object, the reason is just the exception message.
        BackupObject bo = InventoryUtils.get(gr, InventoryTypeService.toVid(sessionContext.getTargetType(), sessionContext.getTargetId()));
        if (bo == null) {
            return ExceptionUtils.getMessage(throwable);
        }
        TransporterHost transporterHost = null;
        try {
            // The repository is resolved for the backup object together with the session's
            // savepoint. A BackupObjectServiceException is logged and leaves the transporter host
            // null.
            BackupRepository br = backupRepositoryService.getActualBackupRepository(bo, InventoryTypeService.toVid(ResourceConstants.TYPE.SAVEPOINT, sessionContext.getSpId()));
            transporterHost = br.getTransporterHost();
        } catch (BackupObjectServiceException e) {
            alerter.error(e);
        }
        // Without a transporter host there is no host name to report, so the reason falls back to
        // the plain exception message.
        if (transporterHost == null) {
            return ExceptionUtils.getMessage(throwable);
        }
        // Builds error-code text from the host name, the share path, CIFS for a non-empty username
        // or NFS otherwise, the host's Linux flag and the file-export type.
        return ExportBackupUtils.getReasonTextByErrorCode(throwable,
                transporterHost.getName(),
                sessionRecoveryRequest.getPath(),
                sessionRecoveryRequest.getUsername() != null && !sessionRecoveryRequest.getUsername().isEmpty() ? ExportBackupConstants.LOCATION.CIFS : ExportBackupConstants.LOCATION.NFS,
                transporterHost.isLinuxTransporter(),
                ExportBackupConstants.EXPORT_TYPE.FILE_EXPORT);
    }

}
