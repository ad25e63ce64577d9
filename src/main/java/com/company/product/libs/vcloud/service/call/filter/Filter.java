package com.company.product.libs.vcloud.service.call.filter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A query filter: conditions in FIQL form ("id==a,id==b"), each joined to the one before it by its
 * own join.
 */
public class Filter {

    private final List<Condition> conditions = new ArrayList<>();

    public Filter AddCondition(Condition condition) {
        conditions.add(condition);
        return this;
    }

    public List<Condition> getConditions() {
        return Collections.unmodifiableList(conditions);
    }

    public boolean isEmpty() {
        return conditions.isEmpty();
    }

    /** The filter in FIQL form, empty when there is no condition. */
    public String toQueryString() {
        StringBuilder sb = new StringBuilder();
        for (Condition condition : conditions) {
            if (sb.length() > 0) {
                sb.append(condition.getJoin());
            }
            sb.append(condition);
        }
        return sb.toString();
    }
}
