package com.company.product.api.services.job.networkmapping;

import com.company.product.api.services.core.dto.OperationCheckResponseDto;
import com.company.product.api.services.job.networkmapping.dto.NetworkMappingDto;
import com.company.product.api.services.job.networkmapping.dto.NetworkMappingShortDto;
import com.company.product.ui.api.filter.ListRequest;
import com.company.product.ui.api.filter.ListResponse;

import java.util.List;

/**
 * The console's management of network mapping rules (source network to target and test
 * network), used by replication and recovery jobs.
 */
public interface NetworkMappingManagement {

    /**
     * A page of rules sorted by source network name; the search phrase matches network names.
     */
    ListResponse<NetworkMappingShortDto> listSortedBySourceName(ListRequest request, String searchPhrase)
            throws NetworkMappingManagementException;

    ListResponse<NetworkMappingShortDto> list(ListRequest request) throws NetworkMappingManagementException;

    NetworkMappingDto get(Long id) throws NetworkMappingManagementException;

    /**
     * Creates the rule (no id) or updates it; returns its id.
     */
    Long save(NetworkMappingDto networkMappingDto) throws NetworkMappingManagementException;

    /**
     * Whether the rule can be removed, and the jobs that use it.
     */
    OperationCheckResponseDto canRemove(Long id) throws NetworkMappingManagementException;

    void remove(Long id) throws NetworkMappingManagementException;

    /**
     * The rules the jobs use.
     */
    List<NetworkMappingShortDto> collectNetworkMappingsFromJobs(Long[] jobIds) throws NetworkMappingManagementException;
}
