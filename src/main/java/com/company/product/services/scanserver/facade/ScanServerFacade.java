/*
 * Exposes saving, listing and removing scan servers, plus an antivirus availability test, over the
 * remoting API. Each method needs the same full-access permission and passes its work to
 * ScanServerService. Each one catches any Throwable, errors included, and rethrows it wrapped as
 * ScanServerManagementException, so callers always see one exception type with the real failure as
 * its cause.
 */
package com.company.product.services.scanserver.facade;

import com.company.product.api.services.scanserver.ScanServerManagement;
import com.company.product.api.services.scanserver.ScanServerManagementException;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.services.scanserver.core.ScanServerService;
import com.company.product.services.scanserver.core.call.SaveScanServerRequest;
import com.company.product.services.scanserver.core.call.TestAntivirusAvailableRequest;
import com.company.product.services.scanserver.core.call.TestAntivirusAvailableResponse;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

/**
 * Remoting entry point of the scan servers: every failure reaches the caller as ScanServerManagementException.
 */
@Service
@RemotingApiAction(ScanServerManagement.class)
public class ScanServerFacade implements ScanServerManagement {

    @Autowired
    private ScanServerService scanServerService;

    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_CONF_RU_CRE_SCAN_SERVERS__FULL_ACCESS")
    public Long saveScanServer(SaveScanServerRequest request) throws ScanServerManagementException {
        try {
            // Only the id of the saved scan server goes back to the caller, not the saved object.
            return scanServerService.save(request).getId();
        } catch (Throwable t) {
            throw new ScanServerManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_CONF_RU_CRE_SCAN_SERVERS__FULL_ACCESS")
    public List<SaveScanServerRequest> getScanServers() throws ScanServerManagementException {
        try {
            // The service's list is returned as it comes, without filtering here.
            return scanServerService.getScanServers();
        } catch (Throwable t) {
            throw new ScanServerManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_CONF_RU_CRE_SCAN_SERVERS__FULL_ACCESS")
    public void removeScanServer(Long id) throws ScanServerManagementException {
        try {
            // Nothing is returned, so the only sign of success is that no exception is thrown.
            scanServerService.remove(id);
        } catch (Throwable t) {
            throw new ScanServerManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_CONF_RU_CRE_SCAN_SERVERS__FULL_ACCESS")
    public TestAntivirusAvailableResponse testAntivirusAvailable(TestAntivirusAvailableRequest request) throws ScanServerManagementException {
        try {
            // The response comes back unchanged; only failures that are thrown get wrapped.
            return scanServerService.testAntivirusAvailable(request);
        } catch (Throwable t) {
            throw new ScanServerManagementException(t);
        }
    }
}
