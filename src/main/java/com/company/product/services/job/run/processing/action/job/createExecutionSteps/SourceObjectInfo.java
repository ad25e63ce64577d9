package com.company.product.services.job.run.processing.action.job.createExecutionSteps;

import com.company.product.constants.CommonConstants;
import com.company.product.services.core.model.IdentifiableVid;

/**
 * What the run knows of a job object's source item when its execution step is created: vid, name,
 * id, hypervisor type and whether the job object is a child of a container object.
 */
public class SourceObjectInfo implements IdentifiableVid {

    private final String vid;
    private final String name;
    private final Long id;
    private final CommonConstants.HvType hvType;
    private final boolean child;

    public SourceObjectInfo(String vid, String name, Long id, CommonConstants.HvType hvType, boolean child) {
        this.vid = vid;
        this.name = name;
        this.id = id;
        this.hvType = hvType;
        this.child = child;
    }

    public String getVid() {
        return vid;
    }

    public String getName() {
        return name;
    }

    public Long getId() {
        return id;
    }

    public CommonConstants.HvType getHvType() {
        return hvType;
    }

    public boolean isChild() {
        return child;
    }

    @Override
    public String toString() {
        return name + " (" + vid + ")";
    }
}
