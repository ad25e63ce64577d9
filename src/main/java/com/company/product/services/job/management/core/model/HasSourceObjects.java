package com.company.product.services.job.management.core.model;

import java.util.List;

/**
 * Owner of a list of source objects (a job, a site recovery action or its details).
 */
public interface HasSourceObjects {

    /**
     * Uuid of the owner, for owners that have one (jobs and site recovery actions); the details
     * parts of an action have none.
     */
    default String getUuid() {
        return null;
    }

    List<? extends SourceObject> getObjects();

    /**
     * Adds the object to the owner's list; the object must be of the owner's concrete type.
     */
    void addSourceObject(SourceObject sourceObject);

    /**
     * Creates a new, not yet added object of the owner's concrete type.
     */
    SourceObject createNewSourceObject();
}
