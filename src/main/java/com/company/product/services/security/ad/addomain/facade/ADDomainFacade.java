/*
 * Spring service that serves the remote AD domain management API, with permission, license and
 * tenant rules declared on each method by annotations. Every public method wraps any Throwable in
 * ADDomainManagementException. Reads go either through GenericResolver and are mapped to DTOs,
 * with lock data from LockService, or to ADDomainService. Writes build request objects for
 * ADDomainService. Saving first runs the connection test in connectAD and then sends a
 * SaveDomainRequest, and both steps pass the password through checkAndGetPassword.
 */
package com.company.product.services.security.ad.addomain.facade;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.api.services.userrole.ad.addomain.ADDomainManagement;
import com.company.product.api.services.userrole.ad.addomain.ADDomainManagementException;
import com.company.product.api.services.userrole.ad.addomain.dto.ADDomainDto;
import com.company.product.api.services.userrole.ad.addomain.dto.ADDomainShortDto;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.authentication.runas.instrumentation.RunAsMasterTenant;
import com.company.product.services.core.dao.FilterUtils;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.ListResult;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.state.Alert;
import com.company.product.services.i18n.Lang;
import com.company.product.services.licensing.instrumentation.Licensed;
import com.company.product.services.security.ad.addomain.core.ADDomainService;
import com.company.product.services.security.ad.addomain.core.call.AdDomainConnectionInfo;
import com.company.product.services.security.ad.addomain.core.call.DisableADDomainsRequest;
import com.company.product.services.security.ad.addomain.core.call.SaveDomainRequest;
import com.company.product.services.security.ad.addomain.core.call.TestDomainRequest;
import com.company.product.services.security.ad.addomain.core.model.ADDomain;
import com.company.product.services.security.ad.addomain.core.model.ADDomainFilter;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.model.LockedStatus;
import com.company.product.ui.api.filter.DataFilter;
import com.company.product.ui.api.filter.ListRequest;
import com.company.product.ui.api.filter.ListResponse;
import com.company.product.utils.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

/**
 * Facade for AD CRUD operations.
 */
@Service
@RemotingApiAction(ADDomainManagement.class)
public class ADDomainFacade implements com.company.product.api.services.userrole.ad.addomain.ADDomainManagement {

    @Autowired
    private GenericResolver gr;
    @Autowired
    private ADDomainService adDomainService;
    @Autowired
    protected LockService lockService;
    @Autowired
    private DtoHelperService dtoHelperService;

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_VIEW_USER_MANAGEMENT")
    public ListResponse<ADDomainDto> getListADDomains(ListRequest request)
            throws com.company.product.api.services.userrole.ad.addomain.ADDomainManagementException {
        try {
            // With no request or no filter, a default filter sorted by ADDomainFilter.NAME is
            // used; a client filter is used as given and then turned into criteria for
            // ADDomainFilter.
            DataFilter filter = (request == null || request.getFilter() == null
                    ? DataFilter.createSortedBy(ADDomainFilter.NAME) : request.getFilter());
            ListResult list = gr.getList(ADDomain.class, FilterUtils.convertCriteria(ADDomainFilter.class, filter));
            List<ADDomainDto> dtoList = toDtoDomaines(list.getList());
            // The total is the count the resolver reports for the whole filter, which can exceed
            // the size of the returned list; intValue is applied to it.
            return new ListResponse<>(dtoList, list.getTotalCount().intValue());
        } catch (Throwable t) {
            throw new com.company.product.api.services.userrole.ad.addomain.ADDomainManagementException(t);
        }
    }

    /**
     * Returns an immutable empty list for null or empty input, otherwise a new list in the same
     * order, with one DTO per entity.
     */
    private List<ADDomainDto> toDtoDomaines(final List<ADDomain> list) {
        if (list == null || list.isEmpty()) {
            return Collections.emptyList();
        }
        List<ADDomainDto> dtoList = new ArrayList<>(list.size());
        for (ADDomain adDomain : list) {
            dtoList.add(toDto(adDomain));
        }
        return dtoList;
    }

    /**
     * The lock status is looked up only when the domain is locked; otherwise lock reasons are an
     * empty set. disabled is true only for DISABLED, so DELETED maps to false, and connected is
     * true only for CONNECTED, so null, NONE and DISCONNECTED all map to false. The password is
     * not copied.
     */
    private ADDomainDto toDto(final ADDomain adDomain) {
        boolean isDomainLocked = lockService.isLocked(adDomain);
        LockedStatus lockedStatus = (isDomainLocked ? lockService.getLockedStatus(adDomain) : null);

        ADDomainDto dto = new ADDomainDto()
                .setId(adDomain.getId())
                .setDomainName(adDomain.getDomainName())
                .setPreferredDc(adDomain.getPreferredDc())
                .setUsername(adDomain.getUserName())
                .setUseLdaps(adDomain.isUseLdaps())
                .setIntegratedGroups(adDomain.getIntegratedGroups())
                .setRefreshInMinutes(adDomain.getRefreshInMinutes())
                .setLocked(isDomainLocked)
                .setDisabled(ADDomain.STATE.DISABLED == adDomain.getState())
                .setConnected(ADDomain.CONNECTION_STATE.CONNECTED == adDomain.getConnectionState())
                .setLockReasons(lockedStatus != null ? dtoHelperService.getLockReasons(lockedStatus) : Collections.emptySet());

        // Alert fields are filled only when an alert is attached; otherwise the DTO keeps its own
        // defaults for them.
        Alert alert = adDomain.getAlert();
        if (alert != null) {
            dto.setAlertErrorCode(alert.getErrorCode())
                    .setAlertTitle(alert.getTitle())
                    .setAlertDescription(alert.getDescription());
        }
        return dto;
    }

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
    @Secured("PERMISSION_MANAGE_USER_MANAGEMENT")
    @Licensed(property = LicensingConstants.PROPERTY.AUTH_ALLOW_AD_INTEGRATION, value = true)
    @RunAsMasterTenant
    public ADDomainDto getADConfiguration()
            throws com.company.product.api.services.userrole.ad.addomain.ADDomainManagementException {
        try {
            // Only ENABLED domains are loaded; if none exist the method returns null instead of
            // throwing.
            List<ADDomain> adDomains = gr.getMultipleByAttribute(
                    ADDomain.class, null, new Object[]{ADDomain.STATE_FIELD, ADDomain.STATE.ENABLED}
            );
            if (CollectionUtils.isEmpty(adDomains)) {
                return null;
            }
            // the most recently added domain comes first
            if (adDomains.size() > 1) {
                // Comparing o2 to o1 sorts in descending order. Example: domains added at 10:00
                // and 11:00 end up with the 11:00 one at index 0. A null added on any of them
                // throws, and the error is wrapped below.
                adDomains.sort((o1, o2) -> o2.getAdded().compareTo(o1.getAdded()));
            }
            ADDomain adDomain = adDomains.get(0);

            boolean isDomainLocked = lockService.isLocked(adDomain);
            // A narrower mapping than toDto: disabled, connected, lock reasons and alert data are
            // left unset.
            return new ADDomainDto().setId(adDomain.getId())
                    .setDomainName(adDomain.getDomainName())
                    .setPreferredDc(adDomain.getPreferredDc())
                    .setUsername(adDomain.getUserName())
                    .setUseLdaps(adDomain.isUseLdaps())
                    .setIntegratedGroups(adDomain.getIntegratedGroups())
                    .setRefreshInMinutes(adDomain.getRefreshInMinutes())
                    .setLocked(isDomainLocked);
        } catch (Throwable t) {
            throw new com.company.product.api.services.userrole.ad.addomain.ADDomainManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_VIEW_USER_MANAGEMENT")
    @RunAsMasterTenant
    public boolean isActiveDirectoryBeingSync() throws ADDomainManagementException {
        try {
            return adDomainService.isDomainBeingSynchronized();
        } catch (Throwable t) {
            throw new com.company.product.api.services.userrole.ad.addomain.ADDomainManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
    @Secured("PERMISSION_MANAGE_USER_MANAGEMENT")
    @Licensed(property = LicensingConstants.PROPERTY.AUTH_ALLOW_AD_INTEGRATION, value = true)
    @RunAsMasterTenant
    public boolean isADConfigurationEstablishedBefore()
            throws com.company.product.api.services.userrole.ad.addomain.ADDomainManagementException {
        try {
            // True as soon as the service reports one or more active domains.
            return adDomainService.getActiveDomainCount() > 0;
        } catch (Throwable t) {
            throw new com.company.product.api.services.userrole.ad.addomain.ADDomainManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false, disableBuffering = true)
    @Secured("PERMISSION_MANAGE_USER_MANAGEMENT")
    @Licensed(property = LicensingConstants.PROPERTY.AUTH_ALLOW_AD_INTEGRATION, value = true)
    public boolean connectAD(ADDomainDto instance)
            throws com.company.product.api.services.userrole.ad.addomain.ADDomainManagementException {

        try {
            // An empty password fails here, before any connection data is built; the placeholder
            // value becomes null.
            String password = checkAndGetPassword(instance.getPassword());

            AdDomainConnectionInfo connectInfo = new AdDomainConnectionInfo(
                    instance.getId(),
                    instance.getDomainName(),
                    instance.getPreferredDc(),
                    instance.getUsername(),
                    password,
                    instance.isUseLdaps());

            TestDomainRequest request = new TestDomainRequest()
                    .setConnectInfo(connectInfo)
                    .setIntegratedGroups(instance.getIntegratedGroups());
            // The service's boolean becomes the result; the second argument is fixed to false for
            // this call.
            return adDomainService.testDomain(request, false);
        } catch (Throwable t) {
            throw new com.company.product.api.services.userrole.ad.addomain.ADDomainManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false, disableBuffering = true)
    @Secured("PERMISSION_MANAGE_USER_MANAGEMENT")
    @Licensed(property = LicensingConstants.PROPERTY.AUTH_ALLOW_AD_INTEGRATION, value = true)
    public void saveDomain(final String currentDomainName, final ADDomainDto instance)
            throws com.company.product.api.services.userrole.ad.addomain.ADDomainManagementException {
        try {
            // The connection test runs first. Only an exception from it stops the save, because
            // its boolean result is not checked.
            connectAD(instance);

            SaveDomainRequest request = new SaveDomainRequest();
            // The same check as in connectAD, repeated here because the password is needed again
            // for the save request, so it gives the same value.
            String password = checkAndGetPassword(instance.getPassword());

            AdDomainConnectionInfo connectInfo = new AdDomainConnectionInfo(
                    instance.getId(),
                    instance.getDomainName(),
                    instance.getPreferredDc(),
                    instance.getUsername(), password, instance.isUseLdaps()
            );
            // useLdaps is set both in the connection info and on the request; currentDomainName is
            // passed through unchanged from the caller.
            request.setConnectInfo(connectInfo)
                    .setIntegratedGroups(instance.getIntegratedGroups())
                    .setRefreshInMinutes(instance.getRefreshInMinutes())
                    .setChangeExistingPreferredDc(instance.isChangeExistingPreferredDc())
                    .setUseLdaps(instance.isUseLdaps())
                    .setCurrentDomainName(currentDomainName);

            adDomainService.saveDomain(request);
        } catch (Throwable t) {
            throw new com.company.product.api.services.userrole.ad.addomain.ADDomainManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
    @Secured("PERMISSION_MANAGE_USER_MANAGEMENT")
    @Licensed(property = LicensingConstants.PROPERTY.AUTH_ALLOW_AD_INTEGRATION, value = true)
    public void removeDomains(final Long... ids) throws ADDomainManagementException {
        try {
            // The ids are first resolved to entities by the service, and then that list is
            // removed.
            List<ADDomain> adDomains = adDomainService.getExistingADDomains(ids);
            adDomainService.removeADDomains(adDomains);
        } catch (Throwable t) {
            throw new com.company.product.api.services.userrole.ad.addomain.ADDomainManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_MANAGE_USER_MANAGEMENT")
    @Licensed(property = LicensingConstants.PROPERTY.AUTH_ALLOW_AD_INTEGRATION, value = true)
    public void disableADDomains(final boolean enable, final Long... ids) throws ADDomainManagementException {
        try {
            // The flag is inverted for the request: enable=true sends disable=false, and
            // enable=false sends disable=true.
            adDomainService.disableADDomains(new DisableADDomainsRequest().setIds(ids).setDisable(!enable));
        } catch (Throwable t) {
            throw new com.company.product.api.services.userrole.ad.addomain.ADDomainManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_MANAGE_USER_MANAGEMENT")
    public boolean isDomainNameExist(final String adDomainName)
            throws com.company.product.api.services.userrole.ad.addomain.ADDomainManagementException {
        try {
            return adDomainService.isDomainNameExist(adDomainName);
        } catch (Throwable t) {
            throw new com.company.product.api.services.userrole.ad.addomain.ADDomainManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_VIEW_USER_MANAGEMENT")
    public List<ADDomainShortDto> getAllADDomains()
            throws com.company.product.api.services.userrole.ad.addomain.ADDomainManagementException {
        try {
            // The query runs inside RunAsClosure.runAsMasterSystem, and the result is cast
            // unchecked to List<ADDomain>; only ENABLED domains are returned.
            List<ADDomain> allDomains = new RunAsClosure() {
                @Override
                public <T> T execute() throws Exception {
                    return (T) gr.getMultipleByAttribute(
                            ADDomain.class, null, new Object[]{ADDomain.STATE_FIELD, ADDomain.STATE.ENABLED}
                    );
                }
            }.runAsMasterSystem();
            // The entities are mapped to id and name only, then sorted by name in natural order,
            // so a domain with a null name makes the sort throw.
            return allDomains.stream()
                    .map(item -> new ADDomainShortDto().setId(item.getId())
                            .setName(item.getName()))
                    .sorted(Comparator.comparing(ADDomainShortDto::getName))
                    .collect(Collectors.toList());
        } catch (Throwable t) {
            throw new ADDomainManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_MANAGE_USER_MANAGEMENT")
    public int countTotalADDomains() throws ADDomainManagementException {
        try {
            // ENABLED and DISABLED domains are counted, while DELETED ones are not; the empty
            // branch returns 0, which is the same as size.
            List<ADDomain> allDomains = adDomainService.getDomainByStates(
                    Arrays.asList(ADDomain.STATE.ENABLED, ADDomain.STATE.DISABLED)
            );
            if (allDomains.isEmpty()) {
                return 0;
            } else {
                return allDomains.size();
            }
        } catch (Throwable t) {
            throw new ADDomainManagementException(t);
        }
    }

    // the placeholder password from the UI is turned into null
    private String checkAndGetPassword(final String requestPassword) throws com.company.product.api.services.userrole.ad.addomain.ADDomainManagementException {
        // Whatever the utility treats as empty raises a localized error from the
        // services.ad.domain.null.password key.
        if (StringUtils.isEmpty(requestPassword)) {
            throw new com.company.product.api.services.userrole.ad.addomain.ADDomainManagementException(
                    Lang.get("services.ad.domain.null.password", new Object[0]));
        }
        // Only an exact match of the placeholder becomes null; any other value is returned
        // unchanged.
        return "$FAKE_PASSWORD$".equals(requestPassword) ? null : requestPassword;
    }
}
