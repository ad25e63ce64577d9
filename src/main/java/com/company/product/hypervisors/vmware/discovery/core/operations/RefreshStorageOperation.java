/*
 * Refreshes a storage object by dispatching on its VMware type. A datastore goes to
 * datastoreService and a datastore cluster to datastoreClusterService, and the refreshed object
 * that service returns is passed back.
 */
package com.company.product.hypervisors.vmware.discovery.core.operations;

import com.company.product.hypervisors.vmware.constants.VmwareConstants;
import com.company.product.hypervisors.vmware.discovery.core.model.Datastore;
import com.company.product.hypervisors.vmware.discovery.core.model.DatastoreCluster;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.DatastoreClusterServiceException;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.DatastoreServiceException;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.hypervisor.interfaces.Storage;

import org.springframework.stereotype.Component;

@Component("VmwareRefreshStorageOperation")
public class RefreshStorageOperation extends AbstractVmwareDiscoveryOperation {

    public Storage run(final Storage storage) throws DatastoreServiceException, DatastoreClusterServiceException {
        // The type is resolved from the object's class, so a subclass must be registered under one
        // of the two handled types.
        VmwareConstants.TYPE targetType = VmwareConstants.TYPE.getByClass(storage);
        final Storage result;
        switch (targetType) {
            case VMWARE_DATASTORE:
                result = datastoreService.refresh((Datastore) storage);
                break;
            case VMWARE_DATASTORE_CLUSTER:
                result = datastoreClusterService.refresh((DatastoreCluster) storage);
                break;
            default:
                // Any other storage type is rejected with FeatureNotSupportedException.
                throw new FeatureNotSupportedException();
        }
        return result;
    }

}
