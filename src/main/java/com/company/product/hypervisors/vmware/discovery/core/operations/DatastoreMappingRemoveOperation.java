package com.company.product.hypervisors.vmware.discovery.core.operations;

import java.util.List;

/**
 * Implemented by storage-array integrations that map their volumes to VMware datastores: drops
 * the mappings of datastores that are removed from the inventory.
 */
public interface DatastoreMappingRemoveOperation {

    void removeByDatastoreIds(List<Long> datastoreIds);
}
