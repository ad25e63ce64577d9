/*
 * Lists a directory, or the filesystem roots, of a virtual mount session and returns the id of an
 * operation whose result holds the listing. run finds the session context, normalizes the path for
 * Windows or other agents, and registers a new operation in the session's operation map. If the
 * session's cache holds a listing for that mode and path that covers the requested range, run
 * answers from it. Otherwise it lists through the file recovery service, sorts the entries, stores
 * the result on the operation and offers it to the cache. Changes to the operation map, operation
 * state and cache are made while holding the session's lock object.
 */
package com.company.product.services.rts.rts.core.operations;

import com.company.product.api.plugin.features.itemrestore.call.Result;
import com.company.product.api.plugin.features.itemrestore.call.util.FilesystemObjectNameResolver;
import com.company.product.api.plugin.features.itemrestore.model.NamedRestorableItem;
import com.company.product.api.plugin.features.itemrestore.model.RestorableItem;
import com.company.product.api.plugin.features.virtualmount.call.ListRequest;
import com.company.product.api.plugin.features.virtualmount.model.VirtualMountFile;
import com.company.product.api.plugin.features.virtualmount.model.VirtualMountFolder;
import com.company.product.api.plugin.features.virtualmount.model.VirtualMountPartition;
import com.company.product.services.flr.FlrConstants;
import com.company.product.services.flr.core.call.ListPathRequest;
import com.company.product.services.flr.core.model.FlrSessionListResult;
import com.company.product.services.flr.core.model.ItemRecoveryOperation;
import com.company.product.services.flr.core.operations.AbstractItemRecoveryOperation;
import com.company.product.services.rts.file.recovery.FileRecoveryService;
import com.company.product.services.rts.rts.core.RtsItemRecoveryServiceException;
import com.company.product.services.rts.rts.core.call.ListItemsResult;
import com.company.product.services.rts.rts.core.model.AgentSessionContext;
import com.company.product.services.rts.rts.core.model.VirtualMountSessionContext;
import com.company.product.services.rts.util.RtsUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ListFileSystemOperation extends AbstractItemRecoveryOperation {

    @Autowired
    private FileRecoveryService fileRecoveryService;

    /**
     * The returned id is the key that VirtualMountListResultOperation.run later looks up in the
     * session's operation map to fetch the listing.
     */
    public String run(ListPathRequest request) throws RtsItemRecoveryServiceException {
        try {
            String uuid = request.getUuid();
            String path = request.getPath();
            Integer start = request.getStart();
            Integer limit = request.getLimit();

            // limit affects only the cache range check and the log line, so a first-page request
            // is checked as if it asked for CACHE_MAX_RESULT_ITEM_COUNT items.
            if (start != null && start == 0) {
                limit = FlrConstants.CACHE_MAX_RESULT_ITEM_COUNT;
            }

            //retrieve session context
            VirtualMountSessionContext context = (VirtualMountSessionContext) ephemeralDataService.get("ITEM_RECOVERY_SERVICE", uuid);
            // A null or non-VirtualMountSessionContext value from the lookup makes this line or
            // the cast throw, and the outer catch wraps the error.
            AgentSessionContext agentContext = context.getAgentSessionContext();

            if (agentContext.isWindows()) {
                // Windows agents get "/" for a null or empty path; any other path goes through
                // RtsUtils.convertFileSystemPath.
                path = path != null && !path.isEmpty() ? RtsUtils.convertFileSystemPath(path) : "/";
            } else {
                // get the session's name resolver
                FilesystemObjectNameResolver resolver = context.getResolver();

                // convert path based on fs path convention
                path = RtsUtils.convertPath(path, resolver, false);
                // The converted path can come back null or empty, in which case it falls back to
                // the root "/".
                path = path != null && !path.isEmpty() ? path : "/";

                // collapse redundant leading slashes
                if (path.startsWith("////")) {
                    // Example: "////data" becomes "/data" here, and "///data" becomes "/data"
                    // through the next check.
                    path = path.substring(3);
                }

                if (path.startsWith("///")) {
                    path = path.substring(2);
                }
            }

            alerter.l7info("services.rts.before.list", context.getUuid(), path, request.getListFilter(), request.getListMode(), start, limit);

            // register service operation
            ItemRecoveryOperation operation = new ItemRecoveryOperation(false);
            // The operation is registered before the cache check, so a cache hit still returns an
            // id that resolves to a succeeded operation.
            synchronized (context.getLOCK()) {
                context.getOperations().put(operation.getId(), operation);
                FlrSessionListResult cached = getCachedResult(request.getListMode(), path, context);
                boolean cacheIsValid = cached != null;

                // The range check runs only when start and limit are both given and the cached
                // entry has both start and count. Example: for a cached entry with start 0 and
                // count 500, start 100 and limit 200 reach 300 and are valid. Start 400 and limit
                // 200 reach 600 and invalidate the entry.
                if (cached != null && start != null && limit != null) {
                    // check the cache
                    if (cached.getStart() != null && cached.getCount() != null) {
                        // if start is lower, higher or is higher combined with limit then cache is invalid
                        if (start < cached.getStart() || start > (cached.getStart() + cached.getCount()) ||
                                (start + limit) > (cached.getStart() + cached.getCount())) {
                            alerter.l7info("services.rts.list.cache2", context.getUuid(), path);
                            cacheIsValid = false;
                        }
                    }
                }

                if (cacheIsValid) {
                    operation.setResult(cached).setSucceeded();
                    alerter.l7info("services.rts.list.cache", context.getUuid(), path);
                    return operation.getId();
                }
            }

            try {
                // For a list mode other than these two, nothing is listed and the operation keeps
                // whatever result it was created with.
                switch (request.getListMode()) {
                    case NORMAL:
                        listFilesystem(path, context, operation);
                        break;
                    case FS_ROOT:
                        listRootFilesystem(path, context, operation);
                        break;
                    default:
                        break;
                }

                Result result = operation.getResult();

                alerter.l7info("services.rts.list.done",
                        context.getUuid(),
                        result == null ? "null" : ((FlrSessionListResult) result).getObjectCount(),
                        path);

                return operation.getId();
            } catch (Throwable th) {
                // The operation is marked failed so that it does not stay pending. The error then
                // reaches the outer catch.
                operation.setFailed();
                throw th;
            }
        } catch (Throwable th) {
            // Every Throwable, errors included, leaves this method as
            // RtsItemRecoveryServiceException.
            throw new RtsItemRecoveryServiceException(th);
        }
    }

    /**
     * The key is the list mode with the converted path, as listings are stored, so a root listing
     * and a listing of the same path do not answer each other.
     */
    private FlrSessionListResult getCachedResult(FlrConstants.LIST_MODE listMode, String path, VirtualMountSessionContext context) {
        return context.getListFilesystemResultCache().get(listMode + path);
    }

    /**
     * Each name the service returns becomes a VirtualMountFolder. The service call runs outside
     * the session lock; only the request and started state are set under it.
     */
    private void listFilesystem(String path, VirtualMountSessionContext context, ItemRecoveryOperation operation) {
        ListRequest request = new ListRequest(path, null, null, null, null);

        synchronized (context.getLOCK()) {
            operation.setRequest(request).setStarted();
        }

        NamedRestorableItem[] result = FlrConstants.EMPTY_LIST;

        try {
            AgentSessionContext agentSessionContext = context.getAgentSessionContext();
            ListItemsResult listItemsResult = fileRecoveryService.listFilesystem(agentSessionContext, path);
            List<String> items = listItemsResult.getItems();
            if (items != null && !items.isEmpty()) {
                result = new NamedRestorableItem[items.size()];
                int i = 0;
                for (String item : items) {
                    result[i++] = new VirtualMountFolder(item);
                }
            }
        } catch (Throwable th) {
            // Errors are logged but not rethrown. If the service call itself fails, the listing
            // still completes as OK with the empty default.
            alerter.error(th);
        }

        // Since every entry here is a folder, this orders the entries by name, ignoring case.
        // Example: "b", "A", "c" become "A", "b", "c".
        sortFilesystemResult(result);

        FlrSessionListResult listResult = new FlrSessionListResult(
                result,
                path,
                true,
                false,
                FlrConstants.LIST_RESULT.OK,
                null,
                null,
                result.length);

        completeListOperation(context, operation, path, listResult, FlrConstants.LIST_MODE.NORMAL);
    }

    /**
     * The whole method, including the service call, holds the session lock. The nested
     * synchronized block in completeListOperation reenters the same monitor.
     */
    private void listRootFilesystem(String path, VirtualMountSessionContext context, ItemRecoveryOperation operation) {
        NamedRestorableItem[] partitions = null;
        synchronized (context.getLOCK()) {
            if (context.getAgentSessionContext().isWindows()) {
                try {
                    // Windows agents list "/" to get drive roots. Each name becomes a supported
                    // partition whose uuid is the name itself.
                    ListItemsResult result = fileRecoveryService.listFilesystem(context.getAgentSessionContext(), "/");
                    List<String> items = result.getItems();
                    if (items != null && !items.isEmpty()) {
                        partitions = new NamedRestorableItem[items.size()];
                        int i = 0;
                        for (String item : items) {
                            VirtualMountPartition virtualMountPartition = new VirtualMountPartition(item);
                            virtualMountPartition.setUuid(item);
                            virtualMountPartition.setSupported(true);
                            partitions[i++] = virtualMountPartition;
                        }
                    }
                } catch (Throwable th) {
                    // On failure partitions stays null, and the listing is stored as OK with count
                    // 0.
                    alerter.error(th);
                }
            } else {
                //for linux its always / as root disk
                partitions = new NamedRestorableItem[]{new VirtualMountFolder("/", "/", 1024L, 1024L, null)};
            }

            FlrSessionListResult listResult = new FlrSessionListResult(
                    partitions,
                    path,
                    true,
                    true,
                    FlrConstants.LIST_RESULT.OK,
                    null,
                    null,
                    Objects.nonNull(partitions) ? partitions.length : 0);

            completeListOperation(context, operation, path, listResult, FlrConstants.LIST_MODE.FS_ROOT);
        }
    }

    /**
     * Marking success and caching happen in one hold of the lock, so the result is set before the
     * cache entry is added.
     */
    private void completeListOperation(VirtualMountSessionContext context, ItemRecoveryOperation operation, String path, FlrSessionListResult listResult,
                                       FlrConstants.LIST_MODE listMode) {
        synchronized (context.getLOCK()) {
            operation.setResult(listResult).setSucceeded();
            // The key has the same form as in getCachedResult, so later requests with this mode
            // and path can find the entry.
            addResultToCache(context, listMode + path, listResult);
        }
    }

    /**
     * Caches under the key (list mode and converted path), only when willBeCached accepts the object count; a null
     * result is cached too. An existing entry is never replaced, so the first listing stored for a
     * path is kept.
     */
    private void addResultToCache(VirtualMountSessionContext context, String path, Result result) {
        if (result == null || (result instanceof FlrSessionListResult &&
                willBeCached(((FlrSessionListResult) result).getObjectCount()))) {
            if (!context.getListFilesystemResultCache().containsKey(path)) {
                alerter.l7info("services.rts.caching.ok", context.getUuid(), path);
                context.getListFilesystemResultCache().put(path, (FlrSessionListResult) result);
            }
        } else {
            // Rejection happens when the result is not a FlrSessionListResult or when willBeCached
            // refuses its object count.
            alerter.l7info("services.rts.caching.reject", context.getUuid(), path);
        }
    }

    private void sortFilesystemResult(RestorableItem[] files) {
        Arrays.sort(files, (f1, f2) -> {
            boolean f1Folder = f1 instanceof VirtualMountFolder;
            boolean f2Folder = f2 instanceof VirtualMountFolder;

            // Folders sort before files. In a mixed pair, the folder gets -1 when it is f1 and 1
            // when it is f2.
            if (f1Folder || f2Folder) {
                if (f1Folder && f2Folder) {
                    // both are folders
                    return ((VirtualMountFolder) f1).getName().compareToIgnoreCase(((VirtualMountFolder) f2).getName());
                } else {
                    // f1 is a folder or f2 is a folder
                    return f1Folder ? -1 : 1;
                }
            } else {
                // both are files
                return ((VirtualMountFile) f1).getName().compareToIgnoreCase(((VirtualMountFile) f2).getName());
            }
        });
    }

}
