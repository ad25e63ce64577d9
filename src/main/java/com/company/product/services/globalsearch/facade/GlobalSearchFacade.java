/*
 * Serves the console's global search. search fills in the defaults of a request, counts the
 * matching items and reads one page of them through the mining dao. getDetail sends a found item
 * to the file-system dao, to the integration for its hypervisor type, or to the integration for
 * its category. searchFiles, getFilesSearchProgress and stopFilesSearch start, poll and stop the
 * file-index search that the indexing service keeps for each user. search, searchFiles and the
 * file branch of getDetail catch every Throwable and wrap it in GlobalSearchServiceException.
 */
package com.company.product.services.globalsearch.facade;

import com.company.product.api.services.globalsearch.GlobalSearchManagement;
import com.company.product.api.services.globalsearch.dto.filesystem.FileSystemSearchResponse;
import com.company.product.constants.CommonConstants;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.services.core.annotations.N;
import com.company.product.services.globalsearch.GlobalSearchConstants;
import com.company.product.services.globalsearch.facade.filesystem.GlobalSearchFileIndexingService;
import com.company.product.services.globalsearch.facade.filesystem.GlobalSearchFileSystemDao;
import com.company.product.services.globalsearch.facade.filesystem.dto.FileIndexingSearchParamDto;
import com.company.product.services.globalsearch.facade.integration.GlobalSearchCategoryIntegration;
import com.company.product.services.globalsearch.facade.integration.GlobalSearchHypervisorIntegration;
import com.company.product.services.globalsearch.mining.GlobalDataMiningDao;
import com.company.product.services.globalsearch.mining.dto.call.GetGlobalDataItemRequest;
import com.company.product.services.globalsearch.mining.dto.call.GetGlobalDataItemResponse;
import com.company.product.services.integration.IntegrationHolder;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.ui.api.filter.DataFilter;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Remote facade of the global search: one page of the items found in the chosen categories and job
 * types (all when none is chosen), and the details of a found item from its category's integration.
 */
@Service
@RemotingApiAction(GlobalSearchManagement.class)
public class GlobalSearchFacade implements GlobalSearchManagement {

    /**
     * Counts the items that match a request and reads one page of them.
     */
    @Autowired
    private GlobalDataMiningDao globalDataMiningDao;

    /**
     * Gives the hypervisor integrations keyed by hypervisor type and the category integrations
     * keyed by category.
     */
    @Autowired
    private IntegrationLocatorService integrationLocatorService;

    /**
     * Reads the details of an indexed file-system savepoint by its numeric id.
     */
    @Autowired
    private GlobalSearchFileSystemDao globalSearchFileSystemDao;

    /**
     * Holds the file-index search of each user; the three file methods only pass calls to it.
     */
    @Autowired
    private GlobalSearchFileIndexingService globalSearchFileIndexingService;

    /**
     * The request object is changed in place before the dao reads it: the text is wrapped in
     * wildcards, and empty lists and a missing filter are replaced by defaults.
     */
    @Override
    @RemotingApiMethod
    @Transactional(readOnly = true)
    @Secured("PERMISSION_VIEW_GLOBAL_SEARCH_INVENTORY")
    public GetGlobalDataItemResponse search(GetGlobalDataItemRequest request) throws GlobalSearchServiceException {
        // Errors such as OutOfMemoryError are caught and wrapped too, not only exceptions.
        try {
            // The check runs before trimming, so a text of only spaces answers total 0 and never
            // reaches the dao.
            if (StringUtils.isBlank(request.getSearchText())) {
                // an empty text finds nothing
                return new GetGlobalDataItemResponse().setTotal(0).setList(Collections.emptyList());
            }
            // the text is found anywhere in a name
            request.setSearchText("%" + StringUtils.trimToEmpty(request.getSearchText()) + "%");
            // A null or empty category list becomes every CATEGORY value, so an unrestricted
            // request searches all categories rather than none.
            if (request.getCategories() == null || request.getCategories().isEmpty()) {
                request.setCategories(Arrays.asList(GlobalSearchConstants.CATEGORY.values()));
            }
            // The same rule applies to job types: none chosen means all Job.TYPE values.
            if (request.getJobTypes() == null || request.getJobTypes().isEmpty()) {
                request.setJobTypes(Arrays.asList(Job.TYPE.values()));
            }
            // A default DataFilter is set so that the dao never receives a null filter.
            if (request.getFilter() == null) {
                request.setFilter(new DataFilter());
            }
            // The total is counted first and passed to getItems, and both reads run in the one
            // read-only transaction.
            long total = globalDataMiningDao.countItems(request);
            return new GetGlobalDataItemResponse().setTotal(total).setList(globalDataMiningDao.getItems(request, total));
        } catch (Throwable t) {
            throw new GlobalSearchServiceException(t);
        }
    }

    /**
     * The checks run in a fixed order: files, then inventory items through their hypervisor
     * integration, then the category integration as the fallback.
     */
    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_VIEW_GLOBAL_SEARCH_INVENTORY")
    public Object getDetail(GlobalSearchConstants.CATEGORY category, String vid, @N Integer clientTimeOffsetToUtc) throws GlobalSearchServiceException {
        if (category == GlobalSearchConstants.CATEGORY.FILE) {
            try {
                // For files the vid is a numeric savepoint id; a non-numeric vid fails in
                // Long.valueOf and is wrapped.
                return globalSearchFileSystemDao.getDetailById(Long.valueOf(vid));
            } catch (Throwable t) {
                throw new GlobalSearchServiceException(t);
            }
        }
        // Only this branch is outside a try, so a failure here is not wrapped.
        if (category == GlobalSearchConstants.CATEGORY.PROTECTED_ITEM || category == GlobalSearchConstants.CATEGORY.UNPROTECTED_ITEM
                || category == GlobalSearchConstants.CATEGORY.REPLICA) {
            // an inventory item's details come from its hypervisor type's integration, where it has one
            IntegrationHolder<GlobalSearchHypervisorIntegration> hypervisors = integrationLocatorService.getIntegrations(GlobalSearchHypervisorIntegration.class);
            // The hypervisor type is read from the vid itself and chooses the integration.
            CommonConstants.HvType hvType = InventoryTypeService.getTypeInfoFromVid(vid).getHvType();
            // When no integration is registered for that type, control falls through to the
            // category integration lookup below.
            if (hypervisors.getIntegrationKeys().contains(hvType)) {
                // A replica is looked up by the numeric id taken from its vid. Protected and
                // unprotected items both go to getProtectedItemDetail with the whole vid.
                return category == GlobalSearchConstants.CATEGORY.REPLICA ? hypervisors.get(hvType).getReplicaDetail(InventoryTypeService.getIdFromVid(vid))
                        : hypervisors.get(hvType).getProtectedItemDetail(vid);
            }
        }
        // get answers null when no integration is registered for the category.
        GlobalSearchCategoryIntegration integration = integrationLocatorService.getIntegrations(GlobalSearchCategoryIntegration.class).get(category);
        if (integration == null) {
            throw new GlobalSearchServiceException("No details for the category " + category);
        }
        // The client's offset is passed through unchanged and may be null.
        return integration.getDetail(vid, clientTimeOffsetToUtc);
    }

    /**
     * Starting a search replaces any search the same user already has, and the answer is the first
     * progress poll.
     */
    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_VIEW_GLOBAL_SEARCH_INVENTORY")
    public FileSystemSearchResponse searchFiles(String searchText, @N Integer clientTimeOffsetToUtc, @N DateTime fromDate, @N DateTime toDate,
            @N List<String> backupObjectIds) throws GlobalSearchServiceException {
        try {
            return globalSearchFileIndexingService.start(new FileIndexingSearchParamDto().setSearchText(searchText)
                    .setClientTimeOffsetToUtc(clientTimeOffsetToUtc).setBaseFromDate(fromDate).setBaseToDate(toDate)
                    .setBackupObjectIds(backupObjectIds));
        } catch (Throwable t) {
            throw new GlobalSearchServiceException(t);
        }
    }

    /**
     * Each poll also renews the search's keep-alive, so a console that stops polling has its
     * search dropped.
     */
    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_VIEW_GLOBAL_SEARCH_INVENTORY")
    public FileSystemSearchResponse getFilesSearchProgress() {
        return globalSearchFileIndexingService.progress();
    }

    /**
     * The search's results stay readable through getFilesSearchProgress after it is stopped.
     */
    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_VIEW_GLOBAL_SEARCH_INVENTORY")
    public FileSystemSearchResponse stopFilesSearch() {
        return globalSearchFileIndexingService.stop();
    }
}
