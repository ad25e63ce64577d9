/*
 * Exposes the product restart over the remoting API. Both methods are limited to the master tenant
 * and to holders of the restart permission, and both delegate to RebootService. reboot sends a
 * StartRebootRequest marked asynchronous and wraps every failure. getRebootState returns the
 * service's state holder as it is.
 */
package com.company.product.services.reboot.facade;

import com.company.product.api.services.reboot.RebootManagement;
import com.company.product.api.services.reboot.RebootManagementException;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.services.reboot.core.RebootService;
import com.company.product.services.reboot.core.call.StartRebootRequest;
import com.company.product.services.reboot.core.dto.RebootStateHolder;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

/**
 * Remoting entry point of the restart, for the master tenant only.
 */
@Service
@RemotingApiAction(RebootManagement.class)
public class RebootFacade implements RebootManagement {

    @Autowired
    private RebootService rebootService;

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
    @Secured("PERMISSION_CONF_GENERAL_OTHER_SETTINGS_DIRECTOR_SERVICE_REBOOT__FULL_ACCESS")
    public void reboot() throws RebootManagementException {
        try {
            // The cast restores the request type, since setAsync returns the base request type.
            rebootService.doReboot((StartRebootRequest) new StartRebootRequest().setAsync(true));
        } catch (Throwable t) {
            // Throwable is caught, so errors as well as exceptions reach the caller as
            // RebootManagementException.
            throw new RebootManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
    @Secured("PERMISSION_CONF_GENERAL_OTHER_SETTINGS_DIRECTOR_SERVICE_REBOOT__FULL_ACCESS")
    public RebootStateHolder getRebootState() throws RebootManagementException {
        // Unlike reboot, nothing is caught here, so any failure propagates as thrown.
        return rebootService.getRebootState();
    }
}
