package com.company.product.api.services.hypervisor.dto;

import com.company.product.api.constants.ApiConstants;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * A discovery item (vCenter, host, account, share...) as the console's inventory shows it: its state,
 * refresh progress and the alert of its last failed refresh. Each hypervisor type extends it with its
 * settings.
 */
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class DiscoveryItemDto {

    private String vid;
    private String name;
    /**
     * The vid refreshes and edits act on (the item itself unless it stands for another).
     */
    private String targetVid;
    private ApiConstants.STATE state;
    private ApiConstants.DISCOVERY_ITEM_STATUS status;
    private ApiConstants.DISCOVERY_ITEM_CHANGE_STATUS changeStatus;
    private boolean preventModification;
    private boolean locked;
    private boolean wasDiscoveredOnce;
    private boolean wasEdited;
    /**
     * The last refresh stopped to ask the user to confirm a change (e.g. reusing a transporter).
     */
    private Boolean confirmToProceed;
    /**
     * Why the last refresh asks for confirmation, null when it does not.
     */
    private ApiConstants.DISCOVERY_ITEM_TRANSPORTER_CONFIRM_REASON confirmReason;
    /**
     * Progress of the running refresh (0-100), null when none runs.
     */
    private Integer progress;
    private Long alertErrorCode;
    private String alertTitle;
    private String alertDescription;
}
