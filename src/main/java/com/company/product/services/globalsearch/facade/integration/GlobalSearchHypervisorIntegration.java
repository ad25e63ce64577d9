package com.company.product.services.globalsearch.facade.integration;

import com.company.product.api.services.globalsearch.dto.ItemDto;
import com.company.product.api.services.globalsearch.dto.protecteditem.ProtectedItemDetailResponse;
import com.company.product.api.services.globalsearch.dto.replica.ReplicaDetailResponse;
import com.company.product.services.globalsearch.facade.GlobalSearchServiceException;

import java.util.List;

/**
 * One hypervisor type's part in the global search of inventory items: the queries finding its
 * protected and unprotected items and its replicas, and their details.
 */
public interface GlobalSearchHypervisorIntegration {

    ReplicaDetailResponse getReplicaDetail(Long id) throws GlobalSearchServiceException;

    ProtectedItemDetailResponse getProtectedItemDetail(String vid) throws GlobalSearchServiceException;

    /**
     * The SQL queries finding the type's items some job protects; null or empty when it has none.
     */
    List<String> buildProtectedItemQuery(String searchText);

    List<String> buildUnprotectedItemQuery(String searchText);

    List<String> buildReplicaQuery(String searchText);

    /**
     * The sub type a query returned (e.g. an ordinal) as shown to the user; null when none.
     */
    String getSubTypeString(Object subType);

    /**
     * Completes a found item with what only the hypervisor type knows.
     */
    void updateSubTypeItem(ItemDto item);
}
