/*
 * Every call after createSession names its session by a UUID string, and closeSession ends it with
 * a force flag. Listing, search and the file, SQL Server and Active Directory recoveries return
 * Strings, while getOperationStatus, getListResult and getMsAdResult take a session UUID together
 * with an operation id. Download returns a File and forward returns a String.
 */
package com.company.product.api.services.recovery;

import com.company.product.api.services.recovery.call.CreateRequestDto;
import com.company.product.api.services.recovery.call.DownloadRequest;
import com.company.product.api.services.recovery.call.FileRecoveryRequest;
import com.company.product.api.services.recovery.call.ForwardRequest;
import com.company.product.api.services.recovery.call.SearchRequest;
import com.company.product.api.services.recovery.call.SqlRecoveryRequest;
import com.company.product.api.services.recovery.dto.FlrCreateResultDto;
import com.company.product.api.services.recovery.dto.FlrListDto;
import com.company.product.api.services.recovery.dto.FlrSessionStateDto;
import com.company.product.api.services.recovery.dto.OperationStatusDto;
import com.company.product.api.services.recovery.dto.RecoverableItemDto;
import com.company.product.api.services.recovery.msad.call.MsAdRecoveryRequest;
import com.company.product.services.flr.FlrConstants;

import java.io.File;
import java.util.List;

/**
 * Remote API of item recovery from a recovery point: a session on the backup, or the backup mounted
 * on a transporter's machine; browsing and search, recovery of files (to where they were or to a
 * chosen place), of Microsoft SQL Server data and of Active Directory objects, download, forward by
 * e-mail, and closing.
 */
public interface ItemRecoveryManagement {

    FlrCreateResultDto createSession(CreateRequestDto request) throws ItemRecoveryManagementException;

    /**
     * The only method that declares no checked exception.
     */
    FlrSessionStateDto getState(String sessionUuid);

    OperationStatusDto getOperationStatus(String sessionUuid, String operationId) throws ItemRecoveryManagementException;

    /**
     * start and limit are boxed, so callers may pass null for either.
     */
    String list(String sessionUuid, String path, FlrConstants.LIST_FILTER listFilter, FlrConstants.LIST_MODE listMode, Integer start,
            Integer limit) throws ItemRecoveryManagementException;

    String search(SearchRequest request) throws ItemRecoveryManagementException;

    /**
     * The list result is typed by RecoverableItemDto, while the Active Directory result below is a
     * plain Object.
     */
    FlrListDto<RecoverableItemDto> getListResult(String sessionUuid, String operationId) throws ItemRecoveryManagementException;

    String recover(FileRecoveryRequest request) throws ItemRecoveryManagementException;

    /**
     * Returns a java.io.File, not a stream; the caller reads it from disk.
     */
    File download(DownloadRequest request) throws ItemRecoveryManagementException;

    String forward(ForwardRequest request) throws ItemRecoveryManagementException;

    /**
     * Takes only the session UUID and returns the instances as plain strings.
     */
    List<String> listSqlInstances(String sessionUuid) throws ItemRecoveryManagementException;

    String recoverSql(SqlRecoveryRequest request) throws ItemRecoveryManagementException;

    /**
     * Unlike list, it takes no mode and no start or limit.
     */
    String listMsAd(String sessionUuid, String path, FlrConstants.LIST_FILTER listFilter) throws ItemRecoveryManagementException;

    String recoverMsAd(MsAdRecoveryRequest request) throws ItemRecoveryManagementException;

    /**
     * Declared as Object, so callers must cast the result to the type they expect.
     */
    Object getMsAdResult(String sessionUuid, String operationId) throws ItemRecoveryManagementException;

    /**
     * force is handed on unchanged; this interface does not fix what it changes.
     */
    void closeSession(String sessionUuid, boolean force) throws ItemRecoveryManagementException;
}
