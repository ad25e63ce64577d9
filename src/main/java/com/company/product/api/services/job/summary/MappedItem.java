package com.company.product.api.services.job.summary;

/**
 * A source or target item of a job object as summaries and reports show it: its vid and the
 * path of its parents.
 */
public interface MappedItem {

    String getVid();

    String getName();

    /**
     * The item's location as a path of parent names ("vCenter > cluster > host").
     */
    String getParentName();
}
