package com.company.product.services.ict.model;

import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;

/**
 * The item that makes a source unavailable (the source itself or one of its parents: a host, a
 * storage, a discovery item...) and the condition it is in.
 */
public class NotAvailableItemInfo {

    private final Identifiable item;

    private final Hierarchical.CONDITION condition;

    public NotAvailableItemInfo(Identifiable item, Hierarchical.CONDITION condition) {
        this.item = item;
        this.condition = condition;
    }

    public Identifiable getItem() {
        return item;
    }

    public Hierarchical.CONDITION getCondition() {
        return condition;
    }

    @Override
    public String toString() {
        return "NotAvailableItemInfo{item=" + (item == null ? null : item.getName()) + ", condition=" + condition + '}';
    }
}
