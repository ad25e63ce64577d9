/*
 * Registers a new operation holding the request in the session's operation map, then queues the
 * search as a task, so the id returns before any search work runs. The task marks the operation
 * started, runs the search on the agent, turns at most the filter's count of found entries into
 * restorable items and stores them. It also stores a flag that is true when more were found than
 * kept. Failures inside the task are recorded on the operation and reported through the alerter
 * instead of reaching the caller. Every change to the map or the operation happens under
 * context.getLOCK().
 */
package com.company.product.services.rts.msad.core.operations;

import com.company.product.api.plugin.features.itemrestore.model.RestorableItem;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.flr.core.model.ItemRecoveryOperation;
import com.company.product.services.i18n.Lang;
import com.company.product.services.rts.msad.core.MsAdRecoveryService;
import com.company.product.services.rts.msad.core.call.MsAdItemSearchRequest;
import com.company.product.services.rts.msad.core.call.MsAdItemSearchResult;
import com.company.product.services.rts.msad.core.model.MsAdItemInfo;
import com.company.product.services.rts.rts.core.RtsItemRecoveryServiceException;
import com.company.product.services.rts.rts.core.model.VirtualMountSessionContext;
import com.company.product.services.rts.rts.core.recovery.ScriptResponse;
import com.company.product.services.rts.rts.core.recovery.ScriptResponseData;
import com.company.product.utils.Utils;

import java.util.List;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Searches Active Directory objects of a virtual mount session with the AD script, in a task. The
 * operation id is returned at once; the result (an MsAdItemSearchResult, at most the filter's count
 * of objects) is read through MsAdSearchResultOperation.
 */
@Component
public class MsAdSearchOperation extends AbstractMsAdOperation {

    @Autowired
    private MsAdRecoveryService msAdRecoveryService;

    public String run(MsAdItemSearchRequest request) throws RtsItemRecoveryServiceException {
        try {
            VirtualMountSessionContext context = (VirtualMountSessionContext) getSessionContext(request.getSessionUuid());
            if (Objects.isNull(context)) {
                throw new RtsItemRecoveryServiceException(Lang.get("services.flr.error.no.session", request.getSessionUuid()));
            }

            ItemRecoveryOperation operation = new ItemRecoveryOperation(false);
            synchronized (context.getLOCK()) {
                // The search is logged before it is queued, with the filter printed through
                // String.valueOf so a null filter shows as null.
                alerter.l7info("services.rts.before.search", context.getUuid(), request.getPath(), String.valueOf(request.getFilter()));
                operation.setRequest(request);
                context.getOperations().put(operation.getId(), operation);
            }

            // Only errors raised before this point reach the caller. The operation stays unstarted
            // until the task runs, so an early poll sees it in that state.
            taskExecutorService.queue(Lang.get("services.rts.search.task"), BasicAccountInfo.create(), factory -> {
                synchronized (context.getLOCK()) {
                    operation.setStarted();
                }
                try {
                    ScriptResponse scriptResponse = msAdRecoveryService.search(context.getAgentSessionContext(), request);
                    ScriptResponseData<MsAdItemInfo> data = scriptResponse.getResult(MsAdItemInfo.class);
                    // A response with no data gives an empty list, which leads to an empty result
                    // whose more-found flag is false.
                    List<MsAdItemInfo> found = data == null || data.getData() == null ? List.of() : data.getData();
                    // Without a filter every found entry is kept. Example: 120 found with a filter
                    // count of 50 gives a limit of 50 and the flag true; 30 found gives 30 and
                    // false.
                    int limit = request.getFilter() == null ? found.size() : Math.min(found.size(), request.getFilter().getCount());
                    RestorableItem[] objects = new RestorableItem[limit];
                    for (int i = 0; i < limit; i++) {
                        objects[i] = found.get(i).toItem();
                    }
                    synchronized (context.getLOCK()) {
                        // The found count set here is the number of items kept, not the number the
                        // script returned.
                        operation.setResult(new MsAdItemSearchResult(objects, found.size() > limit))
                                .setFound(objects.length)
                                .setSucceeded();
                    }
                    alerter.l7info("services.rts.search.done", context.getUuid(), objects.length);
                } catch (Throwable t) {
                    synchronized (context.getLOCK()) {
                        operation.setFailed().setReason(Utils.getMessage(t));
                    }
                    alerter.l7warn("services.rts.exception", context.getUuid(), operation.getReason());
                    alerter.error(t);
                }
            });

            return operation.getId();
        } catch (Throwable t) {
            // Any failure while checking the session, registering the operation or queuing the
            // task is wrapped in a new RtsItemRecoveryServiceException.
            throw new RtsItemRecoveryServiceException(t);
        }
    }
}
