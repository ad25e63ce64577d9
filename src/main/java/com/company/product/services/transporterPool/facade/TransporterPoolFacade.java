/*
 * Exposes transporter pool management as permission-guarded remote API actions: listing, loading a
 * pool with its transporters for editing, creating or updating, checks before saving or removing,
 * and removal. Each method converts between DTOs and entities, hands the work to the pool and
 * transporter services or the generic resolver, and wraps failures in
 * TransporterPoolManagementException. Saving can also move transporters into the pool, and
 * creating a pool is bounded by MAX_TRANSPORTER_POOL.
 */
package com.company.product.services.transporterPool.facade;

import com.company.product.api.services.core.dto.OperationCheckResponseDto;
import com.company.product.api.services.transporter.dto.TransporterHostDto;
import com.company.product.api.services.transporterPool.TransporterPoolManagement;
import com.company.product.api.services.transporterPool.TransporterPoolManagementException;
import com.company.product.api.services.transporterPool.dto.EditTransporterPoolDto;
import com.company.product.api.services.transporterPool.dto.TransporterPoolDto;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.services.core.dao.FilterUtils;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.ListResult;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.request.misc.OperationCheckResponse;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.facade.TransporterDtoHelperService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.transporter.transporterHost.model.TransporterHostFilter;
import com.company.product.services.transporterPool.core.TransporterPoolService;
import com.company.product.services.transporterPool.core.TransporterPoolServiceException;
import com.company.product.services.transporterPool.core.call.CreateTransporterPoolRequest;
import com.company.product.services.transporterPool.core.call.UpdateTransporterPoolRequest;
import com.company.product.services.transporterPool.core.model.TransporterPool;
import com.company.product.services.transporterPool.core.model.TransporterPoolFilter;
import com.company.product.ui.api.filter.DataFilter;
import com.company.product.ui.api.filter.ListRequest;
import com.company.product.ui.api.filter.ListResponse;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.ValidationUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RemotingApiAction(TransporterPoolManagement.class)
public class TransporterPoolFacade implements TransporterPoolManagement {

    @Autowired
    private GenericResolver gr;

    @Autowired
    protected JobService jobService;

    @Autowired
    private DtoHelperService dtoHelperService;

    @Autowired
    private TransporterPoolService transporterPoolService;

    @Autowired
    private TransporterService transporterService;

    @Autowired
    private TransporterDtoHelperService transporterDtoHelperService;

    /**
     * Cap passed to the service only when a new pool is created; updates are not checked against
     * it.
     */
    public static final Integer MAX_TRANSPORTER_POOL = 100;

    @RemotingApiMethod
    @Secured("PERMISSION_VIEW_TRANSPORTER_INFO")
    @Override
    public List<TransporterPoolDto> getTransporterPools() throws TransporterPoolManagementException {
        try {
            // The empty-list return below covers both a null and an empty result; every failure,
            // errors included, is rethrown wrapped.
            List<TransporterPool> items = gr.getAllSortedByName(TransporterPool.class);
            if (CollectionUtils.isNotNullAndNotEmpty(items)) {
                return items
                        .stream()
                        .map(transporterPool -> {
                                    return new TransporterPoolDto()
                                            .setId(transporterPool.getId())
                                            .setName(transporterPool.getName())
                                            .setDescription(transporterPool.getDescription());
                                }
                        )
                        .collect(Collectors.toList());
            }
            return Collections.emptyList();

        } catch (Throwable t) {
            throw new TransporterPoolManagementException(t);
        }
    }

    @RemotingApiMethod
    @Secured("PERMISSION_MANAGE_TRANSPORTERS")
    @Transactional(readOnly = true)
    @Override
    public EditTransporterPoolDto getTransporterPoolForEditing(Long id) throws TransporterPoolManagementException {
        try {
            EditTransporterPoolDto editTransporterPoolDto = new EditTransporterPoolDto();
            TransporterPool transporterPool = transporterPoolService.load(id);
            // Hosts currently assigned to this pool, as the transporter service reports them,
            // converted to DTOs for the edit form.
            List<TransporterHost> transporterHostList = transporterService.getTransportersByTransporterPool(transporterPool);
            List<TransporterHostDto> transporterHostDtoList = transporterDtoHelperService.toDto(transporterHostList);

            editTransporterPoolDto.setTransporterPool(toDto(transporterPool));
            editTransporterPoolDto.setTransporters(transporterHostDtoList);

            return editTransporterPoolDto;

        } catch (Throwable t) {
            throw new TransporterPoolManagementException(t);
        }
    }

    @RemotingApiMethod
    @Secured("PERMISSION_MANAGE_TRANSPORTERS")
    @Override
    public Long createOrUpdate(EditTransporterPoolDto dto) throws TransporterPoolManagementException {

        // These checks run outside the try, so what they throw reaches the caller unwrapped; the
        // name check also needs dto.getTransporterPool() to be non-null.
        ValidationUtils.assertNotNull(dto, "common.error.empty.value", "dto");
        ValidationUtils.assertNotEmpty(dto.getTransporterPool().getName(), "common.error.empty.value", "dto.getTransporterPool().getName()");

        try {
            TransporterPoolDto instance = dto.getTransporterPool();

            List<TransporterHostDto> listTransporters = dto.getTransporters();

            // A missing or invalid id means create; e.g. a pool DTO with a null id takes the
            // create path, including the pool limit check.
            boolean isNew = !ValidationUtils.isValidId(instance.getId());

            CreateTransporterPoolRequest request = isNew ? new CreateTransporterPoolRequest() :
                    (new UpdateTransporterPoolRequest()).setId(instance.getId());

            // Both request types are filled the same way because UpdateTransporterPoolRequest
            // inherits these setters.
            request
                    .setName(instance.getName())
                    .setDescription(instance.getDescription());

            TransporterPool transporterPool;

            if (isNew) {
                assertCanAdd();
                transporterPool = transporterPoolService.create(request);
            } else {
                // The cast holds because a non-new request was built as
                // UpdateTransporterPoolRequest above.
                transporterPool = transporterPoolService.update(((UpdateTransporterPoolRequest) request));
            }

            //if Transporter are not present on dto, don't modify transporters
            if (!listTransporters.isEmpty()) {
                // reassignTransportersFromPool runs before any listed host is attached; then every
                // listed host is loaded by the id in its DTO and saved pointing at this pool.
                transporterService.reassignTransportersFromPool(transporterPool);
                for (TransporterHostDto transporterHostDto : listTransporters) {
                    TransporterHost transporterHost = gr.get(TransporterHost.class, Long.valueOf(transporterHostDto.getId()));
                    transporterHost.setTransporterPool(transporterPool);
                    gr.save(transporterHost);
                }
            }
            return transporterPool.getId();
        } catch (Throwable t) {
            throw new TransporterPoolManagementException(t);
        }
    }

    @RemotingApiMethod
    @Transactional(readOnly = true)
    @Secured("PERMISSION_MANAGE_TRANSPORTERS")
    @Override
    public List<OperationCheckResponseDto> canSave(EditTransporterPoolDto dto)
            throws TransporterPoolManagementException {
        try {
            // The raw List cast lets the DTO ids be passed on as List<Long> without converting
            // each one.
            List<Long> newTransportersInThePool =
                    (List) dto.getTransporters()
                            .stream()
                            .map(TransporterHostDto::getId)
                            .collect(Collectors.toList());

            // Each returned check response becomes one DTO carrying the checked item, its blocking
            // items and the owning job.
            List<com.company.product.services.core.request.misc.OperationCheckResponse> responseList =
                    transporterPoolService.canSave(dto.getTransporterPool().getId(), newTransportersInThePool);

            List<OperationCheckResponseDto> responseDtos = new ArrayList<>();

            for (com.company.product.services.core.request.misc.OperationCheckResponse response : responseList) {
                responseDtos.add(dtoHelperService.create(response.getCheckedItem(), response.getBlockingItems(), response.getOwningJob()));
            }
            return responseDtos;
        } catch (Throwable t) {
            throw new TransporterPoolManagementException(t);
        }
    }

    @RemotingApiMethod
    @Transactional(readOnly = true)
    @Secured("PERMISSION_MANAGE_TRANSPORTERS")
    @Override
    public OperationCheckResponseDto canRemove(Long id)
            throws TransporterPoolManagementException {

        // Validated outside the try, so an invalid id is reported without being wrapped.
        ValidationUtils.assertValidId(id, "common.error.valid.id", "id");

        try {
            TransporterPool transporterPool = gr.get(TransporterPool.class, id);
            OperationCheckResponse response = transporterPoolService.canRemove(transporterPool);
            return dtoHelperService.create(response.getBlockingItems(), response.getOwningJob());
        } catch (Throwable t) {
            throw new TransporterPoolManagementException(t);
        }
    }

    @RemotingApiMethod
    @Secured("PERMISSION_MANAGE_TRANSPORTERS")
    @Override
    public void remove(Long id) throws TransporterPoolManagementException {
        try {
            TransporterPool transporterPool = gr.get(TransporterPool.class, id);
            transporterPoolService.remove(transporterPool);
        } catch (Throwable t) {
            throw new TransporterPoolManagementException(t);
        }
    }

    @Override
    @Secured("PERMISSION_VIEW_TRANSPORTER_INFO")
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Transactional(readOnly = true)
    public ListResponse<TransporterPoolDto> listTransporterPool(final ListRequest request) throws TransporterPoolManagementException {
        try {
            // With no request or no filter, the list falls back to a filter sorted by the NAME
            // key; criteria are then converted against TransporterPoolFilter, so keys must name
            // pool filters.
            DataFilter filter = (request != null && request.getFilter() != null) ? request.getFilter() : DataFilter.createSortedBy(TransporterHostFilter.NAME);
            ListResult list = gr.getList(TransporterPool.class, FilterUtils.convertCriteria(TransporterPoolFilter.class, filter));
            List<TransporterPoolDto> dtoList = toListDto(list.getList());
            // The total count is narrowed to int for the response.
            return new ListResponse<>(dtoList, list.getTotalCount().intValue());
        } catch (Exception e) {
            throw new TransporterPoolManagementException(e);
        }
    }

    private TransporterPoolDto toDto(TransporterPool transporterPool) {
        return new TransporterPoolDto()
                .setId(transporterPool.getId())
                .setName(transporterPool.getName())
                .setDescription(transporterPool.getDescription());
    }
    /**
     * Returns an immutable empty list for null or empty input, otherwise one DTO per pool in input
     * order.
     */
    public List<TransporterPoolDto> toListDto(List<TransporterPool> list) throws Exception {
        if (list == null || (list != null && list.isEmpty())) {
            return Collections.emptyList();
        }
        List<TransporterPoolDto> dtoList = new ArrayList<>(list.size());
        for (TransporterPool tp : list) {
            dtoList.add(toDto(tp));
        }
        return dtoList;
    }

    protected void assertCanAdd() throws TransporterPoolServiceException {
        // The stored pool count and the cap go to the service, which decides whether another pool
        // fits; e.g. with 100 pools stored it receives 100 and 100.
        Integer instanceCount = gr.getInstanceCount(TransporterPool.class);
        transporterPoolService.assertCanAddMore(MAX_TRANSPORTER_POOL, instanceCount);
    }
}
