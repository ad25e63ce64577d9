/*
 * Returns either mounted volume names or, through the parent type, a failure flag and reason.
 */
package com.company.product.services.rts.rts.core.call;

import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
@EqualsAndHashCode(callSuper = false)
@ToString
public class DiskMountResponse extends RecoveryResponse {

    private List<String> volumes;

    /**
     * Relies on the parent's no-arg constructor for inherited state; the failure constructor below
     * leaves volumes null.
     */
    public DiskMountResponse(List<String> volumes) {
        this.volumes = volumes;
    }

    public DiskMountResponse(boolean isFailed, String reason) {
        super(isFailed, reason);
    }
}
