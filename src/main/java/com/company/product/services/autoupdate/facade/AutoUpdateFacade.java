/*
 * Accepts the updater's failure report through the remoting API. The caller's address is read from
 * the current servlet request, and a report from any address that is not loopback is refused with
 * a localized error. An accepted reason goes to AutoUpdateService.reportUpdaterFailure.
 */
package com.company.product.services.autoupdate.facade;

import com.company.product.api.services.autoupdate.AutoUpdateManagement;
import com.company.product.api.services.autoupdate.AutoUpdateManagementException;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.services.autoupdate.core.AutoUpdateService;
import com.company.product.services.i18n.Lang;

import java.net.InetAddress;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * {@link AutoUpdateManagement} implementation. The updater runs on this machine without a session,
 * so its report is taken only from a loopback address, and only counts while a product update runs.
 */
@Service
@RemotingApiAction(AutoUpdateManagement.class)
public class AutoUpdateFacade implements AutoUpdateManagement {

    @Autowired
    private AutoUpdateService autoUpdateService;

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    public void failToUpdate(String failureReason) throws AutoUpdateManagementException {
        try {
            // Spring's currentRequestAttributes throws IllegalStateException when no request is
            // bound to the thread; that exception is caught below and wrapped.
            String address = ((ServletRequestAttributes) RequestContextHolder.currentRequestAttributes()).getRequest().getRemoteAddr();
            if (!InetAddress.getByName(address).isLoopbackAddress()) {
                throw new AutoUpdateManagementException(Lang.get("autoupdate.updater.report.not.local", address));
            }
            autoUpdateService.reportUpdaterFailure(failureReason);
        } catch (AutoUpdateManagementException e) {
            // The refusal is rethrown as it is, so the generic catch below does not wrap it a
            // second time.
            throw e;
        } catch (Exception e) {
            throw new AutoUpdateManagementException(e);
        }
    }
}
