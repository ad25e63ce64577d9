package com.company.product.services.notification.message.report;

import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.notification.message.core.call.ResetNotificationsReportsTenantsSettingRequest;
import com.company.product.services.settings.core.SettingServiceException;
import com.company.product.services.settings.core.SettingsConstants;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.task.model.TaskClosure;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * The per-tenant settings that send mail: job reports, scheduled reports and event
 * notifications with their recipient lists. Resetting them returns each to its default (off, no
 * recipients), which is done when the mail configuration is removed.
 */
@Service
public class NotificationReportService {

	/** The settings a reset returns to their defaults. */
	static final String[] REPORT_SETTINGS = {
			SettingsConstants.SYSTEM_EMAIL_SEND_JOB_REPORTS,
			SettingsConstants.SYSTEM_EMAIL_JOB_REPORT_RECIPIENT_LIST,
			SettingsConstants.SYSTEM_EMAIL_SEND_SCHEDULED_OVERVIEW_REPORTS,
			SettingsConstants.SYSTEM_EMAIL_SCHEDULED_OVERVIEW_REPORT_RECIPIENT_LIST,
			SettingsConstants.SYSTEM_EMAIL_SEND_SCHEDULED_PROTECTION_COVERAGE_REPORTS,
			SettingsConstants.SYSTEM_EMAIL_SCHEDULED_PROTECTION_COVERAGE_REPORT_RECIPIENT_LIST,
			SettingsConstants.SYSTEM_EMAIL_SEND_SCHEDULED_FAILED_ITEM_PROTECTION_REPORTS,
			SettingsConstants.SYSTEM_EMAIL_SEND_SCHEDULED_FAILED_ITEM_PROTECTION_REPORT_RECIPIENT_LIST,
			SettingsConstants.SYSTEM_EMAIL_SEND_ERRORS,
			SettingsConstants.SYSTEM_EMAIL_SEND_WARNINGS,
			SettingsConstants.SYSTEM_EMAIL_RECIPIENT_LIST
	};

	@Autowired
	@Qualifier("SettingsService")
	private SettingsService settingsService;

	@Autowired
	private MultitenancyInfoService multitenancyInfoService;

	@Autowired
	private TaskExecutorService taskExecutorService;

	@Autowired
	@Qualifier("AlerterMain")
	private Alerter alerter;

	/**
	 * Resets the report settings of the current tenant.
	 */
	public void resetNotificationReportsSettings() throws SettingServiceException {
		for (String name : REPORT_SETTINGS) {
			settingsService.removeValue(name);
		}
	}

	/**
	 * Resets the report settings of the master tenant and every enabled local tenant, each as that
	 * tenant's system account. A tenant that fails is logged and the others still run.
	 */
	public void resetNotificationReportsSettingsAllTenants(final ResetNotificationsReportsTenantsSettingRequest request) {
		final List<String> tids = new ArrayList<>(multitenancyInfoService.getEnabledLocalTenantsWithMaster().keySet());
		if (request.isAsync()) {
			taskExecutorService.queue("reset notification report settings", BasicAccountInfo.createMasterSystem(),
					(TaskClosure) factory -> resetForTenants(tids, request));
		} else {
			resetForTenants(tids, request);
		}
	}

	private void resetForTenants(List<String> tids, ResetNotificationsReportsTenantsSettingRequest request) {
		boolean failed = false;
		for (final String tid : tids) {
			try {
				new RunAsClosure() {
					@Override
					public <T> T execute() throws Exception {
						resetNotificationReportsSettings();
						return null;
					}
				}.runAsSystem(tid);
			} catch (Exception e) {
				failed = true;
				alerter.error(e);
			}
		}
		if (failed) {
			request.failure(new IllegalStateException("cannot reset the notification report settings of every tenant"));
		} else {
			request.success();
		}
	}
}
