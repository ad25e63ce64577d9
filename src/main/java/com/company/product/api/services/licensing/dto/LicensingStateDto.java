package com.company.product.api.services.licensing.dto;

import com.company.product.api.licensing.LicensingConstants;

import java.util.Map;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * The licensing state a page of the web console shows and its client uses to enable or hide
 * features: whether a licence is installed, its type and owner, expiry, maintenance, limited mode
 * and the licence properties (by name).
 */
@Data
@Accessors(chain = true)
public class LicensingStateDto {

    private boolean installed;
    private String serial;
    private String client;
    private LicensingConstants.TYPE type;
    private LicensingConstants.LIMIT_MODE limitMode;
    private boolean workloadLicense;

    private boolean hasExpiration;
    private boolean expired;
    private long expiresIn;
    private boolean gracePeriodEnded;
    private long gracePeriodEndsIn;

    private boolean hasMaintenanceEnd;
    private boolean maintenanceEnded;
    private long maintenanceEndsIn;
    private Long maintenanceEndDate;

    private boolean limitedMode;
    private boolean perpetualWithSubscriptionLimitedMode;

    private Map<String, Object> properties;
}
