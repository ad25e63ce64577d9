/*
 * Builds a job-scoped notification for a job that exceeds a licensed unit limit. The constructor
 * ties the event to the job's id and sets a fixed title key. It then picks two i18n keys from the
 * unit type: one names the unit, and the other chooses between a count-style phrase (text.9) and a
 * size-style phrase (text.10). Both keys are wrapped by Lang.toKey and passed with the sales email
 * as description arguments.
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

@EventObject(
        uuid = "8A9E9EB539D4F4CD0139D4FF5B6D0002",
        id = "lic2",
        dismissible = false,
        unique = true,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR}
)
public class JobLimitViolationHardAlarm extends AbstractJobEvent {

    // Any unit type the switch does not list, such as the monitoring unit types, throws
    // FeatureNotSupportedException. A null type throws NullPointerException, because switching on
    // a null enum fails. job must be non-null since its id and hypervisor type are read.
    public JobLimitViolationHardAlarm(AllocationInfo.UNIT_TYPE type, Job job, String salesEmail) {
        setJobInfo(EventJobInfo.create(job.getId()));
        setL7Title("notification.lic2.title");
        CommonConstants.HvType hvType = job.getHvType();
        // Default measure key; only the NAS branches below replace it with the text.10 key.
        String unitNumberOrSize = "notification.lic2.text.9";
        String unitNameKey;
        switch (type) {
            case VM:
                unitNameKey = "notification.lic2.text.2";
                break;
            case VM_FOR_RTR:
                unitNameKey = "notification.lic2.text.2.rtr";
                break;
            case SOCKET:
                unitNameKey = "notification.lic2.text.1";
                break;
            case SOCKET_FOR_RTR:
                unitNameKey = "notification.lic2.text.1.rtr";
                break;
            case EC2_INSTANCES:
                unitNameKey = "notification.lic2.text.3";
                break;
            case PHYSICAL_SERVERS:
            case PHYSICAL_WORKSTATIONS:
                unitNameKey = "notification.lic2.text.4";
                break;
            case WORKLOAD:
                // Example: WORKLOAD on a NAS job gives text.8 and text.10, the same pair as
                // TOTAL_NAS_SIZE. Any other hypervisor type gives text.5 and keeps text.9, and so
                // does null, since NAS.equals(null) is false.
                if (CommonConstants.HvType.NAS.equals(hvType)) {
                    unitNameKey = "notification.lic2.text.8";
                    unitNumberOrSize = "notification.lic2.text.10";
                } else {
                    unitNameKey = "notification.lic2.text.5";
                }
                break;
            case WORKLOAD_FOR_RTR:
                unitNameKey = "notification.lic2.text.5.rtr";
                break;
            case OFFICE365_USERS:
                unitNameKey = "notification.lic2.text.6";
                break;
            case ORACLE_DATABASES:
                unitNameKey = "notification.lic2.text.7";
                break;
            case TOTAL_NAS_SIZE:
                unitNameKey = "notification.lic2.text.8";
                unitNumberOrSize = "notification.lic2.text.10";
                break;
            default:
                throw new FeatureNotSupportedException("unit type not supported: " + type);
        }
        I18nKey unitName = Lang.toKey(unitNameKey);
        I18nKey numberOrSize = Lang.toKey(unitNumberOrSize);
        // Arguments are filled in the order unit name, sales email, measure key, so the text
        // resource must use them in that order.
        setL7Description("notification.lic2.text", unitName, salesEmail, numberOrSize);
    }

}
