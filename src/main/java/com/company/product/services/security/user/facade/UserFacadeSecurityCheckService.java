/*
 * Decides whether the current caller may enable one or more users, as a Spring bean looked up by
 * its explicit name. allowEnableUser first requires a UserAuthenticationToken that carries the
 * user-management permission, then returns true outright when the advanced users/roles licence
 * property holds. Without that licence it loads the users through the GenericResolver and
 * reattaches each role. It then allows only non-admin users on builtin roles, or on direct-connect
 * roles when the mothership licence property allows it. A single id also passes when it is the
 * default guest on the view-only role, and an empty id array ends in false.
 */
package com.company.product.services.security.user.facade;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.services.authentication.user.model.User;
import com.company.product.services.authentication.user.model.UserAuthenticationToken;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.licensing.core.LicensingService;
import com.company.product.services.security.role.core.model.Role;
import com.company.product.utils.ValidationUtils;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.Authentication;
import org.springframework.stereotype.Service;

@Service("UserFacadeSecurityCheckService")
public class UserFacadeSecurityCheckService {
    @Autowired
    private LicensingService licensingService;
    @Autowired
    private GenericResolver gr;

    public boolean allowEnableUser(Authentication authentication, Long... ids ){
        // Any other token type, including null, is refused; the pattern binding supplies auth for
        // the permission check.
        if (!(authentication instanceof UserAuthenticationToken auth)) {
            return false;
        }
        boolean authorized = true;
        if (authorized) {
            // The permission is required in every case and is checked before any licensing call.
            if (!auth.hasPermission("PERMISSION_MANAGE_USER_MANAGEMENT"))
                return false;
        }
        if (licensingService.canDo(LicensingConstants.PROPERTY.AUTH_ALLOW_ADVANCED_USERS_ROLES, true)) {
            return true;
        } else {
            if(ids.length == 1) {
                try {
                    User user = gr.get(User.class, ids[0]);
                    // A missing user makes this throw, and the catch below turns that, like any
                    // other failure on this path, into false.
                    ValidationUtils.assertNotNull(user, "common.no.item");
                    Role role = user.getRole() != null ? gr.reattach(user.getRole()) : null;
                    if(role!=null && role.getBuiltin()!=null && role.getBuiltin()) {
                        if(!user.isAdminUser())
                            return true;
                    }
                    if(role!=null && role.isActiveDirectConnect()) {
                        if(!user.isAdminUser()
                                && licensingService.canDo(LicensingConstants.PROPERTY.ALLOW_CALL_TO_MOTHERSHIP, false)) {
                            return true;
                        }
                    }
                    // This is the last chance for a single user. A user with no role makes
                    // getRole().getId() throw, which also ends in false.
                    return (User.DEFAULT_GUEST_USER_ID.equals(user.getId())&&Role.VIEW_ONLY_ROLE.equals(user.getRole().getId()));
                } catch (Exception e) {
                    return false;
                }
            } else if (ids.length>1){
                List<User> users = gr.get(User.class, ids);
                // Starts true and is only ever cleared, so one blocking user decides the list; for
                // ids {5, 7} where 7 is an admin the result is false. An empty loaded list stays
                // true.
                boolean userListIsAllowedToEnable = true;
                for (User user : users) {
                    Role role = user.getRole() != null ? gr.reattach(user.getRole()) : null;
                    // admins and users of non-builtin roles block the whole list
                    if(user.isAdminUser() || !(role==null || role.getBuiltin()==null || role.getBuiltin())) {
                        userListIsAllowedToEnable= false;
                    } else if(role!=null && role.isActiveDirectConnect()
                            && !licensingService.canDo(LicensingConstants.PROPERTY.ALLOW_CALL_TO_MOTHERSHIP, false)) {
                        userListIsAllowedToEnable= false;
                    }
                }
                return userListIsAllowedToEnable;
            }
        }
        return false;
    }
}
