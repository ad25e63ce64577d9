/*
 * Serves the console's tenant list and editor as remote calls that only the master tenant may
 * make, each guarded by a view, edit or manage permission. Reads load Tenant entities through the
 * resolver and pass each one through toDto, which merges stored fields, the live enabled flag,
 * license counts, labels, and the transporters and repositories re-read inside a read block.
 * Create and update copy the DTO into a request with fill and save it through the manage
 * operation. They then hand the saved tenant and the DTO's chosen users, transporters,
 * repositories and inventory to an asynchronous discovery. Enabling and removal first resolve the
 * ids to tenants, then address the follow-up work by uuid or by entity. Every public method
 * reports failures as TenantManagementException, wrapping any other throwable.
 */
package com.company.product.services.multitenancy.facade;

import com.company.product.api.services.backup.dto.BackupRepositoryDto;
import com.company.product.api.services.multitenancy.TenantManagement;
import com.company.product.api.services.multitenancy.TenantManagementException;
import com.company.product.api.services.multitenancy.dto.LabelDto;
import com.company.product.api.services.multitenancy.dto.TenantDto;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.services.backup.facade.BackupDtoConverter;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.dao.FilterUtils;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.ListResult;
import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.MultitenancyConstants;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.core.MultitenancyService;
import com.company.product.services.multitenancy.core.call.CreateTenantRequest;
import com.company.product.services.multitenancy.core.call.DiscoverTenantRequest;
import com.company.product.services.multitenancy.core.call.RemoveTenantRequest;
import com.company.product.services.multitenancy.core.call.SetEnabledStateRequest;
import com.company.product.services.multitenancy.core.call.UpdateTenantRequest;
import com.company.product.services.multitenancy.core.operations.DiscoverTenantOperation;
import com.company.product.services.multitenancy.core.operations.ManageTenantOperation;
import com.company.product.services.multitenancy.label.model.Label;
import com.company.product.services.multitenancy.tenant.model.LicenseAllocationInfo;
import com.company.product.services.multitenancy.tenant.model.StateInfo;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.services.multitenancy.tenant.model.TenantFilter;
import com.company.product.services.transporter.facade.TransporterDtoHelperService;
import com.company.product.ui.api.filter.DataFilter;
import com.company.product.ui.api.filter.ListRequest;
import com.company.product.ui.api.filter.ListResponse;
import com.company.product.utils.DatetimeUtils;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

/**
 * The tenant dashboard and editor ({@link TenantManagement}), on the master tenant in multitenancy mode.
 */
@Service
@RemotingApiAction(TenantManagement.class)
public class TenantFacade implements TenantManagement {

    @Autowired
    private GenericResolver gr;
    @Autowired
    private MultitenancyService multitenancyService;
    @Autowired
    private ManageTenantOperation manageTenantOperation;
    @Autowired
    private DiscoverTenantOperation discoverTenantOperation;
    @Autowired
    private TransporterDtoHelperService transporterDtoHelperService;
    @Autowired
    private BackupDtoConverter backupDtoConverter;

    /**
     * Returns the DTOs of the tenants the filter selects, together with the total count the
     * resolver reports for that filter.
     */
    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
    @Secured("PERMISSION_VIEW_TENANTS")
    public ListResponse<TenantDto> getTenants(ListRequest request) throws TenantManagementException {
        try {
            // With no request or no filter, the tenants come back sorted by name; a given filter
            // is used as it is and converted against the TenantFilter fields.
            DataFilter filter = request == null || request.getFilter() == null
                    ? DataFilter.createSortedBy(TenantFilter.NAME) : request.getFilter();
            ListResult list = gr.getList(Tenant.class, FilterUtils.convertCriteria(TenantFilter.class, filter));
            List<TenantDto> dtos = new ArrayList<>();
            for (Object tenant : list.getList()) {
                dtos.add(toDto((Tenant) tenant));
            }
            // The total count comes from the resolver's result and is narrowed from Long to int.
            return new ListResponse<>(dtos, list.getTotalCount().intValue());
        } catch (Throwable t) {
            // Any failure, including a toDto failure on a single tenant, fails the whole call
            // wrapped in TenantManagementException.
            throw new TenantManagementException(t);
        }
    }

    /**
     * Loads one tenant by id; an unknown id produces a TenantManagementException with the
     * localized no-item message rather than a null result.
     */
    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
    @Secured("PERMISSION_VIEW_TENANTS")
    public TenantDto getTenant(Long id) throws TenantManagementException {
        try {
            Tenant tenant = gr.get(Tenant.class, id);
            if (tenant == null) {
                throw new TenantManagementException(Lang.get("common.no.item"));
            }
            return toDto(tenant);
        } catch (TenantManagementException e) {
            // Rethrown unchanged so that the no-item message is not wrapped a second time by the
            // generic handler below.
            throw e;
        } catch (Throwable t) {
            throw new TenantManagementException(t);
        }
    }

    /**
     * Creation takes two steps: the manage operation saves the tenant, then discovery for that
     * tenant is started with the DTO's selections.
     */
    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
    @Secured("PERMISSION_MANAGE_TENANTS")
    public TenantDto createTenant(TenantDto dto) throws TenantManagementException {
        try {
            Tenant tenant = manageTenantOperation.createTenant(fill(new CreateTenantRequest(), dto));
            // The remote flag here comes from the DTO, since the tenant was just created from it.
            DiscoverTenantRequest discover = new DiscoverTenantRequest()
                    .setTenant(tenant)
                    .setRemoteTenant(dto.isRemoteTenant())
                    .setUsers(dto.getUsers())
                    .setTransporters(dto.getTransporters())
                    .setRepositories(dto.getRepositories())
                    .setInventory(dto.getInventory());
            // Discovery is flagged asynchronous, and the returned DTO is built from the created
            // tenant right after discover is called.
            discover.setAsync(true);
            discoverTenantOperation.discover(discover);
            return toDto(tenant);
        } catch (Throwable t) {
            throw new TenantManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
    @Secured("PERMISSION_EDIT_TENANTS")
    public void updateTenant(TenantDto dto) throws TenantManagementException {
        try {
            // The cast relies on fill returning the same request object it was given, here an
            // UpdateTenantRequest; the id is set separately because fill copies no id.
            UpdateTenantRequest request = (UpdateTenantRequest) fill(new UpdateTenantRequest(), dto);
            request.setId(dto.getId());
            Tenant tenant = manageTenantOperation.updateTenant(request);
            // Unlike creation, the remote flag is read from the updated tenant rather than from
            // the DTO.
            DiscoverTenantRequest discover = new DiscoverTenantRequest()
                    .setTenant(tenant)
                    .setRemoteTenant(tenant.isRemoteTenant())
                    .setUsers(dto.getUsers())
                    .setTransporters(dto.getTransporters())
                    .setRepositories(dto.getRepositories())
                    .setInventory(dto.getInventory());
            discover.setAsync(true);
            discoverTenantOperation.discover(discover);
        } catch (Throwable t) {
            throw new TenantManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
    @Secured("PERMISSION_MANAGE_TENANTS")
    public void setTenantsEnabled(boolean enable, Long... ids) throws TenantManagementException {
        try {
            // The tenants are looked up by id only to collect their uuids, which is how the state
            // change addresses them.
            List<String> uuids = new ArrayList<>();
            for (Tenant tenant : gr.get(Tenant.class, ids)) {
                uuids.add(tenant.getUuid());
            }
            // failOnError is false and the reason is recorded as manual; with enable set to false,
            // the same call disables the tenants.
            multitenancyService.setEnabledState(new SetEnabledStateRequest().setEnable(enable).setFailOnError(false)
                    .setReason(MultitenancyConstants.STATE_CHANGE_REASON.MANUAL).setTargetTenantUuids(uuids));
        } catch (Throwable t) {
            throw new TenantManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
    @Secured("PERMISSION_MANAGE_TENANTS")
    public void removeTenants(boolean destroy, Long... ids) throws TenantManagementException {
        try {
            // Each tenant gets its own asynchronous removal request, carrying the destroy flag and
            // the tenant's own remote flag.
            for (Tenant tenant : gr.get(Tenant.class, ids)) {
                RemoveTenantRequest request = new RemoveTenantRequest(tenant, destroy, tenant.isRemoteTenant());
                request.setAsync(true);
                // An exception while submitting one removal leaves the loop, so tenants later in
                // the id list are not submitted.
                manageTenantOperation.removeTenant(request);
            }
        } catch (Throwable t) {
            throw new TenantManagementException(t);
        }
    }

    /**
     * Copies the DTO's editable fields and license allocations into the request, with labels
     * passed as (id, name) pairs; a null label list becomes an empty one, so the request never
     * gets null labels.
     */
    private static CreateTenantRequest fill(CreateTenantRequest request, TenantDto dto) {
        List<Pair<Long, String>> labels = new ArrayList<>();
        if (dto.getLabels() != null) {
            for (LabelDto label : dto.getLabels()) {
                labels.add(new ImmutablePair<>(label.getId(), label.getName()));
            }
        }
        // The setters chain on the request and the last one's result is returned; the DTO's plural
        // allocation getters feed singular setters, for example getAllocatedEc2Instances into
        // setAllocatedEc2Instance.
        return request.setRemoteTenant(dto.isRemoteTenant())
                .setName(dto.getName())
                .setEmail(dto.getEmail())
                .setPhone(dto.getPhone())
                .setWebsite(dto.getWebsite())
                .setAddress(dto.getAddress())
                .setShowName(dto.isShowName())
                .setLabels(labels)
                .setAllocated(dto.getAllocated())
                .setAllocatedProtectedVms(dto.getAllocatedProtectedVms())
                .setAllocatedForRtr(dto.getAllocatedForRtr())
                .setAllocatedProtectedVmsForRtr(dto.getAllocatedProtectedVmsForRtr())
                .setAllocatedForMonitoring(dto.getAllocatedForMonitoring())
                .setAllocatedEc2Instance(dto.getAllocatedEc2Instances())
                .setAllocatedPhysicalServer(dto.getAllocatedPhysicalServers())
                .setAllocatedPhysicalWorkstation(dto.getAllocatedPhysicalWorkstations())
                .setAllocatedOffice365User(dto.getAllocatedOffice365Users())
                .setAllocatedOracleDatabase(dto.getAllocatedOracleDatabases())
                .setAllocatedNasSize(dto.getAllocatedNasSize())
                .setAllocatedNasSizeSubscription(dto.getAllocatedNasSizeSubscription());
    }

    /**
     * The tenant with the transporters and repositories assigned to it, as the editor shows them.
     */
    private TenantDto toDto(Tenant tenant) throws Exception {
        // A null showName becomes false, and the enabled flag is asked of MultitenancyInfoService
        // by uuid rather than read from the entity.
        TenantDto dto = new TenantDto()
                .setId(tenant.getId())
                .setUuid(tenant.getUuid())
                .setName(tenant.getName())
                .setEmail(tenant.getEmail())
                .setPhone(tenant.getPhone())
                .setWebsite(tenant.getWebsite())
                .setAddress(tenant.getAddress())
                .setShowName(Boolean.TRUE.equals(tenant.getShowName()))
                .setRemoteTenant(tenant.isRemoteTenant())
                .setEnabled(MultitenancyInfoService.isEnabled(tenant.getUuid()));
        StateInfo stateInfo = tenant.getStateInfo();
        if (stateInfo != null) {
            // State, status and change status go out as enum names, and a missing value stays
            // null; with no StateInfo at all, these fields and progress are left unset.
            dto.setState(stateInfo.getState() != null ? stateInfo.getState().name() : null)
                    .setStatus(stateInfo.getStatus() != null ? stateInfo.getStatus().name() : null)
                    .setChangeStatus(stateInfo.getChangeStatus() != null ? stateInfo.getChangeStatus().name() : null)
                    .setProgress(stateInfo.getProgress());
        }
        // The alarm state is set only when both the stats info and its alarm state exist.
        if (tenant.getStatsInfo() != null && tenant.getStatsInfo().getAlarmState() != null) {
            dto.setAlarmState(tenant.getStatsInfo().getAlarmState().name());
        }
        LicenseAllocationInfo lai = tenant.getLicenseAllocationInfo();
        if (lai != null) {
            // Missing counts become 0 through nz, while the two NAS sizes come from the total
            // getters as they are, without that default.
            dto.setAllocated(nz(lai.getAllocated()))
                    .setAllocatedProtectedVms(nz(lai.getAllocatedProtectedVms()))
                    .setAllocatedForRtr(nz(lai.getAllocatedForRtr()))
                    .setAllocatedProtectedVmsForRtr(nz(lai.getAllocatedProtectedVmsForRtr()))
                    .setAllocatedForMonitoring(nz(lai.getAllocatedForMonitoring()))
                    .setAllocatedEc2Instances(nz(lai.getAllocatedEc2Instances()))
                    .setAllocatedPhysicalServers(nz(lai.getAllocatedPhysicalServers()))
                    .setAllocatedPhysicalWorkstations(nz(lai.getAllocatedPhysicalWorkstations()))
                    .setAllocatedOffice365Users(nz(lai.getAllocatedOffice365Users()))
                    .setAllocatedOracleDatabases(nz(lai.getAllocatedOracleDatabases()))
                    .setAllocatedNasSize(lai.getAllocatedTotalNasSize())
                    .setAllocatedNasSizeSubscription(lai.getAllocatedTotalNasSizeSubscription());
        }
        // A tenant with null labels leaves the DTO's labels unset rather than empty.
        if (tenant.getLabels() != null) {
            List<LabelDto> labels = new ArrayList<>();
            for (Label label : tenant.getLabels()) {
                labels.add(new LabelDto().setId(label.getId()).setName(label.getName()));
            }
            dto.setLabels(labels);
        }
        // Transporters and repositories come from a copy of the tenant fetched again by id inside
        // gr.read, not from the instance passed in; the lambda writes them into the outer dto.
        gr.read(() -> {
            Tenant held = gr.get(Tenant.class, tenant.getId());
            List<BackupRepositoryDto> repositories = new ArrayList<>();
            for (BackupRepository br : held.getBackupRepositories()) {
                // The current time is fetched anew for each repository that is converted.
                repositories.add(backupDtoConverter.toDto(br, DatetimeUtils.getCurrentDatetime()));
            }
            dto.setTransporters(transporterDtoHelperService.toDto(held.getTransporterHosts())).setRepositories(repositories);
        });
        return dto;
    }

    /**
     * Turns a null count into 0 so the DTO's int allocation fields always get a value; for
     * example, nz(null) is 0 and nz(5) is 5.
     */
    private static int nz(Integer value) {
        return value != null ? value : 0;
    }
}
