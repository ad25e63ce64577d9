package com.company.product.services.rts.rts.core.model;

import com.company.product.api.plugin.features.virtualmount.call.VirtualMountSearchRequest;

/**
 * Searches a virtual mount session by its own means (e.g. through the agent on the machine the backup
 * is mounted on) when the listing already loaded in the session cannot answer the search.
 */
@FunctionalInterface
public interface VirtualMountContextSearcher {

    /**
     * The items under the request's path whose names match its token.
     */
    Object[] executeSearch(VirtualMountSessionContext context, VirtualMountSearchRequest request) throws Exception;
}
