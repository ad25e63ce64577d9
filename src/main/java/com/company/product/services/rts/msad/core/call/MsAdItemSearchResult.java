package com.company.product.services.rts.msad.core.call;

import com.company.product.api.plugin.features.itemrestore.call.Result;
import com.company.product.api.plugin.features.itemrestore.model.RestorableItem;

import lombok.Getter;

/**
 * Result of an Active Directory search operation: the objects found and whether more matched
 * than were returned.
 */
@Getter
public class MsAdItemSearchResult extends Result {

    private final RestorableItem[] objects;
    private final boolean hasMore;

    public MsAdItemSearchResult(RestorableItem[] objects, boolean hasMore) {
        this.objects = objects;
        this.hasMore = hasMore;
    }
}
