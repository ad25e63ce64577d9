/*
 * Exposes the settings read and write of SelfBackupService to remote clients. Both methods carry
 * the PERMISSION_MANAGE_SETTINGS requirement and are marked as allowed for the master tenant. Each
 * one delegates directly and turns any failure into SelfBackupManagementException, so the remote
 * caller deals with one checked type.
 */
package com.company.product.services.selfbackup.facade;

import com.company.product.api.services.selfbackup.SelfBackupManagement;
import com.company.product.api.services.selfbackup.SelfBackupManagementException;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.services.selfbackup.core.SelfBackupService;
import com.company.product.services.selfbackup.core.call.ApplySettingsRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

/**
 * Remoting entry point of the self-backup settings: every failure reaches the caller as SelfBackupManagementException.
 */
@Service
@RemotingApiAction(SelfBackupManagement.class)
public class SelfBackupFacade implements SelfBackupManagement {

    /**
     * This delegate is the facade's only state; the facade adds no logic beyond delegation and
     * wrapping.
     */
    @Autowired
    private SelfBackupService selfBackupService;

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_MANAGE_SETTINGS")
    public ApplySettingsRequest getSettings() throws SelfBackupManagementException {
        try {
            return selfBackupService.getSettings();
        } catch (Throwable t) {
            // Catching Throwable wraps Errors and runtime exceptions as well, and the original
            // failure stays reachable as the cause.
            throw new SelfBackupManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_MANAGE_SETTINGS")
    public void applySettings(ApplySettingsRequest request) throws SelfBackupManagementException {
        try {
            selfBackupService.applySettings(request);
        } catch (Throwable t) {
            // The same wrapping applies here, so a write failure reaches the client in the same
            // form as a read failure.
            throw new SelfBackupManagementException(t);
        }
    }
}
