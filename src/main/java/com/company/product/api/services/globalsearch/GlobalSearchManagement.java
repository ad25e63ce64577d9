package com.company.product.api.services.globalsearch;

import com.company.product.services.globalsearch.GlobalSearchConstants;
import com.company.product.services.globalsearch.facade.GlobalSearchServiceException;
import com.company.product.services.globalsearch.mining.dto.call.GetGlobalDataItemRequest;
import com.company.product.services.globalsearch.mining.dto.call.GetGlobalDataItemResponse;

/**
 * Remote API of the global search: the items of the chosen categories whose names contain a text,
 * and the details of a found item.
 */
public interface GlobalSearchManagement {

    GetGlobalDataItemResponse search(GetGlobalDataItemRequest request) throws GlobalSearchServiceException;

    Object getDetail(GlobalSearchConstants.CATEGORY category, String vid, Integer clientTimeOffsetToUtc) throws GlobalSearchServiceException;
}
