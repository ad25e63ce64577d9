/*
 * Re-reads one stored AMI from AWS and applies the result. The discovery item and region are read
 * from the AMI in a read transaction, reattached, and used to discover the image by its AMI id. A
 * found image goes to updateAmi; a missing one may mark the stored AMI NOT_FOUND.
 */
package com.company.product.hypervisors.aws.discovery.core.operations;

import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.aws.discovery.core.call.RefreshAmiRequest;
import com.company.product.hypervisors.aws.discovery.core.exception.AwsDiscoveryServiceException;
import com.company.product.hypervisors.aws.discovery.core.model.Ami;
import com.company.product.hypervisors.aws.discovery.core.model.AwsDiscoveryItem;
import com.company.product.hypervisors.aws.discovery.core.model.Region;
import com.company.product.hypervisors.aws.discovery.core.util.DiscoveryUtils;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.utils.DatetimeUtils;

import org.springframework.stereotype.Component;

/**
 * Refreshes a single AMI from AWS.
 */
@Component
public class RefreshAmiOperation extends AbstractAwsAmiRefreshOperation {

	public void run(final RefreshAmiRequest request) throws AwsDiscoveryServiceException {
		try {
			final Ami ami = gr.reattach(request.getAmi());

			// Get discovery item & Region
			Pair<AwsDiscoveryItem, Region> info = gr.readAndReturn(new ExecuteAndReturnClosure() {
				@Override
				public <T> T execute() throws Exception {
					Ami amiLocal = gr.reattach(request.getAmi());
					return (T) new ImmutablePair<>(amiLocal.getDiscoveryItem(), amiLocal.getRegion());
				}
			});

			// Reattach necessary details.
			final AwsDiscoveryItem di = gr.reattach(info.getOne());
			final Region region = gr.reattach(info.getTwo());

			// The image is looked up by the stored AMI id in the AMI's own region.
			Ami newAmi = DiscoveryUtils.discoverImage(di, region.getUuid(), ami.getAmiId(), DatetimeUtils.getCurrentDatetime());

			// When AWS returns no image, nothing is written if amiService.exists reports the AMI.
			// Otherwise the AMI is marked NOT_FOUND with the current time.
			if (newAmi == null) {
				if (amiService.exists(ami)) {
					return;
				}

				gr.write(() -> {
					Ami amiLocal = gr.reattach(ami);
					amiLocal
							.setUpdated(DatetimeUtils.getCurrentDatetime())
							.setCondition(Hierarchical.CONDITION.NOT_FOUND);
				});
			} else {
				// Update
				updateAmi(ami.getReplicaUuid(), di, region.getUuid(), newAmi);
			}
		} catch (Throwable t) {
			// Any failure, runtime errors included, reaches callers as
			// AwsDiscoveryServiceException.
			throw new AwsDiscoveryServiceException(t);
		}
	}
}
