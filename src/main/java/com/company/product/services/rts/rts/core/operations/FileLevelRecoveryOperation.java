/*
 * Turns a file-level recovery API request into a SessionRecoveryRequest and supplies the event and
 * failure-reason hooks that AbstractRecoveryOperation declares. createSession resolves password
 * credentials either from the stored Credential record or from the inline values. The started,
 * progress and complete events all carry the backup object name from getBackupObjectName, which
 * looks the object up from the session context's target type and id. The failure reason is built
 * from the same object's repository transporter host. Session closing is handed to the injected
 * FileLevelSessionCloseOperation.
 */
package com.company.product.services.rts.rts.core.operations;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.plugin.features.filelevel.model.FileLevelFlrSession;
import com.company.product.api.plugin.features.itemrestore.call.SessionRecoveryRequest;
import com.company.product.api.plugin.features.itemrestore.data.RecoveryType;
import com.company.product.api.services.credential.dto.CredentialDto;
import com.company.product.api.services.recovery.call.FileLevelRecoveryRequest;
import com.company.product.services.backup.object.model.BackupObject;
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
import com.company.product.services.rts.filelevel.core.operations.FileLevelSessionCloseOperation;
import com.company.product.services.rts.filelevel.core.session.FileLevelSessionContext;
import com.company.product.services.rts.rts.core.events.FileLevelRecoveryCompleteEvent;
import com.company.product.services.rts.rts.core.events.FileLevelRecoveryProgressEvent;
import com.company.product.services.rts.rts.core.events.FileLevelRecoveryStartedEvent;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import java.util.Objects;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * The implementation of {@link CloseableItemRecoveryOperation} interface working with Item Restore Service on
 * File Level Recovery restore business process.
 *
 */
@Component
public class FileLevelRecoveryOperation
        extends AbstractRecoveryOperation<FileLevelSessionContext, FileLevelFlrSession, FileLevelRecoveryRequest, SessionRecoveryRequest>
        implements CloseableItemRecoveryOperation<FileLevelSessionContext ,FileLevelFlrSession> {

    /**
     * Returned by getSessionCloseOperation; it is the only close operation this class exposes.
     */
    @Autowired
    private FileLevelSessionCloseOperation fileLevelSessionCloseOperation;

    /**
     * Used to load stored credentials and backup objects, and to reattach a backup object's
     * repository before its transporter host is read.
     */
    @Autowired
    protected GenericResolver gr;

    @Override
    public AbstractSessionCloseOperation getSessionCloseOperation() {
        return fileLevelSessionCloseOperation;
    }

    /**
     * Any Throwable is wrapped in ItemRecoveryServiceException, including a failing credential
     * lookup or DTO conversion, so callers see one checked exception type.
     */
    @Override
    protected SessionRecoveryRequest createSession(final FileLevelRecoveryRequest recoveryRequest)
            throws ItemRecoveryServiceException {
        try {
            CredentialDto credential = recoveryRequest.getCredential();
            // Only a PASSWORD credential yields a username and password. A null credential or any
            // other type leaves both null, which later makes prepareRecoveryResponseReason pick
            // NFS.
            boolean isCredential = credential != null && credential.getType() == ApiConstants.CREDENTIAL_TYPE.PASSWORD;
            String username = null, password = null;
            if (isCredential) {
                if (credential.getId() != null) {
                    // When an id is present the stored record wins, and any username or password
                    // inline in the DTO is ignored.
                    Credential dbCredential = gr.get(Credential.class, credential.getId());
                    username = dbCredential.getUsername();
                    password = dbCredential.getPassword();
                } else {
                    username = credential.getUsername();
                    password = credential.getPassword();
                }
            }
            // The resulting filename is applied with a chained setter on the new request rather
            // than passed to the constructor.
            return new SessionRecoveryRequest(
                    recoveryRequest.getSessionUuid(),
                    DtoHelperService.convertTo(RecoveryType.class, recoveryRequest.getRecoveryType()),
                    null, recoveryRequest.getSelectedPaths(),
                    null, recoveryRequest.getPathToTheShare(),
                    username, password
            ).setResultingFilename(recoveryRequest.getResultingFilename());
        } catch (Throwable t) {
            throw new ItemRecoveryServiceException(t);
        }
    }

    @Override
    protected BasicEvent prepareStartedEvent(final FileLevelRecoveryRequest fileLevelRecoveryRequest,
                                             final FileLevelSessionContext sessionContext,
                                             final String operationUuid,
                                             final SessionRequestDto sessionRequestDto) {
        // Combines the session context uuid, the operation id, the session DTO, the original
        // request and the resolved backup object name.
        return new FileLevelRecoveryStartedEvent(sessionContext.getUuid(), operationUuid, sessionRequestDto,
                fileLevelRecoveryRequest, getBackupObjectName(sessionContext));
    }

    @Override
    protected BasicEvent prepareProgressEvent(final String operationUuid,
                                              final long totalFound,
                                              final FileLevelSessionContext sessionContext) {
        return new FileLevelRecoveryProgressEvent(operationUuid, totalFound, getBackupObjectName(sessionContext));
    }

    @Override
    protected BasicEvent prepareCompleteEvent(final FileLevelSessionContext sessionContext,
                                              final String operationUuid,
                                              final FlrConstants.OPERATION_STATUS operationStatus,
                                              final String operationReason) {
        return new FileLevelRecoveryCompleteEvent(operationUuid, operationStatus,
                operationReason, getBackupObjectName(sessionContext));
    }

    /**
     * Falls back to the no.backup message when the lookup returns null, and to the empty.backup
     * message when the name is blank after trimming. For example, a name of "  " trims to "" and
     * is replaced.
     */
    private String getBackupObjectName(FileLevelSessionContext sessionContext) {
        BackupObject targetItem = InventoryUtils.get(gr, InventoryTypeService.toVid(sessionContext.getTargetType(),
                (sessionContext.getTargetId())));
        String backupObjectName = Objects.nonNull(targetItem) ? targetItem.getName() :
                Lang.get("services.rts.filelevel.no.backup");
        if(backupObjectName.trim().isEmpty()) {
            backupObjectName = Lang.get("services.rts.filelevel.empty.backup");
        }
        return backupObjectName;
    }

    /**
     * If the backup object cannot be found, returns only the exception's message. Otherwise it
     * asks ExportBackupUtils for error-code text, passing the transporter host name, the request
     * path, CIFS or NFS, the Linux flag and FILE_EXPORT.
     */
    @Override
    protected String prepareRecoveryResponseReason(Throwable throwable, SessionRecoveryRequest sessionRecoveryRequest, FileLevelSessionContext sessionContext) {
        BackupObject bo = InventoryUtils.get(gr, InventoryTypeService.toVid(sessionContext.getTargetType(), sessionContext.getTargetId()));
        if (bo == null) {
            return ExceptionUtils.getMessage(throwable);
        }
        TransporterHost transporterHost = gr.reattach(bo.getRepository()).getTransporterHost();
        // The location follows the username from createSession. "admin" gives CIFS, while a null
        // or "" username gives NFS.
        return ExportBackupUtils.getReasonTextByErrorCode(throwable, transporterHost.getName(), sessionRecoveryRequest.getPath(),
            ((sessionRecoveryRequest.getUsername() != null && !sessionRecoveryRequest.getUsername().isEmpty()) ?
                ExportBackupConstants.LOCATION.CIFS : ExportBackupConstants.LOCATION.NFS),
            transporterHost.isLinuxTransporter(), ExportBackupConstants.EXPORT_TYPE.FILE_EXPORT);
    }

}
