package com.company.product.services.job.run.processing.service.transporterDetection.call;

import com.company.product.services.transporter.transporterHost.model.TransporterHost;

/**
 * Transporters a job object must use (set manually, or installed on the source or target item),
 * for the source side (s) and the target side (t). A side that is not fixed is chosen
 * automatically.
 */
public class DetectFixedTransportersResponse {

    private boolean failed;
    private boolean sTransporterFixed;
    private boolean tTransporterFixed;
    private TransporterHost sTransporterHost;
    private TransporterHost tTransporterHost;

    public static DetectFixedTransportersResponse failed() {
        DetectFixedTransportersResponse response = new DetectFixedTransportersResponse();
        response.failed = true;
        return response;
    }

    public static DetectFixedTransportersResponse of(TransporterHost sTransporterHost, boolean sFixed, TransporterHost tTransporterHost, boolean tFixed) {
        DetectFixedTransportersResponse response = new DetectFixedTransportersResponse();
        response.sTransporterHost = sTransporterHost;
        response.sTransporterFixed = sFixed;
        response.tTransporterHost = tTransporterHost;
        response.tTransporterFixed = tFixed;
        return response;
    }

    public boolean isFailed() {
        return failed;
    }

    public boolean issTransporterFixed() {
        return sTransporterFixed;
    }

    public boolean istTransporterFixed() {
        return tTransporterFixed;
    }

    public TransporterHost getsTransporterHost() {
        return sTransporterHost;
    }

    public TransporterHost gettTransporterHost() {
        return tTransporterHost;
    }
}
