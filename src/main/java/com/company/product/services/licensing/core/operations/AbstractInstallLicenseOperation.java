package com.company.product.services.licensing.core.operations;

import com.company.product.api.licensing.model.ProductLicense;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.event.EventConstants;
import com.company.product.services.licensing.allocation.LicensedUnitsManagementService;
import com.company.product.services.licensing.core.LicensingService;
import com.company.product.services.licensing.core.model.LicensingState;
import com.company.product.services.licensing.events.LicenseLoadedEvent;
import com.company.product.services.licensing.hive.SystemDataHive;
import com.company.product.services.licensing.license.LicenseService;
import com.company.product.services.licensing.status.LicensingStatusService;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.task.TaskExecutorService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Lazy;

/**
 * What installing a licence and reloading a licensing state share: the services they use and
 * the storing of a new state.
 */
public abstract class AbstractInstallLicenseOperation {

    /**
     * The settings that record for how many days before the end of the licence (of its
     * maintenance) the last warning was given.
     */
    static final String NOTIFIED_EXPIRES_DAYS_SETTING = "system.licensing.notified.expires.days";
    static final String NOTIFIED_MAINTENANCE_DAYS_SETTING = "system.licensing.notified.maintenance.days";

    @Autowired
    @Qualifier("AlerterLicensing")
    protected Alerter alerter;

    @Autowired
    protected TaskExecutorService taskExecutorService;

    @Autowired
    protected LicenseService licenseService;

    @Autowired
    @Lazy
    protected LicensingService licensingService;

    @Autowired
    protected LicensingStatusService licensingStatusService;

    @Autowired
    protected LicensedUnitsManagementService licensedUnitsManagementService;

    @Autowired
    protected MultitenancyInfoService multitenancyInfoService;

    @Autowired
    protected SystemDataHive hive;

    @Autowired
    protected LoadStateOperation loadStateOperation;

    @Autowired
    protected BrandingResolver brandingResolver;

    @Autowired
    @Qualifier("SettingsService")
    protected SettingsService settingsService;

    /**
     * Stores the counters of the state in the tenant's licensing status and, for the master
     * tenant, in the hive.
     */
    protected void persistState(LicensingState state) {
        licensingStatusService.save(state);
        if (MultitenancyInfoService.isMasterTenant()) {
            hive.save(state);
        }
    }

    /**
     * Reports the licence now loaded for the current tenant.
     */
    protected void persistLicenseInfo(LicensingState state) {
        alerter.l7info("services.licensing.state.loaded", String.valueOf(state));
        alerter.eventInfo(EventConstants.SOURCE.LICENSING,
                new LicenseLoadedEvent(MultitenancyInfoService.getTenantIdentifier(), state.getLicense()));
    }

    /**
     * Records the expiry warning given last; the maintenance warning is started over with it.
     */
    protected void setNotifiedExpiresDays(int days) {
        settingsService.setValueSilent(NOTIFIED_EXPIRES_DAYS_SETTING, String.valueOf(days));
        settingsService.setValueSilent(NOTIFIED_MAINTENANCE_DAYS_SETTING, String.valueOf(days));
    }

    /**
     * The active licence of a tenant, read as that tenant's system user.
     */
    protected ProductLicense getProductLicense(String tid) throws Exception {
        return new RunAsClosure() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> T execute() throws Exception {
                return (T) licenseService.getActiveProductLicense();
            }
        }.runAsSystem(tid);
    }
}
