package com.company.product.api.services.bandwidth.dto;

import com.company.product.ui.api.filter.DataFilterCriterion;
import com.company.product.ui.api.filter.ListRequest;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * The rule grid's request: the filter plus a range of limits to show (-1 for an open end).
 */
@Data
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
@Accessors(chain = true)
public class GetBandwidthThrottlingRuleListRequestDto extends ListRequest {

    private Integer limitFrom = -1;

    private Integer limitTo = -1;

    /**
     * The values of the criterion on the field as integers (the criterion's list of values, or its
     * single value); empty when there is none.
     */
    public List<Integer> getListIntegerValue(String name) {
        List<Integer> result = new ArrayList<>();
        DataFilterCriterion criterion = getFilter() == null ? null : getFilter().getCriterion(name);
        if (criterion == null) {
            return result;
        }
        if (criterion.getValues() != null) {
            for (Object value : criterion.getValues()) {
                if (value != null) {
                    result.add(Integer.valueOf(value.toString()));
                }
            }
        } else if (criterion.getValue() != null) {
            result.add(Integer.valueOf(criterion.getValue()));
        }
        return result;
    }
}
