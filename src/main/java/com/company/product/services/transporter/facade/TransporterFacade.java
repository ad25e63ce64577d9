/*
 * Remote console API for transporters. Each public method is guarded by a permission, loads the
 * transporter by id where needed, builds a request object and hands it to the transporter,
 * detection or package service, turning results into DTOs where the console needs them. Add and
 * update first check that a transporter answers on the host with the key, then save, then discover
 * with that same key. Failures inside the try blocks are rethrown wrapped in
 * TransporterManagementException, while the few argument checks placed before a try reach the
 * caller unwrapped.
 */
package com.company.product.services.transporter.facade;

import com.company.product.api.services.core.dto.OperationCheckResponseDto;
import com.company.product.api.services.transporter.TransporterManagement;
import com.company.product.api.services.transporter.TransporterManagementException;
import com.company.product.api.services.transporter.dto.TransporterHostDto;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.services.core.dao.FilterUtils;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.ListResult;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.request.misc.OperationCheckResponse;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.core.call.AddTransporterRequest;
import com.company.product.services.transporter.core.call.CanRemoveTransporterRequest;
import com.company.product.services.transporter.core.call.ChangeTransporterPortRequest;
import com.company.product.services.transporter.core.call.DetectTransporterOnHostRequest;
import com.company.product.services.transporter.core.call.DiscoverAllTransporterRequest;
import com.company.product.services.transporter.core.call.DiscoverTransporterRequest;
import com.company.product.services.transporter.core.call.GetTransporterStatusResponse;
import com.company.product.services.transporter.core.call.PingTransporterRequest;
import com.company.product.services.transporter.core.call.PingTransporterResponse;
import com.company.product.services.transporter.core.call.RemoveTransporterRequest;
import com.company.product.services.transporter.core.call.TransporterListLoadResponse;
import com.company.product.services.transporter.core.call.UpdateTransporterRequest;
import com.company.product.services.transporter.core.operation.DetectTransporterOnHostOperation;
import com.company.product.services.transporter.storage.PackageStorageService;
import com.company.product.services.transporter.storage.call.GetPackageVersionRequest;
import com.company.product.services.transporter.storage.call.PackagesInformationResponse;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.transporter.transporterHost.model.TransporterHostFilter;
import com.company.product.ui.api.filter.DataFilter;
import com.company.product.ui.api.filter.ListRequest;
import com.company.product.ui.api.filter.ListResponse;
import com.company.product.utils.ValidationUtils;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Registered as the remoting implementation of TransporterManagement; only the list and status
 * reads set isMasterTenantAllowed.
 */
@Service
@RemotingApiAction(TransporterManagement.class)
public class TransporterFacade implements TransporterManagement {

    /**
     * The placeholder the console sends for a key it did not change.
     */
    private static final String FAKE_PASSWORD = "$FAKE_PASSWORD$";

    /**
     * Generic entity lookup, used here for single-id, multi-id and filtered list loads.
     */
    @Autowired
    private GenericResolver gr;

    @Autowired
    private DtoHelperService dtoHelperService;

    @Autowired
    private TransporterService transporterService;

    @Autowired
    private TransporterDtoHelperService transporterDtoHelperService;

    @Autowired
    private DetectTransporterOnHostOperation detectTransporterOnHostOperation;

    @Autowired
    private PackageStorageService packageStorageService;

    @Override
    @Secured("PERMISSION_VIEW_TRANSPORTER_INFO")
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Transactional(readOnly = true)
    public ListResponse<TransporterHostDto> listTransporters(final ListRequest request) throws TransporterManagementException {
        try {
            // With no request or no filter, the list is sorted by transporter name; a given filter
            // is used as is and converted to TransporterHostFilter criteria.
            DataFilter filter = (request != null && request.getFilter() != null) ? request.getFilter() : DataFilter.createSortedBy(TransporterHostFilter.NAME);
            ListResult list = gr.getList(TransporterHost.class, FilterUtils.convertCriteria(TransporterHostFilter.class, filter));
            // Raw cast because ListResult holds an untyped list; the count passed on is the
            // ListResult total, narrowed to int.
            List<TransporterHostDto> dtoList = transporterDtoHelperService.toDto((List) list.getList());
            return new ListResponse<>(dtoList, list.getTotalCount().intValue());
        } catch (Exception e) {
            throw new TransporterManagementException(e);
        }
    }

    /**
     * As the Nutanix and AWS adds: detected on its host with the key first, saved, then discovered with that key.
     */
    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_MANAGE_TRANSPORTERS")
    public Long addTransporter(AddTransporterRequest request) throws TransporterManagementException {
        try {
            // Checked before anything is saved, so a host where no transporter answers with this
            // key leaves no stored record.
            transporterService.assertTransporterOnHost(request.getHost(), request.getPreSharedKey());
            TransporterHost th = transporterService.add(request).getTransporterHost();
            // Discovery reuses the same pre-shared key that passed the host check.
            transporterService.discoverAdded(th, request.getPreSharedKey());
            // The id comes from the entity returned by add, the same one that was just discovered.
            return th.getId();
        } catch (Throwable t) {
            throw new TransporterManagementException(t);
        }
    }

    /**
     * A key left empty or as the placeholder is the stored one.
     */
    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_MANAGE_TRANSPORTERS")
    public void updateTransporter(UpdateTransporterRequest request) throws TransporterManagementException {
        try {
            TransporterHost stored = gr.get(TransporterHost.class, request.getId());
            ValidationUtils.assertNotNull(stored, "common.no.item");
            // Example: a key of "" or the placeholder resolves to
            // stored.getRuntimeInfo().getKey(); any other value, such as "k2", is used as the new
            // key.
            String key = StringUtils.isEmpty(request.getPreSharedKey()) || FAKE_PASSWORD.equals(request.getPreSharedKey())
                    ? stored.getRuntimeInfo().getKey() : request.getPreSharedKey();
            // A null host in the request means the host is unchanged, so the stored host is
            // checked; this runs before update, so a failed check changes nothing.
            transporterService.assertTransporterOnHost(request.getHost() != null ? request.getHost() : stored.getHost(), key);
            TransporterHost th = transporterService.update(request).getTransporterHost();
            // Discovery runs with the resolved key, which may be the stored key and not the one in
            // the request.
            transporterService.discoverAdded(th, key);
        } catch (Throwable t) {
            throw new TransporterManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_MANAGE_TRANSPORTERS")
    public void changeTransporterPort(Long id, int newPort) throws TransporterManagementException {
        try {
            // load fails with common.no.item for an unknown id, and that error is wrapped like any
            // other.
            transporterService.changePort(new ChangeTransporterPortRequest().setTransporter(load(id)).setNewPort(newPort));
        } catch (Throwable t) {
            throw new TransporterManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_MANAGE_TRANSPORTERS")
    public boolean detectTransporterOnHost(String host, String key) throws TransporterManagementException {
        // Placed outside the try, so an empty-host error reaches the caller unwrapped.
        ValidationUtils.assertNotEmpty(host, "common.error.empty.value", "host");
        try {
            // trimToNull turns a blank key into null: "  " becomes null and " abc " becomes "abc".
            // The third request argument is passed as null.
            return detectTransporterOnHostOperation.run(new DetectTransporterOnHostRequest(host, StringUtils.trimToNull(key), null)).isPresentOnHost();
        } catch (Throwable t) {
            throw new TransporterManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_VIEW_TRANSPORTER_INFO")
    public PingTransporterResponse.TRANSPORTER_CONNECTION_ERROR pingTransporter(Long id) throws TransporterManagementException {
        try {
            // Sets checkState on the ping request; only the connection error value of the response
            // goes back to the console.
            return transporterService.ping(new PingTransporterRequest().setTransporterHost(load(id)).setCheckState(true)).getError();
        } catch (Throwable t) {
            throw new TransporterManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_VIEW_TRANSPORTER_INFO")
    @Transactional(readOnly = true)
    public GetTransporterStatusResponse getTransporterStatus() throws TransporterManagementException {
        try {
            // Overall transporter status, read in a read-only transaction.
            return transporterService.getStatus();
        } catch (Throwable t) {
            throw new TransporterManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_VIEW_TRANSPORTER_INFO")
    @Transactional(readOnly = true)
    public TransporterListLoadResponse getTransportersLoad(List<Long> ids) throws TransporterManagementException {
        try {
            // All ids are resolved in one lookup before the load is gathered for them.
            return transporterService.getTransportersLoad(gr.get(TransporterHost.class, ids));
        } catch (Throwable t) {
            throw new TransporterManagementException(t);
        }
    }

    /**
     * With the transporter's key when it has one.
     */
    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_MANAGE_TRANSPORTERS")
    public void discoverTransporter(Long id) throws TransporterManagementException {
        try {
            TransporterHost th = load(id);
            // The key is used if this transporter has a stored key or the service reports
            // pre-shared keys enabled. For example, no stored key with the setting enabled still
            // gives true.
            transporterService.discover(new DiscoverTransporterRequest().setTransporterHost(th)
                    .setUseKeyForTransporter(th.getRuntimeInfo().getKey() != null || transporterService.isPresharedKeyEnabled()));
        } catch (Throwable t) {
            throw new TransporterManagementException(t);
        }
    }

    /**
     * Each with its key when it has one.
     */
    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_MANAGE_TRANSPORTERS")
    public void discoverAllTransporters() throws TransporterManagementException {
        try {
            // Key use is requested for the whole run; certificate acceptance follows the service's
            // allow-any-certificate setting.
            transporterService.discoverAll(new DiscoverAllTransporterRequest().setUseKeyForTransporter(true)
                    .setAcceptAllCertificateForTransporter(transporterService.isAllowAnyCertificate()));
        } catch (Throwable t) {
            throw new TransporterManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod
    @Transactional(readOnly = true)
    @Secured("PERMISSION_MANAGE_TRANSPORTERS")
    public OperationCheckResponseDto canRemoveTransporter(Long id) throws TransporterManagementException {
        // Validated before the try, so an invalid-id error is not wrapped.
        ValidationUtils.assertValidId(id, "common.error.valid.id", "id");
        try {
            // Whether the caller is in the master tenant is passed along with the transporter; the
            // blocking items and owning job are then turned into the DTO.
            OperationCheckResponse response = transporterService.canRemove(new CanRemoveTransporterRequest().setTransporterHost(load(id))
                    .setFromMasterTenant(MultitenancyInfoService.isMasterTenant()));
            return dtoHelperService.create(response.getBlockingItems(), response.getOwningJob());
        } catch (Throwable t) {
            throw new TransporterManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_MANAGE_TRANSPORTERS")
    public void removeTransporter(Long id, Boolean destroy) throws TransporterManagementException {
        try {
            // A null destroy counts as false through Boolean.TRUE.equals.
            transporterService.remove(new RemoveTransporterRequest().setInstance(load(id)).setDestroy(Boolean.TRUE.equals(destroy)));
        } catch (Throwable t) {
            throw new TransporterManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_VIEW_TRANSPORTER_INFO")
    public PackagesInformationResponse getPackagesInformation(GetPackageVersionRequest request) throws TransporterManagementException {
        try {
            // The request goes straight to the package storage service, with no checks here.
            return packageStorageService.getPackagesInformation(request);
        } catch (Throwable t) {
            throw new TransporterManagementException(t);
        }
    }

    /**
     * Shared lookup for the id-based methods; a missing transporter raises the common.no.item
     * validation error instead of returning null.
     */
    private TransporterHost load(Long id) throws Exception {
        TransporterHost th = gr.get(TransporterHost.class, id);
        ValidationUtils.assertNotNull(th, "common.no.item");
        return th;
    }
}
