package com.company.product.api.services.recovery.office365.call;

import com.company.product.api.services.recovery.call.CommonRecoveryRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Recover Microsoft 365 items ({@code items}, shown by {@code itemNames}) of a backup of the account
 * {@code accountVid}: to their original place or to a target mailbox, OneDrive or site
 * ({@code targetMailboxId} and, for another location in it, {@code targetLocationId}). Teams items
 * take their recovery options in {@code office365TeamsRecoveryParameters}.
 */
@Getter
@Setter
@ToString(callSuper = true)
@Accessors(chain = true)
public class Office365RecoveryRequest extends CommonRecoveryRequest {

    private List<String> items = new ArrayList<>();
    private List<String> itemNames = new ArrayList<>();
    private String accountVid;
    private String targetMailboxId;
    private String targetMailboxName;
    private String targetLocationId;
    private String targetLocationName;
    private Map<String, Object> office365TeamsRecoveryParameters;
    /**
     * The stored password of an encrypted recovery point, when it has one.
     */
    private Long savepointEncryptionPasswordId;
}
