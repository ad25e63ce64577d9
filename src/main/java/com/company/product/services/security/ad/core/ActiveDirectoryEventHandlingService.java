/*
 * Runs Active Directory synchronization as a periodic job on the master tenant. The inherited
 * scheduling calls runPeriodicDiscovery, which checks the license and then hands the whole sync to
 * ActiveDirectoryService. The overridden getters give the base class a description key, the
 * configuration key that holds the run frequency, and the translated action name.
 */
package com.company.product.services.security.ad.core;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.services.core.service.MasterTenantPeriodicUpdateService;
import com.company.product.services.i18n.Lang;
import com.company.product.services.licensing.core.LicensingService;
import com.company.product.services.security.ad.adgroup.core.AdGroupServiceException;
import com.company.product.services.util.logging.Alerter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class ActiveDirectoryEventHandlingService extends MasterTenantPeriodicUpdateService {
    @Autowired
    private ActiveDirectoryService activeDirectoryService;
    
    @Autowired
    private LicensingService licensingService;
    
    /**
     * The alerter bean registered under this qualifier receives failures raised while a run is in
     * progress.
     */
    @Autowired
    @Qualifier("AlerterUsersRoles")
    private Alerter alerter;
    
    @Override
    public void runPeriodicDiscovery() {
        // Only AdGroupServiceException is caught here, and it is reported through the alerter
        // instead of being thrown out of the periodic task.
        try {
            // Only synchronize when the license allows Active Directory integration.
            if (licensingService.canDo(LicensingConstants.PROPERTY.AUTH_ALLOW_AD_INTEGRATION, false)) {
                activeDirectoryService.synchronizeActiveDirectory();
            }
        } catch (AdGroupServiceException e) {
            alerter.error(e);
        }
    }

    @Override
    protected String getKeyDescription() {
        return "services.active.directory.operation.refresh";
    }

    

    @Override
    protected String getKeyFreq() {
        // Configuration key from which the run frequency is read.
        return "system.active.directory.discovery.frequency";
    }

    @Override
    protected String getActionName() {
        // Returns the translated text of the same key that getKeyDescription returns as a raw key.
        return Lang.get("services.active.directory.operation.refresh");
    }

}
