/*
 * Builds a job-scoped notification for a job over a unit limit, the companion of the lic2 alarm
 * with the same unit-type mapping under lic3 keys. It adds a point in time to the description. The
 * switch chooses a unit-name key and a measure key (count-style text.9 or size-style text.10).
 * Those keys, the time rendered two ways and the sales email form the description arguments.
 */
package com.company.product.services.licensing.events;

import com.company.product.constants.CommonConstants;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.i18n.Lang;
import com.company.product.services.i18n.keys.I18nKey;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.licensing.allocation.model.AllocationInfo;
import com.company.product.utils.LocaleUtils;

import org.joda.time.DateTime;

@EventObject(
        uuid = "8A9E9EB539D4F4CD0139D4FF16D80001",
        id = "lic3",
        dismissible = false,
        unique = true,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR}
)
public class JobLimitViolationSoftAlarm extends AbstractJobEvent {

    // A unit type outside the listed cases, such as a monitoring unit type, throws
    // FeatureNotSupportedException, and a null type throws NullPointerException. job and when must
    // be non-null because both are dereferenced.
    public JobLimitViolationSoftAlarm(Job job, DateTime when, AllocationInfo.UNIT_TYPE type, String salesEmail) {
        setJobInfo(EventJobInfo.create(job.getId()));
        setL7Title("notification.lic3.title");
        CommonConstants.HvType hvType = job.getHvType();
        // Stays the count-style key unless a NAS case below switches it to text.10.
        String unitNumberOrSize = "notification.lic3.text.9";
        String unitNameKey;
        switch (type) {
            case VM:
                unitNameKey = "notification.lic3.text.2";
                break;
            case VM_FOR_RTR:
                unitNameKey = "notification.lic3.text.2.rtr";
                break;
            case SOCKET:
                unitNameKey = "notification.lic3.text.1";
                break;
            case SOCKET_FOR_RTR:
                unitNameKey = "notification.lic3.text.1.rtr";
                break;
            case EC2_INSTANCES:
                unitNameKey = "notification.lic3.text.3";
                break;
            case PHYSICAL_SERVERS:
            case PHYSICAL_WORKSTATIONS:
                unitNameKey = "notification.lic3.text.4";
                break;
            case WORKLOAD:
                // A NAS job under WORKLOAD is worded like TOTAL_NAS_SIZE (text.8 with text.10). A
                // null or other hypervisor type falls to text.5 with text.9.
                if (CommonConstants.HvType.NAS.equals(hvType)) {
                    unitNameKey = "notification.lic3.text.8";
                    unitNumberOrSize = "notification.lic3.text.10";
                } else {
                    unitNameKey = "notification.lic3.text.5";
                }
                break;
            case WORKLOAD_FOR_RTR:
                unitNameKey = "notification.lic3.text.5.rtr";
                break;
            case OFFICE365_USERS:
                unitNameKey = "notification.lic3.text.6";
                break;
            case ORACLE_DATABASES:
                unitNameKey = "notification.lic3.text.7";
                break;
            case TOTAL_NAS_SIZE:
                unitNameKey = "notification.lic3.text.8";
                unitNumberOrSize = "notification.lic3.text.10";
                break;
            default:
                throw new FeatureNotSupportedException("unit type not supported: " + type);
        }

        I18nKey unitName = Lang.toKey(unitNameKey);
        I18nKey numberOrSize = Lang.toKey(unitNumberOrSize);
        // Argument order is unit name, the epoch milliseconds of when as a string, the same
        // instant formatted with timestamp format 7, sales email, then measure key. For example, a
        // time 1500 ms after the epoch gives "1500" as the second argument.
        setL7Description("notification.lic3.text",
                unitName,
                String.valueOf(when.getMillis()), when.toString(LocaleUtils.getTimestampFormat7()),
                salesEmail,
                numberOrSize);
    }

}
