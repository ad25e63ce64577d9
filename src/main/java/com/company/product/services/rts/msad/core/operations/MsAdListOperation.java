/*
 * Lists the contents of a mounted backup for item recovery and returns the id of an
 * ItemRecoveryOperation that carries the listing. run registers the operation in the session
 * context and answers from the context's MsAd list cache when the requested page fits. Otherwise
 * it dispatches on the list mode to list disks, databases, MsAd domains, MsAd items under an
 * ntds.dit path, a disk's partitions, or files from the virtual mount session. Each branch ends in
 * completeListOperation, which stores the result and caches listings that are accepted for
 * caching. The context's LOCK guards the operations map, the cache and each operation's state.
 */
package com.company.product.services.rts.msad.core.operations;

import com.company.product.api.plugin.features.itemrestore.call.Result;
import com.company.product.api.plugin.features.itemrestore.model.RestorableItem;
import com.company.product.api.plugin.features.olr.msad.model.MsAdItem;
import com.company.product.api.plugin.features.virtualmount.VirtualMountSession;
import com.company.product.api.plugin.features.virtualmount.call.ListRequest;
import com.company.product.api.plugin.features.virtualmount.call.VirtualMountListResult;
import com.company.product.api.plugin.features.virtualmount.call.VirtualMountOpenResult;
import com.company.product.api.plugin.features.virtualmount.model.VirtualMountDisk;
import com.company.product.api.plugin.features.virtualmount.model.VirtualMountFile;
import com.company.product.api.plugin.features.virtualmount.model.VirtualMountFolder;
import com.company.product.api.plugin.misc.GenericException;
import com.company.product.services.flr.FlrConstants;
import com.company.product.services.flr.FlrConstants.LIST_FILTER;
import com.company.product.services.flr.FlrConstants.LIST_MODE;
import com.company.product.services.flr.FlrConstants.LIST_RESULT;
import com.company.product.services.flr.core.call.ListPathRequest;
import com.company.product.services.flr.core.model.AbstractSessionContext;
import com.company.product.services.flr.core.model.FlrSessionListResult;
import com.company.product.services.flr.core.model.ItemRecoveryOperation;
import com.company.product.services.rts.msad.core.MsAdRecoveryService;
import com.company.product.services.rts.msad.core.MsAdRecoveryServiceException;
import com.company.product.services.rts.msad.core.model.MsAdItemInfo;
import com.company.product.services.rts.rts.core.RtsItemRecoveryServiceException;
import com.company.product.services.rts.rts.core.model.VirtualMountSessionContext;
import com.company.product.services.rts.rts.core.recovery.ScriptResponse;
import com.company.product.services.rts.rts.core.recovery.ScriptResponseData;
import com.company.product.services.rts.util.RtsUtils;

import java.util.Arrays;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Spring bean whose only field here is the injected service; all listing state lives in the
 * session context passed through each call.
 */
@Component
public class MsAdListOperation extends AbstractMsAdOperation {
    
    /**
     * Runs the scripts that list MsAd domains (APP_CONTENTS mode) and MsAd items (ntds.dit paths)
     * through the agent session context.
     */
    @Autowired
    private MsAdRecoveryService msAdRecoveryService;
    
    /**
     * Returns the operation id both on a cache hit and after a computed listing; callers read the
     * listing from the operation registered in the context. Any failure, including an unsupported
     * mode, reaches the caller wrapped in RtsItemRecoveryServiceException.
     */
    public String run(ListPathRequest request) throws RtsItemRecoveryServiceException {
        try {
            String uuid = request.getUuid();
            String path = request.getPath();
            Integer start = request.getStart();
            Integer limit = request.getLimit();
            // With start 0, the caller's limit is replaced by CACHE_MAX_RESULT_ITEM_COUNT; a null
            // start leaves the limit as given. Start and limit feed the log line and the cache
            // window check below.
            if (start != null && start == 0) {
                //first page: use a fixed large limit
                limit = FlrConstants.CACHE_MAX_RESULT_ITEM_COUNT;
            }

            // The cast assumes the uuid names a virtual-mount session context.
            VirtualMountSessionContext context = (VirtualMountSessionContext) getSessionContext(uuid);
            String cacheKey = buildCacheKey(request, context);
            alerter.l7info("services.rts.before.list", context.getUuid(), path, request.getListFilter(), request.getListMode(), start, limit);
            
            ItemRecoveryOperation operation = new ItemRecoveryOperation(false);
            
            synchronized(context.getLOCK()) {
                // Registering before the cache check means even a cache hit leaves an operation in
                // the context that carries the result.
                context.getOperations().put(operation.getId(), operation);
                
                FlrSessionListResult cached = getCachedResult(request, context);
                
                boolean cacheIsValid = cached != null;
                // The window check applies only when all four bounds are known; otherwise any
                // cached entry is used. Example: cached start 0 and count 500 serve start 100 with
                // limit 50 (150 ≤ 500), but not start 480 with limit 50 (530 > 500), nor any start
                // below 0 or above 500.
                if (cached != null && start != null && limit != null && cached.getStart() != null && cached.getCount() != null) {
                    if (start < cached.getStart() || start > cached.getStart() + cached.getCount() || start + limit > cached.getStart() + cached.getCount()) {
                        alerter.l7info("services.rts.list.cache2", context.getUuid(), path);
                        cacheIsValid = false;
                    }
                }
                
                if (cacheIsValid) {
                    // The operation receives the cached object itself, so the caller sees the same
                    // instance that stays in the cache.
                    operation.setResult(cached).setSucceeded();
                    alerter.l7info("services.rts.list.cache", context.getUuid(), path);
                    return operation.getId();
                }
            }
            
            // The listing runs outside the first lock block; each branch takes the lock itself
            // where it touches shared state.
            try {
                switch (request.getListMode()) {
                    case NORMAL:
                        listItems(path, context, operation, start, limit, request.getListFilter(), cacheKey);
                        break;
                        
                    case APP_ROOT:
                        listRootMsAdApplicationDatabase(path, context, operation, cacheKey);
                        break;
                        
                    case APP_CONTENTS:
                        openMsAdApplicationDatabase(path, context, operation, request.getListFilter(), cacheKey);
                        break;
                        
                    case FS_ROOT:
                        listRootFilesystem(path, context, operation, cacheKey);
                        break;
                        
                    default:
                        throw new RtsItemRecoveryServiceException("Unsupported operation.");
                }
                
                Result result = operation.getResult();
                alerter.l7info("services.rts.msad.list.done", context.getUuid(), result == null ? "null" : ((FlrSessionListResult)result).getObjectCount(), path);
                return operation.getId();
            } catch (Throwable t) {
                // Marks the operation failed before the outer handler wraps the throwable, so
                // anyone reading the registered operation sees the failure too.
                operation.setFailed();
                throw t;
            }
            
        } catch (Throwable t) {
            // Also wraps throwables that already are RtsItemRecoveryServiceException, including
            // the unsupported-mode one, in a new one.
            throw new RtsItemRecoveryServiceException(t);
        }
    }

    /**
     * Lists the disks of the mount's open result. With no open result or no disks, it returns an
     * empty OK listing rather than an error, with the array length as the count.
     */
    private void listRootFilesystem(String path, VirtualMountSessionContext context,
            ItemRecoveryOperation operation, String cacheKey) {
        synchronized (context.getLOCK()) {
            VirtualMountOpenResult result = RtsUtils.findOpenOperationResult(context);
            Object[] os = result != null && result.getDisks() != null ? result.getDisks() : FlrConstants.EMPTY_LIST;
            FlrSessionListResult listResult = new FlrSessionListResult((RestorableItem[]) os, path, true, true, FlrConstants.LIST_RESULT.OK, null, null, os.length);
            
            completeListOperation(context, operation, cacheKey, listResult);
        }
    }

    /**
     * Works like listRootFilesystem but over the open result's databases, passing false instead of
     * true as the fourth constructor flag.
     */
    private void listRootMsAdApplicationDatabase(String path, VirtualMountSessionContext context,
            ItemRecoveryOperation operation, String cacheKey) {
        synchronized(context.getLOCK()) {
            VirtualMountOpenResult result = RtsUtils.findOpenOperationResult(context);
            Object[] os = result != null && result.getDatabases() != null ? result.getDatabases() : FlrConstants.EMPTY_LIST;
            FlrSessionListResult listResult = new FlrSessionListResult((RestorableItem[]) os, path, true, false, FlrConstants.LIST_RESULT.OK, null, null, os.length);
            
            completeListOperation(context, operation, cacheKey, listResult);
        }
    }

    /**
     * A failed script response becomes a non-OK listing, which completeListOperation still sets as
     * the result but addResultToCache refuses to cache.
     */
    private void openMsAdApplicationDatabase(String path, VirtualMountSessionContext context,
            ItemRecoveryOperation operation, LIST_FILTER listFilter, String cacheKey) throws MsAdRecoveryServiceException {
        
        ScriptResponse scriptResponse = msAdRecoveryService.listADDomains(context.getAgentSessionContext(), path);
        FlrSessionListResult listResult = getItemList(path, scriptResponse, listFilter);
        completeListOperation(context, operation, cacheKey, listResult);
    }

    private void listItems(String path, VirtualMountSessionContext context, ItemRecoveryOperation operation, 
            Integer start, Integer limit, LIST_FILTER listFilter, String cacheKey) throws MsAdRecoveryServiceException, GenericException {
        
        FlrSessionListResult listResult = null;
        
        // Any path containing ntds.dit anywhere is listed through the MsAd item script; all other
        // paths go to the filesystem listing.
        if (path.contains("ntds.dit")) {
            ScriptResponse scriptResponse = msAdRecoveryService.listADItems(context.getAgentSessionContext(), path);
            listResult = getItemList(path, scriptResponse, listFilter);
            completeListOperation(context, operation, cacheKey, listResult);
            // Runs after the requested filter's listing is cached, which is why that filter is
            // skipped there.
            cacheOtherFilterVariants(path, context, scriptResponse, LIST_MODE.NORMAL, listFilter);
        } else {
            listFilesystem(path, context, operation, cacheKey);
        }
    }

    /**
     * Example: "/disk1" splits to ["", "disk1"]. The leading empty part is dropped, and the single
     * remaining part selects the partitions of the disk whose uuid is disk1. "/disk1/p1/dir" keeps
     * three parts and goes to the mount session.
     */
    private void listFilesystem(String path, VirtualMountSessionContext context, ItemRecoveryOperation operation, String cacheKey) throws GenericException {
        
        String[] pathComponents = path.split("/"); 
        if (pathComponents.length > 0 && "".equals(pathComponents[0]))
            pathComponents = Arrays.copyOfRange(pathComponents, 1, pathComponents.length);
        
        if (pathComponents.length == 1) {
            VirtualMountOpenResult result = RtsUtils.findOpenOperationResult(context);
            Object[] os = FlrConstants.EMPTY_LIST;
            if (result != null) {
                // The first disk with a matching uuid wins; an unmatched uuid yields an empty OK
                // listing.
                for (VirtualMountDisk disk : result.getDisks()) {
                    if (disk.getUuid().equals(pathComponents[0])) {
                        os = disk.getPartitions() != null ? disk.getPartitions() : FlrConstants.EMPTY_LIST;
                        break;
                    }
                }
            }
            FlrSessionListResult listResult = new FlrSessionListResult((RestorableItem[]) os, path, true, false, FlrConstants.LIST_RESULT.OK, null, null, os.length);
            
            completeListOperation(context, operation, cacheKey, listResult);
        } else {
            ListRequest request = new ListRequest(path, null, null, null, null);
            
            // The request is attached and the operation started under the lock, but session.list
            // below runs without it, so other calls on this context are not blocked while the
            // mount lists.
            synchronized(context.getLOCK()) {
                operation.setRequest(request).setStarted();    
            }
            
            VirtualMountSession session = context.getVirtualMountSession();
            VirtualMountListResult result = session.list(request);
            
            Object[] os = result.getFiles() == null ? FlrConstants.EMPTY_LIST : result.getFiles();
            // Sorted in place before it is wrapped, so a cached listing keeps this order.
            sortFilesystemResult((RestorableItem[]) os);
            FlrSessionListResult listResult = new FlrSessionListResult((RestorableItem[]) os, path, true, false, FlrConstants.LIST_RESULT.OK, null, null, os.length);
            
            completeListOperation(context, operation, cacheKey, listResult);
        }
    }

    /**
     * Setting the result and caching it in one lock block keeps a reader from seeing a succeeded
     * operation whose listing is not yet in the cache.
     */
    private void completeListOperation(VirtualMountSessionContext context, ItemRecoveryOperation operation, String cacheKey, FlrSessionListResult listResult) {
        synchronized(context.getLOCK()) {
            operation.setResult(listResult).setSucceeded();
            addResultToCache(context, cacheKey, listResult);
        }
    }

    /**
     * Every caller holds the context LOCK. Only OK listings whose object count willBeCached
     * accepts are stored, and an existing entry is kept rather than replaced, so the first listing
     * cached under a key stays.
     */
    private void addResultToCache(VirtualMountSessionContext context, String cacheKey, Result result) {
        if (isSuccessfulListing(result)  && willBeCached(((FlrSessionListResult)result).getObjectCount())) {
            if (!context.getMsAdListResultCache().containsKey(cacheKey)) {
                alerter.l7info("services.rts.caching.ok", context.getUuid(), cacheKey);
                context.getMsAdListResultCache().put(cacheKey, (FlrSessionListResult)result);
            }
        } else {
            alerter.l7info("services.rts.caching.reject", context.getUuid(), cacheKey);
            
        }
    }

    /**
     * Returns false for null or any other Result type, since instanceof fails for them.
     */
    static boolean isSuccessfulListing(Result result) {
        return result instanceof FlrSessionListResult && ((FlrSessionListResult)result).getResult() == LIST_RESULT.OK;
    }

    private FlrSessionListResult getCachedResult(ListPathRequest request, VirtualMountSessionContext context) {
        // Recomputes the key, which can differ from the one run built earlier if the session state
        // changes between the two calls.
        return context.getMsAdListResultCache().get(buildCacheKey(request, context));
    }

    private String buildCacheKey(ListPathRequest request, VirtualMountSessionContext context) {
        return buildCacheKey(request.getPath(), request.getListMode(), request.getListFilter(), context);
    }

    /**
     * The filter joins the key only for NORMAL listings in an ACTIVE session; for example, path
     * "/a/ntds.dit" with CONTAINERS_ONLY becomes the path followed by that filter's toString
     * value. Other modes or states use the bare path, so all filters share one entry.
     */
    private String buildCacheKey(String path, LIST_MODE listMode, LIST_FILTER listFilter, VirtualMountSessionContext context) {
        String cacheKey = path;
        
        boolean needAdditionalParameterForCacheKey = listMode == LIST_MODE.NORMAL && context.getState().equals(AbstractSessionContext.RECOVERY_SESSION_STATE.ACTIVE);
        if (needAdditionalParameterForCacheKey) {
            cacheKey += listFilter.toString();
        }
        return cacheKey;
    }

    // Caches the same script response under the keys of the remaining filters
    private void cacheOtherFilterVariants(String path, VirtualMountSessionContext context, ScriptResponse scriptResponse,
            LIST_MODE listMode, LIST_FILTER alreadyCached) {
        // Mirrors the condition in buildCacheKey: without the filter in the key, every variant
        // would map to the key already filled.
        boolean filterInKey = listMode == LIST_MODE.NORMAL && context.getState().equals(AbstractSessionContext.RECOVERY_SESSION_STATE.ACTIVE);
        if (!filterInKey) {
            return;
        }
        
        synchronized(context.getLOCK()) {
            for (LIST_FILTER filter : LIST_FILTER.values()) {
                // NON_CONTAINERS_ONLY is skipped; each other filter gets its own listing built
                // from the same script response, so no further script call is made.
                if (filter != alreadyCached && filter != LIST_FILTER.NON_CONTAINERS_ONLY) {
                    addResultToCache(context, buildCacheKey(path, listMode, filter, context), getItemList(path, scriptResponse, filter));    
                }
            }
        }
    }

    // Folders first, then files; each group by name, ignoring case
    private void sortFilesystemResult(RestorableItem[] files) {
        // Items that are not folders are cast to VirtualMountFile, so the array must hold only
        // these two types.
        Arrays.sort(files, (f1, f2) -> {
            boolean f1Folder = f1 instanceof VirtualMountFolder;
            boolean f2Folder = f2 instanceof VirtualMountFolder;
            if (!f1Folder && !f2Folder) {
                return ((VirtualMountFile)f1).getName().compareToIgnoreCase(((VirtualMountFile)f2).getName());
            } else if (f1Folder && f2Folder) {
                return ((VirtualMountFolder)f1).getName().compareToIgnoreCase(((VirtualMountFolder)f2).getName());
            } else {
                // In a mixed pair the folder compares lower, so folder "b" sorts before file "A".
                return f1Folder ? -1 : 1;
            }
        });
    }

    /**
     * On success it keeps the items that pass the filter; on failure it returns an empty listing
     * whose result comes from the script's response code.
     */
    private FlrSessionListResult getItemList(String path, ScriptResponse scriptResponse, LIST_FILTER listFilter) {
        ScriptResponseData<MsAdItemInfo> scriptResponseData = scriptResponse.getResult(MsAdItemInfo.class);
        
        LIST_RESULT flrListResult = LIST_RESULT.OK;
        Object[] os;
        if (scriptResponseData.isSuccess()){
            // Sized for every item, then trimmed: for example, 5 items including 2 containers
            // under CONTAINERS_ONLY fill slots 0 and 1, and copyOf cuts the array to length 2.
            os = new MsAdItem[scriptResponseData.getData().size()];
            int c = 0;
            for (MsAdItemInfo adItem : scriptResponseData.getData()) {
                MsAdItem item = adItem.toItem();
                switch (listFilter) {
                    case CONTAINERS_ONLY:
                        if (!item.isContainer())
                            continue;
                        break;
                    case NON_CONTAINERS_ONLY:
                        if (item.isContainer())
                            continue;
                        break;
                    // Any other filter keeps every item.
                    default:
                }
                os[c++] = item;
            }
            os = Arrays.copyOf(os, c);
        } else {
            os = new RestorableItem[0];
            flrListResult = toListResult(scriptResponseData.getCode());
        }
        
        // The count passed is the filtered length, not the size of the script data.
        return new FlrSessionListResult((RestorableItem[])os, path, true, true, flrListResult, null, null, os.length);
    }

    /**
     * Codes 4, 6 and 13 map to their MS_AD results; every other code yields GENERIC_ERROR.
     */
    static FlrConstants.LIST_RESULT toListResult(int code) {
        switch (code) {
            case 4:
                return FlrConstants.LIST_RESULT.MS_AD_CANNOT_MOUNT;
            case 6:
                return FlrConstants.LIST_RESULT.MS_AD_OBJECT_NOT_FOUND;
            case 13:
                return FlrConstants.LIST_RESULT.MS_AD_MODULE_MISSING;
            default:
                return FlrConstants.LIST_RESULT.GENERIC_ERROR;
        }
    }
}
