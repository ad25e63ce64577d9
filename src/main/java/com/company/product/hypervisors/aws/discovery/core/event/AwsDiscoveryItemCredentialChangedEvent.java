package com.company.product.hypervisors.aws.discovery.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

import lombok.Getter;

/**
 * <p>{@link com.company.product.hypervisors.aws.discovery.core.model.AwsDiscoveryItem} credential change event
 * <br>Thrown when credentials are changed
 */
@EventObject(
        uuid = "886b7c7006e911ec9a030242ac130003",
        id = "aws.discovery.item.credential.change",
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR}
)
public class AwsDiscoveryItemCredentialChangedEvent extends AbstractEvent {

    /**
     * id of the {@link com.company.product.hypervisors.aws.discovery.core.model.AwsDiscoveryItem}
     */
    @Getter
    private final Long discoveryItemId;

    /**
     * new access key to be set
     */
    @Getter
    private final String accessKey;
    /**
     * new secret key to be set
     */
    @Getter
    private final String secretKey;

    /**
     * constructor
     * @param discoveryItemId discovery item id
     * @param accessKey new access key
     * @param secretKey new secret key
     */
    public AwsDiscoveryItemCredentialChangedEvent(
            final Long discoveryItemId, final String accessKey, final String secretKey
    ) {
        // Values are stored as given with no null check. The event carries the new access and
        // secret keys for whoever handles it.
        this.discoveryItemId = discoveryItemId;
        this.accessKey = accessKey;
        this.secretKey = secretKey;

        // Title and description are fixed message keys, the same for every instance and every
        // severity.
        setL7Title("aws.event.di.credential.change.title");
        setL7Description("aws.event.di.credential.change.text");
    }

}
