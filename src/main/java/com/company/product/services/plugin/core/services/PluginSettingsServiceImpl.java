/*
 * Exposes selected product settings to plugins through the plugin API SettingsService. Each getter
 * reads one key inside runAsService.runAsNoException under an account, copying the value out
 * through a one-element array because a lambda can only assign into effectively final locals.
 * Timeout and snapshot reads use the account given at construction; pre-shared key and certificate
 * reads use a freshly created master system account. When the constructor flag is set, the three
 * certificate trust getters return true without reading anything.
 */
package com.company.product.services.plugin.core.services;

import com.company.product.api.plugin.factory.services.SettingsService;
import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.runas.RunAsService;

public class PluginSettingsServiceImpl implements SettingsService {

	private com.company.product.services.settings.core.SettingsService settingsService;

	private RunAsService runAsService;

	private AccountInfo accountInfo;

	/**
	 * Set once in the constructor; true makes isTrustExpiredSelfSignedCertEnabled,
	 * isTrustNotYetValidSelfSignedCertEnabled and isAcceptAllTransporterCertificate return true
	 * immediately.
	 */
	private boolean isIgnoredCertificateValidation;

	public PluginSettingsServiceImpl(
			final com.company.product.services.settings.core.SettingsService settingsService,
			final RunAsService runAsService,
			final AccountInfo accountInfo,
			final boolean isIgnoredCertificateValidation) {
		this.settingsService = settingsService;
		this.runAsService = runAsService;
		this.accountInfo = accountInfo;
		this.isIgnoredCertificateValidation = isIgnoredCertificateValidation;
	}

	public Integer getInitEndpointTimeout() {
		// The slot starts null, so if the lambda never assigns it the method returns null; the int
		// getters below start at 0 instead.
		final Integer[] result = new Integer[1];
		runAsService.runAsNoException(
				() -> result[0] = settingsService.getIntegerValue("system.repository.refresh.timeout.seconds"),
				accountInfo);
		return result[0];
	}

	public boolean isPresharedKeyEnabled() {
		// Preset to false, which is also the store default passed below, so both a missing setting
		// and an unassigned result give false.
		final Boolean[] result = new Boolean[] { false };
		runAsService.runAsNoException(
				() -> result[0] = settingsService
						.getBooleanValue(
								"system.transporter.enforce.usage.of.preshared.key",
								false),
				BasicAccountInfo.createMasterSystem());
		return result[0];
	}

	public boolean isTrustExpiredSelfSignedCertEnabled() {
		if (isIgnoredCertificateValidation) {
			return true;
		}
		// Two different fallbacks: a missing setting yields the store default true, but if the
		// lambda never assigns, the preset false is returned.
		final Boolean[] result = new Boolean[] { false };
		runAsService.runAsNoException(
				() -> result[0] = settingsService
						.getBooleanValue(
								"system.transporter.trust.certificate.expired",
								true),
				BasicAccountInfo.createMasterSystem());
		return result[0];
	}

	public boolean isTrustNotYetValidSelfSignedCertEnabled() {
		if (isIgnoredCertificateValidation) {
			return true;
		}
		final Boolean[] result = new Boolean[] { false };
		runAsService.runAsNoException(
				() -> result[0] = settingsService
						.getBooleanValue(
								"system.transporter.trust.certificate.not.yet.valid",
								true),
				BasicAccountInfo.createMasterSystem());
		return result[0];
	}

	public boolean isAcceptAllTransporterCertificate() {
		if (isIgnoredCertificateValidation) {
			return true;
		}
		// Unlike the two trust settings above, the store default here is false, so this stays off
		// unless configured or forced by the constructor flag.
		final Boolean[] result = new Boolean[] { false };
		runAsService.runAsNoException(
				() -> result[0] = settingsService
						.getBooleanValue("system.transporter.accept.all.transporter.certificate", false),
				BasicAccountInfo.createMasterSystem());
		return result[0];
	}

	public boolean isForceNormalSnapshotOnQuiescedFailure() {
		final Boolean[] result = new Boolean[] { false };
		runAsService.runAsNoException(
				() -> result[0] = settingsService.getBooleanValue(
						"system.job.force.normal.snapshot.on.quiesced.failure",
						false),
				accountInfo);
		return result[0];
	}

	public int getTransporterMinConnectTimeout() {
		// The primitive slot starts at 0, so an unassigned read returns 0 seconds rather than
		// null.
		final int[] result = new int[1];
		runAsService.runAsNoException(
				() -> result[0] = settingsService.getIntegerValue("system.transporter.min.connect.timeout.seconds"),
				accountInfo);
		return result[0];
	}

	public int getTransporterMinWriteTimeout() {
		final int[] result = new int[1];
		runAsService.runAsNoException(
				() -> result[0] = settingsService.getIntegerValue("system.transporter.min.write.timeout.seconds"),
				accountInfo);
		return result[0];
	}

	public int getTransporterMinIdleTimeout() {
		final int[] result = new int[1];
		runAsService.runAsNoException(
				() -> result[0] = settingsService.getIntegerValue("system.transporter.min.idle.timeout.seconds"),
				accountInfo);
		return result[0];
	}

	public Integer getVmwareApiTaskTimeOut() {
		final Integer[] result = new Integer[1];
		runAsService.runAsNoException(
				() -> result[0] = settingsService
						.getIntegerValue("system.vmware.api.task.client.timeout"),
				accountInfo);
		return result[0];
	}

	public Integer getProxmoxFsfreezeApiTimeOut() {
		final Integer[] result = new Integer[1];
		runAsService.runAsNoException(
				() -> result[0] = settingsService
						.getIntegerValue("system.proxmox.fsfreeze.api.timeout"),
				accountInfo);
		return result[0];
	}
}
