/*
 * Starts a search inside an open virtual mount session as a background task and returns at once
 * with an operation id that callers can use to poll progress and result. run finds the session
 * context by uuid and builds a request from the filter's count and first criterion. It registers
 * the operation in the context's operation map and queues the task, all while holding the
 * context's LOCK. The task first tries to filter a cached complete listing in memory. Failing
 * that, it asks the context's searcher or, when there is none, the session itself, then cuts the
 * hits to the limit. Start, success and failure are each written to the operation under that same
 * LOCK.
 */
package com.company.product.services.rts.rts.core.operations;

import com.company.product.api.plugin.features.itemrestore.call.SearchResult;
import com.company.product.api.plugin.features.itemrestore.model.NamedRestorableItem;
import com.company.product.api.plugin.features.virtualmount.VirtualMountSession;
import com.company.product.api.plugin.features.virtualmount.call.VirtualMountSearchRequest;
import com.company.product.api.plugin.features.virtualmount.model.VirtualMountFsObject;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.flr.core.model.FlrSessionListResult;
import com.company.product.services.flr.core.model.ItemRecoveryOperation;
import com.company.product.services.flr.core.operations.AbstractItemRecoveryOperation;
import com.company.product.services.i18n.Lang;
import com.company.product.services.rts.rts.core.RtsItemRecoveryServiceException;
import com.company.product.services.rts.rts.core.model.VirtualMountContextSearcher;
import com.company.product.services.rts.rts.core.model.VirtualMountSessionContext;
import com.company.product.ui.api.filter.DataFilterCriterion;
import com.company.product.ui.api.filter.TypedDataFilter;
import com.company.product.utils.Utils;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.springframework.stereotype.Component;

@Component
public class VirtualMountSearchOperation extends AbstractItemRecoveryOperation {

    public String run(String uuid, String path, TypedDataFilter filter) throws RtsItemRecoveryServiceException {
        try {
            // A uuid with no stored context gives null here, so getLOCK throws a
            // NullPointerException, which the catch below wraps like any other failure.
            VirtualMountSessionContext context = (VirtualMountSessionContext) ephemeralDataService
                    .get("ITEM_RECOVERY_SERVICE", uuid);

            ItemRecoveryOperation operation = new ItemRecoveryOperation(false);

            synchronized (context.getLOCK()) {
                alerter.l7info("services.rts.before.search", context.getUuid(), path, filter.toString());

                // The limit is the filter's count. The callback lets the running search report its
                // progress and running hit count to the operation while the task is still working.
                VirtualMountSearchRequest request = new VirtualMountSearchRequest(path, filter.getCount(),
                        (totalFound, progress) -> operation
                                .setProgress(progress)
                                .setFound(totalFound),
                        getFilterToken(filter)
                );

                operation.setRequest(request);
                // The operation is put in the map before the task is queued, so the returned id
                // can be looked up even before the task starts.
                context.getOperations().put(operation.getId(), operation);

                // This is queued while the LOCK is held, and the task's first step needs the same
                // LOCK, so the task cannot mark itself started until run leaves this block.
                startSearch(context, operation, context.getVirtualMountSession());
            }

            // Returns only the id; the outcome is read later from the operation stored in the
            // context.
            return operation.getId();
        } catch (Throwable t) {
            throw new RtsItemRecoveryServiceException(t);
        }
    }

    /**
     * Takes the first criterion of the DEFAULT_TYPE list, else the first criterion of whichever
     * list the map yields first. Returns null when there are no criteria. A DEFAULT_TYPE entry
     * with an empty list falls back in the same way.
     */
    private String getFilterToken(TypedDataFilter typedDataFilter) {
        Map<String, List<DataFilterCriterion>> criteriaToTypeMap = typedDataFilter.getCriteria();

        String token = null;

        List<DataFilterCriterion> defaultCriteria = criteriaToTypeMap.get("DEFAULT_TYPE");

        if (Objects.nonNull(defaultCriteria) && !defaultCriteria.isEmpty()) {
            token = defaultCriteria.get(0).getValue();
        } else {
            // findFirst on values() follows the map's own iteration order, so which type's list is
            // used depends on the map implementation.
            List<DataFilterCriterion> criterionList = criteriaToTypeMap.values().stream()
                    .findFirst().orElse(null);

            if (Objects.nonNull(criterionList) && !criterionList.isEmpty()) {
                token = criterionList.get(0).getValue();
            }
        }

        return token;
    }

    private void startSearch(final VirtualMountSessionContext context, final ItemRecoveryOperation operation,
                             final VirtualMountSession session) {
        taskExecutorService.queue(Lang.get("services.rts.search.task"), BasicAccountInfo.create(), factory -> {
            try {
                synchronized (context.getLOCK()) {
                    operation.setStarted();
                }

                // This is the request that run stored on the operation before queueing the task.
                VirtualMountSearchRequest virtualMountSearchRequest = (VirtualMountSearchRequest) operation.getRequest();

                Object[] objects;
                SearchResult result;

                VirtualMountContextSearcher virtualMountContextSearcher = context.getVirtualMountContextSearcher();
                // With a searcher, the in-memory filter comes first, and null from it means the
                // full search is needed.
                if (Objects.nonNull(virtualMountContextSearcher)) {
                    objects = searchInFlrSessionListResult(context.getVirtualMountSessionListResult(),
                            virtualMountSearchRequest.getToken());

                    if (Objects.isNull(objects)) {
                        objects = virtualMountContextSearcher.executeSearch(context, virtualMountSearchRequest);
                    }

                    result = new SearchResult(false, (NamedRestorableItem[]) objects);
                } else {
                    result = session.search(virtualMountSearchRequest);

                    assertHasResult(result);

                    objects = result.getObjects();
                }

                // A null hit list becomes an empty array, so the operation reports zero found
                // rather than failing on objects.length.
                if (Objects.isNull(objects)) {
                    objects = new VirtualMountFsObject[0];
                    result = new SearchResult(false, (NamedRestorableItem[]) objects);
                } else {
                    int limit = virtualMountSearchRequest.getLimit();

                    // With a limit of 100 and 250 hits, the result holds the first 100 and is
                    // built with true. With 80 hits, the result built above is kept unchanged.
                    if (objects.length > limit) {
                        result = new SearchResult(true, (NamedRestorableItem[]) Arrays.copyOfRange(objects, 0, limit));
                    }
                }

                synchronized (context.getLOCK()) {
                    operation
                            .setResult(result)
                            .setSucceeded()
                            .setFound(objects.length);
                }

                alerter.l7info("services.rts.search.done", context.getUuid(), objects.length);
            } catch (Throwable t) {
                // Any error, including a bad cast or an exception from the searcher or session,
                // marks the operation failed. The description stored here is the reason that is
                // logged next.
                synchronized (context.getLOCK()) {
                    operation
                            .setFailed()
                            .setReason(Utils.getDescription(t));
                }

                alerter.l7warn("services.rts.exception", context.getUuid(), operation.getReason());
                alerter.error(t);
            }
        });
    }

    // Filters an already complete listing locally; null means a full search is needed.
    private NamedRestorableItem[] searchInFlrSessionListResult(FlrSessionListResult flrSessionListResult, String searchCondition) {
        NamedRestorableItem[] namedRestorableItems = null;

        if (searchInFlrSessionListResultIsPossible(flrSessionListResult)) {
            NamedRestorableItem[] objects = (NamedRestorableItem[]) flrSessionListResult.getObjects();

            // At least one item must have a name. If none does, null is returned and the caller
            // runs the full search instead.
            if (Objects.nonNull(objects) &&
                    Arrays.stream(objects).anyMatch(o -> Objects.nonNull(o.getName()))) {

                // Matching ignores case and is a substring test on the trimmed condition, so " rep
                // " matches "Report.docx". A null condition matches every named item.
                String searchConditionUpperCase = Objects.isNull(searchCondition) ? ""
                        : searchCondition.toUpperCase().trim();

                namedRestorableItems = Arrays.stream(objects)
                        .filter(o -> Objects.nonNull(o.getName()) &&
                                o.getName().toUpperCase().contains(searchConditionUpperCase))
                        .toArray(NamedRestorableItem[]::new);
            }
        }

        return namedRestorableItems;
    }

    /**
     * The listing must exist, report no further pages, have an object array, and hold no search
     * container. An empty array passes this check, but the name test in the caller then returns
     * null.
     */
    private boolean searchInFlrSessionListResultIsPossible(FlrSessionListResult flrSessionListResult) {
        return Objects.nonNull(flrSessionListResult) &&
                !flrSessionListResult.isHasMore() &&
                Objects.nonNull(flrSessionListResult.getObjects()) &&
                Arrays.stream((NamedRestorableItem[]) flrSessionListResult.getObjects())
                        .noneMatch(NamedRestorableItem::isSearchContainer);
    }
}
