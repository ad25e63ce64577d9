/*
 * Remote API for importing an existing backup repository through a session. beginImport opens the
 * session and returns its UUID, getImportState is polled with that UUID, and completeImport or
 * cancelImport ends it. Every call validates its input and delegates to
 * RepositoryImportSessionService. Any Throwable, validation failures included, is wrapped in
 * BackupImportManagementException, so callers see one checked exception type. Each method requires
 * PERMISSION_MANAGE_REPOSITORIES and is open to the master tenant.
 */
package com.company.product.services.backup.facade;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.backup.BackupImportManagement;
import com.company.product.api.services.backup.BackupImportManagementException;
import com.company.product.api.services.backup.dto.BackupRepositoryDto;
import com.company.product.api.services.backup.dto.ImportRepositorySessionDto;
import com.company.product.api.services.backup.dto.ImportRepositorySessionStateDto;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.services.backup.core.RepositoryImportSessionService;
import com.company.product.services.backup.core.model.RepositoryImportSessionContext;
import com.company.product.utils.ValidationUtils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

@Service
@RemotingApiAction(BackupImportManagement.class)
public class BackupImportFacade implements BackupImportManagement {

    @Autowired
    private OpenRepositoryRequestFactory openRequestFactory;

    @Autowired
    private RepositoryImportSessionService importSessionService;

    @RemotingApiMethod(isMasterTenantAllowed = true, disableBuffering = true)
    @Secured("PERMISSION_MANAGE_REPOSITORIES")
    public ImportRepositorySessionDto beginImport(BackupRepositoryDto instance) throws BackupImportManagementException {
        assertNotNullDto(instance);

        try {
            // The factory turns the DTO into an open request. The returned session UUID and
            // repository id are what the client passes to the later calls.
            RepositoryImportSessionContext context = importSessionService.begin(openRequestFactory.toOpenRequest(instance));
            return new ImportRepositorySessionDto()
                    .setSessionUuid(context.getSessionUuid())
                    .setRepositoryId(context.getRepositoryId());
        } catch (Throwable t) {
            throw new BackupImportManagementException(t);
        }
    }

    @RemotingApiMethod(isMasterTenantAllowed = true, disableBuffering = true)
    @Secured("PERMISSION_MANAGE_REPOSITORIES")
    public ImportRepositorySessionStateDto getImportState(String sessionUuid) throws BackupImportManagementException {
        assertNotEmptySessionUuid(sessionUuid);

        try {
            RepositoryImportSessionContext context = importSessionService.getStateAndProlong(sessionUuid);
            // When the service returns no context for the UUID, the result is null rather than an
            // exception, so the caller must handle a null state.
            if (context == null) {
                return null;
            }

            ImportRepositorySessionStateDto dto = new ImportRepositorySessionStateDto();
            // All fields are copied under the context's lock, so they form one consistent snapshot
            // even if another thread holding the same lock updates the context.
            synchronized (context.getLOCK()) {
                dto.setState(context.getState())
                        .setRepositoryId(context.getRepositoryId())
                        .setExpiredSavepointCount(context.getExpiredSavepointCount())
                        .setErrorMessage(context.getErrorMessage())
                        .setAlertTitle(context.getAlertTitle())
                        .setAlertDescription(context.getAlertDescription())
                        .setChosenAction(context.getChosenAction());
            }

            // Progress is looked up only in the REFRESHING state, by repository id and outside the
            // lock; other states leave it unset.
            if (ApiConstants.REPOSITORY_IMPORT_STATE.REFRESHING == dto.getState()) {
                dto.setProgress(importSessionService.getRefreshProgress(context.getRepositoryId()));
            }
            // Savepoint counts are read under a second lock, so they may reflect a later moment
            // than the snapshot above, while the state checked is still the snapshot's.
            if (ApiConstants.REPOSITORY_IMPORT_STATE.APPLYING == dto.getState()) {
                synchronized (context.getLOCK()) {
                    dto.setAppliedSavepointCount(context.getAppliedSavepointCount())
                            .setTargetSavepointCount(context.getTargetSavepointCount());
                }
            }

            return dto;
        } catch (Throwable t) {
            throw new BackupImportManagementException(t);
        }
    }

    @RemotingApiMethod(isMasterTenantAllowed = true, disableBuffering = true)
    @Secured("PERMISSION_MANAGE_REPOSITORIES")
    public void completeImport(String sessionUuid, ApiConstants.IMPORT_EXPIRED_RECOVERY_POINT_ACTION action) throws BackupImportManagementException {
        assertNotEmptySessionUuid(sessionUuid);
        try {
            // The action is checked inside the try, so a missing action also surfaces as
            // BackupImportManagementException.
            ValidationUtils.assertNotNull(action, "common.error.empty.value", new Object[]{"action"});

            importSessionService.complete(sessionUuid, action);
        } catch (Throwable t) {
            throw new BackupImportManagementException(t);
        }
    }

    @RemotingApiMethod(isMasterTenantAllowed = true, disableBuffering = true)
    @Secured("PERMISSION_MANAGE_REPOSITORIES")
    public void cancelImport(String sessionUuid) throws BackupImportManagementException {
        assertNotEmptySessionUuid(sessionUuid);
        try {
            importSessionService.cancel(sessionUuid);
        } catch (Throwable t) {
            throw new BackupImportManagementException(t);
        }
    }

    private static void assertNotNullDto(BackupRepositoryDto instance) throws BackupImportManagementException {
        try {
            ValidationUtils.assertNotNull(instance, "common.error.empty.value", new Object[]{"instance"});
        } catch (Throwable t) {
            throw new BackupImportManagementException(t);
        }
    }

    /**
     * Both helpers turn a ValidationUtils failure into the checked exception before any service
     * call is made.
     */
    private static void assertNotEmptySessionUuid(String sessionUuid) throws BackupImportManagementException {
        try {
            ValidationUtils.assertNotEmpty(sessionUuid, "common.error.empty.value", new Object[]{"sessionUuid"});
        } catch (Throwable t) {
            throw new BackupImportManagementException(t);
        }
    }
}
