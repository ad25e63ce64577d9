/*
 * Installs a child tenant license derived from the master license and reloads a tenant's licensing
 * state into the shared state holder. Both public methods run their work as the system user within
 * the given tenant and wrap any failure in LicensingServiceException. Installing requires a loaded
 * master state: it converts the requested allocation into unit counts, sends them with the master
 * license in an update request, then reloads state with a compliance check. Reloading gathers the
 * active license and status, builds a new state from them, stores and persists it, and can
 * afterwards trigger job and monitoring compliance checks.
 */
package com.company.product.services.licensing.core.operations;

import com.company.product.api.licensing.LicensingUtils;
import com.company.product.api.licensing.model.ProductLicense;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.i18n.Lang;
import com.company.product.services.licensing.allocation.model.AllocationInfo;
import com.company.product.services.licensing.core.exception.LicensingServiceException;
import com.company.product.services.licensing.core.model.LicensingState;
import com.company.product.services.licensing.core.model.LicensingStateHolder;
import com.company.product.services.licensing.hive.HiveLicensingState;
import com.company.product.services.licensing.license.call.UpdateChildTenantLicenseRequest;
import com.company.product.services.licensing.license.exceptions.LicenseServiceException;
import com.company.product.services.licensing.license.model.License;
import com.company.product.services.licensing.status.model.LicensingStatus;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.util.TenantInfo;
import com.company.product.utils.Utils;

import org.springframework.stereotype.Component;

@Component
public class InstallTenantLicenseOperation extends AbstractInstallLicenseOperation {

    /**
     * Installs the allocation for tenant tid, then reloads state with compliance checks enabled.
     * The reload runs only if the install succeeded, since an exception skips it.
     */
    public void run(final String tid, final AllocationInfo allocationInfo) throws LicensingServiceException {
        try {
            new RunAsClosure() {
                @Override
                public <T> T execute() throws Exception {
                    installTenantLicense(tid, allocationInfo);
                    reloadTenantState(true);
                    return null;
                }
            }.runAsSystem(tid);
        } catch (Throwable t) {
            throw new LicensingServiceException(t);
        }
    }

    /**
     * Reloads without installing; runLicenseCheck decides whether the job and monitoring
     * compliance checks run afterwards.
     */
    public void reloadTenantState(final String tid, final boolean runLicenseCheck) throws LicensingServiceException {
        try {
            new RunAsClosure() {
                @Override
                public <T> T execute() throws Exception {
                    reloadTenantState(runLicenseCheck);
                    return null;
                }
            }.runAsSystem(tid);
        } catch (Throwable t) {
            throw new LicensingServiceException(t);
        }
    }

    private void installTenantLicense(final String tid, final AllocationInfo allocationInfo) throws Exception {
        // The master state is read and the request sent while holding the lock on the state
        // holder. This keeps the install from interleaving with reloadTenantState, which replaces
        // the holder's state under the same lock.
        synchronized (LicensingStateHolder.STATE) {
            final LicensingState masterState = LicensingStateHolder.STATE.getMaster();
            // Without a master state there is no license to derive the tenant license from, so
            // installation fails with a localized message.
            if (masterState == null)
                throw new LicensingServiceException(Lang.get("services.licensing.installing.tenant.no.master"));

            alerter.l7info("services.licensing.installing.tenant",
                           allocationInfo.getAllocated(),
                           masterState.getLicenseUnitLimitType(),
                           allocationInfo.getAllocatedEc2Instances(),
                           allocationInfo.getAllocatedPhysicalServers(),
                           allocationInfo.getAllocatedPhysicalWorkstations(),
                           allocationInfo.getAllocatedOffice365Users(),
                           allocationInfo.getAllocatedOracleDatabases(),
                           allocationInfo.getAllocatedTotalNasSize(),
                           allocationInfo.getAllocatedForRtr(),
                           allocationInfo.getAllocatedForMonitoring()
            );

            Integer allocatedEc2 = allocationInfo.getAllocatedEc2Instances();
            Integer allocatedPhysicalServer = allocationInfo.getAllocatedPhysicalServers();
            Integer allocatedPhysicalWorkstation = allocationInfo.getAllocatedPhysicalWorkstations();
            Integer allocatedOffice365User = allocationInfo.getAllocatedOffice365Users();
            Integer allocatedOracleDatabase = allocationInfo.getAllocatedOracleDatabases();
            Integer allocatedWorkload = allocationInfo.getAllocated();
            Long allocatedNasSize = allocationInfo.getAllocatedTotalNasSize();
            Integer allocatedWorkloadForRtr = allocationInfo.getAllocatedForRtr();
            Integer allocatedWorkloadForMonitoring = allocationInfo.getAllocatedForMonitoring();
            Long allocatedNasSizeSubscription = allocationInfo.getAllocatedTotalNasSizeSubscription();

            // The folded total is Utils.sum over EC2 instances, physical servers, workloads and
            // Oracle databases, plus the converted physical workstation and NAS amounts. Those
            // source counts are then sent as 0 so they are not counted twice, while Office 365
            // users, replication, monitoring and subscription NAS allocations pass through
            // unchanged.
            if (masterState.isWorkloadLicense()) { // workload license: fold the other unit kinds into workloads
                allocatedWorkload = Utils.sum(allocatedEc2, allocatedPhysicalServer, allocatedWorkload, allocatedOracleDatabase);
                allocatedWorkload += LicensingUtils.convertPhysicalWorkstationsToWorkloads(allocatedPhysicalWorkstation);
                allocatedWorkload += LicensingUtils.convertNasToWorkloads(allocatedNasSize, false);
                allocatedEc2 = 0;
                allocatedPhysicalServer = 0;
                allocatedPhysicalWorkstation = 0;
                allocatedOracleDatabase = 0;
                allocatedNasSize = 0L;
            }

            try {
                // The tenant's name becomes the owner name on the child license.
                final TenantInfo tenantInfo = multitenancyInfoService.getTenantInfo(tid);
                final UpdateChildTenantLicenseRequest request = new UpdateChildTenantLicenseRequest()
                      .setMasterLicense(masterState.getLicense())
                      .setMasterProps(masterState.getActiveProperties())
                      .setUnitsShared(allocatedWorkload)
                      .setUnitsEc2Instance(allocatedEc2)
                      .setUnitsPhysicalServer(allocatedPhysicalServer)
                      .setUnitsPhysicalWorkstation(allocatedPhysicalWorkstation)
                      .setUnitsOffice365User(allocatedOffice365User)
                      .setUnitsOracleDatabase(allocatedOracleDatabase)
                      .setProtectedVms(allocationInfo.getAllocatedProtectedVms())
                      .setProtectedVmsForRtr(allocationInfo.getAllocatedProtectedVmsForRtr())
                      .setOwnerName(tenantInfo.getName())
                      .setUnitsSharedForRtr(allocatedWorkloadForRtr)
                      .setUnitsSharedForMonitoring(allocatedWorkloadForMonitoring)
                      .setUnitsNasSize(allocatedNasSize)
                      .setUnitsNasSizeSubscription(allocatedNasSizeSubscription)
                      ;
                // The active product license read back after the update is logged as the installed
                // result.
                licenseService.updateChildTenantLicense(request);
                final ProductLicense activeLicense = licenseService.getActiveProductLicense();
                alerter.l7info("services.licensing.installed.tenant", activeLicense.toString());
            } catch (LicenseServiceException e) {
                throw new LicensingServiceException(e);
            }
        }
    }

    /**
     * Inputs are gathered first, outside the lock; a failed read is logged and leaves its value
     * null. The product license and license share one try, so if the product license read fails,
     * the license is not read either.
     */
    private void reloadTenantState(final boolean runLicenseCheck) throws Exception {
        ProductLicense productLicense = null;
        License license = null;
        LicensingStatus status = null;
        try {
            productLicense = licenseService.getActiveProductLicense();
            license = licenseService.getActiveLicense();
        } catch (Throwable t) {
            alerter.error(t);
        }
        try {
            status = licensingStatusService.getStatus();
        } catch (Throwable t) {
            alerter.error(t);
        }

        LicensingState loadedState;
        // The state is rebuilt and swapped under the holder's lock, so the reload does not
        // interleave with installTenantLicense.
        synchronized (LicensingStateHolder.STATE) {
            // The master tenant prefers the licensing status and loads from the hive only when the
            // status is unavailable, using the license's time worked or null. Either way, the
            // hive's restore counter is applied to the result.
            if (MultitenancyInfoService.isMasterTenant()) {
                final HiveLicensingState hiveState = hive.load();
                final Long timeWorked = license == null ? null : license.getTimeWorked();
                loadedState = status != null ? loadStateOperation.loadFromState(status, productLicense, null) : loadStateOperation.loadFromHive((hiveState), productLicense, timeWorked);
                loadedState.updateRestoreCounter(hiveState.getRestoreCounter());
            } else {
                // load child tenant
                LicensingState masterTenantState = null;
                if (MultitenancyInfoService.isMultitenancyModeEnabled())
                    masterTenantState = LicensingStateHolder.STATE.getMaster();
                loadedState = loadStateOperation.loadFromState(status, productLicense, masterTenantState);
            }
            // The new state replaces the current one and is persisted before the lock is released.
            LicensingStateHolder.STATE.set(loadedState);
            persistLicenseInfo(loadedState);
        }
        // The compliance checks run after the lock is released, against the state just stored.
        if (runLicenseCheck) {
            licensingService.checkAllJobsLicenseCompliance();
            licensingService.checkMonitoringLicenseCompliance(false);
        }
    }

}
