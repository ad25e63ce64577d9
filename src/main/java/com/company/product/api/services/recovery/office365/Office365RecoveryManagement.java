/*
 * Declares the Microsoft 365 recovery calls around one session, identified by a sessionUuid
 * string. createSession opens it, the browsing, search and detail calls work inside it, and
 * closeSession ends it. Several calls return a String, while getOperationStatus, getListResult,
 * getExtendedInfoResult and remove take the same session plus an operationId, so long-running work
 * is read back through separate calls. Every method reports failure with
 * Office365RecoveryException.
 */
package com.company.product.api.services.recovery.office365;

import com.company.product.api.constants.ApiConstants;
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
import com.company.product.api.services.recovery.office365.call.Office365RecoveryRequest;

import java.io.File;
import java.util.List;

/**
 * Remote API of Microsoft 365 item recovery: sessions on recovery points, browsing, search, and
 * recovery, download or forward of the items found.
 */
public interface Office365RecoveryManagement {

    List<SessionInfoDto> listSessions() throws Office365RecoveryException;

    FlrCreateResultDto createSession(CreateRequestDto createRequestDto) throws Office365RecoveryException;

    FlrSessionStateDto getState(String sessionUuid) throws Office365RecoveryException;

    OperationStatusDto getOperationStatus(String sessionUuid, String operationId) throws Office365RecoveryException;

    FlrListDto<RecoverableItemDto> getListResult(String sessionUuid, String operationId) throws Office365RecoveryException;

    /**
     * Paged listing under path, bounded by start and limit, with the filter and mode taken from
     * ApiConstants enums; unlike getListResult, it returns the FlrListDto directly.
     */
    FlrListDto<RecoverableItemDto> list(String sessionUuid, String path, ApiConstants.RECOVERY_LIST_FILTER listFilter,
            ApiConstants.RECOVERY_LIST_MODE listMode, Integer start, Integer limit) throws Office365RecoveryException;

    String getExtendedInfo(String sessionUuid, String path) throws Office365RecoveryException;

    OlrGetExtendedInfoResultDto getExtendedInfoResult(String sessionUuid, String operationId) throws Office365RecoveryException;

    String search(SearchRequest searchRequest) throws Office365RecoveryException;

    void remove(String sessionUuid, String operationId) throws Office365RecoveryException;

    String forward(ForwardRequest forwardRequest) throws Office365RecoveryException;

    /**
     * Unlike the Exchange download, this one reports failure with Office365RecoveryException.
     */
    File download(DownloadRequest downloadRequest) throws Office365RecoveryException;

    /**
     * Unlike the Exchange recover, this returns nothing, so the caller gets no String back from
     * it.
     */
    void recover(Office365RecoveryRequest recoveryRequest) throws Office365RecoveryException;

    void closeSession(String sessionUuid, boolean force) throws Office365RecoveryException;

    /**
     * Takes a recovery point id and a GUID for one application type instead of a sessionUuid, so
     * it does not depend on an open session.
     */
    String getOffice365DiVidByGuid(Long savepointId, String guid, ApiConstants.RECOVERY_APP_TYPE appType)
            throws Office365RecoveryException;
}
