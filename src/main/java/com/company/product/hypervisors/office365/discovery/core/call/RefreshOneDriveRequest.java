package com.company.product.hypervisors.office365.discovery.core.call;

import com.company.product.hypervisors.office365.discovery.core.model.OneDrive;
import com.company.product.services.core.progress.StopListener;

/**
 * Refresh of a single OneDrive of a discovery item (for example before a job uses it).
 */
public class RefreshOneDriveRequest {

    private final OneDrive oneDrive;
    private final StopListener stopListener;

    public RefreshOneDriveRequest(final OneDrive oneDrive, final StopListener stopListener) {
        this.oneDrive = oneDrive;
        this.stopListener = stopListener;
    }

    public OneDrive getOneDrive() {
        return oneDrive;
    }

    public StopListener getStopListener() {
        return stopListener;
    }
}
