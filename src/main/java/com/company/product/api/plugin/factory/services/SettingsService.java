/*
 * Exposes product settings as read-only getters. The Integer getters can yield null where the int
 * ones cannot, so a caller that unboxes them must handle that case.
 */
package com.company.product.api.plugin.factory.services;


/**
 * Product settings a plugin reads.
 */
public interface SettingsService {

	Integer getInitEndpointTimeout();

	boolean isPresharedKeyEnabled();

	boolean isTrustExpiredSelfSignedCertEnabled();

	boolean isTrustNotYetValidSelfSignedCertEnabled();

	boolean isAcceptAllTransporterCertificate();

	boolean isForceNormalSnapshotOnQuiescedFailure();

	int getTransporterMinConnectTimeout();

	int getTransporterMinWriteTimeout();

	int getTransporterMinIdleTimeout();

	Integer getVmwareApiTaskTimeOut();

	Integer getProxmoxFsfreezeApiTimeOut();
}
