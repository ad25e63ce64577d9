/*
 * Turns the result of a finished operation in a virtual mount session into a FlrSessionListResult.
 * Holding the session lock, run waits up to six one-second intervals for the operation to succeed,
 * then converts the result by type. An open result gives its disks at "/", a search result gives
 * its objects at the request's path, and a stored list result passes through unchanged. Any other
 * type is rejected, and every failure leaves run as RtsItemRecoveryServiceException.
 */
package com.company.product.services.rts.rts.core.operations;

import com.company.product.api.plugin.features.itemrestore.call.Result;
import com.company.product.api.plugin.features.itemrestore.call.SearchRequest;
import com.company.product.api.plugin.features.itemrestore.call.SearchResult;
import com.company.product.api.plugin.features.itemrestore.model.NamedRestorableItem;
import com.company.product.api.plugin.features.itemrestore.model.RestorableItem;
import com.company.product.api.plugin.features.olr.call.OlrSearchResult;
import com.company.product.api.plugin.features.virtualmount.call.VirtualMountOpenResult;
import com.company.product.services.flr.FlrConstants;
import com.company.product.services.flr.core.model.FlrSessionListResult;
import com.company.product.services.flr.core.model.ItemRecoveryOperation;
import com.company.product.services.flr.core.operations.AbstractItemRecoveryOperation;
import com.company.product.services.i18n.Lang;
import com.company.product.services.rts.rts.core.RtsItemRecoveryServiceException;
import com.company.product.services.rts.rts.core.model.VirtualMountSessionContext;
import com.company.product.utils.ObjectUtils;

import org.springframework.stereotype.Component;

@Component
public class VirtualMountListResultOperation extends AbstractItemRecoveryOperation {

    public FlrSessionListResult run(String uuid, String operationId) throws RtsItemRecoveryServiceException {
        try {
            //retrieve session context
            VirtualMountSessionContext context = (VirtualMountSessionContext) ephemeralDataService.get("ITEM_RECOVERY_SERVICE", uuid);
            synchronized (context.getLOCK()) {
                ItemRecoveryOperation operation = retrieveSuccessfulOperation(context, operationId);
                Result operationResult = operation.getResult();
                if (operationResult instanceof VirtualMountOpenResult) {
                    // Null disks are replaced by the empty list, so the count is 0 rather than a
                    // null dereference.
                    NamedRestorableItem[] disks = ObjectUtils.firstNonNull(((VirtualMountOpenResult) operationResult).getDisks(), FlrConstants.EMPTY_LIST);

                    return new FlrSessionListResult(
                            disks,
                            "/",
                            true,
                            true,
                            FlrConstants.LIST_RESULT.OK,
                            null,
                            null,
                            disks.length);
                } else if (operationResult instanceof SearchResult) {
                    SearchResult searchResult = (SearchResult) operationResult;
                    NamedRestorableItem[] objects = ObjectUtils.firstNonNull(searchResult.getObjects(), FlrConstants.EMPTY_LIST);
                    // The operation's request is cast to SearchRequest. Any other request type
                    // throws ClassCastException, which the outer catch wraps.
                    String path = ((SearchRequest) operation.getRequest()).getPath();

                    return new FlrSessionListResult(
                            objects,
                            path,
                            searchResult.isHasMore(),
                            true,
                            true,
                            operationResult instanceof OlrSearchResult,
                            null,
                            null,
                            objects.length);
                } else if (operationResult instanceof FlrSessionListResult) {
                    // Listings stored by ListFileSystemOperation, including cache hits, come back
                    // here as they are.
                    return (FlrSessionListResult) operationResult;
                } else {
                    throw new RtsItemRecoveryServiceException(Lang.get("services.rts.error.operation.not.list"));
                }
            }
        } catch (Throwable th) {
            // The errors thrown inside the try, RtsItemRecoveryServiceException included, are
            // wrapped again here.
            throw new RtsItemRecoveryServiceException(th);
        }
    }

    /**
     * Waits for the operation to succeed, polling once per second. This runs while run holds the
     * session lock, which is released during each wait.
     */
    private ItemRecoveryOperation retrieveSuccessfulOperation(VirtualMountSessionContext context, String operationId) throws RtsItemRecoveryServiceException, InterruptedException {
        ItemRecoveryOperation operation = context.getOperations().get(operationId);
        if (operation == null) {
            throw new RtsItemRecoveryServiceException(Lang.get("services.rts.virtualmount.error.no.such.operation"));
        }
        // wait must run while holding the lock's monitor, otherwise it throws
        // IllegalMonitorStateException. Each wait releases the lock so other threads can complete
        // the operation.
        long TIME_OUT_WAITING_FOR_SUCCESS = 6000;
        // slept counts loop rounds, not measured time. The loop ends after at most six waits, even
        // when notify wakes it early each time.
        for (long slept = 0; !operation.isSucceeded() && slept < TIME_OUT_WAITING_FOR_SUCCESS; slept += 1000) {
            context.getLOCK().wait(1000);
        }

        // A missing result is reported before a missing success. An operation that failed after
        // its result was set therefore gets the not-succeeded message.
        if (operation.getResult() == null) {
            throw new RtsItemRecoveryServiceException(Lang.get("services.rts.virtualmount.error.operation.no.result"));
        }
        if (!operation.isSucceeded()) {
            throw new RtsItemRecoveryServiceException(Lang.get("services.rts.virtualmount.error.operation.not.succeeded"));
        }
        return operation;
    }
}
