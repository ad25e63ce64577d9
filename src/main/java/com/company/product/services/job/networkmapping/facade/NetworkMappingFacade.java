/*
 * Remote API facade for network mappings in which every public method requires a Spring Security
 * permission, delegates to GenericResolver or NetworkMappingService, and wraps any failure in
 * NetworkMappingManagementException. The list views turn entities into short DTOs by resolving
 * each source, target and test vid to an inventory network and its display name inside a gr.read
 * block. listSortedBySourceName adds a free-text search on those names, loads every match, sorts
 * by source name in memory and then cuts out the requested page. Single-mapping reads and removals
 * load the entity through getNetworkMapping, which fails when no row exists.
 */
package com.company.product.services.job.networkmapping.facade;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.core.dto.OperationCheckResponseDto;
import com.company.product.api.services.job.networkmapping.NetworkMappingManagement;
import com.company.product.api.services.job.networkmapping.NetworkMappingManagementException;
import com.company.product.api.services.job.networkmapping.dto.NetworkMappingDto;
import com.company.product.api.services.job.networkmapping.dto.NetworkMappingShortDto;
import com.company.product.constants.CommonConstants;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.services.core.dao.FilterUtils;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.ListResult;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.request.misc.OperationCheckResponse;
import com.company.product.services.hypervisor.interfaces.Net;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.networkmapping.core.NetworkMappingService;
import com.company.product.services.job.networkmapping.core.call.SaveNetworkMappingRequest;
import com.company.product.services.job.networkmapping.core.model.NetworkMapping;
import com.company.product.services.job.networkmapping.core.model.NetworkMappingFilter;
import com.company.product.ui.api.filter.DataFilter;
import com.company.product.ui.api.filter.DataFilterCriterion;
import com.company.product.ui.api.filter.ListRequest;
import com.company.product.ui.api.filter.ListResponse;
import com.company.product.utils.ValidationUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

@RemotingApiAction(NetworkMappingManagement.class)
@Service
public class NetworkMappingFacade implements NetworkMappingManagement {

    @Autowired
    private GenericResolver gr;

    @Autowired
    private NetworkMappingService networkMappingService;

    @Autowired
    private DtoHelperService dtoHelperService;

    /**
     * Returns one page ordered by source display name; the sort runs in memory because the name
     * comes from inventory and is not a stored column. Example: with start 20 and count 10 over 25
     * matches, toIndex = min(30, 25) = 25 and fromIndex = 20, so 5 items come back with total 25;
     * with start 30, fromIndex = toIndex = 25 and the page is empty.
     */
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured({"PERMISSION_LIST_NETWORK_MAPPINGS"})
    @Override
    public ListResponse<NetworkMappingShortDto> listSortedBySourceName(final ListRequest request, final String searchPhrase)
            throws NetworkMappingManagementException
    {
        try {
            // With no request filter, a default filter sorted by id is used; otherwise the
            // caller's filter object itself gets the extra criterion, start and unlimited-count
            // changes below.
            DataFilter filter = (request == null || request.getFilter() == null)
                    ? DataFilter.createSortedBy(NetworkMappingFilter.ID) : request.getFilter();

            // A search phrase narrows the ids to mappings whose source or target name contains it;
            // when nothing matches, an empty page with total 0 is returned without querying.
            if (searchPhrase != null && !searchPhrase.isEmpty()) {
                final List<String> mappingIdList = searchForNetworkMappings(searchPhrase);
                if (mappingIdList.isEmpty()) {
                    return new ListResponse<>(new ArrayList<>(), 0);
                }
                // The matching ids become an IN criterion on the id filter field, combined with
                // any criteria the filter already has.
                final DataFilterCriterion criterion = DataFilterCriterion.create(NetworkMappingFilter.ID.toString(),
                        DataFilterCriterion.TYPE.IN).setValues(mappingIdList);
                filter.getCriteria().add(criterion);
            }

            // Load all matching mappings, sort them by source name in memory, then apply the requested page
            final int actualCount = filter.getCount();
            // The requested window is saved before start is reset to 0 and the count made
            // unlimited, so the query returns every match and paging happens only after sorting.
            final int actualStart = filter.getStart();
            filter.setStart(0);
            filter.setUseUnlimitedCount(true);

            // No total count is queried; the total reported is the size of the full sorted list.
            final ListResult list = this.gr.getListNoTotalCount(NetworkMapping.class,
                    FilterUtils.convertCriteria(NetworkMappingFilter.class, filter));

            final List<NetworkMappingShortDto> dtoList = toDto(list.getList());
            // Case-insensitive order with null source names first; two nulls compare equal.
            dtoList.sort((nmDto1, nmDto2) -> (nmDto1.getSourceName() == null && nmDto2.getSourceName() == null) ? 0
                    : (nmDto1.getSourceName() == null) ? -1
                    : (nmDto2.getSourceName() == null) ? 1
                    : nmDto1.getSourceName().compareToIgnoreCase(nmDto2.getSourceName()));
            int toIndex = actualStart + actualCount;
            // Both bounds are clamped to the list size so subList never goes past the end.
            toIndex = Math.min(toIndex, dtoList.size());
            final int fromIndex = Math.min(actualStart, toIndex);
            // The page is a subList view of dtoList, not a separate copy.
            return new ListResponse<>(dtoList.subList(fromIndex, toIndex), dtoList.size());
        } catch (final Exception e) {
            throw new NetworkMappingManagementException(e);
        }
    }

    /**
     * Sorting and paging come from the filter and run in the query; the total comes from the
     * query's total count.
     */
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured({"PERMISSION_LIST_NETWORK_MAPPINGS"})
    @Override
    public ListResponse<NetworkMappingShortDto> list(final ListRequest request) throws NetworkMappingManagementException {
        try {
            final DataFilter filter = (request == null || request.getFilter() == null)
                    ? DataFilter.createSortedBy(NetworkMappingFilter.ID) : request.getFilter();
            final ListResult list = this.gr.getList(NetworkMapping.class,
                    FilterUtils.convertCriteria(NetworkMappingFilter.class, filter));

            final List<NetworkMappingShortDto> dtoList = toDto(list.getList());

            return new ListResponse<>(dtoList, list.getTotalCount().intValue());
        } catch (final Exception e) {
            throw new NetworkMappingManagementException(e);
        }
    }

    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured({"PERMISSION_MANAGE_NETWORK_MAPPINGS"})
    @Override
    public NetworkMappingDto get(final Long id) throws NetworkMappingManagementException {
        try {
            // A missing id fails inside getNetworkMapping and is wrapped again here.
            final NetworkMapping networkMapping = getNetworkMapping(id);

            return toDto(networkMapping);
        } catch (final Exception e) {
            throw new NetworkMappingManagementException(e);
        }
    }

    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured({"PERMISSION_MANAGE_NETWORK_MAPPINGS"})
    @Override
    public Long save(final NetworkMappingDto networkMappingDto) throws NetworkMappingManagementException {
        try {
            // Checks run in order and stop at the first failure; a null id and a null target vid
            // are accepted, while the test vid and test type are not checked here.
            ValidationUtils.assertNotNull(networkMappingDto, "common.error.empty.value", "networkMappingDto");
            ValidationUtils.assertNullOrValidId(networkMappingDto.getId(), "common.error.empty.value", "networkMappingDto.id");
            ValidationUtils.assertValidVid(networkMappingDto.getSourceVid(), "common.error.valid.vid", "networkMappingDto.sourceVid");
            ValidationUtils.assertNullOrValidVid(networkMappingDto.getTargetVid(), "common.error.empty.value", "networkMappingDto.targetVid");
            ValidationUtils.assertNotNull(networkMappingDto.getTargetType(), "common.error.empty.value", "networkMappingDto.targetType");

            // API-level values are converted to the core HvType and NETWORK_TYPE enums with
            // DtoHelperService.convertTo before the request goes to the service.
            final SaveNetworkMappingRequest request = new SaveNetworkMappingRequest()
                    .setId(networkMappingDto.getId())
                    .setHvType(DtoHelperService.convertTo(CommonConstants.HvType.class, networkMappingDto.getHvType()))
                    .setSourceNetworkVid(networkMappingDto.getSourceVid())
                    .setTargetNetworkVid(networkMappingDto.getTargetVid())
                    .setTargetNetworkType(DtoHelperService.convertTo(NetworkMapping.NETWORK_TYPE.class, networkMappingDto.getTargetType()))
                    .setTestNetworkVid(networkMappingDto.getTestVid())
                    .setTestNetworkType(DtoHelperService.convertTo(NetworkMapping.NETWORK_TYPE.class, networkMappingDto.getTestType()));

            // The id returned is whatever the service's save reports.
            return this.networkMappingService.save(request);
        } catch (final Exception e) {
            throw new NetworkMappingManagementException(e);
        }
    }

    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured({"PERMISSION_REMOVE_NETWORK_MAPPINGS"})
    @Override
    public OperationCheckResponseDto canRemove(final Long id) throws NetworkMappingManagementException {
        try {
            ValidationUtils.assertValidId(id, "common.error.valid.id", "id");
            final NetworkMapping networkMapping = getNetworkMapping(id);
            // A one-element array carries the result out of the lambda, since the lambda cannot
            // assign a local variable.
            final OperationCheckResponseDto[] responseDto = new OperationCheckResponseDto[1];
            // The removal check and the DTO creation both run inside gr.read, as toDto does for
            // its inventory lookups.
            this.gr.read(() -> {
                final OperationCheckResponse response = this.networkMappingService.canRemove(networkMapping);
                responseDto[0] = this.dtoHelperService.create(response.getBlockingItems(), response.getOwningJob());
            });
            return responseDto[0];
        } catch (final Exception e) {
            throw new NetworkMappingManagementException(e);
        }
    }

    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured({"PERMISSION_REMOVE_NETWORK_MAPPINGS"})
    @Override
    public void remove(final Long id) throws NetworkMappingManagementException {
        try {
            ValidationUtils.assertValidId(id, "common.error.valid.id", "id");
            final NetworkMapping rule = getNetworkMapping(id);

            this.networkMappingService.remove(rule);

        } catch (final Throwable t) {
            throw new NetworkMappingManagementException(t);
        }
    }

    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured({"PERMISSION_LIST_NETWORK_MAPPINGS"})
    @Override
    public List<NetworkMappingShortDto> collectNetworkMappingsFromJobs(final Long[] jobIds)
            throws NetworkMappingManagementException
    {
        try {
            // An empty or null result from the service becomes an empty list through toDto.
            final List<NetworkMapping> networkMappings = this.networkMappingService.collectNetworkMappingsFromJobs(jobIds);
            return toDto(networkMappings);
        } catch (final Exception e) {
            throw new NetworkMappingManagementException(e);
        }
    }

    /**
     * Loads by id and turns a missing row into a "common.no.item" failure; callers wrap that
     * exception again, so the cause is nested twice.
     */
    private NetworkMapping getNetworkMapping(final Long id) throws NetworkMappingManagementException {
        try {
            final NetworkMapping instance = this.gr.get(NetworkMapping.class, id);
            ValidationUtils.assertNotNull(instance, "common.no.item");
            return instance;
        } catch (final Exception e) {
            throw new NetworkMappingManagementException(e);
        }
    }

    /**
     * Scans every stored mapping and resolves its networks from inventory, so the cost grows with
     * the total number of mappings, not the page size. Matching is a case-insensitive contains on
     * the source name or the target name; for example, the phrase "Prod" matches a source named
     * "prod-lan". Ids are returned as strings to feed the IN criterion.
     */
    private List<String> searchForNetworkMappings(String searchPhrase) {
        final List<String> mappingIdList = new ArrayList<>();
        final String searchPhraseLower = searchPhrase.toLowerCase();
        this.gr.iterateAll(NetworkMapping.class, object -> {
            final NetworkMapping item = object;
            String sourceNetworkName;
            String targetNetworkName = null;
            final String sourceNetworkVid = item.getSourceNetworkVid();
            final String targetNetworkVid = item.getTargetNetworkVid();
            final Net sourceNetwork = (sourceNetworkVid == null) ? null :
                    (Net) InventoryUtils.get(this.gr, sourceNetworkVid);
            final Net targetNetwork = (targetNetworkVid == null) ? null :
                    (Net) InventoryUtils.get(this.gr, targetNetworkVid);
            sourceNetworkName = (sourceNetwork == null) ? null : sourceNetwork.getDisplayName();
            // Only a NETWORK target has a real network name; the other types are matched against
            // their localized label text, so searching for part of that label finds all such
            // mappings.
            switch (item.getTargetNetworkType()) {
                case NETWORK:
                    targetNetworkName = (targetNetwork == null) ? null : targetNetwork.getDisplayName();
                    break;
                case ISOLATED_NETWORK:
                    targetNetworkName = Lang.get("network.mapping.type.isolated.network");
                    break;
                case NOT_CONNECT:
                    targetNetworkName = Lang.get("network.mapping.type.not.connect");
                    break;
                default:
                    break;
            }
            if ((sourceNetworkName != null && sourceNetworkName.toLowerCase().contains(searchPhraseLower)) ||
                    (targetNetworkName != null && targetNetworkName.toLowerCase().contains(searchPhraseLower)))
            {
                mappingIdList.add(item.getId().toString());
            }
        });
        return mappingIdList;
    }

    /**
     * A null or empty input returns an immutable empty list; otherwise all inventory lookups
     * happen inside a single gr.read call, and a vid that does not resolve gives a null name.
     */
    private List<NetworkMappingShortDto> toDto(final List<NetworkMapping> list) throws Exception {
        if (list == null || list.isEmpty()) {
            return Collections.emptyList();
        }
        final List<NetworkMappingShortDto> dtoList = new ArrayList<>(list.size());
        this.gr.read(() -> {
            for (NetworkMapping networkMapping : list) {
                final String sourceNetworkVid = networkMapping.getSourceNetworkVid();
                final String targetNetworkVid = networkMapping.getTargetNetworkVid();
                final String testNetworkVid = networkMapping.getTestNetworkVid();
                final Net sourceNetwork = (sourceNetworkVid == null) ? null :
                        (Net) InventoryUtils.get(this.gr, sourceNetworkVid);
                final Net targetNetwork = (targetNetworkVid == null) ? null :
                        (Net) InventoryUtils.get(this.gr, targetNetworkVid);
                final Net testNetwork = (testNetworkVid == null) ? null :
                        (Net) InventoryUtils.get(this.gr, testNetworkVid);
                // The short DTO carries display names next to the vids, and the in-memory
                // source-name sort relies on them.
                final NetworkMappingShortDto dto = new NetworkMappingShortDto()
                        .setId(networkMapping.getId())
                        .setHvType(DtoHelperService.convertTo(ApiConstants.HvType.class, networkMapping.getHvType()))
                        .setSourceVid(sourceNetworkVid)
                        .setSourceName(sourceNetwork == null ? null : sourceNetwork.getDisplayName())
                        .setTargetVid(targetNetworkVid)
                        .setTargetName(targetNetwork == null ? null : targetNetwork.getDisplayName())
                        .setTargetType(DtoHelperService.convertTo(ApiConstants.NETWORK_MAPPING_NETWORK_TYPE.class, networkMapping.getTargetNetworkType()))
                        .setTestVid(testNetworkVid)
                        .setTestName(testNetwork == null ? null : testNetwork.getDisplayName())
                        .setTestType(DtoHelperService.convertTo(ApiConstants.NETWORK_MAPPING_NETWORK_TYPE.class, networkMapping.getTestNetworkType()));
                dtoList.add(dto);
            }
        });
        return dtoList;
    }

    /**
     * Full DTO for a single mapping: vids and types only, with no inventory lookup and no gr.read
     * block.
     */
    private NetworkMappingDto toDto(final NetworkMapping networkMapping) {
        return new NetworkMappingDto()
                .setId(networkMapping.getId())
                .setHvType(DtoHelperService.convertTo(ApiConstants.HvType.class, networkMapping.getHvType()))
                .setSourceVid(networkMapping.getSourceNetworkVid())
                .setTargetVid(networkMapping.getTargetNetworkVid())
                .setTargetType(DtoHelperService.convertTo(ApiConstants.NETWORK_MAPPING_NETWORK_TYPE.class, networkMapping.getTargetNetworkType()))
                .setTestVid(networkMapping.getTestNetworkVid())
                .setTestType(DtoHelperService.convertTo(ApiConstants.NETWORK_MAPPING_NETWORK_TYPE.class, networkMapping.getTestNetworkType()));
    }
}
