package com.company.product.services.rts.msad.core.call;

import com.company.product.ui.api.filter.DataFilterCriterion;

import java.util.ArrayList;
import java.util.List;

/**
 * The parameters of the script searching Active Directory objects under {@code path} with the given
 * filter criteria (all of them must match).
 */
public class MsAdSearchScriptRequest extends MsAdScriptRequest<MsAdSearchScriptRequest> {

    private final List<DataFilterCriterion> filters = new ArrayList<>();

    public List<DataFilterCriterion> getFilters() {
        return filters;
    }

    public MsAdSearchScriptRequest addFilter(DataFilterCriterion filter) {
        if (filter != null) {
            filters.add(filter);
        }
        return this;
    }
}
