/*
 * Declares the Exchange recovery calls, keyed by a session id string sid. Looking up item details
 * is split across calls: getExtendedInfo returns a String, while getOperationStatus,
 * getExtendedInfoResult and remove take the same sid plus an operationId. clearTempRecoveringData
 * is the only call that declares no checked exception.
 */
package com.company.product.api.services.recovery.exchange;

import com.company.product.api.services.recovery.ItemRecoveryManagementException;
import com.company.product.api.services.recovery.call.DownloadRequest;
import com.company.product.api.services.recovery.call.ExchangeRecoveryRequest;
import com.company.product.api.services.recovery.dto.OlrGetExtendedInfoResultDto;
import com.company.product.api.services.recovery.dto.OperationStatusDto;
import com.company.product.api.services.recovery.dto.mssql.FolderDto;

import java.io.File;
import java.util.List;

/**
 * Remote API of Microsoft Exchange item recovery on an open agent session: databases and target
 * mailboxes, item details, recovery and attachment download.
 */
public interface ExchangeRecoveryManagement {

    String recover(ExchangeRecoveryRequest request) throws ExchangeRecoveryException;

    void clearTempRecoveringData(String sid);

    List<FolderDto> list(String sid, String database) throws ExchangeRecoveryException;

    String getExtendedInfo(String sid, String path) throws ExchangeRecoveryException;

    OlrGetExtendedInfoResultDto getExtendedInfoResult(String sid, String operationId) throws ExchangeRecoveryException;

    OperationStatusDto getOperationStatus(String sid, String operationId) throws ExchangeRecoveryException;

    void remove(String sid, String operationId) throws ExchangeRecoveryException;

    /**
     * Declares ItemRecoveryManagementException rather than ExchangeRecoveryException, so callers
     * of this interface must handle both types.
     */
    File download(DownloadRequest downloadRequest) throws ItemRecoveryManagementException;
}
