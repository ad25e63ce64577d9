/*
 * Holds a Microsoft 365 item recovery so the activity can run again in a new session: the items
 * and their names, the account, the target mailbox and location by id and name, the Teams
 * parameters and the recovery point's encryption password id. It is filled either by chained
 * setters after the no-argument constructor or by the constructor that copies an
 * Office365RecoveryRequest. Equality ignores inherited fields.
 */
package com.company.product.api.services.activity.dto.recovery;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.activity.dto.AbstractActivityDetailDto;
import com.company.product.api.services.recovery.call.CommonRecoveryRequest;
import com.company.product.api.services.recovery.office365.call.Office365RecoveryRequest;

import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * A Microsoft 365 item recovery activity, to be run again: the stored request, in a new session.
 */
@Data
@EqualsAndHashCode(callSuper = false)
@NoArgsConstructor
@Accessors(chain = true)
public class Office365RecoveryRequestResultDto extends AbstractActivityDetailDto {

    private String sessionUuid;
    private ApiConstants.ACTIVITY_RECOVERY_TYPE type;
    private CommonRecoveryRequest.RecoveryType recoveryType;
    private List<String> items;
    private List<String> itemNames;
    private String accountVid;
    private String targetMailboxId;
    private String targetMailboxName;
    private String targetLocationId;
    private String targetLocationName;
    /**
     * A loosely typed key-value map whose values are plain Objects, so a reader has to cast each
     * one to the type it expects.
     */
    private Map<String, Object> office365TeamsRecoveryParameters;
    private Long savepointEncryptionPasswordId;

    /**
     * Copies every field except type, which stays null until it is set. A null request fails with
     * a NullPointerException on the first getter call.
     */
    public Office365RecoveryRequestResultDto(Office365RecoveryRequest request) {
        this.sessionUuid = request.getSessionUuid();
        this.recoveryType = request.getRecoveryType();
        this.items = request.getItems();
        this.itemNames = request.getItemNames();
        this.accountVid = request.getAccountVid();
        this.targetMailboxId = request.getTargetMailboxId();
        this.targetMailboxName = request.getTargetMailboxName();
        this.targetLocationId = request.getTargetLocationId();
        this.targetLocationName = request.getTargetLocationName();
        this.office365TeamsRecoveryParameters = request.getOffice365TeamsRecoveryParameters();
        this.savepointEncryptionPasswordId = request.getSavepointEncryptionPasswordId();
    }
}
