/*
 * Drives a tenant through enable, disable and removal by calling each TenantLifecycleAware service
 * in a fixed plan order built once at startup. Each main step has a matching after-step (runEnable
 * and runAfterEnable, runDisable and runAfterDisable, runRemoval and runAfterRemoval) that walks
 * the same plan again. The main step never triggers its after-step, so the caller has to run it.
 * The logging service and the tenant database sit outside the plans: they are brought up before a
 * plan runs and taken down after it. If enable or disable fails part way, the services already
 * processed are undone in reverse order.
 */
package com.company.product.services.multitenancy.core.lifecycle;

import com.company.product.services.core.annotations.N;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.home.pql.core.ProductQualifiedLeadService;
import com.company.product.services.multitenancy.MultitenancyConstants.STATE_CHANGE_REASON;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.core.exceptions.MultitenancyServiceException;
import com.company.product.services.multitenancy.database.DatabaseControlService;
import com.company.product.services.multitenancy.database.DatabaseControlServiceException;
import com.company.product.services.multitenancy.tenant.model.LicenseAllocationInfo;
import com.company.product.services.savepoint.core.SavepointEventHandlingService;
import com.company.product.services.support.core.SupportEventHandlingService;
import com.company.product.services.timecounter.core.TimeCounterEventHandlingService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.CollectionUtils;

import jakarta.annotation.PostConstruct;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * This service defines the plans that specify the order in which the tenant services are enabled, disabled or removed.
 */

@Service
public class TenantInitializationService {

	/**
	 * Enables and closes the tenant's database for local tenants, where remote is false. It also
	 * sets up the session factory for the master tenant at startup, whether or not remote is set.
	 */
	@Autowired private DatabaseControlService databaseControlService;
	/**
	 * Receives failures that are reported but not rethrown, such as errors during rollback or in
	 * runAfterEnable and runAfterDisable.
	 */
	@Autowired @Qualifier("AlerterMt") private Alerter alerter;

	/**
	 * Kept out of every plan and called directly around it, so it comes up before the plan's
	 * services and goes down after them. runEnable and its failure paths skip it for the master
	 * tenant.
	 */
	@Autowired private TenantLifecycleAware loggingServiceImpl;
	@Autowired private TenantLifecycleAware ephemeralDataServiceImpl;
	@Autowired private TenantLifecycleAware repositoryImportSessionService;
	@Autowired private TenantLifecycleAware maintenanceService;
	@Autowired private TenantLifecycleAware backupRepositoryEventHandlingService;
	@Autowired private TenantLifecycleAware hypervisorDiscoveryPeriodicUpdateService;
	@Autowired private TenantLifecycleAware jobEventHandlingService;
	@Autowired private TenantLifecycleAware licensingEventHandlingService;
	@Autowired private TenantLifecycleAware licensedUnitsManagementService;
	@Autowired private TenantLifecycleAware brandingResolver;
	@Autowired private TenantLifecycleAware brandingService;
	@Autowired private TenantLifecycleAware messageNotificationSettingsResolver;
	@Autowired private TenantLifecycleAware systemFormatsResolver;
	@Autowired private TenantLifecycleAware transporterLoadManagerService;
	@Autowired private TenantLifecycleAware lockServiceImpl;
	@Autowired private TenantLifecycleAware reportingEventHandlingService;
	@Autowired private TenantLifecycleAware scheduleServiceImpl;
	@Autowired private TenantLifecycleAware callHomeDialogService;
	@Autowired private TenantLifecycleAware requestThrottlingService;
	@Autowired private TenantLifecycleAware authenticationServiceDefaults;
	@Autowired private TenantLifecycleAware backupServiceDefaults;
	@Autowired private TenantLifecycleAware brandingServiceDefaults;
	@Autowired private TenantLifecycleAware transporterEventHandlingService;
	@Autowired private TenantLifecycleAware eventMaintenanceService;
	@Autowired private TenantLifecycleAware messageNotificationServiceEventHandlingService;
	@Autowired private TenantLifecycleAware itemRecoveryResolverService;
	@Autowired private TenantLifecycleAware itemRecoveryService;
	@Autowired private TenantLifecycleAware licensingServiceDefaults;
	@Autowired private TenantLifecycleAware tenantStatsUpdater;
	@Autowired private TenantLifecycleAware multitenancyFencingService;
	@Autowired private TenantLifecycleAware periodicBundleUploadService;
	@Autowired private TenantLifecycleAware volatileObjectService;
	@Autowired private TenantLifecycleAware tenantDefaultsService;
	@Autowired @Qualifier("SettingsService") private TenantLifecycleAware settingsService;
	@Autowired private TenantLifecycleAware settingsEventHandlingService;
	@Autowired private TenantLifecycleAware taskExecutorServiceImpl;
	@Autowired private TenantLifecycleAware configurationInfoServiceDefaults;
	@Autowired private TenantLifecycleAware vmwareDiscoveryService;
	@Autowired private TenantLifecycleAware transporterAccessMonitorService;
	@Autowired private TenantLifecycleAware activityEventHandlingService;
	@Autowired private TenantLifecycleAware globalSettingsService;
	@Autowired private TenantLifecycleAware selfBackupEventHandlingService;
	@Autowired private TenantLifecycleAware selfBackupExecutionEventHandlingService;
	@Autowired private TenantLifecycleAware liveChatEventHandlingService;
	@Autowired private TenantLifecycleAware bandwidthAllocationService;
	@Autowired private TenantLifecycleAware bandwidthThrottlingEventHandlingService;
	@Autowired private TenantLifecycleAware activeDirectoryEventHandlingService;
	@Autowired private TenantLifecycleAware removeDeleteUsersGroupsEventHandlingService;
	@Autowired private TenantLifecycleAware sslCertificateEventHandlingService;
	@Autowired private TenantLifecycleAware callHomeEventService;
	@Autowired private TenantLifecycleAware autoUpdateEventHandlingService;
	@Autowired private TenantLifecycleAware tapeEventHandlingService;
	@Autowired private TenantLifecycleAware dataCollectorEventHandlingService;
	@Autowired private TenantLifecycleAware registrationEventHandlingService;
	@Autowired private TenantLifecycleAware usersRolesEventHandlingService;
	@Autowired private TenantLifecycleAware mspEventHandlingService;
	@Autowired private TenantLifecycleAware standaloneEventHandlingService;
	@Autowired private ProductQualifiedLeadService productQualifiedLeadService;
	@Autowired private TenantLifecycleAware monitoringEventHandlingService;
	@Autowired private TenantLifecycleAware externalDatabaseEventHandlingService;
	@Autowired private SavepointEventHandlingService savepointEventHandlingService;
	@Autowired private TimeCounterEventHandlingService timeCounterEventHandlingService;
	@Autowired private TenantLifecycleAware productUsageEventHandlingService;
	@Autowired private TenantLifecycleAware hypervisorDiscoveryService;
	@Autowired private TenantLifecycleAware expertLocalizationEventHandlingService;
	@Autowired private SupportEventHandlingService supportEventHandlingService;
	@Autowired private TenantLifecycleAware fileIndexingEventHandlingService;
	@Autowired private TenantLifecycleAware alertTemplateEventHandlingService;
	@Autowired private TenantLifecycleAware monitoringReportEventHandlingService;
	@Autowired private TenantLifecycleAware alertMailQueueService;
	@Autowired private TenantLifecycleAware mtDataCollectEventHandlingService;
	@Autowired private TenantLifecycleAware activeDirectConnectEventHandlingService;
	@Autowired private TenantLifecycleAware debugConfigService;

	/**
	 * Built in init and not changed afterwards. Its order is the order in which tenantEnable and
	 * tenantAfterEnable are called for local tenants.
	 */
	private List<TenantLifecycleAware> enablePlan;
	/**
	 * Holds the same services in the same order as enablePlan. It is used for tenantRemove and
	 * tenantAfterRemove.
	 */
	private List<TenantLifecycleAware> removalPlan;
	/**
	 * Holds enablePlan reversed, so a service is disabled only after every service enabled later
	 * than it has been disabled.
	 */
	private List<TenantLifecycleAware> disablePlan;

	/**
	 * These are the plans used when remote is true. init leaves all three empty, so for a remote
	 * tenant only the steps outside the plan run.
	 */
	private List<TenantLifecycleAware> enableRemoteTenantPlan;
	private List<TenantLifecycleAware> disableRemoteTenantPlan;
	private List<TenantLifecycleAware> removalRemoteTenantPlan;

	/**
	 * Runs after field injection. The plan lists hold the injected beans, which would still be
	 * null in a constructor or field initializer.
	 */
	@PostConstruct
	private void init() {
		// List position is the dependency order. A service enabled later can rely on everything
		// before it being enabled, and through disablePlan it is disabled before them. A new
		// service must be placed with this in mind.
		enablePlan = CollectionUtils.arl(settingsService,
										 globalSettingsService,
							taskExecutorServiceImpl, scheduleServiceImpl, configurationInfoServiceDefaults, authenticationServiceDefaults, lockServiceImpl,
							ephemeralDataServiceImpl, repositoryImportSessionService, requestThrottlingService,
							brandingServiceDefaults, brandingResolver, brandingService, tenantDefaultsService,
							messageNotificationSettingsResolver, systemFormatsResolver,
							licensedUnitsManagementService, licensingServiceDefaults, licensingEventHandlingService,
							transporterAccessMonitorService, transporterLoadManagerService, transporterEventHandlingService,
							backupServiceDefaults, backupRepositoryEventHandlingService, tapeEventHandlingService,
							hypervisorDiscoveryPeriodicUpdateService, vmwareDiscoveryService, callHomeDialogService,
							periodicBundleUploadService, maintenanceService, reportingEventHandlingService,
							volatileObjectService, itemRecoveryResolverService, itemRecoveryService,
							jobEventHandlingService,
							eventMaintenanceService,
							messageNotificationServiceEventHandlingService, tenantStatsUpdater, multitenancyFencingService,
							activityEventHandlingService,
							selfBackupEventHandlingService,	selfBackupExecutionEventHandlingService,
							liveChatEventHandlingService, bandwidthAllocationService, bandwidthThrottlingEventHandlingService,
							sslCertificateEventHandlingService, callHomeEventService, autoUpdateEventHandlingService,
							activeDirectoryEventHandlingService, removeDeleteUsersGroupsEventHandlingService,
							dataCollectorEventHandlingService, registrationEventHandlingService, usersRolesEventHandlingService,
							mspEventHandlingService, standaloneEventHandlingService,
							productQualifiedLeadService, monitoringEventHandlingService,
							externalDatabaseEventHandlingService, savepointEventHandlingService,
							timeCounterEventHandlingService, productUsageEventHandlingService,
							hypervisorDiscoveryService, expertLocalizationEventHandlingService,
							supportEventHandlingService, fileIndexingEventHandlingService,
							alertTemplateEventHandlingService, monitoringReportEventHandlingService,
							alertMailQueueService, settingsEventHandlingService, mtDataCollectEventHandlingService,
							activeDirectConnectEventHandlingService, debugConfigService
			);

		// Made as a separate copy, so removal runs services in enable order rather than reversed.
		removalPlan = new ArrayList<>(enablePlan);

		// Copied before reversing so that enablePlan itself keeps its order.
		disablePlan = new ArrayList<>(enablePlan);
		Collections.reverse(disablePlan);

		enableRemoteTenantPlan = new ArrayList<>();
		disableRemoteTenantPlan = new ArrayList<>();
		// Copies an empty list, so this plan is empty as well.
		removalRemoteTenantPlan = new ArrayList<>(enableRemoteTenantPlan);
	}

	// ##########################
	// ###   ENABLE 
	// ##########################

	/**
	 * Runs the enable procedures. This SHOULD NOT run the actual steps that need 
	 * to happen after enabling. For instance, it should not trigger 
	 * {@link TenantLifecycleAware#tenantAfterEnable(TenantLifecycleRequest)} on any
	 * TenantLifecycleAware service. 
	 * 
	 */
	public void runEnable(String tid, String tenantName, boolean remote, @N LicenseAllocationInfo lai,
			STATE_CHANGE_REASON reason) throws MultitenancyServiceException {

		// For the master tenant, the logging service is neither enabled here nor disabled on
		// failure.
		boolean isMasterTenant = MultitenancyInfoService.isMasterTenant(tid);
		TenantLifecycleRequest request = new TenantLifecycleRequest(tid, tenantName, reason, lai);

		// Note: In case of exceptions the disable-logic fires, that's why we better be really
		// sure about what exceptions occur during any enable and disable calls

		try {
			if (!isMasterTenant) {
				loggingServiceImpl.tenantEnable(request);
			}

			// Only the master tenant, and only when the reason is STARTUP, sets up the session
			// factory; this happens before any tenant database is enabled.
			if (isMasterTenant && request.isStartup()) {
				databaseControlService.setupSessionFactoryByDialect();
			}

			// Remote tenants skip opening a local database.
			if (!remote) {
				databaseControlService.enableDatabaseIfExists(tid);
			}
		}
		catch (Throwable t) {
			// The plan has not run yet, so only the logging service needs undoing before the
			// failure is wrapped and rethrown.
			if (!isMasterTenant) {
				try {
					loggingServiceImpl.tenantDisable(request);
				}
				catch (Throwable t1) {
					alerter.error(t1);
				}
			}

			throw new MultitenancyServiceException(t);
		}

		// A service is added to processed only after its tenantEnable returns. A service that
		// throws is therefore not in processed and is not disabled during rollback.
		List<TenantLifecycleAware> plan = getEnablePlan(remote);
		List<TenantLifecycleAware> processed = new ArrayList<>(plan.size());
		try {
			for (TenantLifecycleAware service : plan) {
				service.tenantEnable(request);
				processed.add(service);
			}
		}
		catch (Throwable t) {
			throw new MultitenancyServiceException(t);
		}
		finally {
			//
			// we always perform a disable in the event of an error
			// the services must be disabled in 'REVERSE' order of enabling
			// Because: when enabling 'x' fails, value of processed array is less than plan.size()
			//
			if (plan.size() != processed.size()) {
				// Example: with plan [a, b, c, d, e] and c throwing, processed is [a, b]. Reversed
				// it is [b, a], so b is disabled before a, and then both get tenantAfterDisable in
				// that order. An empty plan leaves both sizes at 0 and skips rollback.
				Collections.reverse(processed);

				for (TenantLifecycleAware service : processed) {
					try {
						service.tenantDisable(request);
					}
					catch (Exception e) {
						alerter.error(e);
					}
				}

				// The second pass runs only after every processed service has been disabled,
				// matching the normal disable-then-after-disable sequence. Each call has its own
				// try, so one failure does not stop the rest.
				for (TenantLifecycleAware service : processed) {
					try {
						service.tenantAfterDisable(request);
					}
					catch (Exception e) {
						alerter.error(e);
					}
				}

				// The database and the logging service are torn down last, in the opposite order
				// from how they were brought up.
				if (!remote) {
					try {
						databaseControlService.closeDatabase(tid);
					}
					catch (DatabaseControlServiceException e) {
						alerter.error(e);
					}
				}

				if (!isMasterTenant) {
					try {
						loggingServiceImpl.tenantDisable(request);
					}
					catch (Throwable t1) {
						alerter.error(t1);
					}
				}
			}
		}
	}

	/**
	 * Calls logging first, then each plan service in enable order. The first failure is reported
	 * to the alerter and stops the remaining services; nothing is rolled back and nothing is
	 * thrown.
	 */
	public void runAfterEnable(String tid, String tenantName, boolean remote, @N LicenseAllocationInfo lai,
			STATE_CHANGE_REASON reason) {
		MultitenancyInfoService.isMasterTenant(tid);
		TenantLifecycleRequest request = new TenantLifecycleRequest(tid, tenantName, reason, lai);

		try {
			loggingServiceImpl.tenantAfterEnable(request);

			List<TenantLifecycleAware> plans = getEnablePlan(remote);
			for (TenantLifecycleAware service : plans) {
				service.tenantAfterEnable(request);
			}
		}
		catch (Throwable t) {
			alerter.error(t);
		}
	}

	// ##########################
	// ###   DISABLE
	// ##########################

	public void runDisable(String tid, String tenantName, boolean remote, @N LicenseAllocationInfo lai,
			STATE_CHANGE_REASON reason) throws MultitenancyServiceException {

		MultitenancyInfoService.isMasterTenant(tid);
		TenantLifecycleRequest request = new TenantLifecycleRequest(tid, tenantName, reason, lai);

		// Note: In case of exceptions the enable-logic fires, that's why we better be really
		// sure about what exceptions occur during enable and disable calls

		List<TenantLifecycleAware> plan = getDisablePlan(remote);
		// Walks disablePlan, which is enable order reversed. On failure, the services already
		// disabled are enabled again in reverse, which puts them back in enable order. Example:
		// disablePlan [e, d, c, b, a] with c throwing gives processed [e, d], reversed to [d, e],
		// so d is enabled and then e.
		List<TenantLifecycleAware> processed = new ArrayList<>(plan.size());
		try {
			for (TenantLifecycleAware service : plan) {
				service.tenantDisable(request);
				processed.add(service);
			}
		}
		catch (Throwable t) {
			throw new MultitenancyServiceException(t);
		}
		finally {
			// we always perform an enable in the event of an error
			// the services must be enabled in 'REVERSE' order of disabling
			// Because: when disabling 'x' fails, value of processed array is less than plan.size()
			//
			if (plan.size() != processed.size()) {
				Collections.reverse(processed);

				for (TenantLifecycleAware service : processed) {
					try {
						service.tenantEnable(request);
					}
					catch (Exception e) {
						alerter.error(e);
					}
				}

				// tenantAfterEnable runs only once every rolled-back service has been enabled
				// again, as in the normal enable sequence.
				for (TenantLifecycleAware service : processed) {
					try {
						service.tenantAfterEnable(request);
					}
					catch (Exception e) {
						alerter.error(e);
					}
				}
			}
		}

		// Reached only on success, because the catch rethrows. After a plan failure the database
		// stays open and logging stays enabled for the re-enabled services.
		if (!remote) {
			try {
				databaseControlService.closeDatabase(tid);
			}
			catch (DatabaseControlServiceException e) {
				alerter.error(e);
			}
		}

		try {
			// Unlike runEnable, this disables logging for the master tenant too.
			loggingServiceImpl.tenantDisable(request);
		}
		catch (Throwable t) {
			alerter.error(t);
		}
	}

	/**
	 * Calls plan services in disable order first and logging last, the reverse of runAfterEnable.
	 * The first failure is reported to the alerter and ends the loop without throwing.
	 */
	public void runAfterDisable(String tid, String tenantName, boolean remote, LicenseAllocationInfo lai,
			STATE_CHANGE_REASON reason) {

		TenantLifecycleRequest request = new TenantLifecycleRequest(tid, tenantName, reason, lai);

		try {
			List<TenantLifecycleAware> plans = getDisablePlan(remote);
			for (TenantLifecycleAware service : plans) {
				service.tenantAfterDisable(request);
			}
			loggingServiceImpl.tenantAfterDisable(request);
		}
		catch (Throwable t) {
			alerter.error(t);
		}
	}

	// ##########################
	// ###   REMOVE
	// ##########################

	public void runRemoval(String tid, String tenantName, boolean remote, boolean destroy)
			throws MultitenancyServiceException {

		// The master tenant cannot be removed. This is checked before anything is opened.
		boolean isMasterTenant = MultitenancyInfoService.isMasterTenant(tid);
		if (isMasterTenant) {
			throw new FeatureNotSupportedException("cannot remove master tenant");
		}

		// Removal requests always carry MANUAL as the reason and no license allocation. The
		// destroy flag is passed through to the services.
		TenantRemoveLifecycleRequest request = new TenantRemoveLifecycleRequest(tid, tenantName,
				STATE_CHANGE_REASON.MANUAL, null, destroy);

		try {
			// Logging and the local database are brought up before any service's tenantRemove
			// runs. A failure here is wrapped before any plan service is called.
			loggingServiceImpl.tenantEnable(request);

			if (!remote) {
				databaseControlService.enableDatabaseIfExists(tid);
			}
		}
		catch (Exception e) {
			throw new MultitenancyServiceException(e);
		}

		try {
			// There is no rollback on failure: services already removed stay removed, and the
			// catch only closes the database and disables logging.
			for (TenantLifecycleAware service : getRemovalPlan(remote)) {
				service.tenantRemove(request);
			}

			// On success, the database is closed and logging gets tenantRemove rather than
			// tenantDisable.
			if (!remote) {
				databaseControlService.closeDatabase(tid);
			}

			loggingServiceImpl.tenantRemove(request);

		}
		catch (Throwable t) {
			// Cleanup reverses the setup: the database is closed, then logging is disabled, and
			// then the original failure is wrapped.
			if (!remote) {
				try {
					databaseControlService.closeDatabase(tid);
				}
				catch (DatabaseControlServiceException e) {
					alerter.error(e);
				}
			}

			try {
				loggingServiceImpl.tenantDisable(request);
			}
			catch (Throwable t1) {
				alerter.error(t1);
			}

			throw new MultitenancyServiceException(t);
		}
	}

	/**
	 * Unlike the other after-steps, this has no try/catch. The first service failure propagates to
	 * the caller and skips the remaining services and logging.
	 */
	public void runAfterRemoval(String tid, String tenantName, boolean remote, boolean wasDestroyed) {

		boolean isMasterTenant = MultitenancyInfoService.isMasterTenant(tid);
		if (isMasterTenant) {
			throw new FeatureNotSupportedException("cannot remove master tenant");
		}

		TenantRemoveLifecycleRequest request = new TenantRemoveLifecycleRequest(tid, tenantName,
				STATE_CHANGE_REASON.MANUAL, null, wasDestroyed);

		// Uses the same order as runRemoval, with logging last.
		for (TenantLifecycleAware service : getRemovalPlan(remote)) {
			service.tenantAfterRemove(request);
		}

		loggingServiceImpl.tenantAfterRemove(request);
	}

	// #################################
	// ###  PRIVATE METHODS  ###
	// #################################

	private List<TenantLifecycleAware> getEnablePlan(boolean remoteTenant) {
		return remoteTenant ?
				enableRemoteTenantPlan :
				enablePlan;
	}

	private List<TenantLifecycleAware> getDisablePlan(boolean remoteTenant) {
		return remoteTenant ?
				disableRemoteTenantPlan :
				disablePlan;
	}

	private List<TenantLifecycleAware> getRemovalPlan(boolean remoteTenant) {
		return remoteTenant ?
				removalRemoteTenantPlan :
				removalPlan;
	}
}
