/*
 * Builds a persisted job event about a source item and its hypervisor type. The constructor stores
 * the item's id and inventory type UUID as the two numeric parameters exposed through
 * ParameterAware. It then ties the event to the job id and the item's vid, and sets a localized
 * title and description. The wording of both texts comes from two private switches on the item's
 * hypervisor type, each with its own fallback key for types other than NAS and OFFICE365.
 */
package com.company.product.hypervisors.nas.discovery.core.event;

import com.company.product.constants.CommonConstants;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.i18n.keys.I18nKey;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.job.management.core.model.Job;

@EventObject(
        uuid = "8A9E9EFF39E3765D0139E3784DC35151",
        id = "error308",
        isTransient = false,
        unique = true,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.DEBUG, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING
        })
public class EventError308 extends AbstractJobEvent implements ParameterAware {
    // Left and right parameters: the item's id and its type UUID, read back through getLParam and
    // getRParam.
    private Long objectId;
    private Long rParam;

    // sourceItem must not be null, because its id, vid and hypervisor type are all read; sourceLu
    // supplies only the name shown in the description.
    public EventError308(Job job, Identifiable sourceLu, BackupObject sourceItem) {
        TypeInfo sourceItemType = InventoryTypeService.getTypeInfoFromInstance(sourceItem);
        this.objectId = sourceItem.getId();
        this.rParam = sourceItemType.getTypeUuid();

        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(InventoryTypeService.toVid(sourceItem));

        // A null hypervisor type makes both switches throw NullPointerException, so construction
        // fails instead of falling back to the unknown keys.
        CommonConstants.HvType hvType = sourceItem.getHvType();
        setL7Title("notification.error308.title", getDisplayName(hvType), job.getName());

        // The description takes three arguments in order: the product display name, the source
        // name and the unsupported-type text.
        setL7Description("notification.error308.text", getDisplayName(hvType), sourceLu.getName(), getUnSupportedType(hvType));
    }

    private I18nKey getDisplayName(CommonConstants.HvType hvType) {
        return switch (hvType) {
            case OFFICE365 -> i18nKey("notification.error308.display.microsoft365");
            case NAS -> i18nKey("notification.error308.display.nas");
            default -> i18nKey("notification.error308.display.unknown");
        };
    }

    private I18nKey getUnSupportedType(CommonConstants.HvType hvType) {
        return switch (hvType) {
            case OFFICE365 -> i18nKey("notification.error308.display.microsoft365.unsupported");
            case NAS -> i18nKey("notification.error308.display.nas.unsupported");
            default -> i18nKey("notification.error308.display.unknown.unsupported");
        };
    }

    public Long getLParam() {
        return objectId;
    }

    public Long getRParam() {
        return rParam;
    }
}
