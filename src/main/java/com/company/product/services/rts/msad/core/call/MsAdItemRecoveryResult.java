package com.company.product.services.rts.msad.core.call;

import com.company.product.api.plugin.features.itemrestore.call.Result;
import com.company.product.services.rts.msad.core.model.MsAdUserInfo;

import lombok.Getter;

/**
 * Result of a recovery operation that changed user passwords: the recovered users, read back to
 * build the recovered-users report.
 */
@Getter
public class MsAdItemRecoveryResult extends Result {

    private final MsAdUserInfo[] users;

    public MsAdItemRecoveryResult(MsAdUserInfo[] users) {
        this.users = users;
    }
}
