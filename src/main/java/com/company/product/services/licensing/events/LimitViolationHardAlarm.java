/*
 * Builds a notification for a unit limit violation spanning several jobs. The constructor takes
 * the event name from a static unit-type-to-name table and joins one link per job into a
 * comma-separated string. It then picks the unit-name and measure i18n keys from the unit type.
 * The name is exposed and replaceable through the NameAware getter and setter. With no single job
 * to inspect, the WORKLOAD case always uses the count-style measure.
 */
package com.company.product.services.licensing.events;

import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.NameAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.i18n.Lang;
import com.company.product.services.i18n.keys.I18nKey;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.licensing.allocation.model.AllocationInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

@EventObject(
        uuid = "8A9E9EF63EB1C326013EB2CD2B2C0001",
        id = "lic6",
        dismissible = false,
        unique = true,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR}
)
public class LimitViolationHardAlarm extends AbstractEvent implements NameAware {

    // Starts as the table entry for the unit type; setName may overwrite it afterwards.
    private String name;

    public LimitViolationHardAlarm(List<Job> jobs, AllocationInfo.UNIT_TYPE type, String salesEmail) {
        // The table holds an entry for every unit type, so this is non-null for any non-null type.
        // A null type yields null here, and the switch below then throws NullPointerException.
        name = LIC6_UNIT_TYPE_TO_EVENT_NAME.get(type);

        // Sized to the job count. An empty list joins to an empty string, so the description still
        // gets a jobLinks argument.
        List<String> jobLinkList = new ArrayList<>(jobs.size());
        for (Job j : jobs) {
            jobLinkList.add(toItemLink(j));
        }
        // Example: two jobs give "link1, link2"; a single job gives its link alone with no
        // separator.
        String jobLinks = StringUtils.join(jobLinkList, ", ");
        String unitNumberOrSize = "notification.lic6.text.9";
        String unitNameKey;
        switch (type) {
            case VM:
                unitNameKey = "notification.lic6.text.2";
                break;
            case VM_FOR_RTR:
                unitNameKey = "notification.lic6.text.2.rtr";
                break;
            case SOCKET:
                unitNameKey = "notification.lic6.text.1";
                break;
            case SOCKET_FOR_RTR:
                unitNameKey = "notification.lic6.text.1.rtr";
                break;
            case EC2_INSTANCES:
                unitNameKey = "notification.lic6.text.3";
                break;
            case PHYSICAL_SERVERS:
            case PHYSICAL_WORKSTATIONS:
                unitNameKey = "notification.lic6.text.4";
                break;
            // No NAS check here, unlike the per-job alarms, so WORKLOAD always pairs text.5 with
            // text.9.
            case WORKLOAD:
                unitNameKey = "notification.lic6.text.5";
                break;
            case WORKLOAD_FOR_RTR:
                unitNameKey = "notification.lic6.text.5.rtr";
                break;
            case OFFICE365_USERS:
                unitNameKey = "notification.lic6.text.6";
                break;
            case ORACLE_DATABASES:
                unitNameKey = "notification.lic6.text.7";
                break;
            case TOTAL_NAS_SIZE:
                unitNameKey = "notification.lic6.text.8";
                unitNumberOrSize = "notification.lic6.text.10";
                break;
            // The three monitoring unit types are present in the name table but absent here, so
            // constructing this alarm for them throws.
            default:
                throw new FeatureNotSupportedException("unit type not supported: " + type);
        }
        I18nKey unitName = Lang.toKey(unitNameKey);
        I18nKey numberOrSize = Lang.toKey(unitNumberOrSize);
        setL7Title("notification.lic6.title");
        // Argument order is unit name, joined job links, sales email, then measure key.
        setL7Description("notification.lic6.text", unitName, jobLinks, salesEmail, numberOrSize);
    }

    public void setName(String s) {
        name = s;
    }

    public String getName() {
        return name;
    }

    // Built during class initialization, which completes before any constructor runs, so the
    // constructor can read it even though it is declared below. A public static field, it is read
    // by the constructor for the default name.
    public static final Map<AllocationInfo.UNIT_TYPE, String> LIC6_UNIT_TYPE_TO_EVENT_NAME = createMapping();

    // Iterates every UNIT_TYPE constant. A constant with no case throws here, which fails class
    // initialization with an ExceptionInInitializerError and leaves the class unusable. Duplicate
    // keys cannot occur because each constant is visited once.
    private static Map<AllocationInfo.UNIT_TYPE, String> createMapping() {
        Map<AllocationInfo.UNIT_TYPE, String> result = new HashMap<>();
        for (AllocationInfo.UNIT_TYPE unitType : AllocationInfo.UNIT_TYPE.values()) {
            String eventName;
            switch (unitType) {
                case VM:
                    eventName = "VM_VIOLATION_HARD_ALARM";
                    break;
                case VM_FOR_RTR:
                    eventName = "VM_FOR_RTR_VIOLATION_HARD_ALARM";
                    break;
                case SOCKET:
                    eventName = "SOCKET_VIOLATION_HARD_ALARM";
                    break;
                case SOCKET_FOR_RTR:
                    eventName = "SOCKET_FOR_RTR_VIOLATION_HARD_ALARM";
                    break;
                case EC2_INSTANCES:
                    eventName = "EC_2_VIOLATION_HARD_ALARM";
                    break;
                // Both physical unit types share one event name, so the table cannot be inverted
                // for these.
                case PHYSICAL_SERVERS:
                case PHYSICAL_WORKSTATIONS:
                    eventName = "PHYSICAL_SERVER_VIOLATION_HARD_ALARM";
                    break;
                case WORKLOAD:
                    eventName = "WORKLOAD_VIOLATION_HARD_ALARM";
                    break;
                case WORKLOAD_FOR_RTR:
                    eventName = "WORKLOAD_FOR_RTR_VIOLATION_HARD_ALARM";
                    break;
                case OFFICE365_USERS:
                    eventName = "OFFICE365_EXCHANGE_MAILBOXES_VIOLATION_HARD_ALARM";
                    break;
                case ORACLE_DATABASES:
                    eventName = "ORACLE_DATABASES_VIOLATION_HARD_ALARM";
                    break;
                case TOTAL_NAS_SIZE:
                    eventName = "TOTAL_NAS_SIZE_VIOLATION_HARD_ALARM";
                    break;
                case SOCKET_FOR_MONITORING:
                    eventName = "SOCKET_FOR_MONITORING_VIOLATION_HARD_ALARM";
                    break;
                case   WORKLOAD_FOR_MONITORING:
                    eventName = "WORKLOAD_FOR_MONITORING_VIOLATION_HARD_ALARM";
                    break;
                case   VM_FOR_MONITORING:
                    eventName = "VM_FOR_MONITORING_VIOLATION_HARD_ALARM";
                    break;
                default:
                    throw new FeatureNotSupportedException("Unit type not supported: " + unitType);
            }

            result.put(unitType, eventName);
        }
        return result;
    }

}
