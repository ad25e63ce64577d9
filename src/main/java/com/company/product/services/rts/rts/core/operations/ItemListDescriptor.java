package com.company.product.services.rts.rts.core.operations;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of application items listed in a recovery session, with how many there are in all.
 *
 * @param <T> the item type
 */
public class ItemListDescriptor<T> {

    private final List<T> items;
    private final long totalCount;

    public ItemListDescriptor(List<T> items, long totalCount) {
        this.items = items == null ? new ArrayList<>() : items;
        this.totalCount = totalCount;
    }

    public List<T> getItems() {
        return items;
    }

    public long getTotalCount() {
        return totalCount;
    }
}
