/*
 * Routes MsAd item recovery calls either to an emulator or to the real operation beans, depending
 * on VersionService.isProductionMode(). Outside production mode, the listing, info, recovery,
 * operation-state, operation-removal and operation-result calls go to one lazily created
 * MsAdEmulatorOperations. That emulator reads session contexts through this service's
 * getSessionContext. In production, those calls go to the injected MsAd*Operation beans or to the
 * RtsItemRecoveryService base class. Search, search-result, report creation and session closing do
 * not check the mode.
 */
package com.company.product.services.rts.msad.core;

import com.company.product.api.plugin.features.itemrestore.call.Result;
import com.company.product.services.flr.core.call.CloseRequest;
import com.company.product.services.flr.core.call.ListPathRequest;
import com.company.product.services.flr.core.model.AbstractSessionContext;
import com.company.product.services.flr.core.model.FlrSessionListResult;
import com.company.product.services.flr.core.model.ItemRecoveryOperation;
import com.company.product.services.flr.core.model.OperationStatus;
import com.company.product.services.i18n.Lang;
import com.company.product.services.rts.msad.core.call.CreateRecoveredUserReportRequest;
import com.company.product.services.rts.msad.core.call.CreateRecoveredUserReportResponse;
import com.company.product.services.rts.msad.core.call.ItemInfoRequest;
import com.company.product.services.rts.msad.core.call.MsAdItemRecoveryRequest;
import com.company.product.services.rts.msad.core.call.MsAdItemSearchRequest;
import com.company.product.services.rts.msad.core.operations.MsAdCreateRecoveredUserReportOperation;
import com.company.product.services.rts.msad.core.operations.MsAdEmulatorOperations;
import com.company.product.services.rts.msad.core.operations.MsAdItemInfoOperation;
import com.company.product.services.rts.msad.core.operations.MsAdListOperation;
import com.company.product.services.rts.msad.core.operations.MsAdRecoveryOperation;
import com.company.product.services.rts.msad.core.operations.MsAdSearchOperation;
import com.company.product.services.rts.msad.core.operations.MsAdSearchResultOperation;
import com.company.product.services.rts.msad.core.operations.MsAdUnmountOperation;
import com.company.product.services.rts.rts.core.RtsItemRecoveryService;
import com.company.product.services.rts.rts.core.RtsItemRecoveryServiceException;
import com.company.product.services.util.version.VersionService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Сервис по работе с MsAd.
 *
 */
@Service
public class MsAdItemRecoveryService extends RtsItemRecoveryService {
    /**
     * Эмулятор операций вне production-режима.
     */
    private MsAdEmulatorOperations msAdEmulatorOperations;

    @Autowired
    private MsAdListOperation msAdListOperation;

    @Autowired
    private MsAdUnmountOperation msAdUnmountOperation;

    @Autowired
    private MsAdItemInfoOperation msAdItemInfoOperation;

    @Autowired
    private MsAdRecoveryOperation msAdRecoveryOperation;

    @Autowired
    private MsAdSearchOperation msAdSearchOperation;

    @Autowired
    private MsAdSearchResultOperation msAdSearchResultOperation;

    @Autowired
    private MsAdCreateRecoveredUserReportOperation msAdCreateRecoveredUserReportOperation;

    /**
     * Outside production mode the emulator answers; otherwise the base class removes the operation
     * for the given session uuid.
     */
    @Override
    public boolean removeOperation(String uuid, String operationId) throws RtsItemRecoveryServiceException {
        if (!VersionService.isProductionMode()) {
            return getEmulatorService().removeOperation(uuid, operationId);
        } else {
            return super.removeOperation(uuid, operationId);
        }
    }

    @Override
    public OperationStatus getOperationState(String uuid, String operationId) throws RtsItemRecoveryServiceException {
        if (!VersionService.isProductionMode()) {
            return getEmulatorService().getOperationState(uuid, operationId);
        } else {
            return super.getOperationState(uuid, operationId);
        }
    }

    /**
     * Unmount failures of any Throwable are reported to alerter and swallowed, so
     * super.closeAgentSession is still reached for the same request; letting the exception
     * propagate would skip that base-class close.
     */
    @Override
    public void closeAgentSession(CloseRequest request) throws RtsItemRecoveryServiceException {
        try {
            msAdUnmountOperation.run(request);
        } catch (Throwable t) {
            alerter.error(t);
        }

        super.closeAgentSession(request);
    }

    /**
     * Returns the listing as a String, from the emulator outside production mode or from
     * msAdListOperation in production.
     */
    public String list(ListPathRequest request) throws RtsItemRecoveryServiceException {
        if (!VersionService.isProductionMode()) {
            return getEmulatorService().list(request);
        } else {
            return msAdListOperation.run(request);
        }
    }

    public String getExtendedInfo(ItemInfoRequest request) throws RtsItemRecoveryServiceException {
        if (!VersionService.isProductionMode()) {
            return getEmulatorService().getExtendedInfo(request);
        } else {
            return msAdItemInfoOperation.run(request);
        }
    }

    /**
     * In production, a null operationId or sessionUuid gives null rather than an error, and a
     * session with no stored context raises a localized no-session error. The catch wraps every
     * Throwable, including that error and any emulator failure, into a new
     * RtsItemRecoveryServiceException.
     */
    public Result getOperationResult(String sessionUuid, String operationId) throws RtsItemRecoveryServiceException {
        try {
            if (!VersionService.isProductionMode()) {
                return getEmulatorService().getOperationResult(sessionUuid, operationId);
            } else {
                if (operationId == null || sessionUuid == null) {
                    return null;
                }
                // Contexts are fetched under the "ITEM_RECOVERY_SERVICE" key, so only sessions
                // registered under that key are found here.
                AbstractSessionContext context = (AbstractSessionContext) getSessionContext("ITEM_RECOVERY_SERVICE", sessionUuid);
                if (context == null) {
                    throw new RtsItemRecoveryServiceException(Lang.get("services.flr.error.no.session.state", new Object[0]));
                }
                // The operation is looked up and its result read while holding the context's LOCK
                // object, so both steps happen under one monitor.
                synchronized (context.getLOCK()) {
                    ItemRecoveryOperation op = (ItemRecoveryOperation) context.getOperations().get(operationId);
                    return op.getResult();
                }
            }
        } catch (Throwable t) {
            throw new RtsItemRecoveryServiceException(t);
        }
    }

    /**
     * The condition is written the other way round from the other methods, but the routing is the
     * same: the real operation runs in production, the emulator otherwise.
     */
    public String recover(MsAdItemRecoveryRequest request) throws RtsItemRecoveryServiceException {
        if (VersionService.isProductionMode()) {
            return msAdRecoveryOperation.run(request);
        } else {
            return getEmulatorService().recover(request);
        }
    }

    /**
     * No production-mode check: the report operation runs in every mode.
     */
    public CreateRecoveredUserReportResponse createUserPasswordReport(CreateRecoveredUserReportRequest request) throws RtsItemRecoveryServiceException {
        return msAdCreateRecoveredUserReportOperation.run(request);
    }

    /**
     * The branch depends only on whether the filter's criteria map has a "DEFAULT_TYPE" key,
     * whatever its value. With it, the generic base-class search gets the request's session uuid,
     * path and filter. Without it, msAdSearchOperation handles the whole request. No
     * production-mode check applies here.
     */
    public String search(MsAdItemSearchRequest request) throws RtsItemRecoveryServiceException {
        if (request.getFilter().getCriteria().containsKey("DEFAULT_TYPE")) {
            return super.search(request.getSessionUuid(), request.getPath(), request.getFilter());
        } else {
            return msAdSearchOperation.run(request);
        }
    }

    /**
     * Always runs the real search-result operation, even outside production mode.
     */
    public FlrSessionListResult getMsAdSearchListResult(String uuid, String operationId) throws RtsItemRecoveryServiceException {
        return msAdSearchResultOperation.run(uuid, operationId);
    }

    /**
     * Synchronized so that concurrent first calls create only one emulator. Passing
     * this::getSessionContext lets the emulator see the same session contexts as the service.
     */
    private synchronized MsAdEmulatorOperations getEmulatorService() {
        if (msAdEmulatorOperations == null) {
            msAdEmulatorOperations = new MsAdEmulatorOperations(this::getSessionContext);
        }
        return msAdEmulatorOperations;
    }
}
