package com.company.product.services.licensing.core;

import com.company.product.api.licensing.model.ProductLicense;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.i18n.Lang;
import com.company.product.services.licensing.core.model.LicensingStateHolder;
import com.company.product.services.licensing.core.operations.InstallLicenseOperation;
import com.company.product.services.licensing.core.operations.InstallTenantLicenseOperation;
import com.company.product.services.licensing.core.operations.RunPeriodicLicensingCheckOperation;
import com.company.product.services.licensing.license.LicenseService;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.multitenancy.core.lifecycle.TenantRemoveLifecycleRequest;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.schedule.ScheduleConstants;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.task.model.TaskClosure;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Loads the licensing state when a tenant is enabled and drops it when the tenant is disabled or
 * removed. For the master tenant it also schedules the periodic licensing check.
 *
 * When the master tenant has no active licence, the newest stored licence that is still usable
 * (see LicenseService.findPreviousLicense) is installed again; without one the program runs
 * unlicensed, in limited mode.
 */
@Service("licensingEventHandlingService")
public class LicensingEventHandlingService implements TenantLifecycleAware {

    /**
     * Seconds between two runs of the periodic check; RunPeriodicLicensingCheckOperation bounds the
     * time accounted in one run to 90 s.
     */
    private static final int PERIODIC_CHECK_SECONDS = 30;

    @Autowired
    @Qualifier("AlerterLicensing")
    private Alerter alerter;

    @Autowired
    private InstallTenantLicenseOperation installTenantLicenseOperation;

    @Autowired
    private InstallLicenseOperation installLicenseOperation;

    @Autowired
    private RunPeriodicLicensingCheckOperation runPeriodicLicensingCheckOperation;

    @Autowired
    private LicenseService licenseService;

    @Autowired
    private TaskExecutorService taskExecutorService;

    @Override
    public void tenantEnable(TenantLifecycleRequest request) throws Exception {
        // A state that cannot be loaded leaves the tenant without one, which allows nothing; the
        // tenant itself is still enabled.
        try {
            installTenantLicenseOperation.reloadTenantState(request.getTid(), false);
        } catch (Throwable t) {
            alerter.error(t);
        }
        if (request.isMasterTenant() && !licenseService.hasActiveProductLicense()) {
            try {
                ProductLicense previous = licenseService.findPreviousLicense();
                if (previous != null) {
                    installLicenseOperation.run(previous, true, false);
                }
            } catch (Throwable t) {
                alerter.error(t);
            }
        }
    }

    @Override
    public void tenantAfterEnable(TenantLifecycleRequest request) {
        if (request.isMasterTenant()) {
            String taskName = Lang.get("services.licensing.task.periodic.check");
            Schedule schedule = Schedule.createPeriodical(taskName, ScheduleConstants.EveryType.SECOND, PERIODIC_CHECK_SECONDS).beSilent();
            taskExecutorService.queueUnique(taskName, BasicAccountInfo.createMasterSystem(), schedule,
                    (TaskClosure) factory -> runPeriodicLicensingCheckOperation.run());
        }
        try {
            installTenantLicenseOperation.reloadTenantState(request.getTid(), true);
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    @Override
    public void tenantDisable(TenantLifecycleRequest request) throws Exception {
        LicensingStateHolder.STATE.remove(request.getTid());
    }

    @Override
    public void tenantRemove(TenantRemoveLifecycleRequest request) {
        LicensingStateHolder.STATE.remove(request.getTid());
    }
}
