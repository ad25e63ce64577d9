/*
 * Keeps process-wide debug logging flags in static volatile fields and pushes them into many
 * connection and API client classes through their static setters. On master-tenant startup,
 * tenantEnable reads every flag from SettingsService and applies them. Only then does it register
 * onSettingChanged as an event listener, which updates one flag per matching SettingChangedEvent
 * and reapplies the whole set. A separate setting holds a number of hours, after which a scheduled
 * one-shot task writes the debug-mode setting back to its default. Other code reads the current
 * state through isDebugMode and isLogPasswords.
 */
package com.company.product.services.settings.core;

import com.company.product.direct.server.controller.AbstractExtDirectRouterController;
import com.company.product.lib.nimble.security.AuthenticationInterceptor;
import com.company.product.libs.proxmox.service.connection.ProxmoxConnection;
import com.company.product.libs.vcloud.service.connection.VcloudConnection;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.event.annotations.EventListener;
import com.company.product.services.event.core.EventService;
import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.core.MultitenancyService;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.settings.core.events.SettingChangedEvent;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.core.LoggerWrapper;
import com.company.product.services.util.logging.core.LoggingServiceImpl;
import com.company.product.services.util.schedule.ScheduleConstants;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.task.model.TaskClosure;
import com.hp.hpsd.wsapi.accessor.APIAccessor;
import com.nakivo.proxy.active.server.ActiveProxyServerSocket;
import com.nakivo.proxy.connection.ProxyConnectionSocket;
import com.vmware.vim.idle.VimLoginService;
import com.vmware.vim25.ws.WSClient;

import intel.management.wsman.core.system.WsmanConnection;

import nutanix.v2.ApiClient2;
import nutanix.v3.ApiClient3;

import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class GlobalSettingsService implements TenantLifecycleAware {

	@Autowired
	@Qualifier("SettingsService")
	private SettingsService settingsService;

	@Autowired
	private EventService eventService;

	@Autowired
	private TaskExecutorService taskExecutorService;

	@Autowired
	@Qualifier("AlerterMain")
	private Alerter alerter;

	// global variables
	private static volatile boolean debugMode = false;
	/**
	 * Static and volatile so that isDebugMode and isLogPasswords, which need no instance, see the
	 * latest value from any thread; only this class assigns these fields.
	 */
	private static volatile boolean logPasswordsInDebugMode = false;

	private static volatile boolean logApiRequestsInDebugMode = false;
	private static volatile boolean logSocketRequestsInDebugMode = false;

	private static volatile boolean logIncomingMessageInDebugMode = false;
	private static volatile boolean logOutgoingMessageInDebugMode = false;


	/**
	 * Fixed schedule id: setupDebugModeReset removes any task with this id before queuing a new
	 * one under it, so a new hour count replaces the earlier reset.
	 */
	private static final String SETTING_VALUE_RESET_TASK_UUID = "2C9B70928793073A018793073AB50000";


	/**
	 * Values are loaded and applied before the listener is registered, so the change checks in
	 * onSettingChanged compare against stored settings rather than against the false defaults.
	 */
	@Override
	public void tenantEnable(TenantLifecycleRequest request) throws Exception {

		// Enabling any other tenant, or enabling the master tenant after startup, leaves the flags
		// untouched and adds no listener.
		if (!request.isStartup() || !request.isMasterTenant()) {
			return;
		}

		applyInitialValues();

		eventService.addListenersForInstance(this);
	}

	/**
	 * Read all settings and apply their values
	 */
	private void applyInitialValues() {

		// get current values
		boolean newDebugMode = settingsService.getBooleanValue("system.debug.mode.enabled", false);
		// Every flag defaults to false when its setting is unset.
		boolean newLogPasswordsInDebugMode = settingsService.getBooleanValue("system.debug.mode.log.passwords", false);

		boolean newLogApiRequestsInDebugMode = settingsService.getBooleanValue("system.debug.mode.log.api.requests", false);
		boolean newLogSocketRequestsInDebugMode = settingsService.getBooleanValue("system.debug.mode.log.socket.requests", false);
		// The VMware message flags reach only WSClient in applyDebugMode.
		boolean newIncomingMessageInDebugMode = settingsService.getBooleanValue("system.debug.mode.log.vmware.api.incoming.requests", false);
		boolean newOutgoingMessageInDebugMode = settingsService.getBooleanValue("system.debug.mode.log.vmware.api.outgoing.requests", false);

		// set values
		debugMode = newDebugMode;
		logPasswordsInDebugMode = newLogPasswordsInDebugMode;

		logApiRequestsInDebugMode = newLogApiRequestsInDebugMode;
		logSocketRequestsInDebugMode = newLogSocketRequestsInDebugMode;
		logIncomingMessageInDebugMode = newIncomingMessageInDebugMode;
		logOutgoingMessageInDebugMode = newOutgoingMessageInDebugMode;

		// apply to classes
		applyDebugMode(newDebugMode, logPasswordsInDebugMode,
				logApiRequestsInDebugMode, logSocketRequestsInDebugMode, logIncomingMessageInDebugMode, logOutgoingMessageInDebugMode);

		// get current values
		boolean optimizeQueries = settingsService.getBooleanValue("system.hyperv.optimize.queries", false);

		// apply to classes
		applyHypervSettings(optimizeQueries);

		// A stored 0 schedules nothing, but setupDebugModeReset still clears any reset task left
		// under the fixed id.
		int hours = settingsService.getIntegerValue("system.debug.mode.enabled.reset.in", 0);
		setupDebugModeReset(hours);

	}

	/**
	 * Setting changes notifications listener
	 *
	 * @param event setting change details
	 */
	@EventListener
	private void onSettingChanged(SettingChangedEvent event) {

		// Events seen outside the master tenant are ignored, so only master-tenant setting changes
		// alter the process-wide flags.
		if (!MultitenancyInfoService.isMasterTenant()) {
			return;
		}

		if (event.getName().equals("system.debug.mode.enabled")) {

			// check value changed
			boolean newDebugMode = Boolean.TRUE.equals(Boolean.valueOf(event.getNewValue()));
			// An unchanged value returns early, so no library is reconfigured and no info line is
			// logged; the other flag branches follow the same pattern.
			if (newDebugMode == debugMode) {
				return;
			}

			// set values
			debugMode = newDebugMode;

			// apply to classes
			applyDebugMode(debugMode, logPasswordsInDebugMode,
					logApiRequestsInDebugMode, logSocketRequestsInDebugMode, logIncomingMessageInDebugMode, logOutgoingMessageInDebugMode);

		} else if (event.getName().equals("system.debug.mode.log.passwords")) {

			// check value changed
			boolean newLogPasswordsInDebugMode = Boolean.TRUE.equals(Boolean.valueOf(event.getNewValue()));
			if (newLogPasswordsInDebugMode == logPasswordsInDebugMode) {
				return;
			}

			// set values
			logPasswordsInDebugMode = newLogPasswordsInDebugMode;

			// apply to classes
			applyDebugMode(debugMode, logPasswordsInDebugMode,
					logApiRequestsInDebugMode, logSocketRequestsInDebugMode, logIncomingMessageInDebugMode, logOutgoingMessageInDebugMode);
		}
		// ApiRequests
        else if (event.getName().equals("system.debug.mode.log.api.requests")) {

            // check value changed
            boolean newLogApiRequestsInDebugMode = Boolean.TRUE.equals(Boolean.valueOf(event.getNewValue()));
            if (newLogApiRequestsInDebugMode == logApiRequestsInDebugMode) {
                return;
            }

            // set values
            logApiRequestsInDebugMode = newLogApiRequestsInDebugMode;

            // apply to classes
            applyDebugMode(debugMode, logPasswordsInDebugMode,
                    logApiRequestsInDebugMode, logSocketRequestsInDebugMode, logIncomingMessageInDebugMode, logOutgoingMessageInDebugMode);
        }
		// SocketRequests
        else if (event.getName().equals("system.debug.mode.log.socket.requests")) {

            // check value changed
            boolean newLogSocketRequestsInDebugMode = Boolean.TRUE.equals(Boolean.valueOf(event.getNewValue()));
            if (newLogSocketRequestsInDebugMode == logSocketRequestsInDebugMode) {
                return;
            }

            // set values
            logSocketRequestsInDebugMode = newLogSocketRequestsInDebugMode;

            // apply to classes
            applyDebugMode(debugMode, logPasswordsInDebugMode,
                    logApiRequestsInDebugMode, logSocketRequestsInDebugMode, logIncomingMessageInDebugMode, logOutgoingMessageInDebugMode);
        }
		// hyper-v optimize queries
        else if (event.getName().equalsIgnoreCase("system.hyperv.optimize.queries")) {
            boolean newValue = Boolean.TRUE.equals(Boolean.valueOf(event.getNewValue()));
            // apply to classes
            applyHypervSettings(newValue);
        }
		// incoming raw vmware api requests
		else if (event.getName().equals("system.debug.mode.log.vmware.api.incoming.requests")) {
			// check value changed
			boolean newIncomingMessageInDebugMode = Boolean.TRUE.equals(Boolean.valueOf(event.getNewValue()));
			if (newIncomingMessageInDebugMode == logIncomingMessageInDebugMode) {
				return;
			}

			// set values
			logIncomingMessageInDebugMode = newIncomingMessageInDebugMode;

			// apply to classes
			applyDebugMode(debugMode, logPasswordsInDebugMode,
					logApiRequestsInDebugMode, logSocketRequestsInDebugMode, logIncomingMessageInDebugMode, logOutgoingMessageInDebugMode);
		}
		// outgoing raw vmware api requests
		else if (event.getName().equals("system.debug.mode.log.vmware.api.outgoing.requests")) {
			// check value changed
			boolean newOutgoingMessageInDebugMode = Boolean.TRUE.equals(Boolean.valueOf(event.getNewValue()));
			if (newOutgoingMessageInDebugMode == logOutgoingMessageInDebugMode) {
				return;
			}

			// set values
			logOutgoingMessageInDebugMode = newOutgoingMessageInDebugMode;

			// apply to classes
			applyDebugMode(debugMode, logPasswordsInDebugMode,
					logApiRequestsInDebugMode, logSocketRequestsInDebugMode, logIncomingMessageInDebugMode, logOutgoingMessageInDebugMode);
		}
		else if (event.getName().equals("system.debug.mode.enabled.reset.in")) {
			// A zero or negative value cancels the pending reset; a non-numeric value makes
			// Integer.parseInt throw out of the listener.
			setupDebugModeReset(Integer.parseInt(event.getNewValue()));
		}
	}

	/**
	 * Always removes the earlier reset task first, so each call replaces it. For hours above 0 it
	 * queues a silent HOUR schedule with interval hours, marked runOnce and run as the master
	 * system account. For example, 4 gives a single run on a four-hour schedule, while 0 only
	 * cancels.
	 */
	private void setupDebugModeReset(int hours) {
		this.taskExecutorService.removeTask(SETTING_VALUE_RESET_TASK_UUID);
		if (hours > 0) {
			String settingName = "system.debug.mode.enabled";
			String name = Lang.get("services.setting.setting.reset.task");
			this.alerter.l7info("services.setting.setting.reset.setup", settingName, hours);
			this.taskExecutorService.queueUnique(
				name,
				BasicAccountInfo.createMasterSystem(),
				Schedule.createPeriodical(SETTING_VALUE_RESET_TASK_UUID, name, ScheduleConstants.EveryType.HOUR, hours, null)
					.beSilent()
					.runOnce(),
				(TaskClosure) context -> {

					// The task writes the debug-mode setting back to its default and then sets the
					// reset interval to 0 with setValueSilent, so after the one run the stored
					// setting no longer asks for a reset.
					try {

						Boolean defaultValue = this.settingsService.getDefaultBooleanValue(settingName);
						this.alerter.l7info("services.setting.setting.reset.info", settingName, defaultValue);
						this.settingsService.setValue(settingName, String.valueOf(defaultValue));
						this.settingsService.setValueSilent("system.debug.mode.enabled.reset.in", String.valueOf(0));
					}
					catch (SettingServiceException e) {
						// Setting failures are reported through the alerter and not rethrown, so
						// the task body ends normally.
						this.alerter.error(e);
					}
				}
			);
		}
	}

	/**
	 * Configure all classes (that want to configure element of debugger)
	 *
	 * @param debugMode enable debugger
	 * @param logPasswordsInDebugMode enable logging of passwords in debugger
	 */
	private void applyDebugMode(boolean debugMode, boolean logPasswordsInDebugMode,
			boolean logApiRequestsInDebugMode, boolean logSocketRequestsInDebugMode, boolean logIncomingMessageInDebugMode, boolean logOutgoingMessageInDebugMode) {

		// Stays null while debug mode is off, so the libraries below get debugMode false with no
		// dump logger.
		LoggerWrapper loggerWrapper = null;
		LoggerWrapper proxyLoggerWrapper = null;
		if (debugMode) {
			Logger loggerDump = LoggingServiceImpl.getLoggerByName("Dump");
			loggerWrapper = new LoggerWrapper(loggerDump, "Dump", null);
		}

		// Built whether or not debug mode is on; ProxyConnectionSocket takes only this logger and
		// no flag.
		Logger loggerDirectConnect = LoggingServiceImpl.getLoggerByName("DirectConnect");
		proxyLoggerWrapper = new LoggerWrapper(loggerDirectConnect, "DirectConnect", null);

		WsmanConnection.setDebugMode(debugMode, loggerWrapper);
		WSClient.setDebugMode(debugMode, logPasswordsInDebugMode, logIncomingMessageInDebugMode, logOutgoingMessageInDebugMode, loggerWrapper);

		Logger loggerMain = LoggingServiceImpl.getLoggerByName("Main");
		// VimLoginService always gets the Main logger, whatever the flags are.
		VimLoginService.setLogger(new LoggerWrapper(loggerMain, "Main", null));

		ApiClient2.setDebugMode(debugMode, loggerWrapper);
		ApiClient3.setDebugMode(debugMode, loggerWrapper);

		// These two receive the finer request flags instead of a logger.
		AbstractExtDirectRouterController.setDebugMode(debugMode, logApiRequestsInDebugMode);
        MultitenancyService.setDebugMode(debugMode, logSocketRequestsInDebugMode);

        VcloudConnection.setDebugMode(debugMode, loggerWrapper);
		ProxmoxConnection.setDebugMode(debugMode, logPasswordsInDebugMode, loggerWrapper);

		APIAccessor.setDebugMode(debugMode, loggerWrapper);
		AuthenticationInterceptor.setDebugMode(debugMode, loggerWrapper);

		ProxyConnectionSocket.setDebugMode(proxyLoggerWrapper);
		ActiveProxyServerSocket.setDebugMode(debugMode);

		// The info line records four of the six flags; the VMware incoming and outgoing message
		// flags are not included.
		this.alerter.l7info("services.setting.global.debug", debugMode, logPasswordsInDebugMode, logApiRequestsInDebugMode, logSocketRequestsInDebugMode);
	}

	/**
	 * Applies only the Hyper-V query option and leaves the debug flags alone.
	 */
	private void applyHypervSettings(boolean optimizeQueries) {
		WsmanConnection.setUseAssociatorQueries(optimizeQueries);
	}

	public static boolean isDebugMode() {
		return debugMode;
	}

	/**
	 * True only when both flags are set: the password flag alone, with debug mode off, gives
	 * false.
	 */
	public static boolean isLogPasswords() {
		return debugMode && logPasswordsInDebugMode;
	}
}
