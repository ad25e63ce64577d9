package com.company.product.services.rts.msad.core.call;

import com.company.product.services.rts.msad.core.model.MsAdUserInfo;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Outcome of an Active Directory recovery script: failed with a reason, or the users recovered
 * (with their new passwords when passwords were changed).
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
public class MsAdItemRecoveryResponse {

    private boolean failed;
    private String reason;
    @ToString.Exclude
    private List<MsAdUserInfo> recoveryResult = new ArrayList<>();

    public MsAdItemRecoveryResponse(boolean failed, String reason) {
        this.failed = failed;
        this.reason = reason;
    }
}
