/*
 * Serves directory listings for a recovery session context, answering from the context's keyed
 * result cache when the requested window fits a cached result and otherwise listing disks,
 * partitions, folders, application databases or their contents. run registers a new operation in
 * the context's operation map under the context lock, then either attaches a cached result or
 * dispatches on the list mode. Each successful branch ends in completeListOperation, which stores
 * the result on the operation and in the cache together. Root and partition listings reuse the
 * result of an earlier succeeded FLR open operation in the same map. Opening application database
 * contents registers an OLR session whose ACTIVE state later routes NORMAL listings of that path
 * to paged calls with filter-specific cache keys.
 */
package com.company.product.services.flr.core.operations;

import com.company.product.api.plugin.features.flr.FlrSession;
import com.company.product.api.plugin.features.flr.call.FlrListResult;
import com.company.product.api.plugin.features.flr.call.FlrOpenApplicationSessionRequest;
import com.company.product.api.plugin.features.flr.call.FlrOpenRequest;
import com.company.product.api.plugin.features.flr.call.FlrOpenResult;
import com.company.product.api.plugin.features.flr.model.FlrDisk;
import com.company.product.api.plugin.features.flr.model.FlrFile;
import com.company.product.api.plugin.features.flr.model.FlrFolder;
import com.company.product.api.plugin.features.itemrestore.call.ListRequest;
import com.company.product.api.plugin.features.itemrestore.call.Result;
import com.company.product.api.plugin.features.itemrestore.model.RestorableItem;
import com.company.product.api.plugin.features.olr.OlrSession;
import com.company.product.api.plugin.features.olr.call.OlrListResult;
import com.company.product.api.plugin.features.olr.call.OlrOpenRequest;
import com.company.product.api.plugin.features.olr.call.OlrOpenResult;
import com.company.product.api.plugin.misc.GenericException;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.flr.FlrConstants;
import com.company.product.services.flr.core.ItemRecoveryServiceException;
import com.company.product.services.flr.core.call.ListPathRequest;
import com.company.product.services.flr.core.model.AbstractSessionContext;
import com.company.product.services.flr.core.model.FlrSessionListResult;
import com.company.product.services.flr.core.model.ItemRecoveryOperation;
import com.company.product.services.flr.core.model.OlrSessionInfo;

import java.util.Arrays;
import java.util.Collection;

import org.springframework.stereotype.Component;

/**
 * Spring bean; alerter, itemRecoveryResolverService, retrieveContext, assertActive,
 * assertHasResult, willBeCached and the cache helpers come from the superclass.
 */
@Component
public class ListOperation extends AbstractItemRecoveryOperation {

    /**
     * Returns only the id of the registered operation; the listing is stored on that operation,
     * whether it came from the cache or a backend call. Any Throwable, including an
     * ItemRecoveryServiceException from deeper calls, leaves wrapped in a new
     * ItemRecoveryServiceException.
     */
    public String run(ListPathRequest listPathRequest) throws ItemRecoveryServiceException {
        try {
            String uuid = listPathRequest.getUuid();
            String path = listPathRequest.getPath();
            Integer start = listPathRequest.getStart();
            Integer limit = listPathRequest.getLimit();
            // A first-page request has its limit replaced by CACHE_MAX_RESULT_ITEM_COUNT, so one
            // backend call fetches a large window that the cache check below can use for later
            // pages.
            if (start != null && start == 0) {
                limit = FlrConstants.CACHE_MAX_RESULT_ITEM_COUNT;
            }
            AbstractSessionContext<?, ? extends FlrSession> context = (AbstractSessionContext<?, ? extends FlrSession>) retrieveContext(uuid);
            alerter.l7info("services.flr.before.list", context.getUuid(), path, listPathRequest.getListFilter(),
                    listPathRequest.getListMode(), start, limit);
            // The operation is created before the lock is taken so that it can be put in the
            // context map first and be marked failed there if the work below throws.
            ItemRecoveryOperation operation = new ItemRecoveryOperation(false);
            boolean fillCache;
            // in this section we try to find result in cache or add this operation to context
            String cacheKey = createCacheKey(listPathRequest, context);
            // assertActive, registration and the cache lookup share one lock hold, so another
            // thread cannot close the context or fill the cache between them.
            synchronized (context.getLOCK()) {
                assertActive(context);
                context.getOperations().put(operation.getId(), operation);
                FlrSessionListResult cachedResult = getCachedResult(cacheKey, context);
                // fillCache is true when the cached result will answer this request; it starts
                // true on any hit and is cleared only when the requested window does not fit.
                fillCache = cachedResult != null;
                if (cachedResult != null) {
                    if (start != null && limit != null) {
                        if (cachedResult.getStart() != null && cachedResult.getCount() != null) {
                            // The window start..start+limit must lie inside the cached
                            // start..start+count. With a cached start of 0 and count of 100, start
                            // 50 and limit 50 give 100, not above 100, so it is a hit; start 60
                            // and limit 50 give 110, so it is relisted. Results stored with a null
                            // start or count, and requests without start or limit, skip this check
                            // and always hit.
                            if (start < cachedResult.getStart() || start > cachedResult.getStart()+cachedResult.getCount()
                                || (start+limit > cachedResult.getStart()+cachedResult.getCount())) {
                                alerter.l7info("services.flr.list.cache2", context.getUuid(), path);
                                fillCache = false;
                            }
                        }
                    }
                }
                if (fillCache) {
                    // The whole cached result is attached, not a slice cut to the requested
                    // window.
                    operation.setResult(cachedResult);
                    operation.setSucceeded();
                    alerter.l7info("services.flr.list.cache", context.getUuid(), path);
                    return operation.getId();
                }
            }
            Result result;
            try {
                // The switch has no default, so a null mode throws and fails the operation. A mode
                // not listed here leaves the operation without a result, and the log line prints
                // "null".
                switch (listPathRequest.getListMode()) {
                    case NORMAL:
                        listItems(path, context, operation, start, limit, listPathRequest.getListFilter(), cacheKey);
                        break;
                    case FS_ROOT:
                        listRootFilesystem(path, context, operation, cacheKey);
                        break;
                    case APP_ROOT:
                        listRootApplicationDatabase(path, context, operation, cacheKey);
                        break;
                    case APP_CONTENTS:
                        openApplicationDatabase(path, context, operation, cacheKey);
                        break;
                }
                result = operation.getResult();
                alerter.l7info("services.flr.list.done", context.getUuid(), result == null ? "null" :((FlrSessionListResult) result).getObjectCount(),
                        result == null ? "null" : ((FlrSessionListResult) result).getTotal(),
                        path);
            }
            catch (Throwable t) {
                // Marks the already registered operation failed before rethrowing, so its state in
                // the context map reflects the error; the outer catch then wraps it.
                operation.setFailed();
                throw t;
            }
            return operation.getId();
        }
        catch (Throwable t) {
            throw new ItemRecoveryServiceException(t);
        }
    }

    /**
     * The parameter called path receives the cache key from createCacheKey.
     */
    private FlrSessionListResult getCachedResult(String path, AbstractSessionContext<?, ? extends FlrSession> context) {
        return context.getListResultCache().get(path);
    }

    private String createCacheKey(ListPathRequest listPathRequest, AbstractSessionContext<?, ? extends FlrSession> context) {
        String path = listPathRequest.getPath();
        OlrSessionInfo olrSessionInfo = context.getOlrSessionInfo(path);
        // The filter is added to the key only for NORMAL listings under an ACTIVE OLR session. The
        // same path listed with different filters then gets separate cache entries, while every
        // other listing is keyed by its bare path.
        boolean lastListWasOlrResult = listPathRequest.getListMode() == FlrConstants.LIST_MODE.NORMAL &&
                context.isOlrSupport() &&
                olrSessionInfo != null &&
                olrSessionInfo.getState().equals(OlrSessionInfo.STATE.ACTIVE);
        String cacheName = path;
        if (lastListWasOlrResult) {
            cacheName += listPathRequest.getListFilter().toString();
        }
        return cacheName;
    }

    private void listItems(String path, AbstractSessionContext<?, ? extends FlrSession> context, ItemRecoveryOperation operation, Integer start, Integer limit, FlrConstants.LIST_FILTER listFilter, String cacheKey) throws ItemRecoveryServiceException, GenericException {
        boolean applicationDatabaseSupport = context.isOlrSupport();
        OlrSessionInfo olrSessionInfo = context.getOlrSessionInfo(path);
        // This repeats the test in createCacheKey, so the branch taken here and the cache key
        // always agree: filesystem listings use the bare path as their key.
        boolean returningApplicationDatabaseFiles = applicationDatabaseSupport && olrSessionInfo != null &&
                olrSessionInfo.getState().equals(OlrSessionInfo.STATE.ACTIVE);
        if (returningApplicationDatabaseFiles)
            listApplicationDatabase(path, olrSessionInfo, context, operation, start, limit, listFilter, cacheKey);
        else {
            // List normal filesystem
            listFilesystem(path, context, operation, cacheKey);
        }
    }

    private void listFilesystem(String path, AbstractSessionContext<?, ? extends FlrSession> context, ItemRecoveryOperation operation, String cacheKey) throws ItemRecoveryServiceException, GenericException {
        RestorableItem[] items;
        // The leading empty element from a leading slash is dropped. "/disk1" gives ["", "disk1"],
        // then ["disk1"], which is a single component. "/disk1/p1" leaves two components and is
        // listed through the session. "/" splits to an empty array and goes to the session branch.
        String[] pathComponents = path.split("/");
        if (pathComponents.length > 0 && "".equals(pathComponents[0]))
            pathComponents = Arrays.copyOfRange(pathComponents, 1, pathComponents.length);
        if (pathComponents.length == 1) {
            // a single path component is a disk: list its partitions
            FlrOpenResult flrOpenOperationResult = findFlrOpenOperationResult(context);
            // Stays empty when no succeeded open result exists or no disk's uuid matches the
            // component.
            Object[] disks = FlrConstants.EMPTY_LIST;
            if (flrOpenOperationResult != null) {
                for (FlrDisk disk : flrOpenOperationResult.getDisks()) {
                    if (disk.getUuid().equals(pathComponents[0])) {
                        if (disk.getPartitions() != null)
                            disks = disk.getPartitions();
                        else
                            disks = FlrConstants.EMPTY_LIST;
                        break;
                    }
                }
            }
            items = (RestorableItem[]) disks;

            FlrSessionListResult listResult = new FlrSessionListResult(items, path, context.isOlrSupport(), false,
                    FlrConstants.LIST_RESULT.OK, null, null, items.length);
            // This branch sets no request or started state and completes at once; it caches under
            // path, which equals cacheKey here.
            completeListOperation(context, operation, path, listResult);
        } else {
            // List normal filesystem
            ListRequest listRequest = new ListRequest(path, null, null, null, null);
            synchronized (context.getLOCK()) {
                operation.setRequest(listRequest);
                operation.setStarted();
            }
            FlrSession session = context.getSession();
            FlrListResult result = (FlrListResult) session.list(listRequest);
            assertHasResult(result);

            // A null file array from the backend becomes an empty listing, so sorting and the
            // count work on zero items.
            Object[] files = result.getFiles() == null ? FlrConstants.EMPTY_LIST : result.getFiles();
            sortFilesystemResult((RestorableItem[]) files);
            FlrSessionListResult listResult = new FlrSessionListResult((RestorableItem[]) files, path, context.isOlrSupport(), false,
                    FlrConstants.LIST_RESULT.OK, null, null, files.length);
            completeListOperation(context, operation, cacheKey, listResult);
        }
    }

    private void listApplicationDatabase(String path, OlrSessionInfo olrSessionInfo, AbstractSessionContext<?, ? extends FlrSession> context, ItemRecoveryOperation operation, Integer start, Integer limit, FlrConstants.LIST_FILTER listFilter, String cacheKey) throws ItemRecoveryServiceException, GenericException {
        ListRequest.FILTER filter;
        switch (listFilter) {
            case CONTAINERS_ONLY: filter = ListRequest.FILTER.CONTAINERS_ONLY; break;
            case NON_CONTAINERS_ONLY: filter = ListRequest.FILTER.NON_CONTAINERS_ONLY; break;
            default: filter = ListRequest.FILTER.ALL; break;
        }
        // This removes the session's root from the path. For example, a root of "/a/db" and a path
        // of "/a/db/x" give "/x". Only a leading root is removed when the path starts with it.
        String relativePath = path.startsWith(olrSessionInfo.getPath()) ? path.substring(olrSessionInfo.getPath().length())
                : path.replace(olrSessionInfo.getPath(), "");
        // When the path does not start with the root, every occurrence of the root is removed
        // instead: root "/a/db" and path "/b/a/db/x" give "/b/x". The request is paged with start,
        // limit (possibly enlarged for the first page) and the mapped filter.
        ListRequest listRequest = new ListRequest(relativePath, start, limit, null, filter);
        synchronized (context.getLOCK()) {
            operation.setRequest(listRequest);
            operation.setStarted();
        }
        @SuppressWarnings("unchecked")
        OlrListResult result = olrSessionInfo.getSession().list(listRequest);
        assertHasResult(result);
        // The resolver sorts the items only when willBeCached accepts the reported total;
        // otherwise the backend's order is kept.
        if (willBeCached(result.getTotal()))
            itemRecoveryResolverService.sortListResult(olrSessionInfo.getType(), result.getItems());
        // The absolute path, start, limit and total are recorded so that run can later test
        // whether a requested window fits this cached result.
        FlrSessionListResult listResult = new FlrSessionListResult((RestorableItem[]) (Object) result.getItems(), path, context.isOlrSupport(), true,
                FlrConstants.LIST_RESULT.OK, start, limit, result.getTotal());
        completeListOperation(context, operation, cacheKey, listResult);
    }

    /**
     * Registers a new OLR session for the path, or reuses an earlier open for it. It opens the
     * session, maps any open error to a list result code and publishes the top-level items. It
     * also marks the session ACTIVE, which turns later NORMAL listings of the path into
     * application-database listings.
     */
    private void openApplicationDatabase(String path, AbstractSessionContext<?, ? extends FlrSession> context, ItemRecoveryOperation operation, String cacheKey)
    throws GenericException {
        FlrOpenApplicationSessionRequest openRequest;
        OlrSession olrSession;
        // A context holds at most one OLR session. If one already exists for this path and a
        // succeeded open for that path is found, the earlier open result is reused. Otherwise every
        // existing session is closed and its cached listing dropped before the new one is
        // registered, all under the lock.
        synchronized (context.getLOCK()) {
            // When session info exists but no succeeded open for this path is found, control falls
            // through, so that session is closed and opened again.
            if (context.getOlrSessionInfo(path) != null) {
                alerter.l7info("services.olr.creating.session.exist", context.getUuid(), path);
                FlrSessionListResult flrSessionListResult = findOlrOpenOperationResult(context, path);
                if (flrSessionListResult != null) {
                    // This is cached under path; in APP_CONTENTS mode cacheKey equals path anyway.
                    completeListOperation(context, operation, path, flrSessionListResult);
                    return;
                }
            }
            Collection<OlrSessionInfo> oldOlrSessions = context.getOlrSessions().values();
            for (OlrSessionInfo olrSessionInfo : oldOlrSessions) {
                alerter.l7info("services.olr.closing.session", context.getUuid(), olrSessionInfo.getPath());
                olrSessionInfo.getSession().close();
                removeResultFromCache(context, olrSessionInfo.getPath());
            }
            // The map is cleared after the loop rather than inside it, because the loop iterates
            // over the map's live values view.
            context.getOlrSessions().clear();
            alerter.l7info("services.olr.opening.session", context.getUuid(), path);
            openRequest = new FlrOpenApplicationSessionRequest(path);
            olrSession = context.getSession().createOlrSession(openRequest);
            OlrSessionInfo olrSessionInfo = new OlrSessionInfo(context.getApplicationType(), path, olrSession);
            context.getOlrSessions().put(path, olrSessionInfo);
        }
        // The open call runs after the lock is released, so other operations on the context are
        // not held up while it runs.
        OlrOpenRequest olrOpenRequest = new OlrOpenRequest();
        operation.setRequest(olrOpenRequest);
        operation.setStarted();
        OlrOpenResult openResult = olrSession.open(olrOpenRequest);
        // STOPPED and OTHER both become GENERIC_ERROR, and a null error keeps OK.
        FlrConstants.LIST_RESULT listCallResult = FlrConstants.LIST_RESULT.OK;
        if (openResult.getError() != null) {
            switch (openResult.getError()) {
                case INCORRECT_VERSION:
                    listCallResult = FlrConstants.LIST_RESULT.INCORRECT_VERSION;
                    break;
                case INCORRECT_FORMAT:
                    listCallResult = FlrConstants.LIST_RESULT.INCORRECT_FORMAT;
                    break;
                case STOPPED:
                    listCallResult = FlrConstants.LIST_RESULT.GENERIC_ERROR;
                    break;
                case OTHER:
                    listCallResult = FlrConstants.LIST_RESULT.GENERIC_ERROR;
                    break;
                default:
                    // An error value without a mapping throws FeatureNotSupportedException, which
                    // run turns into a failed operation.
                    throw new FeatureNotSupportedException();
            }
        }
        itemRecoveryResolverService.sortListResult(context.getApplicationType(), openResult.getItems());
        FlrSessionListResult listResult = new FlrSessionListResult(openResult.getItems() == null ?
                (RestorableItem[]) FlrConstants.EMPTY_LIST : (RestorableItem[]) (Object) openResult.getItems(), path, context.isOlrSupport(), true, listCallResult,
                null, null, openResult.getItems() == null ? 0 : openResult.getItems().length);
        // The operation fails only when there is an error and no items. An error with items still
        // completes, carrying the error code, and the session becomes ACTIVE.
        if (listCallResult != FlrConstants.LIST_RESULT.OK && openResult.getItems() == null) {
            operation.setFailed();
        } else {
            completeListOperation(context, operation, cacheKey, listResult);
            // The session becomes ACTIVE only after its result is cached. If the open fails, the
            // session stays registered without being marked ACTIVE here, so NORMAL listings of the
            // path keep using the filesystem.
            synchronized (context.getLOCK()) {
                OlrSessionInfo olrSessionInfo = context.getOlrSessionInfo(path);
                olrSessionInfo.setState(OlrSessionInfo.STATE.ACTIVE);
            }
            alerter.l7info("services.olr.opened.session", context.getUuid(), path);
        }
    }

    /**
     * Lists the databases reported by the earlier succeeded FLR open, or an empty list when there
     * is none.
     */
    private void listRootApplicationDatabase(String path, AbstractSessionContext<?, ? extends FlrSession> context, ItemRecoveryOperation operation, String cacheKey) {
        synchronized (context.getLOCK()) {
            FlrOpenResult flrOpenOperationResult = findFlrOpenOperationResult(context);
            RestorableItem[] items = flrOpenOperationResult != null && flrOpenOperationResult.getDatabases() != null ?
                    flrOpenOperationResult.getDatabases() : FlrConstants.EMPTY_LIST;
            FlrSessionListResult listResult = new FlrSessionListResult(items, path, context.isOlrSupport(), false,
                    FlrConstants.LIST_RESULT.OK, null, null, items.length);
            completeListOperation(context, operation, cacheKey, listResult);
        }
    }

    /**
     * Lists the disks reported by the earlier succeeded FLR open, or an empty list when there is
     * none; run's cache check always reuses the result because its start and limit are null.
     */
    private void listRootFilesystem(String path, AbstractSessionContext<?, ? extends FlrSession> context, ItemRecoveryOperation operation, String cacheKey) {
        synchronized (context.getLOCK()) {
            FlrOpenResult flrOpenOperationResult = findFlrOpenOperationResult(context);
            Object[] roots = flrOpenOperationResult != null && flrOpenOperationResult.getDisks() != null ?
                    flrOpenOperationResult.getDisks() : FlrConstants.EMPTY_LIST;
            FlrSessionListResult listResult = new FlrSessionListResult((RestorableItem[]) roots, path, context.isOlrSupport(), false,
                    FlrConstants.LIST_RESULT.OK, null, null, roots.length);
            completeListOperation(context, operation, cacheKey, listResult);
        }
    }

    /**
     * The result, the success state and the cache entry are set under one lock hold, so any thread
     * that takes the lock sees all three or none. The path parameter receives the cache key from
     * most callers.
     */
    private void completeListOperation(AbstractSessionContext<?, ? extends FlrSession> context, ItemRecoveryOperation operation, String path, FlrSessionListResult listResult) {
        synchronized (context.getLOCK()) {
            operation.setResult(listResult);
            operation.setSucceeded();
            addResultToCache(context, path, listResult);
        }
    }

    private void sortFilesystemResult(RestorableItem[] files) {
        // folders first, then files, each ordered by name ignoring case
        Arrays.sort(files, (f1, f2) -> {
            boolean f1Folder = f1 instanceof FlrFolder;
            boolean f2Folder = f2 instanceof FlrFolder;
            if (f1Folder || f2Folder) {
                if (f1Folder && f2Folder) {
                    return ((FlrFolder) f1).getName().compareToIgnoreCase(((FlrFolder) f2).getName());
                }
                else {
                    return f1Folder ? -1 : 1;
                }
            }
            return ((FlrFile) f1).getName().compareToIgnoreCase(((FlrFile) f2).getName());
        });
    }

    /**
     * Returns the first succeeded FLR open found in the operation map's iteration order, or null
     * when none exists, and callers then fall back to an empty list. Java monitors are reentrant,
     * so calling it from code already holding the context lock does not block.
     */
    private FlrOpenResult findFlrOpenOperationResult(AbstractSessionContext<?, ? extends FlrSession> context) {
        synchronized (context.getLOCK()) {
            for (ItemRecoveryOperation operation : context.getOperations().values()) {
                if (operation.getRequest() instanceof FlrOpenRequest && operation.isSucceeded()) {
                    return (FlrOpenResult) operation.getResult();
                }
            }
        }
        return null;
    }

    /**
     * Only a succeeded OLR open whose result path equals the given path matches. An open still in
     * progress has a null result and is skipped.
     */
    private FlrSessionListResult findOlrOpenOperationResult(AbstractSessionContext<?, ? extends FlrSession> context, String path) {
        synchronized (context.getLOCK()) {
            for (ItemRecoveryOperation operation : context.getOperations().values()) {
                if (operation.getRequest() instanceof OlrOpenRequest) {
                    FlrSessionListResult result = (FlrSessionListResult) operation.getResult();
                    if (operation.isSucceeded() && result != null && path.equals(result.getPath()))
                        return result;
                }
            }
        }
        return null;
    }
}
