/*
 * Builds localized names for site recovery actions and their items, sorts action types into
 * failover and failback groups, and maps actions to event activities. Each DTO type overload turns
 * its argument into the model type through DtoHelperService.convertTo and then calls the model
 * overload, so both paths produce the same keys. Stored positions start at zero and are shown
 * starting at one.
 */
package com.company.product.services.job.management;

import com.company.product.api.services.job.management.dto.SiteRecoveryActionDto;
import com.company.product.api.services.job.summary.dto.SiteRecoveryActionInfoDto;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.rendering.EventRenderingService;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.i18n.Lang;
import com.company.product.services.i18n.keys.I18nKey;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.management.core.model.SiteRecoveryFailbackActionDetails;
import com.company.product.services.job.management.core.model.SourceObject;

import java.util.List;

public class SiteRecoveryActionUtils {
    public static I18nKey getActionName(SiteRecoveryAction.TYPE type) {
        // The key ends with the constant name in lower case, so VMWARE_FAILOVER gives
        // "site.recovery.action.name.vmware_failover"; each constant needs a matching entry in the
        // message bundle.
        return Lang.toKey("site.recovery.action.name." + type.name().toLowerCase());
    }

    public static I18nKey getActionName(SiteRecoveryActionDto.TYPE type) {
        return getActionName(DtoHelperService.convertTo(SiteRecoveryAction.TYPE.class, type));
    }

    public static I18nKey getActionNameWithPosition(SiteRecoveryAction.TYPE type, int position) {
        // The zero-based position is shown one-based: position 0 appears as 1 in the template.
        return Lang.toKey("site.recovery.action.name.with.position.template", (position + 1), getActionName(type));
    }

    public static I18nKey getActionNameWithPosition(SiteRecoveryActionDto.TYPE type, int position) {
        return getActionNameWithPosition(DtoHelperService.convertTo(SiteRecoveryAction.TYPE.class, type), position);
    }

    public static I18nKey getActionNameWithPosition(SiteRecoveryAction siteRecoveryAction) {
        return getActionNameWithPosition(siteRecoveryAction.getType(), siteRecoveryAction.getPosition());
    }

    public static I18nKey getActionItemNameWithPosition(SiteRecoveryAction siteRecoveryAction, SourceObject actionObject, VirtualMachine vm) {
        // Both positions are shifted by one before use. Example: an action at position 2 and an
        // object at position 0 render as 3 and 1, followed by the action name and the VM name.
        return Lang.toKey("site.recovery.action.item.name.with.position.template",
                siteRecoveryAction.getPosition() + 1,
                actionObject.getPosition() + 1,
                getActionName(siteRecoveryAction.getType()),
                vm.getName());
    }

    /**
     * Unlike isFailoverAction, this check leaves out VMWARE_REAL_TIME_FAILOVER, which reaches the
     * default branch and gives false.
     */
    public static boolean isFailoverOrFailbackAction(SiteRecoveryAction.TYPE actionType) {
        boolean isFailoverOrFailbackAction = false;
        switch (actionType) {
            case VMWARE_FAILOVER:
            case HYPERV_FAILOVER:
            case AWS_FAILOVER:
            case VMWARE_FAILBACK:
            case HYPERV_FAILBACK:
            case AWS_FAILBACK:
                isFailoverOrFailbackAction = true;
                break;
            default:
                //nothing to do
        }
        return isFailoverOrFailbackAction;
    }

    public static boolean isFailoverAction(SiteRecoveryAction action) {
        boolean isFailoverAction = false;
        switch (action.getType()) {
            case VMWARE_FAILOVER:
            case HYPERV_FAILOVER:
            case AWS_FAILOVER:
            case VMWARE_REAL_TIME_FAILOVER:
                isFailoverAction = true;
                break;
            default:
                //nothing to do
        }
        return isFailoverAction;
    }

    public static boolean isFailbackAction(SiteRecoveryAction action) {
        boolean isFailbackAction = false;
        switch (action.getType()) {
            case VMWARE_FAILBACK:
            case HYPERV_FAILBACK:
            case AWS_FAILBACK:
                isFailbackAction = true;
                break;
            default:
                //nothing to do
        }
        return isFailbackAction;
    }

    /**
     * For failover types the flag comes from the failover details, for failback types from the
     * failback details; the matching details object must be non-null. Any other type gives false
     * without reading either object.
     */
    public static boolean isPowerOffSourceVm(SiteRecoveryAction action) {
        boolean isPowerOffSourceVm = false;
        switch (action.getType()) {
            case VMWARE_FAILOVER:
            case HYPERV_FAILOVER:
            case AWS_FAILOVER:
            case VMWARE_REAL_TIME_FAILOVER:
                isPowerOffSourceVm = action.getSiteRecoveryFailoverActionDetails().isPowerSourceVmsOff();
                break;
            case VMWARE_FAILBACK:
            case HYPERV_FAILBACK:
            case AWS_FAILBACK:
                isPowerOffSourceVm = action.getSiteRecoveryFailbackActionDetails().isPowerSourceVmsOff();
                break;
            default:
                //nothing to do
        }
        return isPowerOffSourceVm;
    }

    public static boolean isFailbackToOriginalLocation(SiteRecoveryAction action) {
        // Actions without failback details, including every failover action, give false here.
        if (action.getSiteRecoveryFailbackActionDetails() != null) {
            return action.getSiteRecoveryFailbackActionDetails().getTargetLocationType() ==
                    SiteRecoveryFailbackActionDetails.TARGET_LOCATION_TYPE.ORIGINAL_LOCATION;
        }
        return false;
    }

    public static String getVmTypeDescription(VirtualMachine vm, EventRenderingService eventRenderingService) {
        // A missing VM or hypervisor type gives an empty string rather than an exception.
        if (vm == null || vm.getHvType() == null) {
            return "";
        }
        JobTypeDescriptor jobTypeDescriptor = eventRenderingService.describe(EventConstants.ACTIVITY.SITE_RECOVERY, vm.getHvType());
        // The text comes from the site recovery descriptor for the VM's hypervisor type, so it
        // depends on what EventRenderingService.describe returns for that type.
        return Lang.getString(jobTypeDescriptor.getSourceObject(false));
    }

    public static EventConstants.ACTIVITY getEventActivity(SiteRecoveryAction action) throws FeatureNotSupportedException {
        switch (action.getType()) {
            case VMWARE_FAILOVER:
            case HYPERV_FAILOVER:
            case AWS_FAILOVER:
                return EventConstants.ACTIVITY.FAILOVER;
            case VMWARE_FAILBACK:
            case HYPERV_FAILBACK:
            case AWS_FAILBACK:
                return EventConstants.ACTIVITY.FAILBACK;
            // Real-time failover has its own activity and is not grouped with the other failover
            // types.
            case VMWARE_REAL_TIME_FAILOVER:
                return EventConstants.ACTIVITY.REAL_TIME_REPLICA_FAILOVER;
            // Any type outside the two groups above and real-time failover throws, so callers must
            // check the type before calling.
            default:
                throw new FeatureNotSupportedException();
        }
    }

    /**
     * True if any action's type is in the failover or failback group of
     * isFailoverOrFailbackAction; a list with only real-time failovers, or an empty list, gives
     * false.
     */
    public static boolean hasActionSupportJobPriority(List<SiteRecoveryActionInfoDto> actions) {
        return actions.stream().anyMatch(a ->
                isFailoverOrFailbackAction(
                        DtoHelperService.convertTo(SiteRecoveryAction.TYPE.class, a.getType())));
    }
}
