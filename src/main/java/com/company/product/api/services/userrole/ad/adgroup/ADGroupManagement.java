package com.company.product.api.services.userrole.ad.adgroup;

import com.company.product.services.security.ad.adgroup.mining.call.GetADGroupListRequest;
import com.company.product.services.security.ad.adgroup.mining.dto.ADGroupInfoDto;

import java.util.List;

/**
 * The console's Active Directory groups: those the domains' synchronization brought (with a role or not), the role
 * their users sign in with, enabling, disabling and deleting them.
 */
public interface ADGroupManagement {

    /**
     * The groups not deleted, of the tenant {@code tid} and in the state of the request when it gives them.
     */
    List<ADGroupInfoDto> getListADGroups(GetADGroupListRequest request) throws ADGroupManagementException;

    void assignRole(Long roleId, Long... ids) throws ADGroupManagementException;

    void disableADGroups(boolean enable, Long... ids) throws ADGroupManagementException;

    void deleteADGroups(Long... ids) throws ADGroupManagementException;
}
