/*
 * Declares the operations of a tenant-aware recovery-session service: opening a session, browsing,
 * searching and reading items in it, polling status and results by operation id, removing,
 * forwarding, downloading, recovering, closing and listing sessions. Almost every call after
 * createSession is keyed by a session UUID string, and several also take an operation id string.
 * Every method except listSessions declares ItemRecoveryManagementException. Extending
 * TenantLifecycleAware means an implementation must also meet that interface's contract.
 */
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
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.rts.util.SessionInfo;

import java.io.File;
import java.util.List;

public interface Office365Service extends TenantLifecycleAware {
    /**
     * Returns a result DTO, while the later per-session calls identify the session only by a
     * sessionUuid string.
     */
    FlrCreateResultDto createSession(CreateRequestDto createRequest)
            throws ItemRecoveryManagementException;

    FlrSessionStateDto getState(String sessionUuid) 
            throws ItemRecoveryManagementException;
    /**
     * Needs both a session UUID and an operation id, the same pair of keys that getListResult,
     * getExtendedInfoResult and remove take.
     */
    OperationStatusDto getOperationStatus(String sessionUuid, String operationId)
            throws ItemRecoveryManagementException;
    
    FlrListDto<RecoverableItemDto> getListResult(String sessionUuid, String operationId)
            throws ItemRecoveryManagementException;
    
    /**
     * The paging arguments start and limit are boxed Integers, so callers can pass null.
     */
    FlrListDto<RecoverableItemDto> list(
            String sessionUuid,
            String path,
            ApiConstants.RECOVERY_LIST_FILTER listFilter,
            ApiConstants.RECOVERY_LIST_MODE listMode,
            Integer start,
            Integer limit)
                    throws ItemRecoveryManagementException;
    
    /**
     * Returns a plain String rather than a result DTO; the structured result is fetched through
     * getExtendedInfoResult with a session UUID and an operation id.
     */
    String getExtendedInfo(String sessionUuid, String path)
            throws ItemRecoveryManagementException;
    
    OlrGetExtendedInfoResultDto getExtendedInfoResult(String sessionUuid, String operationId)
            throws ItemRecoveryManagementException;
    
    String search(SearchRequest searchRequest)
            throws ItemRecoveryManagementException;
    
    void remove(String sessionUuid, String operationId)
            throws ItemRecoveryManagementException;
    
    String forward(ForwardRequest forwardRequest)
            throws ItemRecoveryManagementException;

    /**
     * The only method that hands back a java.io.File instead of a DTO or String.
     */
    File download(DownloadRequest downloadRequest)
            throws ItemRecoveryManagementException;
    
    void recover(Office365RecoveryRequest recoveryRequest)
            throws ItemRecoveryManagementException;
    
    /**
     * The force flag is part of the contract, so implementations must handle both the forced and
     * the unforced close.
     */
    void closeSession(String sessionUuid, boolean force)
            throws ItemRecoveryManagementException;

    /**
     * The only method here with no checked exception in its signature.
     */
    List<SessionInfo> listSessions();
    
    String getOffice365DiVidByGuid(Long savepointId, String guid, ApiConstants.RECOVERY_APP_TYPE appType)
            throws ItemRecoveryManagementException;
}
