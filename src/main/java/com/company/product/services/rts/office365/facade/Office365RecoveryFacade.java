/*
 * Exposes the recovery-session service as a Spring remoting API, with one public method per
 * operation of Office365RecoveryManagement. Each method passes its arguments unchanged to the
 * injected Office365Service and returns that service's result. Every method except listSessions
 * catches any Throwable and rethrows it as Office365RecoveryException, so callers see a single
 * checked type. Every method requires the same @Secured permission, but only listSessions and
 * createSession also carry the @Licensed check. listSessions is also the only method that converts
 * its result, mapping SessionInfo objects to SessionInfoDto through toDto.
 */
package com.company.product.services.rts.office365.facade;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.licensing.LicensingConstants;
import com.company.product.api.services.recovery.call.CreateRequestDto;
import com.company.product.api.services.recovery.call.DownloadRequest;
import com.company.product.api.services.recovery.call.ForwardRequest;
import com.company.product.api.services.recovery.call.SearchRequest;
import com.company.product.api.services.recovery.dto.FlrCreateResultDto;
import com.company.product.api.services.recovery.dto.FlrListDto;
import com.company.product.api.services.recovery.dto.FlrSessionStateDto;
import com.company.product.api.services.recovery.dto.OlrGetExtendedInfoResultDto;
import com.company.product.api.services.recovery.dto.OperationStatusDto;
import com.company.product.api.services.recovery.dto.RecoverableItemDto;
import com.company.product.api.services.recovery.dto.SessionInfoDto;
import com.company.product.api.services.recovery.office365.Office365RecoveryException;
import com.company.product.api.services.recovery.office365.Office365RecoveryManagement;
import com.company.product.api.services.recovery.office365.call.Office365RecoveryRequest;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.licensing.instrumentation.Licensed;
import com.company.product.services.rts.office365.core.service.Office365Service;
import com.company.product.services.rts.util.SessionInfo;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

@Service
@RemotingApiAction(Office365RecoveryManagement.class)
public class Office365RecoveryFacade implements Office365RecoveryManagement {
    /**
     * Filled in by Spring field injection, so it stays null if the facade is built with new
     * outside the container.
     */
    @Autowired
    private Office365Service office365Service;
    
    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_RUN_OFFICE365_RECOVERY")
    @Licensed(
        property = LicensingConstants.PROPERTY.OFFICE365_RECOVERY_CAN_OLR,
        value = true
    )
    public List<SessionInfoDto> listSessions() throws Office365RecoveryException {
        // This method has no try/catch, unlike every other public method here, so an exception
        // from the service or from toDto reaches the caller unwrapped.
        List<SessionInfo> sessionInfoList = office365Service.listSessions();
        // Produces one SessionInfoDto per SessionInfo, keeping the service's order, and returns an
        // empty list when the service returns an empty one.
        return sessionInfoList.stream()
                .map(this::toDto)
                .collect(Collectors.toList());
    }

    /**
     * Opening a session is one of only two methods gated by the license property as well as the
     * permission.
     */
    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_RUN_OFFICE365_RECOVERY")
    @Licensed(
        property = LicensingConstants.PROPERTY.OFFICE365_RECOVERY_CAN_OLR,
        value = true
    )
    public FlrCreateResultDto createSession(CreateRequestDto createRequestDto)
            throws Office365RecoveryException {
        // Catching Throwable also wraps Errors and unchecked exceptions, not just
        // ItemRecoveryManagementException. The caught object is handed to the new exception's
        // constructor.
        try {
            return office365Service.createSession(createRequestDto);
        } catch (Throwable t) {
            throw new Office365RecoveryException(t);
        }
    }
    
    @Override
    @RemotingApiMethod(disableBuffering = true)
    @Secured("PERMISSION_RUN_OFFICE365_RECOVERY")
    public FlrSessionStateDto getState(String sessionUuid)
            throws Office365RecoveryException {
        try {
            return office365Service.getState(sessionUuid);
        } catch (Throwable t) {
            throw new Office365RecoveryException(t);
        }
    }

    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_RUN_OFFICE365_RECOVERY")
    public OperationStatusDto getOperationStatus(String sessionUuid, String operationId)
            throws Office365RecoveryException {
        try {
            return office365Service.getOperationStatus(sessionUuid, operationId);
        } catch (Throwable t) {
            throw new Office365RecoveryException(t);
        }
    }

    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_RUN_OFFICE365_RECOVERY")
    public FlrListDto<RecoverableItemDto> getListResult(String sessionUuid, String operationId)
            throws Office365RecoveryException {
        try {
            return office365Service.getListResult(sessionUuid, operationId);
        } catch (Throwable t) {
            throw new Office365RecoveryException(t);
        }
    }

    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_RUN_OFFICE365_RECOVERY")
    public FlrListDto<RecoverableItemDto> list(
            String sessionUuid,
            @N String path,
            ApiConstants.RECOVERY_LIST_FILTER listFilter,
            ApiConstants.RECOVERY_LIST_MODE listMode,
            @N Integer start,
            @N Integer limit)
                throws Office365RecoveryException {
        try {
            return office365Service.list(sessionUuid, path, listFilter, listMode, start, limit);
        } catch (Throwable t) {
            throw new Office365RecoveryException(t);
        }
    }

    /**
     * Returns the service's String unchanged. getExtendedInfoResult is the separate call that
     * takes an operationId for the same session.
     */
    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_RUN_OFFICE365_RECOVERY")
    public String getExtendedInfo(String sessionUuid, String path)
            throws Office365RecoveryException {
        try {
            return office365Service.getExtendedInfo(sessionUuid, path);
        } catch (Throwable t) {
            throw new Office365RecoveryException(t);
        }
    }

    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_RUN_OFFICE365_RECOVERY")
    public OlrGetExtendedInfoResultDto getExtendedInfoResult(String sessionUuid, String operationId)
            throws Office365RecoveryException {
        try {
            return office365Service.getExtendedInfoResult(sessionUuid, operationId);
        } catch (Throwable t) {
            throw new Office365RecoveryException(t);
        }
    }

    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_RUN_OFFICE365_RECOVERY")
    public String search(SearchRequest searchRequest)
            throws Office365RecoveryException {
        try {
            return office365Service.search(searchRequest);
        } catch (Throwable t) {
            throw new Office365RecoveryException(t);
        }
    }

    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_RUN_OFFICE365_RECOVERY")
    public void remove(
            String sessionUuid,
            String operationId)
                    throws Office365RecoveryException {
        try {
            office365Service.remove(sessionUuid, operationId);
        } catch (Throwable t) {
            throw new Office365RecoveryException(t);
        }
    }

    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_RUN_OFFICE365_RECOVERY")
    public String forward(ForwardRequest forwardRequest)
            throws Office365RecoveryException {
        try {
            return office365Service.forward(forwardRequest);
        } catch (Throwable t) {
            throw new Office365RecoveryException(t);
        }
    }

    /**
     * The File returned by the service is handed to the remoting layer with skipResponseWrite and
     * killFile set, so this method does no streaming itself.
     */
    @Override
    @RemotingApiMethod(skipResponseWrite = true, killFile = true)
    @Secured("PERMISSION_RUN_OFFICE365_RECOVERY")
    public File download(DownloadRequest downloadRequest)
            throws Office365RecoveryException {
        try {
            return office365Service.download(downloadRequest);
        } catch (Throwable t) {
            throw new Office365RecoveryException(t);
        }
    }

    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_RUN_OFFICE365_RECOVERY")
    public void recover(
            Office365RecoveryRequest recoveryRequest)
                    throws Office365RecoveryException {
        try {
            office365Service.recover(recoveryRequest);
        } catch (Throwable t) {
            throw new Office365RecoveryException(t);
        }
    }

    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_RUN_OFFICE365_RECOVERY")
    public void closeSession(String sessionUuid, boolean force)
            throws Office365RecoveryException {
        try {
            office365Service.closeSession(sessionUuid, force);
        } catch (Throwable t) {
            throw new Office365RecoveryException(t);
        }
    }

    /**
     * The savepointId is a boxed Long and is passed through without a null check.
     */
    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_RUN_OFFICE365_RECOVERY")
    public String getOffice365DiVidByGuid(Long savepointId, String guid, ApiConstants.RECOVERY_APP_TYPE appType)
            throws Office365RecoveryException {
        try {
            return office365Service.getOffice365DiVidByGuid(savepointId, guid, appType);
        } catch (Throwable t) {
            throw new Office365RecoveryException(t);
        }
    }

    /**
     * Copies the UUID, savepoint UUID and duration as they are and converts the type enum through
     * DtoHelperService.convertTo. The fifth constructor argument is always null.
     */
    private SessionInfoDto toDto(SessionInfo si) {
        return new SessionInfoDto(si.getUuid(), DtoHelperService.convertTo(SessionInfoDto.TYPE.class, si.getType()),
                si.getSavepointUuid(), si.getDurationSeconds(), null);
    }

}
