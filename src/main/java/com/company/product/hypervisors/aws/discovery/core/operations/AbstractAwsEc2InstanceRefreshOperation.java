/*
 * Merges a freshly discovered EC2 instance into the stored inventory inside one write transaction.
 * updateInstance builds a snapshot of what is already stored around the instance: region, zone,
 * subnet and VPC, known security groups, the old instance with its volumes, interfaces and tags,
 * and the region's buckets. It compares that snapshot with the discovered context, saves the
 * insert side and detaches the update side. New tags are saved under a JVM-wide lock, so
 * concurrent refreshes reuse one stored row per tag uuid.
 */
package com.company.product.hypervisors.aws.discovery.core.operations;

import com.company.product.hypervisors.aws.discovery.core.exception.AmazonS3BucketServiceException;
import com.company.product.hypervisors.aws.discovery.core.exception.AvailabilityZoneServiceException;
import com.company.product.hypervisors.aws.discovery.core.exception.Ec2InstanceServiceException;
import com.company.product.hypervisors.aws.discovery.core.exception.RegionServiceException;
import com.company.product.hypervisors.aws.discovery.core.exception.SecurityGroupServiceException;
import com.company.product.hypervisors.aws.discovery.core.exception.SubnetServiceException;
import com.company.product.hypervisors.aws.discovery.core.exception.TagServiceException;
import com.company.product.hypervisors.aws.discovery.core.model.Ami;
import com.company.product.hypervisors.aws.discovery.core.model.AvailabilityZone;
import com.company.product.hypervisors.aws.discovery.core.model.AwsDiscoveryItem;
import com.company.product.hypervisors.aws.discovery.core.model.Bucket;
import com.company.product.hypervisors.aws.discovery.core.model.Ec2Instance;
import com.company.product.hypervisors.aws.discovery.core.model.KeyPair;
import com.company.product.hypervisors.aws.discovery.core.model.NetworkInterface;
import com.company.product.hypervisors.aws.discovery.core.model.Region;
import com.company.product.hypervisors.aws.discovery.core.model.SecurityGroup;
import com.company.product.hypervisors.aws.discovery.core.model.Subnet;
import com.company.product.hypervisors.aws.discovery.core.model.Tag;
import com.company.product.hypervisors.aws.discovery.core.model.Volume;
import com.company.product.hypervisors.aws.discovery.core.model.Vpc;
import com.company.product.hypervisors.aws.discovery.core.services.AmazonS3Service;
import com.company.product.hypervisors.aws.discovery.core.services.AvailabilityZoneService;
import com.company.product.hypervisors.aws.discovery.core.services.Ec2InstanceService;
import com.company.product.hypervisors.aws.discovery.core.services.RegionService;
import com.company.product.hypervisors.aws.discovery.core.services.SecurityGroupService;
import com.company.product.hypervisors.aws.discovery.core.services.SubnetService;
import com.company.product.hypervisors.aws.discovery.core.services.TagService;
import com.company.product.hypervisors.aws.discovery.core.util.AwsComparedContext;
import com.company.product.hypervisors.aws.discovery.core.util.AwsDiscoveryContext;
import com.company.product.hypervisors.aws.discovery.core.util.DiscoveryUtils;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractAwsEc2InstanceRefreshOperation extends AbstractAwsDiscoveryOperation {

	@Autowired
	protected RegionService regionService;
	@Autowired
	protected AvailabilityZoneService availabilityZoneService;
	@Autowired
	protected SubnetService subnetService;
	@Autowired
	protected Ec2InstanceService ec2InstanceService;
	@Autowired
	protected SecurityGroupService securityGroupService;
	@Autowired
	private TagService tagService;
	@Autowired
	private AmazonS3Service amazonS3Service;

	/**
	 * Static, so every instance of every subclass in the JVM shares this one lock.
	 */
	private static final Object LOCK_TAG = new Object();

	/**
	 * Returns the persisted instance. The discovered context must hold at least one EC2 instance,
	 * since getFirst is called on it.
	 */
	protected Ec2Instance updateInstance(final AwsDiscoveryItem di, final String regionUuid, final AwsDiscoveryContext context) throws Exception {
		final Ec2Instance ec2Instance = gr.writeAndReturn(new ExecuteAndReturnClosure() {
			@Override
			public <T> T execute() throws Exception {
				AwsDiscoveryItem localDi = gr.reattach(di);
				AwsDiscoveryContext initialContext = createInitialContext(context, localDi, regionUuid);

				AwsComparedContext comparedContext = DiscoveryUtils.compare(context, initialContext);

				// Save data
				saveData(comparedContext.getInsertContext());

				// Detach unnecessary entities.
				detachUnnecessaryData(comparedContext.getUpdateContext());

				Ec2Instance ec2Instance;
				// When the update side holds exactly one instance, that instance is saved here and
				// returned, because detachUnnecessaryData never detaches EC2 instances. Otherwise
				// the first insert-side instance is returned, which saveData has already saved;
				// getFirst throws if that side is empty too.
				if (comparedContext.getUpdateContext().getEc2Instances().size() == 1) {
					ec2Instance = comparedContext.getUpdateContext().getEc2Instances().getFirst();
					gr.save(ec2Instance);
				} else {
					ec2Instance = comparedContext.getInsertContext().getEc2Instances().getFirst();
				}

				return (T) ec2Instance;
			}
		});
		return ec2Instance;
	}

	/**
	 * Builds the stored-side snapshot for the first discovered instance. The subnet, old instance
	 * and security groups are added only when their uuid lookups return non-null. Key pairs and
	 * replica AMIs always stay empty.
	 */
	protected AwsDiscoveryContext createInitialContext(AwsDiscoveryContext context, AwsDiscoveryItem di, String regionUuid) throws AvailabilityZoneServiceException, RegionServiceException, SubnetServiceException, Ec2InstanceServiceException, SecurityGroupServiceException, AmazonS3BucketServiceException {
		List<Region> regions = new ArrayList<>();
		List<AvailabilityZone> availabilityZones = new ArrayList<>();
		List<SecurityGroup> securityGroups = new ArrayList<>();
		List<Ec2Instance> ec2Instances = new ArrayList<>();
		List<Vpc> vpcs = new ArrayList<>();
		List<Subnet> subnets = new ArrayList<>();
		List<Volume> volumes = new ArrayList<>();
		List<NetworkInterface> networkInterfaces = new ArrayList<>();
		List<KeyPair> keyPairs = new ArrayList<>();
		List<Ami> replicaAmis = new ArrayList<>();
		List<Tag> tags = new ArrayList<>();
	
		Ec2Instance ec2Instance = context.getEc2Instances().getFirst();
		AvailabilityZone availabilityZone = availabilityZoneService.getByUuid(ec2Instance.getAvailabilityZone().getUuid());
	
		// An instance without a subnet leaves both the subnet and VPC lists empty. The VPC is
		// taken from the stored subnet, not from the discovered data.
		if (ec2Instance.getSubnet() != null) {
			Subnet subnet = subnetService.getByUuid(ec2Instance.getSubnet().getUuid());
			if (subnet != null) {
				subnets.add(subnet);
				vpcs.add(subnet.getVpc());
			}
		}
	
		Ec2Instance oldEc2Instance = ec2InstanceService.getByUuid(ec2Instance.getUuid());
		Region region = regionService.get(di, regionUuid);
		regions.add(region);
		availabilityZones.add(availabilityZone);
	
		// Add all buckets also.
		List<Bucket> buckets = amazonS3Service.getByRegion(region);
	
		// For a new instance the snapshot has no instance, volumes, interfaces or tags. The lists
		// are copies, so changes to the context lists leave the old instance's own collections as
		// they are.
		if (oldEc2Instance != null) {
			volumes = new ArrayList<Volume>(oldEc2Instance.getVolumes());
			networkInterfaces = new ArrayList<NetworkInterface>(oldEc2Instance.getNetworkInterfaces());
			tags = new ArrayList<Tag>(oldEc2Instance.getTags());
	
			// Existing instance will be compared to new context.
			ec2Instances.add(oldEc2Instance);
		}
	
		// Only security groups that are already stored are included. For example, with discovered
		// groups A (stored) and B (new), only A is added.
		for (SecurityGroup securityGroup : ec2Instance.getSecurityGroups()) {
			SecurityGroup existingSg = securityGroupService.getByUuid(securityGroup.getUuid());
	
			if (existingSg != null) {
				securityGroups.add(existingSg);
			}
		}
	
		return new AwsDiscoveryContext()
				.setRegions(regions)
				.setEc2Instances(ec2Instances)
				.setVolumes(volumes)
				.setVpcs(vpcs)
				.setSubnets(subnets)
				.setAvailabilityZones(availabilityZones)
				.setSecurityGroups(securityGroups)
				.setNetworkInterfaces(networkInterfaces)
				.setKeyPairs(keyPairs)
				.setReplicaAmis(replicaAmis)
				.setTags(tags)
				.setBuckets(buckets);
	}

	/**
	 * Tags come first, through the locked path that gives an id to each tag lacking one. Security
	 * groups, instances, volumes and network interfaces are then saved in that order.
	 */
	private void saveData(AwsDiscoveryContext context) {
		saveNewTagsWithLocking(context.getTags());

		gr.save(context.getSecurityGroups());
		gr.save(context.getEc2Instances());
		gr.save(context.getVolumes());
		gr.save(context.getNetworkInterfaces());
	}

	/**
	 * Detaches every update-side kind except EC2 instances, which updateInstance saves itself. Key
	 * pairs, replica AMIs and buckets are not touched.
	 */
	private void detachUnnecessaryData(AwsDiscoveryContext context) {
		gr.detach(context.getAvailabilityZones());
		gr.detach(context.getRegions());
		gr.detach(context.getTags());
		gr.detach(context.getVpcs());
		gr.detach(context.getSubnets());
		gr.detach(context.getSecurityGroups());
		gr.detach(context.getVolumes());
		gr.detach(context.getNetworkInterfaces());
	}

	/*
	 * Saves tags that have no id yet, reusing an already stored tag with the same uuid.
	 * Serialized on a shared lock so concurrent refreshes don't store the same tag twice.
	 */
	private void saveNewTagsWithLocking(List<Tag> tags) {
		for (Tag tag : tags) {
			// Try to save unpersisted tags.
			if (tag.getId() == null) {
				synchronized (LOCK_TAG) {
					Tag innerTag = null;
					try {
						// Try to load it from database.
						innerTag = tagService.getByUuid(tag.getUuid());
					} catch (TagServiceException e) {
						// If the lookup throws, the trace is printed and innerTag stays null, so
						// the tag is then saved as new.
						e.printStackTrace();
					}
	
					if (innerTag == null) {
						// Not found in database.
						innerTag = gr.save(tag);
					}
	
					// When a stored tag is found, the context's tag is not saved; it only takes
					// the stored id. For example, with two refreshes both holding tag uuid u, the
					// first to take the lock saves it, and the second finds it and copies its id.
					tag.setId(innerTag.getId());
				}
			}
		}
	}
}
