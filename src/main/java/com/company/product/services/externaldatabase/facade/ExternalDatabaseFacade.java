/*
 * Maps the console's external database DTOs onto ExternalDatabaseService requests and maps the
 * results back. It covers reading the current settings and whether an external database is in use,
 * testing a connection, checking a target database, applying settings, and reading the switch or
 * migration state. Every method needs the full-access permission and wraps any failure into
 * ExternalDatabaseManagementException. Database types travel as enum names; toType turns them back
 * into constants and defaults to POSTGRESQL when the name is null.
 */
package com.company.product.services.externaldatabase.facade;

import com.company.product.api.services.externaldatabase.ExternalDatabaseManagement;
import com.company.product.api.services.externaldatabase.ExternalDatabaseManagementException;
import com.company.product.api.services.externaldatabase.dto.ExternalDatabaseApplyDto;
import com.company.product.api.services.externaldatabase.dto.ExternalDatabaseResultDto;
import com.company.product.api.services.externaldatabase.dto.ExternalDatabaseSettingsDto;
import com.company.product.api.services.externaldatabase.dto.ExternalDatabaseStateDto;
import com.company.product.api.services.externaldatabase.dto.ExternalDatabaseTargetDto;
import com.company.product.constants.CommonConstants;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.services.externaldatabase.core.ExternalDatabaseService;
import com.company.product.services.externaldatabase.core.call.ApplyDatabaseSettingsRequest;
import com.company.product.services.externaldatabase.core.call.ApplyDatabaseSettingsResponse;
import com.company.product.services.externaldatabase.core.call.CheckTargetDatabaseRequest;
import com.company.product.services.externaldatabase.core.call.CheckTargetDatabaseResponse;
import com.company.product.services.externaldatabase.core.call.TestConnectionRequest;
import com.company.product.services.externaldatabase.core.call.TestConnectionResponse;
import com.company.product.services.externaldatabase.core.dto.DatabaseSettings;
import com.company.product.services.externaldatabase.core.dto.SwitchDatabaseState;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

/**
 * RPC facade of the external database feature (master tenant only).
 */
@Service
@RemotingApiAction(ExternalDatabaseManagement.class)
public class ExternalDatabaseFacade implements ExternalDatabaseManagement {

    /**
     * The service every method delegates to; the facade holds no state of its own.
     */
    @Autowired
    private ExternalDatabaseService externalDatabaseService;

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
    @Secured("PERMISSION_CONF_GENERAL_EXTERNAL_DATABASE__FULL_ACCESS")
    public ExternalDatabaseSettingsDto getCurrentSettings() throws ExternalDatabaseManagementException {
        try {
            // The type in the settings may be null, for example while no type is recorded; it is
            // then sent as null rather than as a name.
            DatabaseSettings settings = externalDatabaseService.getCurrentDatabaseSettings();
            // The stored password is never sent to the console.
            return new ExternalDatabaseSettingsDto()
                    .setType(settings.getType() == null ? null : settings.getType().name())
                    .setHost(settings.getHost())
                    .setPort(settings.getPort())
                    .setDatabaseName(settings.getDatabaseName())
                    .setUsername(settings.getUsername());
        } catch (Throwable t) {
            throw new ExternalDatabaseManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
    @Secured("PERMISSION_CONF_GENERAL_EXTERNAL_DATABASE__FULL_ACCESS")
    public boolean isExternalDatabaseUsed() throws ExternalDatabaseManagementException {
        try {
            // Passed through unchanged, apart from the failure wrapping.
            return externalDatabaseService.isExternalDatabaseUsed();
        } catch (Throwable t) {
            throw new ExternalDatabaseManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
    @Secured("PERMISSION_CONF_GENERAL_EXTERNAL_DATABASE__FULL_ACCESS")
    public ExternalDatabaseResultDto testConnection(ExternalDatabaseSettingsDto settings) throws ExternalDatabaseManagementException {
        try {
            // toType turns a null type into POSTGRESQL; a name that matches no DATABASE_TYPE
            // constant makes valueOf throw, and that error is wrapped below like any service
            // failure.
            TestConnectionResponse response = externalDatabaseService.testConnection(new TestConnectionRequest()
                    .setType(toType(settings.getType()))
                    .setHost(settings.getHost())
                    .setPort(settings.getPort())
                    .setDatabaseName(settings.getDatabaseName())
                    .setUsername(settings.getUsername())
                    .setPassword(settings.getPassword()));
            // Only the ok flag and the reason text are copied back to the console.
            return new ExternalDatabaseResultDto().setOk(response.isOk()).setReason(response.getReason());
        } catch (Throwable t) {
            throw new ExternalDatabaseManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
    @Secured("PERMISSION_CONF_GENERAL_EXTERNAL_DATABASE__FULL_ACCESS")
    public ExternalDatabaseTargetDto checkTargetDatabase(ExternalDatabaseSettingsDto settings) throws ExternalDatabaseManagementException {
        try {
            // Built from the same six fields as testConnection, but the service reports on the
            // database at that address rather than on the connection alone.
            CheckTargetDatabaseResponse response = externalDatabaseService.checkTargetDatabase(new CheckTargetDatabaseRequest()
                    .setType(toType(settings.getType()))
                    .setHost(settings.getHost())
                    .setPort(settings.getPort())
                    .setDatabaseName(settings.getDatabaseName())
                    .setUsername(settings.getUsername())
                    .setPassword(settings.getPassword()));
            // The four flags are copied one to one; the console decides from them how to go on.
            return new ExternalDatabaseTargetDto()
                    .setExisting(response.isExisting())
                    .setEmpty(response.isEmpty())
                    .setCompatible(response.isCompatible())
                    .setUpdateCredentials(response.isUpdateCredentials());
        } catch (Throwable t) {
            throw new ExternalDatabaseManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
    @Secured("PERMISSION_CONF_GENERAL_EXTERNAL_DATABASE__FULL_ACCESS")
    public ExternalDatabaseResultDto applySettings(ExternalDatabaseApplyDto request) throws ExternalDatabaseManagementException {
        try {
            // The action string must equal an ApplyDatabaseSettingsRequest.ACTION constant name
            // exactly; a null or unknown value makes valueOf throw before the service is called,
            // and that error is wrapped too.
            ApplyDatabaseSettingsResponse response = externalDatabaseService.applyDatabaseSettings(new ApplyDatabaseSettingsRequest()
                    .setAction(ApplyDatabaseSettingsRequest.ACTION.valueOf(request.getAction()))
                    .setCreateDatabase(request.isCreateDatabase())
                    .setType(toType(request.getType()))
                    .setHost(request.getHost())
                    .setPort(request.getPort())
                    .setDatabaseName(request.getDatabaseName())
                    .setUsername(request.getUsername())
                    .setPassword(request.getPassword()));
            // The ok flag comes from isConnected: the console is told whether the settings left a
            // working connection.
            return new ExternalDatabaseResultDto().setOk(response.isConnected()).setReason(response.getReason());
        } catch (Throwable t) {
            throw new ExternalDatabaseManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
    @Secured("PERMISSION_CONF_GENERAL_EXTERNAL_DATABASE__FULL_ACCESS")
    public ExternalDatabaseStateDto getSwitchDatabaseState() throws ExternalDatabaseManagementException {
        try {
            // Before any switch or migration has run, the type, state and progress listener may
            // each be null; each one is then sent as null.
            SwitchDatabaseState state = externalDatabaseService.getSwitchDatabaseState();
            return new ExternalDatabaseStateDto()
                    .setType(state.getType() == null ? null : state.getType().name())
                    .setState(state.getState() == null ? null : state.getState().name())
                    .setFailureReason(state.getFailureReason())
                    .setProgress(state.getProgressListener() == null ? null : state.getProgressListener().getCurrentProgress());
        } catch (Throwable t) {
            throw new ExternalDatabaseManagementException(t);
        }
    }

    private static CommonConstants.DATABASE_TYPE toType(String type) {
        // Examples: null gives POSTGRESQL and "POSTGRESQL" gives the same constant; any other text
        // must match a constant name exactly.
        return type == null ? CommonConstants.DATABASE_TYPE.POSTGRESQL : CommonConstants.DATABASE_TYPE.valueOf(type);
    }
}
