package com.company.product.api.services.bandwidth;

import com.company.product.api.services.bandwidth.dto.BandwidthThrottlingRuleDto;
import com.company.product.api.services.bandwidth.dto.SaveBandwidthThrottlingRuleRequestDto;
import com.company.product.ui.api.filter.ListRequest;
import com.company.product.ui.api.filter.ListResponse;

/**
 * The console's management of bandwidth throttling rules: list, get, create or update, remove,
 * enable and disable.
 */
public interface BandwidthThrottlingManagement {

    ListResponse<BandwidthThrottlingRuleDto> getBandwidthThrottlingRules(ListRequest request) throws BandwidthThrottlingManagementException;

    BandwidthThrottlingRuleDto get(Long id) throws BandwidthThrottlingManagementException;

    /**
     * Creates the rule (no id) or updates it; returns its id.
     */
    Long save(SaveBandwidthThrottlingRuleRequestDto requestDto) throws BandwidthThrottlingManagementException;

    void remove(Long... ids) throws BandwidthThrottlingManagementException;

    void disable(Long... ids) throws BandwidthThrottlingManagementException;

    void enable(Long... ids) throws BandwidthThrottlingManagementException;
}
