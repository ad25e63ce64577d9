package com.company.product.services.globalsearch.facade.integration;

import com.company.product.api.services.globalsearch.dto.ItemDto;
import com.company.product.services.core.annotations.N;
import com.company.product.services.globalsearch.facade.GlobalSearchServiceException;

import java.util.List;

/**
 * One category of the global search (repositories, recovery points...): finding its items by name,
 * and the details of one of them.
 */
public interface GlobalSearchCategoryIntegration {

    /**
     * At most {@code limit} items whose name contains the search text.
     */
    List<ItemDto> search(String searchText, int limit) throws GlobalSearchServiceException;

    /**
     * The details of the item of this vid; times are shown with the client's UTC offset
     * (milliseconds) when given.
     */
    Object getDetail(String vid, @N Integer clientTimeOffsetToUtc) throws GlobalSearchServiceException;
}
