/*
 * Remoting facade for Active Directory groups. One read method lists groups as DTOs, and three
 * write methods wrap their arguments in request objects for ADGroupService. Every call is allowed
 * for the master tenant. Listing needs the view permission and runs in a read-only transaction as
 * the master tenant, while the writes need the manage permission and a license that allows AD
 * integration. Each method catches any Throwable and rethrows it as ADGroupManagementException,
 * with the failure as the cause.
 */
package com.company.product.services.security.ad.adgroup.facade;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.api.services.userrole.ad.adgroup.ADGroupManagement;
import com.company.product.api.services.userrole.ad.adgroup.ADGroupManagementException;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.services.authentication.runas.instrumentation.RunAsMasterTenant;
import com.company.product.services.authentication.user.model.User;
import com.company.product.services.core.dao.Filter;
import com.company.product.services.core.dao.FilterCriterion;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.licensing.instrumentation.Licensed;
import com.company.product.services.security.ad.adgroup.core.ADGroupService;
import com.company.product.services.security.ad.adgroup.core.call.AssignRoleForADGroupsRequest;
import com.company.product.services.security.ad.adgroup.core.call.DeleteADGroupsRequest;
import com.company.product.services.security.ad.adgroup.core.call.DisableADGroupsRequest;
import com.company.product.services.security.ad.adgroup.core.model.ADGroup;
import com.company.product.services.security.ad.adgroup.mining.call.GetADGroupListRequest;
import com.company.product.services.security.ad.adgroup.mining.dto.ADGroupInfoDto;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Facade of the Active Directory groups.
 */
@Service
@RemotingApiAction(ADGroupManagement.class)
public class ADGroupFacade implements ADGroupManagement {

    /**
     * Used only by the list method, to query groups and to count their users.
     */
    @Autowired
    private GenericResolver gr;
    /**
     * Carries out role assignment, enabling and disabling, and deletion.
     */
    @Autowired
    private ADGroupService adGroupService;

    /**
     * Runs as the master tenant, so groups of every tenant match unless the request gives a tenant
     * id.
     */
    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_VIEW_USER_MANAGEMENT")
    @RunAsMasterTenant
    @Transactional(readOnly = true)
    public List<ADGroupInfoDto> getListADGroups(GetADGroupListRequest request) throws ADGroupManagementException {
        try {
            List<FilterCriterion> cris = new ArrayList<>();
            // DELETED groups are always left out, whatever the request asks for.
            cris.add(FilterCriterion.create(ADGroup.STATE_FIELD, FilterCriterion.TYPE.NEQ, ADGroup.STATE.DELETED));
            // A null request or an empty tenant id means no tenant filter is added.
            if (request != null && StringUtils.isNotEmpty(request.getTid())) {
                cris.add(FilterCriterion.create("tenant.uuid", FilterCriterion.TYPE.EQ, request.getTid()));
            }
            // An optional state narrows the result further, on top of the DELETED exclusion.
            if (request != null && request.getState() != null) {
                cris.add(FilterCriterion.create(ADGroup.STATE_FIELD, FilterCriterion.TYPE.EQ, request.getState()));
            }
            // All criteria go into one filter, so the groups are read in a single query.
            List<ADGroup> groups = gr.getList(ADGroup.class, Filter.create(cris)).getList();
            List<ADGroupInfoDto> dtos = new ArrayList<>();
            for (ADGroup group : groups) {
                // Each group costs one more count query for its users, so n groups take n+1
                // queries. Role and tenant fields are null when the group has none.
                dtos.add(new ADGroupInfoDto()
                        .setId(group.getId())
                        .setName(group.getName())
                        .setState(group.getState())
                        .setNumberUsers((long) gr.getInstanceCount(User.class, null, "adGroup", group))
                        .setRoleId(group.getRole() != null ? group.getRole().getId() : null)
                        .setRoleName(group.getRole() != null ? group.getRole().getName() : null)
                        .setTenantUuid(group.getTenant() != null ? group.getTenant().getUuid() : null)
                        .setTenantName(group.getTenant() != null ? group.getTenant().getName() : null)
                        .setAdDomainState(group.getAdDomain().getState()));
            }
            return dtos;
        } catch (Throwable t) {
            throw new ADGroupManagementException(t);
        }
    }

    /**
     * Refused unless the AD integration license property is true, in addition to the manage
     * permission.
     */
    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_MANAGE_USER_MANAGEMENT")
    @Licensed(property = LicensingConstants.PROPERTY.AUTH_ALLOW_AD_INTEGRATION, value = true)
    public void assignRole(Long roleId, Long... ids) throws ADGroupManagementException {
        try {
            // The ids array and the role id are forwarded as given, nulls included.
            adGroupService.assignRoleForADGroups(new AssignRoleForADGroupsRequest().setIds(ids).setRoleId(roleId));
        } catch (Throwable t) {
            throw new ADGroupManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_MANAGE_USER_MANAGEMENT")
    @Licensed(property = LicensingConstants.PROPERTY.AUTH_ALLOW_AD_INTEGRATION, value = true)
    public void disableADGroups(boolean enable, Long... ids) throws ADGroupManagementException {
        try {
            // The enable flag is forwarded unchanged; the service decides the resulting state.
            adGroupService.disableADGroups(new DisableADGroupsRequest().setIds(ids).setEnable(enable));
        } catch (Throwable t) {
            throw new ADGroupManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_MANAGE_USER_MANAGEMENT")
    @Licensed(property = LicensingConstants.PROPERTY.AUTH_ALLOW_AD_INTEGRATION, value = true)
    public void deleteADGroups(Long... ids) throws ADGroupManagementException {
        try {
            // Only the ids are forwarded; the service carries out the deletion.
            adGroupService.deleteADGroups(new DeleteADGroupsRequest().setIds(ids));
        } catch (Throwable t) {
            throw new ADGroupManagementException(t);
        }
    }
}
