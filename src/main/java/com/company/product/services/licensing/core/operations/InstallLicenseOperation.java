/*
 * Installs a new product license, either from a file carried by an InstallLicenseRequest or from a
 * ProductLicense that has already been opened. The file path opens the license and hands it to the
 * core run method, which holds the lock on LicensingStateHolder.STATE while it works. Under that
 * lock it validates the license, checks compatibility and unit allocation against the current
 * state, installs, reloads and persists the licensing state, and dismisses stale alarms. It then
 * runs the compliance check or redistributes units to tenants. Each failed check raises its own
 * warning alarm before the exception reaches the caller, wrapped in LicensingServiceException.
 * Success events are sent only after the lock is released.
 */
package com.company.product.services.licensing.core.operations;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.api.licensing.LicensingUtils;
import com.company.product.api.licensing.model.ProductLicense;
import com.company.product.constants.CommonConstants;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.directconnect.active.core.ActiveDirectConnectService;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.licensing.allocation.model.AllocationInfo;
import com.company.product.services.licensing.core.call.InstallLicenseRequest;
import com.company.product.services.licensing.core.exception.LicenseUsageLimitsExceededException;
import com.company.product.services.licensing.core.exception.LicensingServiceException;
import com.company.product.services.licensing.core.model.LicensingState;
import com.company.product.services.licensing.core.model.LicensingStateHolder;
import com.company.product.services.licensing.core.model.ProtectedUsageLimitInfo;
import com.company.product.services.licensing.events.LicenseAlreadyActiveAlarm;
import com.company.product.services.licensing.events.LicenseCannotBeInstalledAlarm;
import com.company.product.services.licensing.events.LicenseCannotBeUsedAlarm;
import com.company.product.services.licensing.events.LicenseExpiredAndGracePeriodActivatedAlarm;
import com.company.product.services.licensing.events.LicenseHasChangedAlarm;
import com.company.product.services.licensing.events.LicenseHasExpiredAlarm;
import com.company.product.services.licensing.events.LicenseHasInvalidMedAlarm;
import com.company.product.services.licensing.events.LicenseHasNotEnoughUnitsAlarm;
import com.company.product.services.licensing.events.LicenseIncompatibleAlarm;
import com.company.product.services.licensing.events.LicenseTypeCannotBeInstalledInMtAlarm;
import com.company.product.services.licensing.events.LicenseWillExpireAlarm;
import com.company.product.services.licensing.events.LimitedModeExit;
import com.company.product.services.licensing.events.MaintenanceAndSubscriptionHasEndedAlarm;
import com.company.product.services.licensing.events.MaintenanceAndSubscriptionWillEndAlarm;
import com.company.product.services.licensing.events.MaintenanceHasEndedAlarm;
import com.company.product.services.licensing.events.MaintenanceWillEndAlarm;
import com.company.product.services.licensing.events.NewLicenseInstalledEvent;
import com.company.product.services.licensing.events.TenantAllocationConvertedAlarm;
import com.company.product.services.licensing.events.TenantAllocationCorrectedEvent;
import com.company.product.services.licensing.events.TrialLicenseCannotBeReinstalledAlarm;
import com.company.product.services.licensing.events.WrongLicenseVersionAlarm;
import com.company.product.services.licensing.hive.HiveLicensingState;
import com.company.product.services.licensing.license.exceptions.AlreadyActiveException;
import com.company.product.services.licensing.license.exceptions.IncompatibleLicenseInstallException;
import com.company.product.services.licensing.license.exceptions.InvalidMedException;
import com.company.product.services.licensing.license.exceptions.LicenseServiceException;
import com.company.product.services.licensing.license.exceptions.MtLicenseProhibitedException;
import com.company.product.services.licensing.license.exceptions.TrialAlreadyExistsException;
import com.company.product.services.licensing.license.exceptions.WrongLicenseVersionException;
import com.company.product.services.licensing.license.model.License;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.util.TenantInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Spring bean whose alerter, license services, hive, state operations and persistence helpers are
 * reached through this. and come from AbstractInstallLicenseOperation, since they are not declared
 * here.
 */
@Component
public class InstallLicenseOperation extends AbstractInstallLicenseOperation {

	@Autowired
	private ActiveDirectConnectService activeDirectConnectService;

	/**
	 * In async mode the caller returns at once and learns the outcome only through request.success
	 * or request.failure. In sync mode errors propagate, and because doInstallLicenseFromFile
	 * already wraps them, they arrive as a LicensingServiceException inside another.
	 */
	public void run(final InstallLicenseRequest request) throws LicensingServiceException {
		try {
			if (request.isAsync()) {
				// The queued task runs under a system account, not the caller's, and its name is
				// the localized text of the given key.
				this.taskExecutorService.queue(Lang.get("services.licensing.task.install"), BasicAccountInfo.createSystem(), factory -> {
					try {
						doInstallLicenseFromFile(request);
						request.success();
					} catch (Throwable t1) {
						// Catching Throwable ensures every failure inside the executor, including
						// errors, reaches the request instead of being lost on the worker thread.
						request.failure(t1);
					}
				});
			} else {
				doInstallLicenseFromFile(request);
			}
		} catch (Throwable t) {
			// Also covers failures of queuing itself in async mode.
			throw new LicensingServiceException(t);
		}
	}

	/**
	 * Uses the defaults: the allocation check is performed and trial licenses may not be
	 * reinstalled.
	 */
	public void run(final ProductLicense productLicense) throws LicensingServiceException {
		this.run(productLicense, false, false);
	}

	/**
	 * Validation, install, state reload and tenant redistribution all happen inside one
	 * synchronized block on STATE, so two installs cannot interleave. The Limited-mode and
	 * new-license events and the log line follow after the lock is released. Any Throwable,
	 * including ones from checks without an alarm, leaves as LicensingServiceException.
	 */
	public void run(final ProductLicense productLicense, final boolean skipCheckAllocation, final boolean allowTrialLicenseReinstall) throws LicensingServiceException {
		try {
			ProductLicense activeProductLicense;
			synchronized (LicensingStateHolder.STATE) {
				LicensingState currentState = LicensingStateHolder.STATE.get();
				// newAllocationInfo stays null unless the unit mode changes while multitenancy is
				// enabled. It is later used both for tenant redistribution and to decide whether
				// correction events are sent.
				Map<String, AllocationInfo> newAllocationInfo = null;
				AllocationInfo currentAllocationInfo = null;
				LicensingConstants.LIMIT_MODE newLimitMode = null;
				try {
					this.licenseService.validate(productLicense);
					Map<String, String> properties = productLicense.getProperties();
					String newLimitModeStr = properties.get(LicensingConstants.PROPERTY.TARGET_LIMIT_MODE.toString());
					// A missing target mode means SOCKET. An unknown name makes Enum.valueOf throw
					// IllegalArgumentException, which matches none of the catches below, so it
					// raises no alarm and is only wrapped at the end.
					newLimitMode = newLimitModeStr == null ? LicensingConstants.LIMIT_MODE.SOCKET : Enum.valueOf(LicensingConstants.LIMIT_MODE.class, newLimitModeStr);
					// When no license is active yet or no state is loaded, every compatibility and
					// allocation check is skipped and the license goes straight to install.
					if (this.licenseService.hasActiveProductLicense() && currentState != null) {
						// If the current state both enforces workload compatibility and is a
						// workload license, the new license must also pass isWorkloadLicense2.
						// Otherwise the resulting IncompatibleLicenseInstallException raises
						// LicenseIncompatibleAlarm.
						if (currentState.shouldEnforceWorkloadCompatibility() && currentState.isWorkloadLicense()) {
							this.assertWorkloadLicense(properties);
						}
						if (!skipCheckAllocation) {
							// On a mode change in multitenancy, each tenant's usage is recounted
							// in the new unit mode, and those counts become the tenants'
							// allocations after install. Only the grand total is checked against
							// the new limits.
							if (currentState.getLicenseUnitLimitType() != newLimitMode && MultitenancyInfoService.isMultitenancyModeEnabled()) {
								Map<String, TenantInfo> tenants = this.multitenancyInfoService.getTenants();
								newAllocationInfo = new HashMap<>(tenants.size());
								currentAllocationInfo = this.licensedUnitsManagementService.getUsedUnitCountTotal(newLimitMode);
								for (String tid : tenants.keySet()) newAllocationInfo.put(tid, this.licensedUnitsManagementService.getUsedUnitCount(tid, newLimitMode));
								// The last argument is false here, because this branch is reached
								// only with multitenancy mode enabled.
								this.checkAllocationPossible(newLimitMode, currentAllocationInfo, properties, !MultitenancyInfoService.isMultitenancyModeEnabled());
							} else {
								// Without a mode change, multitenancy compares the units allocated
								// to tenants, while single-tenant mode compares the units actually
								// in use.
								currentAllocationInfo = MultitenancyInfoService.isMultitenancyModeEnabled() ? this.licensedUnitsManagementService.getAllocatedUnitTotal(newLimitMode) : this.licensedUnitsManagementService.getUsedUnitCountTotal(newLimitMode);
								this.checkAllocationPossible(newLimitMode, currentAllocationInfo, properties, !MultitenancyInfoService.isMultitenancyModeEnabled());
							}
						}
					}
				} catch (WrongLicenseVersionException e) {
					// Each handler raises one warning alarm naming the cause and rethrows the same
					// exception, so the install stops before the license or state is touched.
					this.alerter.alarmWarning(EventConstants.SOURCE.LICENSING, new WrongLicenseVersionAlarm(e.getLicenseVersion()));
					throw e;
				} catch (LicenseUsageLimitsExceededException e) {
					this.alerter.alarmWarning(EventConstants.SOURCE.LICENSING, new LicenseHasNotEnoughUnitsAlarm(e.getProtectedItemInfos()));
					throw e;
				} catch (MtLicenseProhibitedException e) {
					this.alerter.alarmWarning(EventConstants.SOURCE.LICENSING, new LicenseTypeCannotBeInstalledInMtAlarm());
					throw e;
				} catch (InvalidMedException e) {
					this.alerter.alarmWarning(EventConstants.SOURCE.LICENSING, new LicenseHasInvalidMedAlarm(this.brandingResolver));
					throw e;
				} catch (LicenseServiceException e) {
					this.alerter.alarmWarning(EventConstants.SOURCE.LICENSING, new LicenseCannotBeInstalledAlarm());
					throw e;
				} catch (IncompatibleLicenseInstallException e) {
					this.alerter.alarmWarning(EventConstants.SOURCE.LICENSING, new LicenseIncompatibleAlarm(this.brandingResolver));
					throw e;
				}
				// Reached only after all checks pass, and still under the lock.
				try {
					// install new license after check
					this.licenseService.install(productLicense, allowTrialLicenseReinstall);
				} catch (TrialAlreadyExistsException e) {
					// Trial-reinstall and already-active failures surface only from install, so
					// they get their own alarms here.
					this.alerter.alarmWarning(EventConstants.SOURCE.LICENSING, new TrialLicenseCannotBeReinstalledAlarm(this.brandingResolver));
					throw e;
				} catch (AlreadyActiveException e) {
					this.alerter.alarmWarning(EventConstants.SOURCE.LICENSING, new LicenseAlreadyActiveAlarm());
					throw e;
				}
				// The license is read back from the service after install, and that value drives
				// the state reload and the final events.
				activeProductLicense = this.licenseService.getActiveProductLicense();
				License activeLicense = this.licenseService.getActiveLicense();
				LicensingState loadedState;
				// The master tenant rebuilds state from the hive together with the license's time
				// worked, keeps the hive's restore counter, and resets the notified-expires-days
				// value to NO_DATA. Other tenants pass null for both, so those fields come from
				// elsewhere.
				if (MultitenancyInfoService.isMasterTenant()) {
					HiveLicensingState hiveState = this.hive.load();
					loadedState = this.loadStateOperation.loadFromHive(hiveState, activeProductLicense, activeLicense.getTimeWorked());
					loadedState.updateRestoreCounter(hiveState.getRestoreCounter());
					this.setNotifiedExpiresDays(CommonConstants.NO_DATA);
				} else {
					// no support for hive in tenants -> read hive fields from center
					loadedState = this.loadStateOperation.loadFromHive(null, activeProductLicense, null);
				}

				// The new state is published in memory first, then persisted together with the
				// license info, all before any compliance or tenant work reads it.
				LicensingStateHolder.STATE.set(loadedState);
				this.persistState(loadedState);
				this.persistLicenseInfo(loadedState);

				// some alarms are not applicable anymore
				this.alerter.dismissAlarmsWithName(new Class[] { LicenseHasExpiredAlarm.class, LicenseWillExpireAlarm.class, MaintenanceHasEndedAlarm.class, MaintenanceWillEndAlarm.class,
						MaintenanceAndSubscriptionHasEndedAlarm.class, MaintenanceAndSubscriptionWillEndAlarm.class, LicenseCannotBeUsedAlarm.class, LicenseHasChangedAlarm.class,
						LicenseIncompatibleAlarm.class, LicenseExpiredAndGracePeriodActivatedAlarm.class });
				
				// A single-tenant install finishes with a full compliance check. Multitenancy
				// instead pushes allocations down to each enabled local tenant.
				if (!MultitenancyInfoService.isMultitenancyModeEnabled()) {
					this.licensingService.runCheckAllLicenseCompliance();
				} else {
					// redistribute allocated units to the enabled local tenants
					Map<String, TenantInfo> enabledTenants = this.multitenancyInfoService.getEnabledLocalTenants();
					// Only enabled local tenants are visited, so tenants recounted at the mode
					// change but not in this map receive no new allocation here.
					for (String tid : enabledTenants.keySet()) {
						AllocationInfo newAllocationInfoForTenant = null;
						// A recount from the mode change takes priority. Without one, for example
						// when the mode is unchanged, the tenant keeps its currently allocated
						// units.
						if (newAllocationInfo != null) newAllocationInfoForTenant = newAllocationInfo.get(tid);
						if (newAllocationInfoForTenant == null) newAllocationInfoForTenant = this.licensedUnitsManagementService.getAllocatedUnits(tid);
						// Failures are caught per tenant and reported through alerter.error, so
						// one broken tenant neither stops the others nor undoes the installed
						// license.
						try {
							this.licensedUnitsManagementService.setAllocatedUnits(tid, newAllocationInfoForTenant);
							// Enabled status is checked again for each tenant before installing
							// its tenant license and announcing it.
							if (MultitenancyInfoService.isEnabled(tid)) {
								this.licensingService.installTenantLicense(tid, newAllocationInfoForTenant);
								// notify other components
								this.alerter.eventInfo(EventConstants.SOURCE.LICENSING, new NewLicenseInstalledEvent(tid, this.getProductLicense(tid)));
							}
						} catch (Throwable t) {
							this.alerter.error(t);
						}
					}
				}

				// Correction event and conversion alarm are raised only after a unit-mode
				// conversion was computed.
				if (newAllocationInfo != null) {
					this.alerter.eventInfo(EventConstants.SOURCE.LICENSING, new TenantAllocationCorrectedEvent(newAllocationInfo));
					this.alerter.alarmWarning(EventConstants.SOURCE.LICENSING, new TenantAllocationConvertedAlarm());
				}
			}
			// These run outside the lock, after the state is installed and persisted.
			this.alerter.eventInfo(EventConstants.SOURCE.LICENSING, new LimitedModeExit());
			// The event is tagged with the tenant of the account that runs the install, which is
			// the system account on the async path.
			this.alerter.eventInfo(EventConstants.SOURCE.LICENSING, new NewLicenseInstalledEvent(BasicAccountInfo.create().getTenantIdentifier(), activeProductLicense));
			// String.valueOf keeps the log message valid even if the active license or the license
			// info is null.
			this.alerter.l7info("services.licensing.install.msg", new Object[] { String.valueOf(activeProductLicense), String.valueOf(this.licensingService.getLicenseInfo()) });
		} catch (Throwable t) {
			throw new LicensingServiceException(t);
		}
	}

	/**
	 * Opens the license file and delegates to run(ProductLicense) with default flags, wrapping
	 * every failure.
	 */
	private void doInstallLicenseFromFile(final InstallLicenseRequest request) throws LicensingServiceException {
		try {
			// Logs the absolute path before opening, so a failed open can still be matched to its
			// file.
			this.alerter.l7info("services.licensing.installing.new.file", new Object[] { request.getLicenseFile().getAbsolutePath() });

			// create a product license from the provided file. Wrong license
			// file will result in an exception
			ProductLicense productLicense;
			try {
				// An unreadable or invalid file raises LicenseCannotBeInstalledAlarm here. Later
				// failures raise their alarms inside run.
				productLicense = this.licenseService.open(request.getLicenseFile());
			} catch (LicenseServiceException e) {
				this.alerter.alarmWarning(EventConstants.SOURCE.LICENSING, new LicenseCannotBeInstalledAlarm());
				throw e;
			}
			this.run(productLicense);
		} catch (Throwable t) {
			throw new LicensingServiceException(t);
		} finally {
			// Runs on success and failure alike. deleteQuietly throws nothing, so cleanup cannot
			// hide the original exception.
			if (request.isRemoveFileWhenDone()) FileUtils.deleteQuietly(request.getLicenseFile());
		}
	}

	private void assertWorkloadLicense(Map<String, String> properties) throws IncompatibleLicenseInstallException {
		// Only the license properties are consulted, not the limit mode.
		if (!LicensingUtils.isWorkloadLicense2(properties)) throw new IncompatibleLicenseInstallException();
	}

	/**
	 * Every unit type with a nonzero allocation is recorded, and the method throws once at the end
	 * only if some allocation exceeds a limit the license sets. A missing property means no limit.
	 * Example: SOCKET mode, SOCKET_COUNT "10", 12 allocated, gives an entry (12, 10, SOCKET) and
	 * the exception. A non-numeric value throws NumberFormatException with no alarm.
	 */
	private void checkAllocationPossible(LicensingConstants.LIMIT_MODE newLimitMode, AllocationInfo allocationInfo, final Map<String, String> properties, boolean singleTenant) throws LicenseUsageLimitsExceededException {
		String newSocketLimitStr = properties.get(LicensingConstants.PROPERTY.SOCKET_COUNT.toString());
		String newVmLimitStr = properties.get(LicensingConstants.PROPERTY.VM_COUNT.toString());
		String newSocketLimitForRtrStr = properties.get(LicensingConstants.PROPERTY.SOCKET_COUNT_FOR_RTR.toString());
		String newVmLimitForRtrStr = properties.get(LicensingConstants.PROPERTY.VM_COUNT_FOR_RTR.toString());
		String newSocketLimitForMonitoringStr = properties.get(LicensingConstants.PROPERTY.SOCKET_COUNT_FOR_MONITORING.toString());
		String newVmLimitForMonitoringStr = properties.get(LicensingConstants.PROPERTY.VM_COUNT_FOR_MONITORING.toString());
		String newEc2InstanceLimitStr = properties.get(LicensingConstants.PROPERTY.EC2_INSTANCE_COUNT.toString());
		String newPhysicalServerLimitStr = properties.get(LicensingConstants.PROPERTY.PHYSICAL_SERVER_COUNT.toString());
		String newPhysicalWorkstationLimitStr = properties.get(LicensingConstants.PROPERTY.PHYSICAL_WORKSTATION_COUNT.toString());
		String newOffice365UserLimitStr = properties.get(LicensingConstants.PROPERTY.OFFICE365_USER_COUNT.toString());
		String newOracleDatabaseLimitStr = properties.get(LicensingConstants.PROPERTY.ORACLE_DATABASE_COUNT.toString());
		String newNasLimitStr = properties.get(LicensingConstants.PROPERTY.TOTAL_NAS_SIZE.toString());
		String newNasSubscriptionLimitStr = properties.get(LicensingConstants.PROPERTY.TOTAL_NAS_SIZE_SUBSCRIPTION.toString());

		Integer newSocketLimit = newSocketLimitStr == null ? null : Integer.valueOf(newSocketLimitStr);
		Integer newVmLimit = newVmLimitStr == null ? null : Integer.valueOf(newVmLimitStr);
		Integer newSocketLimitForRtr = newSocketLimitForRtrStr == null ? null : Integer.valueOf(newSocketLimitForRtrStr);
		Integer newVmLimitForRtr = newVmLimitForRtrStr == null ? null : Integer.valueOf(newVmLimitForRtrStr);
		Integer newSocketLimitForMonitoring = newSocketLimitForMonitoringStr == null ? null : Integer.valueOf(newSocketLimitForMonitoringStr);
		Integer newVmLimitForMonitoring = newVmLimitForMonitoringStr == null ? null : Integer.valueOf(newVmLimitForMonitoringStr);
		Integer newEc2InstanceLimit = newEc2InstanceLimitStr == null ? null : Integer.valueOf(newEc2InstanceLimitStr);
		Integer newPhysicalServerLimit = newPhysicalServerLimitStr == null ? null : Integer.valueOf(newPhysicalServerLimitStr);
		Integer newPhysicalWorkstationLimit = newPhysicalWorkstationLimitStr == null ? null : Integer.valueOf(newPhysicalWorkstationLimitStr);
		Integer newOffice365UserLimit = newOffice365UserLimitStr == null ? null : Integer.valueOf(newOffice365UserLimitStr);
		Integer newOracleDatabaseLimit = newOracleDatabaseLimitStr == null ? null : Integer.valueOf(newOracleDatabaseLimitStr);
		Long newNasLimit = newNasLimitStr == null ? null : Long.valueOf(newNasLimitStr);
		Long newNasSubscriptionLimit = newNasSubscriptionLimitStr == null ? null : Long.valueOf(newNasSubscriptionLimitStr);

		// Workload licenses are checked by workload counts. All others are checked by the unit
		// type of their limit mode plus the separate per-type limits.
		boolean isWorkloadLicense = LicensingUtils.isWorkloadLicense(newLimitMode, newVmLimit, newEc2InstanceLimit, newPhysicalServerLimit, newPhysicalWorkstationLimit, newOracleDatabaseLimit, newNasLimit);

		boolean isExceedLimitUsage = false;
		List<ProtectedUsageLimitInfo> protectedUsageLimitInfos = new ArrayList<>();

		if (isWorkloadLicense) {
			// The workload limit is read from the VM_COUNT property.
			Integer newWorkloadLimit = newVmLimit;
			Integer workloadAllocated = allocationInfo.getAllocatedWorkloads();

			/*
			 * for a single tenant, subtract NAS subscription workloads that are
			 * already covered by the NAS subscription pool
			 */
			if (singleTenant) workloadAllocated -= InstallLicenseOperation.coveredNasWorkloads(allocationInfo.getAllocatedTotalNasSize(),
					properties.containsKey(LicensingConstants.PROPERTY.TOTAL_NAS_SIZE_SUBSCRIPTION.toString()),
					newNasSubscriptionLimit);
			
			// An exceeded NAS subscription pool sets the flag but adds no ProtectedUsageLimitInfo,
			// so the exception's list may not show this cause.
			if (newNasSubscriptionLimit != null && allocationInfo.getAllocatedTotalNasSizeSubscription() > newNasSubscriptionLimit) {
				isExceedLimitUsage = true;
			}

			// Same pattern for each pair: record the allocation if nonzero, then flag it if it is
			// above a non-null limit.
			collectProtectedUsageLimit(protectedUsageLimitInfos, newWorkloadLimit, workloadAllocated, AllocationInfo.UNIT_TYPE.WORKLOAD);
			if (newWorkloadLimit != null && workloadAllocated > newWorkloadLimit) isExceedLimitUsage = true;

			Integer newWorkloadLimitForRtr = newVmLimitForRtr;
			Integer workloadAllocatedForRtr = allocationInfo.getAllocatedWorkloadsForRtr();
			collectProtectedUsageLimit(protectedUsageLimitInfos, newWorkloadLimitForRtr, workloadAllocatedForRtr, AllocationInfo.UNIT_TYPE.WORKLOAD_FOR_RTR);
			if (newWorkloadLimitForRtr != null && workloadAllocatedForRtr > newWorkloadLimitForRtr) isExceedLimitUsage = true;

			Integer newWorkloadLimitForMonitoring = newVmLimitForMonitoring;
			Integer workloadAllocatedForMonitoring = allocationInfo.getAllocatedWorkloadsForMonitoring();
			collectProtectedUsageLimit(protectedUsageLimitInfos, newWorkloadLimitForMonitoring, workloadAllocatedForMonitoring, AllocationInfo.UNIT_TYPE.WORKLOAD_FOR_MONITORING);
			if (newWorkloadLimitForMonitoring != null && workloadAllocatedForMonitoring > newWorkloadLimitForMonitoring) isExceedLimitUsage = true;
		} else {
			// Only SOCKET and VM are handled. Any other mode throws FeatureNotSupportedException,
			// which is not caught by the alarm handlers in run.
			switch (newLimitMode) {
				case SOCKET:
					collectProtectedUsageLimit(protectedUsageLimitInfos, newSocketLimit, allocationInfo.getAllocated(), AllocationInfo.UNIT_TYPE.SOCKET);
					if (newSocketLimit != null && allocationInfo.getAllocated() > newSocketLimit) isExceedLimitUsage = true;
					collectProtectedUsageLimit(protectedUsageLimitInfos, newSocketLimitForRtr, allocationInfo.getAllocatedForRtr(), AllocationInfo.UNIT_TYPE.SOCKET_FOR_RTR);
					if (newSocketLimitForRtr != null && allocationInfo.getAllocatedForRtr() > newSocketLimitForRtr) isExceedLimitUsage = true;
					collectProtectedUsageLimit(protectedUsageLimitInfos, newSocketLimitForMonitoring, allocationInfo.getAllocatedForMonitoring(), AllocationInfo.UNIT_TYPE.SOCKET_FOR_MONITORING);
					if (newSocketLimitForMonitoring != null && allocationInfo.getAllocatedForMonitoring() > newSocketLimitForMonitoring) isExceedLimitUsage = true;
					break;
				case VM:
					collectProtectedUsageLimit(protectedUsageLimitInfos, newVmLimit, allocationInfo.getAllocated(), AllocationInfo.UNIT_TYPE.VM);
					if (newVmLimit != null && allocationInfo.getAllocated() > newVmLimit) isExceedLimitUsage = true;
					collectProtectedUsageLimit(protectedUsageLimitInfos, newVmLimitForRtr, allocationInfo.getAllocatedForRtr(), AllocationInfo.UNIT_TYPE.VM_FOR_RTR);
					if (newVmLimitForRtr != null && allocationInfo.getAllocatedForRtr() > newVmLimitForRtr) isExceedLimitUsage = true;
					collectProtectedUsageLimit(protectedUsageLimitInfos, newVmLimitForMonitoring, allocationInfo.getAllocatedForMonitoring(), AllocationInfo.UNIT_TYPE.VM_FOR_MONITORING);
					if (newVmLimitForMonitoring != null && allocationInfo.getAllocatedForMonitoring() > newVmLimitForMonitoring) isExceedLimitUsage = true;
					break;
				default:
					throw new FeatureNotSupportedException();
			}

			// These per-type limits apply to non-workload licenses whatever their socket or VM
			// mode.
			collectProtectedUsageLimit(protectedUsageLimitInfos, newEc2InstanceLimit, allocationInfo.getAllocatedEc2Instances(), AllocationInfo.UNIT_TYPE.EC2_INSTANCES);
			if (newEc2InstanceLimit != null && allocationInfo.getAllocatedEc2Instances() > newEc2InstanceLimit) isExceedLimitUsage = true;

			collectProtectedUsageLimit(protectedUsageLimitInfos, newPhysicalServerLimit, allocationInfo.getAllocatedPhysicalServers(), AllocationInfo.UNIT_TYPE.PHYSICAL_SERVERS);
			if (newPhysicalServerLimit != null && allocationInfo.getAllocatedPhysicalServers() > newPhysicalServerLimit) isExceedLimitUsage = true;

			collectProtectedUsageLimit(protectedUsageLimitInfos, newPhysicalWorkstationLimit, allocationInfo.getAllocatedPhysicalWorkstations(), AllocationInfo.UNIT_TYPE.PHYSICAL_WORKSTATIONS);
			if (newPhysicalWorkstationLimit != null && allocationInfo.getAllocatedPhysicalWorkstations() > newPhysicalWorkstationLimit) isExceedLimitUsage = true;

			collectProtectedUsageLimit(protectedUsageLimitInfos, newOracleDatabaseLimit, allocationInfo.getAllocatedOracleDatabases(), AllocationInfo.UNIT_TYPE.ORACLE_DATABASES);
			if (newOracleDatabaseLimit != null && allocationInfo.getAllocatedOracleDatabases() > newOracleDatabaseLimit) isExceedLimitUsage = true;

			// NAS is reported in workload units through integer division, so with rate R a limit
			// of 2.5R shows as 2. toIntExact throws ArithmeticException if the quotient exceeds
			// the int range.
			collectProtectedUsageLimit(protectedUsageLimitInfos, newNasLimit == null ? null : Integer.valueOf(Math.toIntExact(newNasLimit / LicensingUtils.NAS_TO_WORKLOAD_RATE)),
					Math.toIntExact(allocationInfo.getAllocatedTotalNasSize() / LicensingUtils.NAS_TO_WORKLOAD_RATE), AllocationInfo.UNIT_TYPE.TOTAL_NAS_SIZE);
			// The exceed test compares raw sizes, not the truncated workload figures shown in the
			// report.
			if (newNasLimit != null && allocationInfo.getAllocatedTotalNasSize() > newNasLimit) isExceedLimitUsage = true;
		}

		// Office 365 users are checked for both workload and non-workload licenses.
		collectProtectedUsageLimit(protectedUsageLimitInfos, newOffice365UserLimit, allocationInfo.getAllocatedOffice365Users(), AllocationInfo.UNIT_TYPE.OFFICE365_USERS);
		if (newOffice365UserLimit != null && allocationInfo.getAllocatedOffice365Users() > newOffice365UserLimit) isExceedLimitUsage = true;

		// The list also holds types that stayed within their limits, so the alarm can show the
		// full picture.
		if (isExceedLimitUsage) throw new LicenseUsageLimitsExceededException(protectedUsageLimitInfos);
	}

	private void collectProtectedUsageLimit(List<ProtectedUsageLimitInfo> protectedUsageLimitInfos, Integer newLimit, Integer allocated, AllocationInfo.UNIT_TYPE unitType) {
		// A zero allocation is skipped, but a null one does not equal 0 and is added.
		if (!Integer.valueOf(0).equals(allocated)) {
			ProtectedUsageLimitInfo protectedInstanceInfo = new ProtectedUsageLimitInfo(allocated, newLimit, unitType);
			protectedUsageLimitInfos.add(protectedInstanceInfo);
		}
	}
	
	/**
	 * Given used nas size and nas subscription pool limit it returns number of subscription workloads that are already 
	 * covered by the pool
	 */
	static int coveredNasWorkloads(Long usedNasSize, boolean nasSubscriptionPresent, Long newNasSubscriptionLimit) {
		// Returns 0 when there is no positive usage or the license has no NAS subscription key.
		if (usedNasSize != null && usedNasSize > 0 && nasSubscriptionPresent) {
			int chargedWithoutPool = LicensingUtils.convertNasToWorkloads(usedNasSize, false);
			// The key is present but its value is null, so the whole pool-less charge counts as
			// covered.
			if (newNasSubscriptionLimit == null) return chargedWithoutPool;
			// A zero or negative pool covers nothing.
			if (newNasSubscriptionLimit <= 0L) return 0;
			// Covered workloads are the charge without the pool minus the charge with it, clamped
			// at 0. Example: 5 without the pool and 2 with it gives 3, which the caller subtracts
			// from allocated workloads.
			int chargedWithPool = LicensingUtils.calculatedUsedNasWorkloads(usedNasSize, newNasSubscriptionLimit, true);
			return Math.max(0, chargedWithoutPool - chargedWithPool);
		}
		return 0;
	}
}
