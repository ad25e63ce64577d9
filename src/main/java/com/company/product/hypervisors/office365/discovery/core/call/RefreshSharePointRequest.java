package com.company.product.hypervisors.office365.discovery.core.call;

import com.company.product.hypervisors.office365.discovery.core.model.SharePoint;
import com.company.product.services.core.progress.StopListener;

/**
 * Refresh of a single SharePoint of a discovery item (for example before a job uses it).
 */
public class RefreshSharePointRequest {

    private final SharePoint sharePoint;
    private final StopListener stopListener;

    public RefreshSharePointRequest(final SharePoint sharePoint, final StopListener stopListener) {
        this.sharePoint = sharePoint;
        this.stopListener = stopListener;
    }

    public SharePoint getSharePoint() {
        return sharePoint;
    }

    public StopListener getStopListener() {
        return stopListener;
    }
}
