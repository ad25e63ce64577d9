package com.company.product.api.services.globalsearch;

import com.company.product.api.services.globalsearch.dto.filesystem.FileSystemSearchResponse;
import com.company.product.services.globalsearch.GlobalSearchConstants;
import com.company.product.services.globalsearch.facade.GlobalSearchServiceException;
import com.company.product.services.globalsearch.mining.dto.call.GetGlobalDataItemRequest;
import com.company.product.services.globalsearch.mining.dto.call.GetGlobalDataItemResponse;

import java.util.List;

import org.joda.time.DateTime;

/**
 * Remote API of the global search: the items of the chosen categories whose names contain a text,
 * the details of a found item, and the searches of the file index (start, progress and files found, stop).
 */
public interface GlobalSearchManagement {

    GetGlobalDataItemResponse search(GetGlobalDataItemRequest request) throws GlobalSearchServiceException;

    Object getDetail(GlobalSearchConstants.CATEGORY category, String vid, Integer clientTimeOffsetToUtc) throws GlobalSearchServiceException;

    FileSystemSearchResponse searchFiles(String searchText, Integer clientTimeOffsetToUtc, DateTime fromDate, DateTime toDate, List<String> backupObjectIds) throws GlobalSearchServiceException;

    FileSystemSearchResponse getFilesSearchProgress();

    FileSystemSearchResponse stopFilesSearch();
}
