package com.company.product.hypervisors.nas.discovery.core.call;

import com.company.product.hypervisors.nas.discovery.core.model.NasFileShare;

/**
 * A stored file share to be checked through its discovery item's transporter.
 */
public class DiscoverNasFileShareRequest {

    private final NasFileShare nasFileShare;

    public DiscoverNasFileShareRequest(final NasFileShare nasFileShare) {
        this.nasFileShare = nasFileShare;
    }

    public NasFileShare getNasFileShare() {
        return nasFileShare;
    }
}
