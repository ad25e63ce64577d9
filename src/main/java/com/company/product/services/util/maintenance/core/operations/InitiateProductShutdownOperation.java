/*
 * Shuts the product down in four steps run in a fixed order: stop the embedded Catalina server
 * and, in multitenancy mode, the MSP connection; then stop registered operations; then jobs; then
 * activities. Operations and activities are stopped once per enabled local tenant under that
 * tenant's system identity, or once as the master system when multitenancy is off, because
 * OperationServiceImpl keeps its registry per tenant. Failures while stopping ports are only
 * logged, so the later steps still run. Anything else thrown escapes run() wrapped in
 * MaintenanceServiceException and skips the steps after it.
 */
package com.company.product.services.util.maintenance.core.operations;

import com.company.product.bootstrap.Bootstrap;
import com.company.product.services.activity.core.ActivityService;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.i18n.Lang;
import com.company.product.services.job.jobExecution.JobExecutionService;
import com.company.product.services.job.run.jobRunner.thread.tasks.JobRunTask;
import com.company.product.services.msp.msp.core.MspConnectionService;
import com.company.product.services.msp.msp.core.call.MSPConnectionRequest;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.util.TenantInfo;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.maintenance.core.MaintenanceServiceException;
import com.company.product.services.util.operation.OperationService;
import com.company.product.services.util.operation.call.StopAllResponse;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class InitiateProductShutdownOperation {

	@Autowired
	private JobExecutionService jobExecutionService;
	@Autowired
	private MultitenancyInfoService multitenancyInfoService;
	@Autowired
	protected OperationService operationService;
	@Autowired
	private MspConnectionService mspConnectionService;
	@Autowired
	private ActivityService activityService;
	@Autowired
	@Qualifier("AlerterMain")
	private Alerter alerter;

	/**
	 * Timeout passed to operationService.stopAll; OperationServiceImpl reads it in milliseconds
	 * and polls every 500 ms.
	 */
	private static final int TIMEOUT_WAIT_ACTIVITIES_SHUTDOWN = 1000;
	private static final int TIMEOUT_WAIT_JOBS_SHUTDOWN = 10000;

	/**
	 * Catching Throwable also wraps Errors and runtime exceptions, so callers only ever see
	 * MaintenanceServiceException from this method.
	 */
	public void run() throws MaintenanceServiceException {
		try {
			stopListeningPorts();
			stopAllOperations();
			stopAllJobs();
			stopAllActivities();
		} catch (Throwable t) {
			throw new MaintenanceServiceException(t);
		}
	}

	private void stopListeningPorts() {
		// Stopping HTTP ports - no new request will be handled
		try {

			Bootstrap.getCatalina().stop();
		} catch (Throwable t) {
			alerter.error(t);
		}
		// The MSP shutdown runs once as the master system rather than per tenant, and only in
		// multitenancy mode; a failure is logged just like the Catalina one.
		if (MultitenancyInfoService.isMultitenancyModeEnabled()) {
			try {
				new RunAsClosure() {
					@Override
					public <T>T execute() throws Exception {
						mspConnectionService.shutdown(MSPConnectionRequest.MSPInstallmentType.OTHERS);
						return null;
					}
				}.runAsMasterSystem();
			} catch (Throwable t) {
				alerter.error(t);
			}

		}
	}

	private void stopAllOperations() throws Exception {
		if (MultitenancyInfoService.isMultitenancyModeEnabled()) {
			Map<String, TenantInfo> enabledTenants = multitenancyInfoService.getEnabledLocalTenants();
			for (String tid : enabledTenants.keySet()) {
				// A tenant is checked again with the static isEnabled, so one disabled after the
				// map was read is skipped.
				if (!MultitenancyInfoService.isEnabled(tid))
					continue;

				new RunAsClosure() {
					@Override
					public <T>T execute() throws Exception {
						// Runs inside the tenant context set by runAsSystemNoException, so stopAll
						// reaches only this tenant's operations; the Boolean it returns is not
						// inspected by the loop.
						StopAllResponse response = operationService.stopAll(TIMEOUT_WAIT_ACTIVITIES_SHUTDOWN);
						return (T) Boolean.valueOf(response.success());
					}
				}.runAsSystemNoException(tid);
			}
		} else {
			new RunAsClosure() {
				@Override
				public <T>T execute() throws Exception {
					StopAllResponse response = operationService.stopAll(TIMEOUT_WAIT_ACTIVITIES_SHUTDOWN);
					return (T) Boolean.valueOf(response.success());
				}
			}.runAsMasterSystemNoException();
		}
	}

	private void stopAllJobs() {
		// Job stopAll manages tenant to stop in multitenancy or the master in single-slave mode
		jobExecutionService.stopAll(TIMEOUT_WAIT_JOBS_SHUTDOWN, JobRunTask.STOP_REASON.PRODUCT_SHUTDOWN,
				Lang.toKey("services.maintenance.product.shutdown.reason"));
	}

	private void stopAllActivities() throws Exception {

		// Mirrors stopAllOperations: one activity stop per still-enabled local tenant, or a single
		// master-system call when multitenancy is off.
		if (MultitenancyInfoService.isMultitenancyModeEnabled()) {
			Map<String, TenantInfo> enabledTenants = multitenancyInfoService.getEnabledLocalTenants();
			for (String tid : enabledTenants.keySet()) {
				if (!MultitenancyInfoService.isEnabled(tid))
					continue;

				new RunAsClosure() {
					@Override
					public <T>T execute() throws Exception {
						boolean resp = activityService.stopAllActivities();
						return (T) Boolean.valueOf(resp);
					}
				}.runAsSystemNoException(tid);
			}
		} else {
			new RunAsClosure() {
				@Override
				public <T>T execute() throws Exception {
					boolean resp = activityService.stopAllActivities();
					return (T) Boolean.valueOf(resp);
				}
			}.runAsMasterSystemNoException();
		}
	}
}
