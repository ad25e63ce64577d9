/*
 * Holds the AWS details of a volatile object (a discovery item id, a region and an event activity)
 * on top of what the base class keeps. Each setter returns the same instance, so a caller can
 * chain calls while building one.
 */
package com.company.product.hypervisors.aws.volatiles;

import com.company.product.services.event.EventConstants;
import com.company.product.services.util.volatiles.integration.AbstractVolatileObjectInfo;

public class AwsVolatileObjectInfo extends AbstractVolatileObjectInfo {

    private Long diId;
    private String region;
    private EventConstants.ACTIVITY activity;

    public AwsVolatileObjectInfo(){}

    public String getRegion() {
        return region;
    }

    /**
     * Fluent setter; the same pattern applies to setDiId and setActivity below.
     */
    public AwsVolatileObjectInfo setRegion(String region) {
        this.region = region;
        return this;
    }

    public Long getDiId() {
        return diId;
    }

    public AwsVolatileObjectInfo setDiId(Long diId) {
        this.diId = diId;
        return this;
    }

    public EventConstants.ACTIVITY getActivity() {
        return activity;
    }

    public AwsVolatileObjectInfo setActivity(EventConstants.ACTIVITY activity) {
        this.activity = activity;
        return this;
    }

    @Override
    public String toString() {
        // Prints this class's three fields, each on its own line, and then appends the base
        // class's own string form.
        return "AwsVolatileObjectInfo{" + "\ndiId=" + diId + ",\n region='" + region + '\'' + ",\n activity=" + activity + "} " + super.toString();
    }
}
