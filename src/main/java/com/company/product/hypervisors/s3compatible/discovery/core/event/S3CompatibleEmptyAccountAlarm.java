/*
 * Builds an event, with info, warning or error severity, about one S3 compatible discovery item.
 * Its title comes from a localization key filled with the item's name, and its description from a
 * second key. The two getters required by ParameterAware expose a pair of parameters: the item's
 * id on the left and the type UUID of the discovery item type on the right, which together point
 * the event at that item.
 */
package com.company.product.hypervisors.s3compatible.discovery.core.event;

import com.company.product.hypervisors.s3compatible.constants.S3CompatibleConstants;
import com.company.product.hypervisors.s3compatible.discovery.core.model.S3CompatibleDiscoveryItem;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * Alarm raised when an S3 compatible account has no buckets.
 */
@EventObject(
        uuid = "41DD4AB5EC38405FB466B824788AAB6D",
        id = "s3compatible.services.discovery.item.empty.account",
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING}
)
public class S3CompatibleEmptyAccountAlarm extends AbstractEvent implements ParameterAware {
    private final Long lParam;
    private final Long rParam = S3CompatibleConstants.TYPE.S3_COMPATIBLE_DISCOVERY_ITEM.getTypeUuid();

    public S3CompatibleEmptyAccountAlarm(S3CompatibleDiscoveryItem di) {
        setL7Title("s3compatible.event.di.update.failed.title", di.getName());
        setL7Description("s3compatible.services.discovery.item.empty.account");
        lParam = di.getId();
    }

    public Long getLParam() {
        return lParam;
    }

    public Long getRParam() {
        return rParam;
    }
}
