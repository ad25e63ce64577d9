/*
 * Reads, creates, edits and deletes Role entities through the GenericResolver, and turns every
 * failure into a GenericServiceException. getRoles narrows the full role list to what one tenant
 * id may see. saveRole checks the name, the id and each permission key before it builds a new role
 * or rewrites an editable one. removeRoles checks the whole batch before it deletes anything.
 */
package com.company.product.services.security.role.core;

import com.company.product.api.services.userrole.role.dto.RoleBasicInfoDto;
import com.company.product.services.authentication.core.AuthenticationConstants;
import com.company.product.services.authentication.user.model.User;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.service.GenericServiceException;
import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.services.security.role.core.model.Role;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * The roles users are given: the built-in ones and those made by the administrators, kept in the master tenant.
 */
@Service
public class RoleService {

    @Autowired
    private GenericResolver gr;

    /**
     * The roles a tenant's users may have: all roles for the master tenant; for a tenant those of every tenant and its own.
     */
    public List<Role> getRoles(String tid) throws GenericServiceException {
        try {
            // A master tenant id keeps every role. Any other id keeps a role only when its tenant
            // type is not MASTER and the role either has no tenant or its tenant's uuid equals
            // tid; the tenant is reattached before its uuid is read. Example for tid "t1": an ALL
            // role with no tenant stays, a role of tenant "t2" goes, and a MASTER role goes.
            return gr.getAll(Role.class).stream().filter(r -> MultitenancyInfoService.isMasterTenant(tid)
                    || (r.getTenantType() != Role.TENANT_TYPE.MASTER && (r.getTenant() == null || tid.equals(gr.reattach(r.getTenant()).getUuid()))))
                    .collect(Collectors.toList());
        } catch (Throwable t) {
            throw new GenericServiceException(t);
        }
    }

    /**
     * Creates (no id) or edits a role of the tenant {@code tid} with these permissions (the keys of the role editor);
     * built-in roles stay as they are.
     */
    public Role saveRole(RoleBasicInfoDto dto, List<String> permissions, String tid) throws GenericServiceException {
        try {
            Role role = dto.getId() == null ? null : gr.get(Role.class, dto.getId());
            // This check runs before the permission check. A blank name, or an id that finds no
            // role, fails with the "common.no.item" message.
            if (StringUtils.isBlank(dto.getName()) || (dto.getId() != null && role == null)) {
                throw new GenericServiceException(Lang.get("common.no.item"));
            }
            // Each key must be in one of the two permission maps. The first unknown key aborts
            // with its name appended, and nothing is saved. An empty list passes.
            for (String p : permissions) {
                if (!AuthenticationConstants.permissionsMapping.containsKey(p) && !AuthenticationConstants.permissionsMTMapping.containsKey(p)) {
                    throw new GenericServiceException(Lang.get("common.error.valid.value") + ": " + p);
                }
            }
            DateTime now = DateTime.now();
            if (role == null) {
                boolean master = MultitenancyInfoService.isMasterTenant(tid);
                // A new role's tenant type depends on the caller. For a master caller it is the
                // DTO's type mapped by enum name, or ALL when none is given. For any other caller
                // it is NORMAL, bound to the caller's Tenant looked up by uuid. A name with no
                // match in Role.TENANT_TYPE makes valueOf throw, and that error ends up wrapped
                // below.
                role = new Role().setType(Role.TYPE.NORMAL).setBuiltin(false).setAdministrator(false).setActiveDirectConnect(false)
                        .setDisabledByUnsupportedLicense(false).setAdded(now)
                        .setTenantType(master ? (dto.getTenantType() != null ? Role.TENANT_TYPE.valueOf(dto.getTenantType().name()) : Role.TENANT_TYPE.ALL) : Role.TENANT_TYPE.NORMAL)
                        .setTenant(master ? null : gr.getByUuid(Tenant.class, tid));
            } else if (Boolean.TRUE.equals(role.getBuiltin())) {
                throw new GenericServiceException(Lang.get("services.role.builtin", role.getName()));
            }
            return gr.save(role.setName(dto.getName()).setDescription(dto.getDescription()).setPermissions(permissions).setUpdated(now));
        } catch (GenericServiceException e) {
            // The exception is rethrown unwrapped so its localized message reaches the caller.
            throw e;
        } catch (Throwable t) {
            throw new GenericServiceException(t);
        }
    }

    /**
     * Removes roles that are not built in and no user has.
     */
    public void removeRoles(Long... ids) throws GenericServiceException {
        try {
            List<Role> roles = gr.get(Role.class, ids);
            for (Role role : roles) {
                if (Boolean.TRUE.equals(role.getBuiltin())) {
                    throw new GenericServiceException(Lang.get("services.role.builtin", role.getName()));
                }
                // A role is in use when any user holding its id is not flagged deleted; users
                // flagged deleted do not block removal. All roles are checked before the single
                // remove, so one refused role leaves every role in place.
                if (gr.getMultipleByAttribute(User.class, null, User.ROLE_ID_FIELD, role.getId()).stream()
                        .anyMatch(u -> !Boolean.TRUE.equals(u.getDeleted()))) {
                    throw new GenericServiceException(Lang.get("services.role.in.use", role.getName()));
                }
            }
            gr.remove(roles);
        } catch (GenericServiceException e) {
            throw e;
        } catch (Throwable t) {
            throw new GenericServiceException(t);
        }
    }
}
