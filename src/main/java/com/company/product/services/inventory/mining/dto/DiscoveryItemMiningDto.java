/*
 * Carries one discovery item's data out of inventory mining queries. Lombok generates a getter for
 * each field. Each hand-written setter returns the same instance, so a caller can fill an item in
 * one chained expression. Nothing is validated or copied on the way in. The PostgreSQL DAO's
 * result transformer builds instances this way and fills only id, name, master vid, type and
 * display type, so every other field keeps its Java default for items from that query.
 */
package com.company.product.services.inventory.mining.dto;

import com.company.product.api.constants.ApiConstants;

import lombok.Getter;

@Getter
public class DiscoveryItemMiningDto {

    /**
     * Primitive, so an instance that was never given an id reports 0 rather than null.
     */
    private long id;
    private String vid;
    private String masterVid;
    private String name;
    private String type;
    private ApiConstants.STATE state;
    private ApiConstants.DISCOVERY_ITEM_STATUS status;
    private ApiConstants.DISCOVERY_ITEM_CHANGE_STATUS changeStatus;
    /**
     * From here on the flags and counts use boxed types, so null stands for a value the producer
     * never set, distinct from false or 0.
     */
    private Boolean preventModification;
    private Boolean locked;
    private Boolean confirmToProceed;
    private Boolean wasDiscoveredOnce;
    private Boolean wasEdited;
    /**
     * No range is enforced here; any Integer, including null or a negative, is stored as given.
     */
    private Integer progress;
    private String targetVid;
    private Integer hostCount;
    private Integer vmCount;
    private String subType;
    private Integer vmTemplateCount;
    /**
     * Kept as text; the DAO converts whatever the database returns for this column with
     * String.valueOf, or leaves it null.
     */
    private String itemTypeDisplay;

    /**
     * The three alert fields are set independently; nothing here requires them to be filled
     * together.
     */
    private Long alertErrorCode;
    private String alertTitle;
    private String alertDescription;


    /**
     * Every setter follows this pattern: assign, then return this, which is what lets the
     * transformer chain calls straight after the constructor.
     */
    public DiscoveryItemMiningDto setId(long id) {
        this.id = id;
        return this;
    }
    public DiscoveryItemMiningDto setVid(String vid) {
        this.vid = vid;
        return this;
    }
    public DiscoveryItemMiningDto setMasterVid(String masterVid) {
        this.masterVid = masterVid;
        return this;
    }
    public DiscoveryItemMiningDto setName(String name) {
        this.name = name;
        return this;
    }

    public DiscoveryItemMiningDto setType(String type) {
        this.type = type;
        return this;
    }

    public DiscoveryItemMiningDto setState(ApiConstants.STATE state) {
        this.state = state;
        return this;
    }

    public DiscoveryItemMiningDto setStatus(ApiConstants.DISCOVERY_ITEM_STATUS status) {
        this.status = status;
        return this;
    }

    public DiscoveryItemMiningDto setChangeStatus(ApiConstants.DISCOVERY_ITEM_CHANGE_STATUS changeStatus) {
        this.changeStatus = changeStatus;
        return this;
    }

    public DiscoveryItemMiningDto setPreventModification(Boolean preventModification) {
        this.preventModification = preventModification;
        return this;
    }

    public DiscoveryItemMiningDto setLocked(Boolean locked) {
        this.locked = locked;
        return this;
    }

    public DiscoveryItemMiningDto setConfirmToProceed(Boolean confirmToProceed) {
        this.confirmToProceed = confirmToProceed;
        return this;
    }

    public DiscoveryItemMiningDto setWasDiscoveredOnce(Boolean wasDiscoveredOnce) {
        this.wasDiscoveredOnce = wasDiscoveredOnce;
        return this;
    }

    public DiscoveryItemMiningDto setWasEdited(Boolean wasEdited) {
        this.wasEdited = wasEdited;
        return this;
    }

    public DiscoveryItemMiningDto setProgress(Integer progress) {
        this.progress = progress;
        return this;
    }

    public DiscoveryItemMiningDto setTargetVid(String targetVid) {
        this.targetVid = targetVid;
        return this;
    }

    public DiscoveryItemMiningDto setHostCount(Integer hostCount) {
        this.hostCount = hostCount;
        return this;
    }

    public DiscoveryItemMiningDto setVmCount(Integer vmCount) {
        this.vmCount = vmCount;
        return this;
    }

    public DiscoveryItemMiningDto setSubType(String subType) {
        this.subType = subType;
        return this;
    }

    public DiscoveryItemMiningDto setVmTemplateCount(Integer vmTemplateCount) {
        this.vmTemplateCount = vmTemplateCount;
        return this;
    }

    public DiscoveryItemMiningDto setItemTypeDisplay(String itemTypeDisplay) {
        this.itemTypeDisplay = itemTypeDisplay;
        return this;
    }

    public DiscoveryItemMiningDto setAlertErrorCode(Long alertErrorCode) {
        this.alertErrorCode = alertErrorCode;
        return this;
    }

    public DiscoveryItemMiningDto setAlertTitle(String alertTitle) {
        this.alertTitle = alertTitle;
        return this;
    }

    public DiscoveryItemMiningDto setAlertDescription(String alertDescription) {
        this.alertDescription = alertDescription;
        return this;
    }

}
