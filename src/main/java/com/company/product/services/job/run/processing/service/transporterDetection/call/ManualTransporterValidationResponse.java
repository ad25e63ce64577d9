/*
 * Holds the outcome of three availability checks for a manually chosen transporter: the
 * from-transporter, host access and to-transporter access. There are no setters, so the three
 * flags keep the values given at construction and are read only through the getters and toString.
 */
package com.company.product.services.job.run.processing.service.transporterDetection.call;

public class ManualTransporterValidationResponse
{
    private boolean fromTransporterAvailable;
    private boolean hostAccessAvailable;
    private boolean toTransporterAccessAvailable;

    /**
     * All three parameters are booleans, so callers must keep this order: from-transporter, host
     * access, then to-transporter access.
     */
    public ManualTransporterValidationResponse(boolean fromTransporterAvailable, boolean hostAccessAvailable, boolean toTransporterAccessAvailable) {
        this.fromTransporterAvailable = fromTransporterAvailable;
        this.hostAccessAvailable = hostAccessAvailable;
        this.toTransporterAccessAvailable = toTransporterAccessAvailable;
    }

    public boolean isFromTransporterAvailable() {
        return fromTransporterAvailable;
    }

    public boolean isHostAccessAvailable() {
        return hostAccessAvailable;
    }

    public boolean isToTransporterAccessAvailable() {
        return toTransporterAccessAvailable;
    }

    @Override
    public String toString()
    {
        return "ManualTransporterValidationResponse{"
                + "fromTransporterAvailable=" + fromTransporterAvailable
                + ", hostAccessAvailable=" + hostAccessAvailable
                + ", toTransporterAccessAvailable=" + toTransporterAccessAvailable
                + '}';
    }
}
