package com.company.product.services.job.management.core.call;

/**
 * A request that can be narrowed down to some source objects of a job, given by their vids.
 * A null array means the whole job.
 */
public interface HasSourceVids {

    String[] getSourceVids();

    void setSourceVids(String[] sourceVids);
}
