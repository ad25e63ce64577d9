package com.company.product.services.rts.office365.core.service;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.recovery.ItemRecoveryManagementException;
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
import com.company.product.api.services.recovery.office365.call.Office365RecoveryRequest;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.rts.util.SessionInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Service;

/**
 * Microsoft 365 item recovery behind {@link com.company.product.services.rts.office365.facade.Office365RecoveryFacade}.
 * The plugin API offers no Microsoft 365 item recovery feature (no session, listing, search or
 * recovery calls for Microsoft 365 backups), so every session call is answered with the plugin's
 * {@link FeatureNotSupportedException}, wrapped in {@link ItemRecoveryManagementException} as the
 * interface declares. As no session can be opened, none is ever listed.
 */
@Service
public class Office365ServiceImpl implements Office365Service {

    private static final String NOT_SUPPORTED = "Microsoft 365 item recovery is not supported by the plugin API: %s";

    @Override
    public FlrCreateResultDto createSession(CreateRequestDto createRequest) throws ItemRecoveryManagementException {
        throw notSupported("create session");
    }

    @Override
    public FlrSessionStateDto getState(String sessionUuid) throws ItemRecoveryManagementException {
        throw notSupported("session state of " + sessionUuid);
    }

    @Override
    public OperationStatusDto getOperationStatus(String sessionUuid, String operationId) throws ItemRecoveryManagementException {
        throw notSupported("operation status " + operationId + " of session " + sessionUuid);
    }

    @Override
    public FlrListDto<RecoverableItemDto> getListResult(String sessionUuid, String operationId) throws ItemRecoveryManagementException {
        throw notSupported("list result " + operationId + " of session " + sessionUuid);
    }

    @Override
    public FlrListDto<RecoverableItemDto> list(String sessionUuid, String path, ApiConstants.RECOVERY_LIST_FILTER listFilter,
                                               ApiConstants.RECOVERY_LIST_MODE listMode, Integer start, Integer limit)
            throws ItemRecoveryManagementException {
        throw notSupported("list " + path + " in session " + sessionUuid);
    }

    @Override
    public String getExtendedInfo(String sessionUuid, String path) throws ItemRecoveryManagementException {
        throw notSupported("extended info of " + path + " in session " + sessionUuid);
    }

    @Override
    public OlrGetExtendedInfoResultDto getExtendedInfoResult(String sessionUuid, String operationId) throws ItemRecoveryManagementException {
        throw notSupported("extended info result " + operationId + " of session " + sessionUuid);
    }

    @Override
    public String search(SearchRequest searchRequest) throws ItemRecoveryManagementException {
        throw notSupported("search");
    }

    @Override
    public void remove(String sessionUuid, String operationId) throws ItemRecoveryManagementException {
        throw notSupported("remove operation " + operationId + " of session " + sessionUuid);
    }

    @Override
    public String forward(ForwardRequest forwardRequest) throws ItemRecoveryManagementException {
        throw notSupported("forward");
    }

    @Override
    public File download(DownloadRequest downloadRequest) throws ItemRecoveryManagementException {
        throw notSupported("download");
    }

    @Override
    public void recover(Office365RecoveryRequest recoveryRequest) throws ItemRecoveryManagementException {
        throw notSupported("recover");
    }

    @Override
    public void closeSession(String sessionUuid, boolean force) throws ItemRecoveryManagementException {
        throw notSupported("close session " + sessionUuid);
    }

    /**
     * No Microsoft 365 session can be opened (see the class comment), so there is none to list.
     */
    @Override
    public List<SessionInfo> listSessions() {
        return new ArrayList<>();
    }

    @Override
    public String getOffice365DiVidByGuid(Long savepointId, String guid, ApiConstants.RECOVERY_APP_TYPE appType)
            throws ItemRecoveryManagementException {
        throw notSupported("item " + guid + " (" + appType + ") of savepoint " + savepointId);
    }

    private static ItemRecoveryManagementException notSupported(String call) {
        FeatureNotSupportedException cause = new FeatureNotSupportedException(String.format(NOT_SUPPORTED, call));
        return new ItemRecoveryManagementException(cause.getMessage(), cause);
    }
}
