/*
 * Refreshes a discovered storage object by choosing a handler from the vCloud type its class maps
 * to. Datastores go through the datastore service's refresh, VDC storage profiles pass through,
 * and every other type is rejected.
 */
package com.company.product.hypervisors.vcloud.discovery.core.operations;

import com.company.product.hypervisors.vcloud.constants.VcloudConstants;
import com.company.product.hypervisors.vcloud.discovery.core.model.Datastore;
import com.company.product.hypervisors.vcloud.discovery.core.services.DatastoreService;
import com.company.product.hypervisors.vcloud.discovery.core.services.exception.DatastoreServiceException;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.hypervisor.core.operation.AbstractDiscoveryOperation;
import com.company.product.services.hypervisor.interfaces.Storage;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("VcloudRefreshStorageOperation")
public class RefreshStorageOperation extends AbstractDiscoveryOperation {

	@Autowired
	private DatastoreService datastoreService;

	public Storage run(final Storage storage) throws DatastoreServiceException {
		VcloudConstants.TYPE targetType = VcloudConstants.TYPE.getByClass(storage);
		Storage result;

		switch (targetType) {
			case VCLOUD_DATASTORE:
				// The cast holds because getByClass mapped this instance to the datastore type;
				// the service's returned object, not the input, becomes the result.
				result = datastoreService.refresh((Datastore) storage);
				break;

			case VCLOUD_VDC_STORAGE_PROFILE:
				// Storage profiles get no refresh call here, and the same instance is returned.
				result = storage;
				break;

			default:
				// Any type other than the two above ends the call here; the exception is not
				// declared by run, so it reaches callers unchecked.
				throw new FeatureNotSupportedException();
		}

		return result;
	}

}
