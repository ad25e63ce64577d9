package com.company.product.api.services.userrole.role;

import com.company.product.api.services.userrole.role.dto.RoleBasicInfoDto;
import com.company.product.ui.api.filter.ListResponse;

import java.util.List;

/**
 * The console's management of the roles the caller's tenant may give its users.
 */
public interface RoleManagement {

    ListResponse<RoleBasicInfoDto> getRoles() throws RoleManagementException;

    /**
     * The permissions (role editor keys, e.g. PERMISSION_MONITORING__VIEW_ONLY) of the role.
     */
    List<String> getRolePermissions(Long id) throws RoleManagementException;

    /**
     * Creates the role (no id) or edits it with these permissions; built-in roles are not changed.
     */
    RoleBasicInfoDto saveRole(RoleBasicInfoDto role, List<String> permissions) throws RoleManagementException;

    void removeRoles(Long... ids) throws RoleManagementException;
}
