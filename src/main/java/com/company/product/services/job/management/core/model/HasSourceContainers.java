package com.company.product.services.job.management.core.model;

import java.util.List;

/**
 * Owner of a list of source containers (folders, hosts, clusters... whose content is protected).
 */
public interface HasSourceContainers {

    List<? extends SourceContainer> getContainers();
}
