/*
 * Builds model objects from AWS describe calls and reconciles them with stored ones. discover runs
 * discoverRegion for each requested region and merges the per-region contexts into one. It then
 * adds the S3 buckets whose location is one of those regions. Inside a region, zones, VPCs,
 * subnets and security groups are built first into maps keyed by AWS id; addInstance looks them up
 * from there, and links volumes, interfaces and shared tags to each instance. compare matches new
 * objects to stored ones by uuid, with the access-key prefix ignored, and sorts them into insert,
 * update and delete lists. relink then re-points references at the stored objects. Both contexts
 * passed to compare are modified in place.
 */
package com.company.product.hypervisors.aws.discovery.core.util;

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
import com.company.product.hypervisors.aws.transporter.core.integration.deploy.AwsTransporterDeploymentConstants;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.IdentifiableUuid;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryService;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryServiceException;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.StringUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiConsumer;

import org.joda.time.DateTime;

import software.amazon.awssdk.services.ec2.Ec2Client;
import software.amazon.awssdk.services.ec2.model.DescribeImagesRequest;
import software.amazon.awssdk.services.ec2.model.DescribeInstancesRequest;
import software.amazon.awssdk.services.ec2.model.DescribeSecurityGroupsRequest;
import software.amazon.awssdk.services.ec2.model.DescribeSubnetsRequest;
import software.amazon.awssdk.services.ec2.model.DescribeVolumesRequest;
import software.amazon.awssdk.services.ec2.model.DescribeVpcsRequest;
import software.amazon.awssdk.services.ec2.model.GroupIdentifier;
import software.amazon.awssdk.services.ec2.model.Image;
import software.amazon.awssdk.services.ec2.model.ImageState;
import software.amazon.awssdk.services.ec2.model.Instance;
import software.amazon.awssdk.services.ec2.model.InstanceBlockDeviceMapping;
import software.amazon.awssdk.services.ec2.model.InstanceNetworkInterface;
import software.amazon.awssdk.services.ec2.model.InstancePrivateIpAddress;
import software.amazon.awssdk.services.ec2.model.InstanceStateName;
import software.amazon.awssdk.services.ec2.model.Reservation;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.model.GetBucketLocationRequest;
import software.amazon.awssdk.services.s3.model.GetObjectLockConfigurationRequest;

/**
 * Discovery of AWS accounts through the EC2 and S3 APIs, and the comparison of a discovery with
 * what is stored. Uuids are account-scoped: accessKey_regionId_resourceId (a region's uuid is its
 * id, "eu-west-1"); stored items also match by the part after the access key, so an account whose
 * keys were replaced keeps its inventory.
 */
public final class DiscoveryUtils {

    /**
     * Region ids such as eu-west-1 contain no underscore, so in a uuid everything from the first
     * separator on is region plus resource id.
     */
    private static final String UUID_SEPARATOR = "_";
    /**
     * Tag key whose value becomes the display name of VPCs, subnets, volumes and instances.
     */
    private static final String NAME_TAG = "Name";
    /**
     * Tag the product puts on the AMIs it replicates, holding the uuid of the replica.
     */
    public static final String REPLICA_UUID_TAG = "ReplicaUuid";

    private DiscoveryUtils() {
    }

    /**
     * The display name of a region of the account type, or its id when unknown.
     */
    public static String resolveRegionName(String uuid, AwsDiscoveryItem.TYPE type) {
        // The first supported region whose id matches, and whose type matches unless the type is
        // null, gives the name.
        for (SupportedRegions.SupportedRegion region : SupportedRegions.supportedRegionList) {
            if (region.getId().equals(uuid) && (type == null || region.getType() == type)) {
                return region.getName();
            }
        }
        // Unknown ids fall back to the id itself, so the name is never null for a non-null id.
        return uuid;
    }

    /**
     * Everything the account holds in the regions, and its S3 buckets in them. Progress goes from
     * 0 to 90 over the regions, then 100 after the buckets.
     */
    public static AwsDiscoveryContext discover(AwsDiscoveryItem di, List<String> regionIds,
                                               HypervisorDiscoveryService hypervisorDiscoveryService,
                                               DateTime timestamp, Alerter alerter) throws HypervisorDiscoveryServiceException {
        // Receives the merged result of each region in the order the ids are given.
        AwsDiscoveryContext context = AwsDiscoveryContext.newEmpty();
        int progress = 0;
        // Integer division: with 4 regions each step is 22, reaching 88 before the final 100. With
        // 7 regions each step is 12, reaching 84. With no regions the loop does not run.
        int progressPerRegion = regionIds.isEmpty() ? 90 : 90 / regionIds.size();
        for (String regionId : regionIds) {
            alerter.l7info("aws.services.discovery.region.starting", regionId);
            // A null instance id asks discoverRegion for the whole region rather than one
            // instance.
            context.mergeFrom(discoverRegion(di, regionId, null, timestamp));
            progress += progressPerRegion;
            hypervisorDiscoveryService.setProgress(di, progress);
        }
        // Runs after all regions so that the discovered region list can filter buckets by
        // location. Buckets located in regions that were not requested are dropped.
        context.getBuckets().addAll(discoverBuckets(di, context.getRegions(), timestamp, alerter));
        hypervisorDiscoveryService.setProgress(di, 100);
        return context;
    }

    /**
     * One instance of the region with what it stands on (zone, subnet, VPC, security groups,
     * volumes, interfaces, tags). The context holds no instance when AWS does not know it; a
     * terminated instance comes back INACCESSIBLE.
     */
    public static AwsDiscoveryContext discoverInstance(AwsDiscoveryItem di, String regionUuid, String instanceId,
                                                       DateTime timestamp, Alerter alerter) {
        try {
            // The same builder as a full region, narrowed to one instance and what it references.
            return discoverRegion(di, regionUuid, instanceId, timestamp);
        } catch (RuntimeException e) {
            // Only a not-found answer is absorbed. The returned context still holds the region, so
            // callers can match it against the stored one, and any other failure is rethrown.
            if (AwsUtils.isInstanceNotFoundException(e)) {
                alerter.l7info("aws.services.discovery.instance.not.found", instanceId, regionUuid);
                AwsDiscoveryContext empty = AwsDiscoveryContext.newEmpty();
                empty.getRegions().add(createRegion(di, regionUuid, timestamp));
                return empty;
            }
            throw e;
        }
    }

    /**
     * The AMI with this id in the region; null when AWS does not know it or it is deregistered.
     */
    public static Ami discoverImage(AwsDiscoveryItem di, String regionUuid, String amiId, DateTime timestamp) {
        // The client is scoped to the region and closed when the block ends.
        try (Ec2Client ec2 = AwsUtils.createAmazonEC2(di.getAccessKey(), di.getSecretAccessKey(), regionUuid)) {
            List<Image> images = ec2.describeImages(DescribeImagesRequest.builder().imageIds(amiId).build()).images();
            for (Image image : images) {
                // The first image that is not deregistered is used; the request names a single AMI
                // id.
                if (image.state() != ImageState.DEREGISTERED) {
                    // The region passed to toAmi is a freshly built object, not a stored row.
                    return toAmi(di, createRegion(di, regionUuid, timestamp), image, timestamp);
                }
            }
            return null;
        } catch (RuntimeException e) {
            // Any other failure propagates to the caller.
            if (AwsUtils.isAmiNotFoundException(e)) {
                return null;
            }
            throw e;
        }
    }

    /**
     * Splits the difference of every kind of object. Update entries are the stored objects with
     * the discovered values copied in; new objects that point at a stored parent (region, zone,
     * VPC, subnet, instance) are moved under the stored one.
     */
    public static AwsComparedContext compare(AwsDiscoveryContext newContext, AwsDiscoveryContext initialContext) {
        AwsDiscoveryContext insert = AwsDiscoveryContext.newEmpty();
        AwsDiscoveryContext update = AwsDiscoveryContext.newEmpty();
        AwsDiscoveryContext delete = AwsDiscoveryContext.newEmpty();

        // Regions match on their plain id; a matched stored region takes the new name and update
        // time and becomes NORMAL again.
        split(newContext.getRegions(), initialContext.getRegions(), insert.getRegions(), update.getRegions(), delete.getRegions(),
                (o, n) -> o.setName(n.getName()).setUpdated(n.getUpdated()).setCondition(Hierarchical.CONDITION.NORMAL));
        // Zones do not reset the condition, unlike the other kinds.
        split(newContext.getAvailabilityZones(), initialContext.getAvailabilityZones(), insert.getAvailabilityZones(),
                update.getAvailabilityZones(), delete.getAvailabilityZones(),
                (o, n) -> o.setName(n.getName()).setState(n.getState()).setUpdated(n.getUpdated()));
        split(newContext.getVpcs(), initialContext.getVpcs(), insert.getVpcs(), update.getVpcs(), delete.getVpcs(),
                (o, n) -> o.setName(n.getName()).setCidrBlock(n.getCidrBlock()).setUpdated(n.getUpdated())
                        .setCondition(Hierarchical.CONDITION.NORMAL));
        split(newContext.getSubnets(), initialContext.getSubnets(), insert.getSubnets(), update.getSubnets(), delete.getSubnets(),
                (o, n) -> o.setName(n.getName()).setCidrBlock(n.getCidrBlock()).setAvailabilityZoneId(n.getAvailabilityZoneId())
                        .setUpdated(n.getUpdated()).setCondition(Hierarchical.CONDITION.NORMAL));
        // The lambda is a block because setCondition is called separately from the chained
        // setters.
        split(newContext.getSecurityGroups(), initialContext.getSecurityGroups(), insert.getSecurityGroups(),
                update.getSecurityGroups(), delete.getSecurityGroups(),
                (o, n) -> {
                    o.setName(n.getName()).setDescription(n.getDescription()).setUpdated(n.getUpdated());
                    o.setCondition(Hierarchical.CONDITION.NORMAL);
                });
        split(newContext.getKeyPairs(), initialContext.getKeyPairs(), insert.getKeyPairs(), update.getKeyPairs(), delete.getKeyPairs(),
                (o, n) -> o.setName(n.getName()).setFingerprint(n.getFingerprint()).setUpdated(n.getUpdated())
                        .setCondition(Hierarchical.CONDITION.NORMAL));
        // The uuid carries key=value, so a matched tag already has the same pair. A changed value
        // shows up as one delete plus one insert.
        split(newContext.getTags(), initialContext.getTags(), insert.getTags(), update.getTags(), delete.getTags(),
                (o, n) -> o.setTagValue(n.getTagValue()).setUpdated(n.getUpdated()).setCondition(Hierarchical.CONDITION.NORMAL));
        split(newContext.getReplicaAmis(), initialContext.getReplicaAmis(), insert.getReplicaAmis(), update.getReplicaAmis(),
                delete.getReplicaAmis(),
                (o, n) -> o.setName(n.getName()).setVirtualizationType(n.getVirtualizationType()).setSize(n.getSize())
                        .setUpdated(n.getUpdated()).setCondition(Hierarchical.CONDITION.NORMAL));
        split(newContext.getBuckets(), initialContext.getBuckets(), insert.getBuckets(), update.getBuckets(), delete.getBuckets(),
                (o, n) -> o.setSupportObjectLock(n.getSupportObjectLock()).setUpdated(n.getUpdated())
                        .setCondition(Hierarchical.CONDITION.NORMAL));
        // Instances copy their scalar fields here; their references to region, zone, subnet,
        // groups and tags are re-pointed later in relink.
        split(newContext.getEc2Instances(), initialContext.getEc2Instances(), insert.getEc2Instances(), update.getEc2Instances(),
                delete.getEc2Instances(), DiscoveryUtils::copyInstance);
        split(newContext.getVolumes(), initialContext.getVolumes(), insert.getVolumes(), update.getVolumes(), delete.getVolumes(),
                (o, n) -> o.setName(n.getName()).setSizeInGb(n.getSizeInGb()).setDevice(n.getDevice()).setIsRoot(n.getIsRoot())
                        .setMarketplaceId(n.getMarketplaceId()).setUpdated(n.getUpdated()).setCondition(Hierarchical.CONDITION.NORMAL));
        // The private address list and condition are set outside the chain, as separate calls.
        split(newContext.getNetworkInterfaces(), initialContext.getNetworkInterfaces(), insert.getNetworkInterfaces(),
                update.getNetworkInterfaces(), delete.getNetworkInterfaces(),
                (o, n) -> {
                    o.setName(n.getName()).setMacAddress(n.getMacAddress()).setSubnetId(n.getSubnetId()).setVpcId(n.getVpcId())
                            .setAvailabilityZoneId(n.getAvailabilityZoneId()).setSecurityGroupIds(n.getSecurityGroupIds())
                            .setUpdated(n.getUpdated());
                    o.setPrivateIpAddresses(n.getPrivateIpAddresses());
                    o.setCondition(Hierarchical.CONDITION.NORMAL);
                });

        // Runs after every split, reading the stored lists of initialContext, and sets references
        // on new objects and on the stored instances they matched.
        relink(newContext, initialContext);

        return new AwsComparedContext().setInsertContext(insert).setUpdateContext(update).setDeleteContext(delete);
    }

    /**
     * Account-scoped uuid: accessKey_regionId_resourceId.
     */
    public static String createUuid(AwsDiscoveryItem di, String regionId, String resourceId) {
        // Example: access key AK1, region eu-west-1 and VPC vpc-1 give AK1_eu-west-1_vpc-1.
        return di.getAccessKey() + UUID_SEPARATOR + regionId + UUID_SEPARATOR + resourceId;
    }

    // ---------------------------------------------------------------- discovery of one region

    private static AwsDiscoveryContext discoverRegion(AwsDiscoveryItem di, String regionId, String instanceId, DateTime ts) {
        // The region object is created before any AWS call and is the parent of every object built
        // below.
        AwsDiscoveryContext context = AwsDiscoveryContext.newEmpty();
        Region region = createRegion(di, regionId, ts);
        context.getRegions().add(region);
        // One EC2 client per region call, closed after all describe calls of the region.
        try (Ec2Client ec2 = AwsUtils.createAmazonEC2(di.getAccessKey(), di.getSecretAccessKey(), regionId)) {
            Map<String, AvailabilityZone> zones = new HashMap<>();
            // Zones are keyed by zone name, for example eu-west-1a, which is what an instance's
            // placement reports. Zones get no NORMAL condition at this point.
            ec2.describeAvailabilityZones().availabilityZones().forEach(z -> {
                AvailabilityZone zone = new AvailabilityZone()
                        .setUuid(createUuid(di, regionId, z.zoneName()))
                        .setName(z.zoneName())
                        .setState(z.stateAsString())
                        .setRegion(region)
                        .setAdded(ts)
                        .setUpdated(ts);
                zones.put(z.zoneName(), zone);
            });

            // A null instance id leaves the request unfiltered, so every instance of the region is
            // described.
            DescribeInstancesRequest.Builder instancesRequest = DescribeInstancesRequest.builder();
            if (instanceId != null) {
                instancesRequest.instanceIds(instanceId);
            }
            List<Instance> instances = new ArrayList<>();
            // The paginator walks all result pages. Instances are grouped in reservations and are
            // flattened into one list.
            for (Reservation reservation : ec2.describeInstancesPaginator(instancesRequest.build()).reservations()) {
                instances.addAll(reservation.instances());
            }

            DescribeVpcsRequest.Builder vpcsRequest = DescribeVpcsRequest.builder();
            DescribeSubnetsRequest.Builder subnetsRequest = DescribeSubnetsRequest.builder();
            DescribeSecurityGroupsRequest.Builder groupsRequest = DescribeSecurityGroupsRequest.builder();
            // In single-instance mode the VPC, subnet and security group requests are narrowed to
            // the ids the found instances reference.
            if (instanceId != null) {
                // only what the instance stands on
                List<String> vpcIds = new ArrayList<>();
                List<String> subnetIds = new ArrayList<>();
                List<String> groupIds = new ArrayList<>();
                for (Instance instance : instances) {
                    addIfSet(vpcIds, instance.vpcId());
                    addIfSet(subnetIds, instance.subnetId());
                    // addIfSet keeps each id once, in first-seen order.
                    instance.securityGroups().forEach(g -> addIfSet(groupIds, g.groupId()));
                }
                vpcsRequest.vpcIds(vpcIds);
                subnetsRequest.subnetIds(subnetIds);
                groupsRequest.groupIds(groupIds);
            }

            Map<String, Vpc> vpcs = new HashMap<>();
            // In single-instance mode with no instance found, the three describe calls below are
            // skipped and their maps stay empty.
            if (instanceId == null || !instances.isEmpty()) {
                ec2.describeVpcs(vpcsRequest.build()).vpcs().forEach(v -> {
                    Vpc vpc = normal(new Vpc()
                            .setUuid(createUuid(di, regionId, v.vpcId()))
                            .setVpcId(v.vpcId())
                            .setName(nameOf(v.tags(), v.vpcId()))
                            .setCidrBlock(v.cidrBlock())
                            .setCreatedByProduct(hasProductTag(v.tags()))
                            .setRegion(region)
                            .setAdded(ts)
                            .setUpdated(ts));
                    // Keyed by AWS VPC id so that subnets and groups can find their VPC object.
                    vpcs.put(v.vpcId(), vpc);
                });
            }
            Map<String, Subnet> subnets = new HashMap<>();
            if (instanceId == null || !instances.isEmpty()) {
                ec2.describeSubnets(subnetsRequest.build()).subnets().forEach(s -> {
                    Subnet subnet = normal(new Subnet()
                            .setUuid(createUuid(di, regionId, s.subnetId()))
                            .setSubnetId(s.subnetId())
                            .setName(nameOf(s.tags(), s.subnetId()))
                            .setAvailabilityZoneId(s.availabilityZone())
                            .setCidrBlock(s.cidrBlock())
                            .setCreatedByProduct(hasProductTag(s.tags()))
                            .setVpc(vpcs.get(s.vpcId()))
                            .setAdded(ts)
                            .setUpdated(ts));
                    // Subnets whose VPC is not in the map are dropped. An instance in such a
                    // subnet then gets a null subnet.
                    if (subnet.getVpc() != null) {
                        subnets.put(s.subnetId(), subnet);
                    }
                });
            }
            Map<String, SecurityGroup> groups = new HashMap<>();
            if (instanceId == null || !instances.isEmpty()) {
                ec2.describeSecurityGroups(groupsRequest.build()).securityGroups().forEach(g -> {
                    SecurityGroup group = new SecurityGroup()
                            .setUuid(createUuid(di, regionId, g.groupId()))
                            .setGroupId(g.groupId())
                            .setName(g.groupName())
                            .setDescription(g.description())
                            .setRegion(region)
                            .setVpc(vpcs.get(g.vpcId()))
                            .setAdded(ts)
                            .setUpdated(ts);
                    group.setCondition(Hierarchical.CONDITION.NORMAL);
                    groups.put(g.groupId(), group);
                });
            }

            // Keyed by key=value, shared by all instances of the region so that each pair yields
            // one Tag object; insertion order keeps first appearance.
            Map<String, Tag> tags = new LinkedHashMap<>();
            for (Instance instance : instances) {
                addInstance(di, region, instance, zones, subnets, groups, tags, ec2, context, ts);
            }

            if (instanceId == null) {
                // Key pairs are only discovered in full-region mode; the uuid's last part is the
                // key name.
                ec2.describeKeyPairs().keyPairs().forEach(k -> context.getKeyPairs().add(normal(new KeyPair()
                        .setUuid(createUuid(di, regionId, k.keyName()))
                        .setName(k.keyName())
                        .setFingerprint(k.keyFingerprint())
                        .setRegion(region)
                        .setAdded(ts)
                        .setUpdated(ts))));
                // one AMI per replica, of its newest image (the one its replication left on its row)
                Map<String, Image> newestImages = new LinkedHashMap<>();
                // Only self-owned images that are not deregistered and carry a replica uuid tag
                // are kept. Per replica uuid the merge keeps the image with the greater creation
                // date, compared as strings in natural order, with null dates sorting first. On
                // equal dates the image listed later wins.
                ec2.describeImages(DescribeImagesRequest.builder().owners("self").build()).images().stream()
                        .filter(image -> image.state() != ImageState.DEREGISTERED && tagValue(image.tags(), REPLICA_UUID_TAG) != null)
                        .forEach(image -> newestImages.merge(tagValue(image.tags(), REPLICA_UUID_TAG), image, (o, n) -> Objects.compare(
                                o.creationDate(), n.creationDate(), Comparator.nullsFirst(Comparator.naturalOrder())) > 0 ? o : n));
                newestImages.values().forEach(image -> context.getReplicaAmis().add(toAmi(di, region, image, ts)));
                // In full mode every described VPC, subnet, group and zone goes into the context,
                // including those no instance references.
                context.getVpcs().addAll(vpcs.values());
                context.getSubnets().addAll(subnets.values());
                context.getSecurityGroups().addAll(groups.values());
                context.getAvailabilityZones().addAll(zones.values());
            } else {
                // only what the found instance stands on
                for (Ec2Instance instance : context.getEc2Instances()) {
                    // addOnce skips nulls and entries the list already contains. Several instances
                    // sharing a zone, subnet or group therefore add it once.
                    addOnce(context.getAvailabilityZones(), instance.getAvailabilityZone());
                    if (instance.getSubnet() != null) {
                        addOnce(context.getSubnets(), instance.getSubnet());
                        addOnce(context.getVpcs(), instance.getSubnet().getVpc());
                    }
                    instance.getSecurityGroups().forEach(g -> addOnce(context.getSecurityGroups(), g));
                }
            }
            // Tags are added in both modes, in first-seen order.
            context.getTags().addAll(tags.values());
        }
        return context;
    }

    private static void addInstance(AwsDiscoveryItem di, Region region, Instance i, Map<String, AvailabilityZone> zones,
                                    Map<String, Subnet> subnets, Map<String, SecurityGroup> groups, Map<String, Tag> tags,
                                    Ec2Client ec2, AwsDiscoveryContext context, DateTime ts) {
        // A region's uuid is its plain id, so it serves as the regionId part of child uuids.
        String regionId = region.getUuid();
        List<SecurityGroup> instanceGroups = new ArrayList<>();
        for (GroupIdentifier g : i.securityGroups()) {
            // Groups outside the map are skipped, for example when the describe call did not
            // return them.
            if (groups.containsKey(g.groupId())) {
                instanceGroups.add(groups.get(g.groupId()));
            }
        }
        List<Tag> instanceTags = new ArrayList<>();
        for (software.amazon.awssdk.services.ec2.model.Tag t : i.tags()) {
            // Example: key env with value prod gives the map key env=prod and uuid
            // AK1_eu-west-1_env=prod.
            String key = t.key() + "=" + t.value();
            Tag tag = tags.computeIfAbsent(key, k -> normal(new Tag()
                    .setUuid(createUuid(di, regionId, k))
                    .setTagKey(t.key())
                    .setTagValue(t.value())
                    .setRegion(region)
                    .setAdded(ts)
                    .setUpdated(ts)));
            instanceTags.add(tag);
        }
        List<String> ipAddresses = new ArrayList<>();
        // Private address first, then public; empty values and duplicates are skipped.
        addIfSet(ipAddresses, i.privateIpAddress());
        addIfSet(ipAddresses, i.publicIpAddress());

        String nameTag = tagValue(i.tags(), NAME_TAG);
        // The display name is the Name tag, else the instance id, while nameTag keeps the raw tag
        // value, which may be null.
        Ec2Instance instance = new Ec2Instance()
                .setUuid(createUuid(di, regionId, i.instanceId()))
                .setInstanceId(i.instanceId())
                .setName(StringUtils.isEmpty(nameTag) ? i.instanceId() : nameTag)
                .setNameTag(nameTag)
                .setRegion(region)
                .setState(Ec2Instance.STATE.getByValue(i.state().nameAsString()))
                .setMemorySize((long) AwsUtils.getInstanceMemorySize(i.instanceTypeAsString()) * 1024L * 1024L)
                .setCoreCount(AwsUtils.getInstanceCpuCoreCount(i.instanceTypeAsString()))
                .setPublicIp(i.publicIpAddress())
                .setPublicDns(i.publicDnsName())
                .setPrivateIp(i.privateIpAddress())
                .setPrivateDns(i.privateDnsName())
                .setInstanceType(i.instanceTypeAsString())
                .setVirtualizationType(i.virtualizationTypeAsString())
                .setPlatform(i.platformAsString())
                .setMarketplaceId(i.productCodes().isEmpty() ? null : i.productCodes().getFirst().productCodeId())
                .setKeyPairName(i.keyName())
                .setAvailabilityZone(i.placement() == null ? null : zones.get(i.placement().availabilityZone()))
                .setSubnet(i.subnetId() == null ? null : subnets.get(i.subnetId()))
                .setSecurityGroups(instanceGroups)
                .setTags(instanceTags)
                .setIpAddresses(ipAddresses)
                .setAdded(ts)
                .setUpdated(ts);
        // A terminated instance is kept, but marked INACCESSIBLE instead of NORMAL.
        instance.setCondition(i.state().name() == InstanceStateName.TERMINATED
                ? Hierarchical.CONDITION.INACCESSIBLE : Hierarchical.CONDITION.NORMAL);

        long sizeGb = 0;
        List<Volume> volumes = new ArrayList<>();
        List<String> volumeIds = new ArrayList<>();
        // Only EBS mappings carry a volume id; other block devices are ignored.
        for (InstanceBlockDeviceMapping mapping : i.blockDeviceMappings()) {
            if (mapping.ebs() != null) {
                volumeIds.add(mapping.ebs().volumeId());
            }
        }
        if (!volumeIds.isEmpty()) {
            // All of the instance's volumes are described in one request, and no request is made
            // when it has none.
            for (software.amazon.awssdk.services.ec2.model.Volume v : ec2.describeVolumes(
                    DescribeVolumesRequest.builder().volumeIds(volumeIds).build()).volumes()) {
                // The device name comes from the volume's first attachment, or null when it has
                // none.
                String device = v.attachments().isEmpty() ? null : v.attachments().getFirst().device();
                Volume volume = new Volume()
                        .setUuid(createUuid(di, regionId, v.volumeId()))
                        .setVolumeId(v.volumeId())
                        .setName(nameOf(v.tags(), v.volumeId()))
                        .setSizeInGb(v.size() == null ? 0L : v.size().longValue())
                        .setDevice(device)
                        .setIsRoot(device != null && device.equals(i.rootDeviceName()))
                        .setMarketplaceId(instance.getMarketplaceId())
                        .setEc2Instance(instance)
                        .setAdded(ts)
                        .setUpdated(ts);
                volume.setCondition(Hierarchical.CONDITION.NORMAL);
                // Running total in GB, turned into bytes after the loop.
                sizeGb += volume.getSizeInGb();
                volumes.add(volume);
            }
        }
        List<NetworkInterface> interfaces = new ArrayList<>();
        for (InstanceNetworkInterface n : i.networkInterfaces()) {
            List<String> privateIps = new ArrayList<>();
            for (InstancePrivateIpAddress address : n.privateIpAddresses()) {
                // Empty addresses and repeats are skipped.
                addIfSet(privateIps, address.privateIpAddress());
            }
            List<String> groupIds = new ArrayList<>();
            n.groups().forEach(g -> groupIds.add(g.groupId()));
            NetworkInterface networkInterface = new NetworkInterface()
                    .setUuid(createUuid(di, regionId, n.networkInterfaceId()))
                    .setNetworkInterfaceId(n.networkInterfaceId())
                    .setName(StringUtils.isEmpty(n.description()) ? n.networkInterfaceId() : n.description())
                    .setMacAddress(n.macAddress())
                    .setAvailabilityZoneId(i.placement() == null ? null : i.placement().availabilityZone())
                    .setSubnetId(n.subnetId())
                    .setVpcId(n.vpcId())
                    .setSecurityGroupIds(String.join(";", groupIds))
                    .setEc2Instance(instance)
                    .setAdded(ts)
                    .setUpdated(ts);
            networkInterface.setPrivateIpAddresses(privateIps);
            networkInterface.setCondition(Hierarchical.CONDITION.NORMAL);
            interfaces.add(networkInterface);
        }
        // GB to bytes: volumes of 8 and 100 GB give 108 × 1073741824 = 115964116992.
        instance.setSize(sizeGb * 1024L * 1024L * 1024L)
                .setVolumes(volumes)
                .setNetworkInterfaces(interfaces);
        context.getEc2Instances().add(instance);
        // Volumes and interfaces are also listed flat in the context so compare can split them by
        // kind.
        context.getVolumes().addAll(volumes);
        context.getNetworkInterfaces().addAll(interfaces);
    }

    /**
     * The account's buckets in the discovered regions, listed once through the account type's
     * default region.
     */
    private static List<Bucket> discoverBuckets(AwsDiscoveryItem di, List<Region> regions, DateTime ts, Alerter alerter) {
        List<Bucket> buckets = new ArrayList<>();
        Map<String, Region> regionsById = new HashMap<>();
        // Regions are keyed by uuid, which for regions is the plain region id.
        regions.forEach(r -> regionsById.put(r.getUuid(), r));
        try (S3Client s3 = AwsUtils.createAmazonS3(di.getAccessKey(), di.getSecretAccessKey(), di.getType(), null)) {
            for (software.amazon.awssdk.services.s3.model.Bucket b : s3.listBuckets().buckets()) {
                String location;
                try {
                    // A bucket whose location cannot be read is reported and skipped; the listing
                    // continues.
                    location = s3.getBucketLocation(GetBucketLocationRequest.builder().bucket(b.name()).build()).locationConstraintAsString();
                } catch (RuntimeException e) {
                    alerter.l7warn("aws.services.discovery.bucket.location.failed", b.name(), e.getMessage());
                    continue;
                }
                // An empty location means the default region, and the legacy value EU means
                // eu-west-1. For example, location us-west-2 stays us-west-2.
                String regionId = StringUtils.isEmpty(location) ? SupportedRegions.DEFAULT_AWS_REGION
                        : "EU".equals(location) ? "eu-west-1" : location;
                Region region = regionsById.get(regionId);
                // Buckets in regions outside this discovery are skipped.
                if (region == null) {
                    continue;
                }
                Bucket bucket = new Bucket()
                        .setUuid(createUuid(di, regionId, b.name()))
                        .setName(b.name())
                        .setRegion(region)
                        .setSupportObjectLock(isObjectLockSupported(di, regionId, b.name(), alerter))
                        .setAdded(ts)
                        .setUpdated(ts);
                bucket.setCondition(Hierarchical.CONDITION.NORMAL);
                buckets.add(bucket);
            }
        } catch (RuntimeException e) {
            // Missing S3 permission only produces a warning, and the buckets collected before the
            // failure are still returned. Any other failure propagates.
            if (!AwsUtils.isInsufficientPermissionsS3Exception(e)) {
                throw e;
            }
            alerter.l7warn("aws.services.discovery.bucket.no.permission", di.getAccessKey());
        }
        return buckets;
    }

    private static boolean isObjectLockSupported(AwsDiscoveryItem di, String regionId, String bucketName, Alerter alerter) {
        // The client is built for the bucket's own region and closed after the one call.
        try (S3Client s3 = AwsUtils.createAmazonS3(di.getAccessKey(), di.getSecretAccessKey(), di.getType(), regionId)) {
            return AwsUtils.isS3ObjectLockSupported(
                    s3.getObjectLockConfiguration(GetObjectLockConfigurationRequest.builder().bucket(bucketName).build()));
        } catch (RuntimeException e) {
            // A bucket with no object lock configuration is reported as unsupported without
            // logging; other failures are logged and also give false.
            if (!AwsUtils.isObjectLockConfigurationNotFoundException(e)) {
                alerter.error(e);
            }
            return false;
        }
    }

    private static Region createRegion(AwsDiscoveryItem di, String regionId, DateTime ts) {
        // Region uuids are not account-scoped, so stored regions match on the plain id.
        return normal(new Region()
                .setUuid(regionId)
                .setName(resolveRegionName(regionId, di.getType()))
                .setDiscoveryItem(di)
                .setAdded(ts)
                .setUpdated(ts));
    }

    private static Ami toAmi(AwsDiscoveryItem di, Region region, Image image, DateTime ts) {
        long sizeGb = 0;
        // Only EBS mappings with a known size count. For example, 8 and 20 GB give 28, which
        // becomes 30064771072 bytes.
        for (software.amazon.awssdk.services.ec2.model.BlockDeviceMapping mapping : image.blockDeviceMappings()) {
            if (mapping.ebs() != null && mapping.ebs().volumeSize() != null) {
                sizeGb += mapping.ebs().volumeSize();
            }
        }
        return normal(new Ami()
                .setUuid(createUuid(di, region.getUuid(), image.imageId()))
                .setAmiId(image.imageId())
                .setName(StringUtils.isEmpty(image.name()) ? image.imageId() : image.name())
                .setVirtualizationType(image.virtualizationTypeAsString())
                .setReplicaUuid(tagValue(image.tags(), REPLICA_UUID_TAG))
                .setRegion(region)
                .setSize(sizeGb * 1024L * 1024L * 1024L)
                .setAdded(ts)
                .setUpdated(ts));
    }

    // ---------------------------------------------------------------- comparison

    private static <T extends IdentifiableUuid> void split(List<T> newItems, List<T> oldItems, List<T> insert, List<T> update,
                                                           List<T> delete, BiConsumer<T, T> copy) {
        // New items with no stored match, exact or ignoring the access key, are inserts.
        for (T newItem : newItems) {
            if (find(oldItems, newItem.getUuid()) == null) {
                insert.add(newItem);
            }
        }
        // Each stored item is either deleted, when it was not found, or updated in place with the
        // new values and listed as an update. find scans linearly, so each split costs the product
        // of both list sizes.
        for (T oldItem : oldItems) {
            T newItem = find(newItems, oldItem.getUuid());
            if (newItem == null) {
                delete.add(oldItem);
            } else {
                copy.accept(oldItem, newItem);
                update.add(oldItem);
            }
        }
    }

    private static void copyInstance(Ec2Instance o, Ec2Instance n) {
        // The uuid is copied as well, so a stored instance matched across an access key change
        // takes the new key's uuid.
        o.setUuid(n.getUuid())
                .setName(n.getName())
                .setNameTag(n.getNameTag())
                .setState(n.getState())
                .setSize(n.getSize())
                .setMemorySize(n.getMemorySize())
                .setCoreCount(n.getCoreCount())
                .setPublicIp(n.getPublicIp())
                .setPublicDns(n.getPublicDns())
                .setPrivateIp(n.getPrivateIp())
                .setPrivateDns(n.getPrivateDns())
                .setInstanceType(n.getInstanceType())
                .setVirtualizationType(n.getVirtualizationType())
                .setPlatform(n.getPlatform())
                .setMarketplaceId(n.getMarketplaceId())
                .setKeyPairName(n.getKeyPairName())
                .setIpAddresses(n.getIpAddresses())
                .setUpdated(n.getUpdated());
        // The new condition is taken as it is, so a terminated instance becomes INACCESSIBLE in
        // the stored row.
        o.setCondition(n.getCondition());
    }

    /**
     * Points the references of the new objects at the stored objects they matched, so saved
     * inserts and updates refer to stored rows: zones, VPCs, security groups and tags to stored
     * regions, subnets to stored VPCs, instances to stored regions, zones, subnets, groups and
     * tags, volumes and interfaces to stored instances.
     */
    private static void relink(AwsDiscoveryContext n, AwsDiscoveryContext o) {
        for (AvailabilityZone zone : n.getAvailabilityZones()) {
            // stored returns the matching stored object or, with no match, the new one. References
            // to new parents that are themselves inserts therefore stay pointed at them.
            zone.setRegion(stored(o.getRegions(), zone.getRegion()));
        }
        for (Vpc vpc : n.getVpcs()) {
            vpc.setRegion(stored(o.getRegions(), vpc.getRegion()));
        }
        for (Subnet subnet : n.getSubnets()) {
            // Subnets are re-pointed to stored VPCs only; their region comes through the VPC.
            subnet.setVpc(stored(o.getVpcs(), subnet.getVpc()));
        }
        for (SecurityGroup group : n.getSecurityGroups()) {
            group.setRegion(stored(o.getRegions(), group.getRegion()));
            // A null VPC stays null.
            group.setVpc(stored(o.getVpcs(), group.getVpc()));
        }
        for (KeyPair keyPair : n.getKeyPairs()) {
            keyPair.setRegion(stored(o.getRegions(), keyPair.getRegion()));
        }
        for (Tag tag : n.getTags()) {
            tag.setRegion(stored(o.getRegions(), tag.getRegion()));
        }
        for (Ami ami : n.getReplicaAmis()) {
            ami.setRegion(stored(o.getRegions(), ami.getRegion()));
        }
        for (Bucket bucket : n.getBuckets()) {
            bucket.setRegion(stored(o.getRegions(), bucket.getRegion()));
        }
        for (Ec2Instance instance : n.getEc2Instances()) {
            // The references are written on the stored instance when one matches. copyInstance
            // left those references untouched, so this is how update entries get refreshed links.
            Ec2Instance target = stored(o.getEc2Instances(), instance);
            target.setRegion(stored(o.getRegions(), instance.getRegion()))
                    .setAvailabilityZone(stored(o.getAvailabilityZones(), instance.getAvailabilityZone()))
                    .setSubnet(stored(o.getSubnets(), instance.getSubnet()));
            List<SecurityGroup> groups = new ArrayList<>();
            // Each group and tag is replaced by its stored match, or kept as the new object when
            // it has none.
            instance.getSecurityGroups().forEach(g -> groups.add(stored(o.getSecurityGroups(), g)));
            List<Tag> tags = new ArrayList<>();
            instance.getTags().forEach(t -> tags.add(stored(o.getTags(), t)));
            target.setSecurityGroups(groups).setTags(tags);
        }
        for (Volume volume : n.getVolumes()) {
            // Volumes and interfaces point at the stored instance when one matched, otherwise at
            // the new instance being inserted.
            volume.setEc2Instance(stored(o.getEc2Instances(), volume.getEc2Instance()));
        }
        for (NetworkInterface networkInterface : n.getNetworkInterfaces()) {
            networkInterface.setEc2Instance(stored(o.getEc2Instances(), networkInterface.getEc2Instance()));
        }
    }

    /**
     * The stored object matching the new one, or the new one itself.
     */
    private static <T extends IdentifiableUuid> T stored(List<T> storedItems, T item) {
        if (item == null) {
            // Null references, such as a missing subnet or VPC, pass through unchanged.
            return null;
        }
        T match = find(storedItems, item.getUuid());
        return match == null ? item : match;
    }

    private static <T extends IdentifiableUuid> T find(List<T> items, String uuid) {
        for (T item : items) {
            // The first item matching exactly or by the part after the access key is returned.
            if (Objects.equals(item.getUuid(), uuid) || equalsIgnoreAccessKey(item.getUuid(), uuid)) {
                return item;
            }
        }
        return null;
    }

    private static boolean equalsIgnoreAccessKey(String uuid1, String uuid2) {
        // Uuids without a separator, such as region ids, never match here, so regions compare only
        // exactly.
        if (uuid1 == null || uuid2 == null || !uuid1.contains(UUID_SEPARATOR) || !uuid2.contains(UUID_SEPARATOR)) {
            return false;
        }
        // Compares everything from the first separator on. For example, AK1_eu-west-1_i-1 and
        // AK2_eu-west-1_i-1 both yield _eu-west-1_i-1 and match.
        return uuid1.substring(uuid1.indexOf(UUID_SEPARATOR)).equals(uuid2.substring(uuid2.indexOf(UUID_SEPARATOR)));
    }

    // ---------------------------------------------------------------- helpers

    private static String nameOf(List<software.amazon.awssdk.services.ec2.model.Tag> tags, String fallback) {
        String name = tagValue(tags, NAME_TAG);
        // A missing or empty Name tag gives the fallback, usually the AWS id.
        return StringUtils.isEmpty(name) ? fallback : name;
    }

    private static String tagValue(List<software.amazon.awssdk.services.ec2.model.Tag> tags, String key) {
        // Null tag lists give null. The key match is case-sensitive and the first matching tag
        // wins.
        if (tags != null) {
            for (software.amazon.awssdk.services.ec2.model.Tag tag : tags) {
                if (key.equals(tag.key())) {
                    return tag.value();
                }
            }
        }
        return null;
    }

    private static boolean hasProductTag(List<software.amazon.awssdk.services.ec2.model.Tag> tags) {
        // Counts as product-created when the tag is present with a non-null value, whatever that
        // value is.
        return tagValue(tags, AwsTransporterDeploymentConstants.NAKIVO_CREATED_TAG) != null;
    }

    private static void addIfSet(List<String> list, String value) {
        // Keeps first-seen order and skips null, empty and already listed values.
        if (!StringUtils.isEmpty(value) && !list.contains(value)) {
            list.add(value);
        }
    }

    /**
     * Marks a freshly discovered object NORMAL and returns it.
     */
    private static <T extends Hierarchical> T normal(T item) {
        item.setCondition(Hierarchical.CONDITION.NORMAL);
        return item;
    }

    private static <T> void addOnce(List<T> list, T item) {
        // Equality is decided by the list's contains, meaning the element type's equals.
        if (item != null && !list.contains(item)) {
            list.add(item);
        }
    }
}
