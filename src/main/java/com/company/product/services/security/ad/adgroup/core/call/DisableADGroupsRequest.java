/*
 * Holds an array of AD group ids and an enable flag; each setter returns the same request, so a
 * caller can build one in a single chained expression.
 */
package com.company.product.services.security.ad.adgroup.core.call;

public class DisableADGroupsRequest {
    private Long[] ids;
    private boolean enable;
    public Long[] getIds() {
        return ids;
    }

    public DisableADGroupsRequest setIds(Long[] ids) {
        this.ids = ids;
        return this;
    }
    public boolean isEnable() {
        return enable;
    }
    public DisableADGroupsRequest setEnable(final boolean enable) {
        this.enable = enable;
        return this;
    }
}
