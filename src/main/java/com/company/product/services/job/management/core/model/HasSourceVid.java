package com.company.product.services.job.management.core.model;

/**
 * Anything that points at a source item (VM, container, share...) by its virtual id.
 */
public interface HasSourceVid {

    String getSourceVid();
}
