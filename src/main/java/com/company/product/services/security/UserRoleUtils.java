/*
 * Static helpers for user, role and AD group management. They build role display names that carry
 * tenant context, relabel duplicate role names in a list, order AD group names, apply enable,
 * disable and delete transitions to users and groups, build lock requests, make salts and build
 * new AD users. Every mutating helper changes the passed entities in place, and most stamp them
 * with the current time as updated. The class keeps no state of its own.
 */
package com.company.product.services.security;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.userrole.role.dto.RoleBasicInfoDto;
import com.company.product.services.authentication.core.ldap.dto.LdapUserAccount;
import com.company.product.services.authentication.user.model.TwoFaInfo;
import com.company.product.services.authentication.user.model.User;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.services.security.ad.adgroup.core.model.ADGroup;
import com.company.product.services.security.role.core.model.Role;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockRequest;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.DatetimeUtils;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.RandomStringUtils;

public class UserRoleUtils {
    /**
     * With multitenancy off, the raw name is returned. For a master-tenant user, a known tenant
     * name gives the descriptive label with that tenant. A null tenant name with a tenant type
     * other than ALL gives the master-tenant label, and ALL keeps the raw name. For any other
     * user, a null tenant name gives the all-tenants label, otherwise the raw name.
     */
    public static String getRoleName(String roleName, boolean isInMasterTenantUser, Role.TENANT_TYPE roleTenantType, String roleTenantName) {
        if (!MultitenancyInfoService.isMultitenancyModeEnabled()) {
            return roleName;
        }
        if (isInMasterTenantUser) {
            return roleTenantName != null ? Lang.get("role.name.with.descriptive", roleName, roleTenantName) : Role.TENANT_TYPE.ALL != roleTenantType ? Lang.get("role.name.with.descriptive.for.master.tenant", roleName) : roleName;
        }
        return roleTenantName == null ? Lang.get("role.name.with.descriptive.for.all.tenants", roleName) : roleName;
    }

    /**
     * Counts how often each name occurs. It renames only when the map has fewer keys than the
     * list, which means some name repeats. Example: Admin(MASTER), Admin(NORMAL), Viewer gives
     * counts Admin=2 and Viewer=1, so 2 keys against 3 roles. For a master-tenant user, only the
     * two Admin entries are relabelled.
     */
    public static void processSameRoleName(List<RoleBasicInfoDto> result, Tenant activeTenant, boolean isUserMasterTenant) {
        if (CollectionUtils.isNullOrEmpty(result)) {
            return;
        }
        Map<String, Integer> calculatedRoleNames = new HashMap<>(result.size());
        result.forEach(r -> calculatedRoleNames.merge(r.getName(), 1, Integer::sum));
        if (calculatedRoleNames.size() != result.size()) {
            Set<String> roleNames = calculatedRoleNames.keySet();
            roleNames.forEach(r -> {
                if (calculatedRoleNames.get(r) > 1) {
                    result.forEach(role -> {
                        if (role.getName().equals(r)) {
                            // Master-tenant users see MASTER roles labelled as master and NORMAL
                            // roles labelled with the active tenant's name, so activeTenant must
                            // be non-null here. ALL roles keep their name. Other users only have
                            // ALL roles relabelled.
                            if (isUserMasterTenant) {
                                if (ApiConstants.TENANT_TYPE.MASTER == role.getTenantType()) {
                                    role.setName(Lang.get("role.name.with.descriptive.for.master.tenant", role.getName()));
                                } else if (ApiConstants.TENANT_TYPE.NORMAL == role.getTenantType()) {
                                    role.setName(Lang.get("role.name.with.descriptive", role.getName(), activeTenant.getName()));
                                }
                            } else {
                                if (ApiConstants.TENANT_TYPE.ALL == role.getTenantType()) {
                                    role.setName(Lang.get("role.name.with.descriptive.for.all.tenants", role.getName()));
                                }
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Sorts in place. Names absent from children come first and names present in children come
     * last, each part in natural string order. Example: [b, a, c] with children {a} becomes [b, c,
     * a].
     */
    public static void sortAdGroupByLevel(List<String> parents, Set<String> children) {
        parents.sort((parent1, parent2) -> {
            boolean inChildren1 = children.contains(parent1);
            boolean inChildren2 = children.contains(parent2);
            if (inChildren1 != inChildren2) return inChildren1 ? 1 : -1;

            return parent1.compareTo(parent2);
        });
    }

    /*
     *   User login name and display name are limited to 255 characters.
     */

    public static boolean isNameToLong(String login, String fullName){
        // A missing login or full name counts as not too long.
        if(login == null || fullName == null) return false;

        return login.length() > 255 || fullName.length() > 255;
    }

    /**
     * Keeps state and the disabled flag consistent. A null or empty list is a no-op.
     */
    public static void setUserEnabledState(List<User> removedUsers, boolean enable) {
        if (CollectionUtils.isNotNullAndNotEmpty(removedUsers)) {
            removedUsers.forEach(removedUser -> removedUser
                    .setState(enable ? User.STATE.ENABLED : User.STATE.DISABLED)
                    .setDisabled(!enable)
                    .setUpdated(DatetimeUtils.getCurrentDatetime()));
        }
    }

    /**
     * Detaches each user from AD group, role, tenant and domain. Each user must have non-null
     * TwoFaInfo, because getTwoFaInfo() is dereferenced directly.
     */
    public static void markDeletedUsers(List<User> removedUsers, boolean addedOnceBefore) {
        if (CollectionUtils.isNullOrEmpty(removedUsers)) {
            return;
        }
        for (User removedUser : removedUsers) {
            removedUser.setAdGroup(null).setRole(null)
                    .setTenant(null).setAdDomain(null)
                    .setUpdated(DatetimeUtils.getCurrentDatetime());
            // Boolean.TRUE.equals treats a null enabled flag as false, so only an explicitly
            // enabled 2FA is turned off.
            if (Boolean.TRUE.equals(removedUser.getTwoFaInfo().getEnabled())) {
                removedUser.setTwoFaInfo(removedUser.getTwoFaInfo().setEnabled(false));
            }

            // AD users whose group was never added before only get the DELETED state. All other
            // users go through markDeleted().
            if (User.TYPE.ACTIVE_DIRECTORY == removedUser.getType() && !addedOnceBefore) {
                removedUser.setState(User.STATE.DELETED);
            } else {
                removedUser.markDeleted();
            }
        }
    }

    /**
     * True only when the group has no role and is in the ENABLED state.
     */
    public static boolean isGroupNotAddedBefore(ADGroup adGroup) {
        return adGroup.getRole() == null
                && ADGroup.STATE.ENABLED == adGroup.getState();
    }

    public static void setGroupEnabledState(List<ADGroup> removedGroups, boolean enable) {
        if (CollectionUtils.isNotNullAndNotEmpty(removedGroups)) {
            removedGroups.forEach(group -> group.setState(enable ? ADGroup.STATE.ENABLED : ADGroup.STATE.DISABLED)
                    .setUpdated(DatetimeUtils.getCurrentDatetime()));
        }
    }

    /**
     * Unlike the other bulk helpers, this one has no null check, so it expects a non-null list.
     */
    public static void markDeletedForADGroups(List<ADGroup> adGroups, boolean deleted) {
        for (ADGroup adGroup : adGroups) {
            markDeletedForADGroup(adGroup, deleted);
        }
    }

    /**
     * The state always becomes DELETED. The flag decides only whether the deleted field is set and
     * whether the parent link is cleared. Example: deleted=false keeps the parent and stores
     * deleted=false with state DELETED.
     */
    private static void markDeletedForADGroup(ADGroup adGroup, boolean deleted) {
        if (deleted) {
            adGroup.setParent(null);
        }
        adGroup.setTenant(null).setRole(null)
                .setState(ADGroup.STATE.DELETED).setDeleted(deleted)
                .setUpdated(DatetimeUtils.getCurrentDatetime());
    }

    /**
     * Returns null if either argument is null. An ENABLED parent keeps the user's own state, a
     * DISABLED parent yields DISABLED, and any other parent state yields DELETED.
     */
    public static User.STATE getState(ADGroup parentGroup, User user) {
        if (parentGroup == null || user == null) {
            return null;
        }
        return ADGroup.STATE.ENABLED == parentGroup.getState() ? user.getState() :
                ADGroup.STATE.DISABLED == parentGroup.getState() ? User.STATE.DISABLED : User.STATE.DELETED;
    }

    /**
     * Builds one exclusive lock request per item in input order, all sharing the same owner and
     * reason. An empty list gives an empty result.
     */
    public static List<LockRequest> getLockRequests(List<? extends Identifiable> removedItems, LockOwner lockOwner, LockingConstants.LOCK_REASON lockReason) {
        List<LockRequest> lockRequests = new LinkedList<>();
        for (Identifiable removedGroup : removedItems) {
            LockRequest lockRequest = LockRequest.exclusive(removedGroup, lockOwner, true, lockReason);
            lockRequests.add(lockRequest);
        }
        return lockRequests;
    }

    /**
     * With start and end both 0 and no character set, RandomStringUtils draws from its default
     * range filtered to letters and digits. The result is ten ASCII alphanumeric characters.
     */
    public static String createUserSalt() {
        //this need to be secure random generator here since it is used for security purposes
        return RandomStringUtils.random(10, 0, 0, true, true, null, new SecureRandom());
    }

    /**
     * The login name is lowercased, so it must be non-null. Tenant, role and domain are left null,
     * and 2FA starts disabled. Added and updated come from two separate clock reads and can differ
     * slightly.
     */
    public static User createADUser(LdapUserAccount element) {
        return new User("")
                .setLoggedInCount(0)
                .setLogin(element.getLoginName().toLowerCase())
                .setFullName(element.getDisplayName())
                .setDeleted(false)
                .setType(User.TYPE.ACTIVE_DIRECTORY)
                .setState(User.STATE.ENABLED)
                .setInActiveDomain(true)
                .setDescription("")
                .setFirstLogin(true)
                .setTenant(null).setRole(null)
                .setAdDomain(null)
                .setEmail(element.getEmail())
                .setAdded(DatetimeUtils.getCurrentDatetime())
                .setUpdated(DatetimeUtils.getCurrentDatetime())
                .setSid(element.getSid())
                .setTwoFaInfo(new TwoFaInfo().setEnabled(false));
    }

}
