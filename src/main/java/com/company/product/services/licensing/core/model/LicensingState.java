package com.company.product.services.licensing.core.model;

import com.company.product.api.licensing.LicensingConstants.LIMIT_MODE;
import com.company.product.api.licensing.LicensingConstants.PROPERTY;
import com.company.product.api.licensing.LicensingConstants.TIMING_MODE;
import com.company.product.api.licensing.LicensingConstants.TYPE;
import com.company.product.api.licensing.LicensingUtils;
import com.company.product.api.licensing.model.ProductLicense;
import com.company.product.services.core.annotations.N;
import com.company.product.services.util.version.VersionService;
import com.company.product.utils.DatetimeUtils;

import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

import org.joda.time.DateTime;

/**
 * The licensing state of one tenant: the active licence, when it was installed, how long it has
 * worked, and its interpreted properties. Expiry and maintenance are computed from these on each
 * call. Without a licence the state is in limited mode and allows nothing.
 */
public class LicensingState {

    public static final long DAY_MILLIS = 24L * 60L * 60L * 1000L;

    /**
     * Properties that stay as the licence sets them in limited mode, so that users can still sign
     * in securely and administer the installation.
     */
    private static final Set<PROPERTY> KEPT_IN_LIMITED_MODE = EnumSet.of(
            PROPERTY.TWO_FACTOR_CAN_ENABLE,
            PROPERTY.AUTH_ALLOW_USERS_ROLES,
            PROPERTY.AUTH_ALLOW_ADVANCED_USERS_ROLES,
            PROPERTY.AUTH_ALLOW_AD_INTEGRATION,
            PROPERTY.SYS_CAN_AUTOSEND_BUNDLES);

    private final ProductLicense license;
    private final DateTime licenseInstallDate;
    private Long timeWorkedMillis;
    private final Map<PROPERTY, Object> activeProperties;
    private int restoreCounter = -1;
    private boolean limitedMode;

    public LicensingState(@N ProductLicense license, @N DateTime licenseInstallDate, long timeWorkedMillis, Map<PROPERTY, Object> activeProperties) {
        this.license = license;
        this.licenseInstallDate = licenseInstallDate;
        this.timeWorkedMillis = timeWorkedMillis;
        this.activeProperties = activeProperties;
    }

    public ProductLicense getLicense() {
        return license;
    }

    public boolean hasLicenseInstalled() {
        return license != null;
    }

    public DateTime getLicenseInstallDate() {
        return licenseInstallDate;
    }

    public Long getTimeWorkedMillis() {
        return timeWorkedMillis;
    }

    public synchronized void addTimeWorked(long millis) {
        if (millis > 0) {
            timeWorkedMillis = (timeWorkedMillis == null ? 0L : timeWorkedMillis) + millis;
        }
    }

    public Map<PROPERTY, Object> getActiveProperties() {
        return activeProperties;
    }

    public Object getProperty(PROPERTY property) {
        return activeProperties.get(property);
    }

    public int getRestoreCounter() {
        return restoreCounter;
    }

    public void updateRestoreCounter(int restoreCounter) {
        this.restoreCounter = restoreCounter;
    }

    public TYPE getType() {
        return LicensingUtils.resolveType(license);
    }

    public TIMING_MODE getTimingMode() {
        Object mode = activeProperties.get(PROPERTY.SYS_TIMING_MODE);
        return mode instanceof TIMING_MODE ? (TIMING_MODE) mode : TIMING_MODE.NORMAL;
    }

    public LIMIT_MODE getLicenseUnitLimitType() {
        Object mode = activeProperties.get(PROPERTY.TARGET_LIMIT_MODE);
        return mode instanceof LIMIT_MODE ? (LIMIT_MODE) mode : LIMIT_MODE.VM;
    }

    public boolean isWorkloadLicense() {
        return hasLicenseInstalled() && LicensingUtils.isWorkloadLicense(getLicenseUnitLimitType(),
                getInteger(PROPERTY.VM_COUNT),
                getInteger(PROPERTY.EC2_INSTANCE_COUNT),
                getInteger(PROPERTY.PHYSICAL_SERVER_COUNT),
                getInteger(PROPERTY.PHYSICAL_WORKSTATION_COUNT),
                getInteger(PROPERTY.ORACLE_DATABASE_COUNT),
                getLong(PROPERTY.TOTAL_NAS_SIZE));
    }

    /**
     * A paid workload licence may only be replaced by another workload licence; a trial may be
     * replaced by any licence.
     */
    public boolean shouldEnforceWorkloadCompatibility() {
        return hasLicenseInstalled() && !license.isTrial();
    }

    public Integer getInteger(PROPERTY property) {
        Object value = activeProperties.get(property);
        return value instanceof Number ? ((Number) value).intValue() : null;
    }

    public Long getLong(PROPERTY property) {
        Object value = activeProperties.get(property);
        return value instanceof Number ? ((Number) value).longValue() : null;
    }

    // ----- expiry -----

    private Integer expirationDays() {
        Integer days = getInteger(PROPERTY.EXPIRATION_DAYS);
        return days != null ? days : getInteger(PROPERTY.CHILD_TENANT_EXPIRATION_DAYS);
    }

    private Long expirationDate() {
        Long date = getLong(PROPERTY.EXPIRATION_DATE);
        return date != null ? date : getLong(PROPERTY.CHILD_TENANT_EXPIRATION_DATE);
    }

    /**
     * Without a licence there is nothing that could expire, yet nothing is allowed either: the
     * state counts as expired.
     */
    public boolean hasExpiration() {
        return !hasLicenseInstalled() || expirationDays() != null || expirationDate() != null;
    }

    /**
     * Milliseconds until the licence expires, negative once expired. Expiry by days counts the
     * time the licence has worked; expiry by date counts the wall clock. When both are set, the
     * earlier applies. Long.MAX_VALUE when the licence does not expire.
     */
    public long getExpiresIn() {
        if (!hasLicenseInstalled()) {
            return -1L;
        }
        long result = Long.MAX_VALUE;
        Integer days = expirationDays();
        if (days != null) {
            result = Math.min(result, days * DAY_MILLIS - (timeWorkedMillis == null ? 0L : timeWorkedMillis));
        }
        Long date = expirationDate();
        if (date != null) {
            result = Math.min(result, date - DatetimeUtils.getCurrentDatetime().getMillis());
        }
        return result;
    }

    public boolean isExpired() {
        return getExpiresIn() < 0;
    }

    public int getGracePeriodDays() {
        Integer days = getInteger(PROPERTY.GRACE_PERIOD_DAYS);
        return days == null || days < 0 ? 0 : days;
    }

    public long getGracePeriodEndsIn() {
        long expiresIn = getExpiresIn();
        if (expiresIn == Long.MAX_VALUE) {
            return Long.MAX_VALUE;
        }
        return expiresIn + getGracePeriodDays() * DAY_MILLIS;
    }

    public boolean isGracePeriodModeEnded() {
        return getGracePeriodEndsIn() < 0;
    }

    // ----- maintenance -----

    /**
     * The maintenance end date in millis: the date the licence sets, else the install date plus
     * the maintenance days; null when maintenance does not end.
     */
    public Long getMaintenanceEndDate() {
        Long date = getLong(PROPERTY.MAINTENANCE_END_DATE);
        if (date != null) {
            return date;
        }
        Integer days = getInteger(PROPERTY.MAINTENANCE_DAYS);
        if (days != null && licenseInstallDate != null) {
            return licenseInstallDate.getMillis() + days * DAY_MILLIS;
        }
        return null;
    }

    public boolean hasMaintenanceEnd() {
        return getMaintenanceEndDate() != null;
    }

    public long getMaintenanceEndsIn() {
        Long date = getMaintenanceEndDate();
        return date == null ? Long.MAX_VALUE : date - DatetimeUtils.getCurrentDatetime().getMillis();
    }

    public boolean isMaintenanceHasEnded() {
        return getMaintenanceEndsIn() < 0;
    }

    /**
     * The maintenance of the licence ended before the running product version was released: the
     * licence does not cover this version.
     */
    public boolean isInvalidMed() {
        Long med = getMaintenanceEndDate();
        Long releaseDate = VersionService.getProductVersion() == null ? null : VersionService.getProductVersion().getReleaseDate();
        return med != null && releaseDate != null && med < releaseDate;
    }

    public boolean isSubscription() {
        return Boolean.TRUE.equals(activeProperties.get(PROPERTY.SYS_SUBSCRIPTION_MODE));
    }

    /**
     * A subscription licence whose maintenance (subscription) has ended.
     */
    public boolean isPerpetualWithSubscriptionLimitedMode() {
        return hasLicenseInstalled() && isSubscription() && isMaintenanceHasEnded();
    }

    // ----- limited mode -----

    /**
     * Limited when set so (by the tenant itself or by the master tenant), when no licence is
     * installed, when the licence has expired past its grace period, when it does not cover this
     * version, or when its subscription has ended.
     */
    public boolean isLimitedMode() {
        return limitedMode || !hasLicenseInstalled() || isGracePeriodModeEnded() || isInvalidMed() || isPerpetualWithSubscriptionLimitedMode();
    }

    /**
     * Records the limited mode; in limited mode every allowing property except the ones kept for
     * administration is switched off.
     */
    public void updateLimitedModeProps(boolean limitedMode) {
        this.limitedMode = limitedMode;
        if (limitedMode) {
            for (Map.Entry<PROPERTY, Object> entry : activeProperties.entrySet()) {
                if (entry.getValue() instanceof Boolean && !KEPT_IN_LIMITED_MODE.contains(entry.getKey())) {
                    entry.setValue(Boolean.FALSE);
                }
            }
        }
    }

    /**
     * Whether the state allows a property: false without a licence and, except for the properties
     * kept for administration, in limited mode. A property the licence does not set gives
     * defaultValue.
     */
    public boolean canDo(PROPERTY property, boolean defaultValue) {
        if (!hasLicenseInstalled()) {
            return false;
        }
        if (isLimitedMode() && !KEPT_IN_LIMITED_MODE.contains(property)) {
            return false;
        }
        Object value = activeProperties.get(property);
        if (value == null) {
            return defaultValue;
        }
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }

    @Override
    public String toString() {
        return "LicensingState{license=" + (license == null ? null : license.getUuid()) + ", type=" + getType() + ", installDate=" + licenseInstallDate
                + ", timeWorkedMillis=" + timeWorkedMillis + ", limitedMode=" + isLimitedMode() + ", restoreCounter=" + restoreCounter + "}";
    }
}
