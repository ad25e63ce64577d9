/*
 * Periodic job, run as the master tenant, that deletes for good every user flagged as deleted and
 * then asks ADGroupService to remove deleted groups. The base class supplies the scheduling, the
 * inherited alerter and the keys read through the getters below.
 */
package com.company.product.services.security.core;

import com.company.product.services.authentication.user.model.User;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.service.GenericServiceException;
import com.company.product.services.core.service.MasterTenantPeriodicUpdateService;
import com.company.product.services.i18n.Lang;
import com.company.product.services.security.ad.adgroup.core.ADGroupService;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Periodically removes for good the users and Active Directory groups that are marked deleted (every
 * {@code system.deleted.users.groups.remove.frequency} seconds).
 */
@Service("removeDeleteUsersGroupsEventHandlingService")
public class RemoveDeleteUsersGroupsEventHandlingService extends MasterTenantPeriodicUpdateService {

    @Autowired
    private GenericResolver gr;

    @Autowired
    private ADGroupService adGroupService;

    @Override
    protected void runPeriodicDiscovery() throws GenericServiceException {
        try {
            // Every user whose deleted flag is true is removed one at a time, and each removal is
            // logged with its login and id.
            List<User> deleted = gr.getMultipleByAttribute(User.class, null, User.DELETED_FIELD, Boolean.TRUE);
            for (User user : deleted) {
                gr.remove(user);
                alerter.l7info("services.user.remove.deleted.user", user.getLogin(), user.getId());
            }
        } catch (Throwable t) {
            // A failure on any user stops the loop and skips the group step, because the exception
            // leaves the method before that step.
            throw new GenericServiceException(t);
        }
        // Runs only after the deleted users are gone, and outside the try, so its own exception
        // goes up as it is.
        adGroupService.removeDeletedGroups();
    }

    @Override
    protected String getKeyDescription() {
        return "services.user.operation.remove.deleted";
    }

    @Override
    protected String getKeyFreq() {
        return "system.deleted.users.groups.remove.frequency";
    }

    @Override
    protected String getActionName() {
        return Lang.get("services.user.operation.remove.deleted");
    }
}
