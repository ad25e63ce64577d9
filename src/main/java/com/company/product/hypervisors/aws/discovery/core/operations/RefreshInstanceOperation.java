/*
 * Refreshes single EC2 instances from AWS through the shared merge in updateInstance. run takes
 * the discovery item and region from a stored instance and discovers it again by instance id. It
 * then marks the instance NOT_FOUND or INACCESSIBLE, rejects a multiple result, or merges it.
 * account does the discovery and merge for an instance given only by its id.
 */
package com.company.product.hypervisors.aws.discovery.core.operations;

import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.aws.discovery.core.call.RefreshInstanceRequest;
import com.company.product.hypervisors.aws.discovery.core.exception.AwsDiscoveryServiceException;
import com.company.product.hypervisors.aws.discovery.core.model.AwsDiscoveryItem;
import com.company.product.hypervisors.aws.discovery.core.model.Ec2Instance;
import com.company.product.hypervisors.aws.discovery.core.model.Region;
import com.company.product.hypervisors.aws.discovery.core.util.AwsDiscoveryContext;
import com.company.product.hypervisors.aws.discovery.core.util.DiscoveryUtils;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.utils.DatetimeUtils;

import org.springframework.stereotype.Component;

/**
 * Refreshes a single EC2 instance from AWS.
 */
@Component
public class RefreshInstanceOperation extends AbstractAwsEc2InstanceRefreshOperation {

	/**
	 * Takes an instance of the region that AWS knows (one a job launched) into the inventory, or
	 * updates the stored one; without the account's lock.
	 */
	public void account(final AwsDiscoveryItem di, final String regionUuid, final String instanceId) throws Exception {
		AwsDiscoveryContext context = DiscoveryUtils.discoverInstance(di, regionUuid, instanceId, DatetimeUtils.getCurrentDatetime(), alerter);
		// An empty result writes nothing here, unlike run, which marks the stored instance
		// NOT_FOUND.
		if (!context.getEc2Instances().isEmpty()) {
			updateInstance(di, regionUuid, context);
		}
	}

	public void run(final RefreshInstanceRequest request) throws AwsDiscoveryServiceException {
		try {
			final Ec2Instance instance = gr.reattach(request.getEc2Instance());

			Pair<AwsDiscoveryItem, Region> info = gr.readAndReturn(new ExecuteAndReturnClosure() {
				@Override
				public <T> T execute() throws Exception {
					Ec2Instance instanceLocal = gr.reattach(instance);
					return (T) new ImmutablePair<>(instanceLocal.getDiscoveryItem(), instanceLocal.getRegion());
				}
			});

			// Reattach necessary details.
			final AwsDiscoveryItem di = gr.reattach(info.getOne());
			final Region region = gr.reattach(info.getTwo());

			// Discovery uses the stored instance id, the instance's own region and the current
			// time.
			AwsDiscoveryContext context = DiscoveryUtils.discoverInstance(di, region.getUuid(), instance.getInstanceId(), DatetimeUtils.getCurrentDatetime(), alerter);

			if (context.getEc2Instances().isEmpty()) {
				gr.write(() -> {
					Ec2Instance instanceLocal = gr.reattach(instance);
					instanceLocal
							.setUpdated(DatetimeUtils.getCurrentDatetime())
							.setCondition(Hierarchical.CONDITION.NOT_FOUND);
				});
			} else if (context.getEc2Instances().size() == 1 && context.getEc2Instances().get(0).getCondition() == Hierarchical.CONDITION.INACCESSIBLE) {
				gr.write(() -> {
					Ec2Instance instanceLocal = gr.reattach(instance);
					instanceLocal
							.setUpdated(DatetimeUtils.getCurrentDatetime())
							.setCondition(Hierarchical.CONDITION.INACCESSIBLE);
				});
			} else if (context.getEc2Instances().size() > 1) {
				throw new FeatureNotSupportedException("EC2 instance not found: " + instance.getUuid());
			} else {
				// Update
				updateInstance(di, region.getUuid(), context);
			}
		} catch (Throwable t) {
			// Every failure, the rejection above included, leaves as AwsDiscoveryServiceException.
			throw new AwsDiscoveryServiceException(t);
		}
	}
}
