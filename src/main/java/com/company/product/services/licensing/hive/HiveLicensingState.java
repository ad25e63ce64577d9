package com.company.product.services.licensing.hive;

import org.joda.time.DateTime;

/**
 * The licensing counters kept outside the database (system preferences): the time worked of the
 * licence, its uuid, its install date and the restore counter.
 */
public class HiveLicensingState {

    private final Long timeWorked;
    private final String licenseUuid;
    private final DateTime installDate;
    private final int restoreCounter;

    public HiveLicensingState(Long timeWorked, String licenseUuid, DateTime installDate, int restoreCounter) {
        this.timeWorked = timeWorked;
        this.licenseUuid = licenseUuid;
        this.installDate = installDate;
        this.restoreCounter = restoreCounter;
    }

    public Long getTimeWorked() {
        return timeWorked;
    }

    public String getLicenseUuid() {
        return licenseUuid;
    }

    public DateTime getInstallDate() {
        return installDate;
    }

    public int getRestoreCounter() {
        return restoreCounter;
    }

    @Override
    public String toString() {
        return "HiveLicensingState{timeWorked=" + timeWorked + ", licenseUuid=" + licenseUuid + ", installDate=" + installDate
                + ", restoreCounter=" + restoreCounter + "}";
    }
}
