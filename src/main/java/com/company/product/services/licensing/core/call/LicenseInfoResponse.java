/*
 * Mutable description of a license's identity, type, expiry, maintenance and limited-mode state,
 * whose chained setters return the object for fluent filling.
 */
package com.company.product.services.licensing.core.call;

import com.company.product.api.licensing.LicensingConstants;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class LicenseInfoResponse {
    private boolean installed;
    /**
     * Lombok drops the is prefix on boolean fields, so accessors are isWorkloadLicense and
     * setWorkloadLicense.
     */
    private boolean isWorkloadLicense;

    private String serial;
    private String client;
    private LicensingConstants.TYPE type;
    private LicensingConstants.PURPOSE purpose;
    private LicensingConstants.VENDOR vendor;

    private LicensingConstants.MAINTENANCE_MODE maintenanceMode;

    private boolean hasExpiration;
    private long expiresIn;
    private long gracePeriodEndsIn;

    private boolean hasMaintenanceEnd;
    private long maintenanceEndsIn;
    /**
     * Boxed, so unlike the primitive durations it stays null until set.
     */
    private Long maintenanceEndDate;

    private boolean isLimitedMode;
    private boolean isPerpetualWithSubscriptionLimitedMode;
}
