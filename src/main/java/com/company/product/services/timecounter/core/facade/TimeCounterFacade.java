/*
 * Exposes the time counter's accept-time-change operation through the remoting API. A caller needs
 * the PERMISSION_MANAGE_REPOSITORIES authority, and master-tenant callers are allowed. The work is
 * passed straight to TimeCounterService.
 */
package com.company.product.services.timecounter.core.facade;

import com.company.product.api.services.timecounter.TimeCounterManagement;
import com.company.product.api.services.timecounter.TimeCounterManagementException;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.services.timecounter.core.TimeCounterService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

@Service
@RemotingApiAction(TimeCounterManagement.class)
public class TimeCounterFacade implements TimeCounterManagement
{

    @Autowired
    private TimeCounterService timeCounterService;

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_MANAGE_REPOSITORIES")
    public void acceptTimeChange() throws TimeCounterManagementException
    {
        // Catching Throwable wraps every failure, errors included, in
        // TimeCounterManagementException, so API callers see one declared exception type.
        try {
            timeCounterService.acceptTimeChange();
        } catch (Throwable t) {
            throw new TimeCounterManagementException(t);
        }
    }

}
