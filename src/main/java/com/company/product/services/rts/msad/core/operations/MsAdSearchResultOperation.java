/*
 * Returns the listing produced by an earlier MS AD search operation of a virtual mount session.
 * run looks up the session context from ephemeral data and, holding the context's lock, fetches
 * the operation by id. It waits up to about six seconds for the operation to succeed and checks
 * that its result is a search result. The objects, the search request's path and the has-more flag
 * are then wrapped into an FlrSessionListResult. Every failure reaches the caller as
 * RtsItemRecoveryServiceException.
 */
package com.company.product.services.rts.msad.core.operations;

import com.company.product.api.plugin.features.itemrestore.call.Result;
import com.company.product.api.plugin.features.itemrestore.model.RestorableItem;
import com.company.product.services.flr.FlrConstants;
import com.company.product.services.flr.core.model.FlrSessionListResult;
import com.company.product.services.flr.core.model.ItemRecoveryOperation;
import com.company.product.services.i18n.Lang;
import com.company.product.services.rts.msad.core.call.MsAdItemSearchRequest;
import com.company.product.services.rts.msad.core.call.MsAdItemSearchResult;
import com.company.product.services.rts.rts.core.RtsItemRecoveryServiceException;
import com.company.product.services.rts.rts.core.model.VirtualMountSessionContext;
import com.company.product.utils.ObjectUtils;

import org.springframework.stereotype.Component;

@Component
public class MsAdSearchResultOperation extends AbstractMsAdOperation {
    public FlrSessionListResult run(String uuid, String operationId) throws RtsItemRecoveryServiceException {
        try {
            // An unknown uuid gives a null context, and the lock call below then fails; that
            // failure is wrapped by the catch.
            VirtualMountSessionContext context = ephemeralDataService.get("ITEM_RECOVERY_SERVICE", uuid);
            FlrSessionListResult result;

            // The wait for success happens while this lock is held, so other code synchronizing on
            // the same lock waits as well.
            synchronized (context.getLOCK()) {
                ItemRecoveryOperation operation = retrieveSuccessfulOperation(context, operationId);
                Result operationResult = operation.getResult();

                if (!(operationResult instanceof MsAdItemSearchResult)) {
                    throw new RtsItemRecoveryServiceException(Lang.get("services.rts.error.operation.not.list"));
                }

                MsAdItemSearchResult operationSearchResult = (MsAdItemSearchResult) operationResult;
                // A null object array becomes the empty constant, so the reported count is then 0.
                RestorableItem[] objects = ObjectUtils.firstNonNull(operationSearchResult.getObjects(), FlrConstants.EMPTY_LIST);
                String path = ((MsAdItemSearchRequest) operation.getRequest()).getPath();
                result = new FlrSessionListResult(objects, path, operationSearchResult.isHasMore(), true, true, false, null, null, objects.length);
            }

            return result;
        } catch (Throwable t) {
            throw new RtsItemRecoveryServiceException(t);
        }
    }

    private ItemRecoveryOperation retrieveSuccessfulOperation(VirtualMountSessionContext context, String operationId) throws RtsItemRecoveryServiceException, InterruptedException {
        ItemRecoveryOperation operation = context.getOperations().get(operationId);

        if (operation == null) {
            throw new RtsItemRecoveryServiceException(Lang.get("services.rts.virtualmount.error.no.such.operation"));
        }

        //the operation may not have succeeded yet, hence waiting for it to complete
        long slept;
        long TIME_OUT_WAITING_FOR_SUCCESS = 6 * 1000L;

        // The loop checks for success before each one-second sleep. An operation that has already
        // succeeded causes no sleep, while one that never succeeds sleeps six times (slept 0 to
        // 5000) and exits at 6000.
        for (slept = 0L; !operation.isSucceeded() && slept < TIME_OUT_WAITING_FOR_SUCCESS; slept = slept + 1_000L) {
            Thread.sleep(1_000L);
        }

        // The missing-result check comes before the success check, so an unfinished operation with
        // no result fails with the "no result" message.
        if (operation.getResult() == null) {
            throw new RtsItemRecoveryServiceException(Lang.get("services.rts.virtualmount.error.operation.no.result"));
        }

        if (!operation.isSucceeded()) {
            throw new RtsItemRecoveryServiceException(Lang.get("services.rts.virtualmount.error.operation.not.succeeded"));
        }

        return operation;
    }
}
