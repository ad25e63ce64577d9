/*
 * Turns discovered AWS entities into trees of inventory nodes for the inventory collector
 * framework. collect picks a tree by view type: VPCs with their subnets for one region, a
 * discovery item, region, VPC and subnet tree, or a discovery item, region and EC2 instance tree;
 * search reuses that last tree with a name filter. getVirtualMachines and listChildren return the
 * children of one chosen entity, and toDto builds the summary DTO for a discovery item. Every node
 * is built through the inherited inventoryNodeService. The instance tree caches transporter
 * availability per region id, so each region's transporters are fetched only once.
 */
package com.company.product.hypervisors.aws.inventory.facade.collector;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.constants.ApiConstants.INVENTORY_VIEW_TYPE;
import com.company.product.api.hypervisors.aws.discovery.dto.AwsDiscoveryItemDto;
import com.company.product.api.hypervisors.aws.inventory.model.Ec2InstanceNodeDto;
import com.company.product.api.hypervisors.aws.inventory.model.RegionNodeDto;
import com.company.product.api.services.hypervisor.dto.DiscoveryItemDto;
import com.company.product.api.services.hypervisor.dto.InventoryDiscoveryItemDto;
import com.company.product.api.services.inventory.dto.CollectInventoryRequest;
import com.company.product.api.services.inventory.dto.SearchInventoryRequest;
import com.company.product.api.services.inventory.model.InventoryNode;
import com.company.product.api.services.inventory.model.InventoryNodeImpl;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.aws.constants.AwsConstants;
import com.company.product.hypervisors.aws.discovery.core.exception.AmazonS3BucketServiceException;
import com.company.product.hypervisors.aws.discovery.core.exception.AwsDiscoveryItemServiceException;
import com.company.product.hypervisors.aws.discovery.core.exception.RegionServiceException;
import com.company.product.hypervisors.aws.discovery.core.exception.SubnetServiceException;
import com.company.product.hypervisors.aws.discovery.core.exception.VpcServiceException;
import com.company.product.hypervisors.aws.discovery.core.model.Ami;
import com.company.product.hypervisors.aws.discovery.core.model.AvailabilityZone;
import com.company.product.hypervisors.aws.discovery.core.model.AwsDiscoveryItem;
import com.company.product.hypervisors.aws.discovery.core.model.Ec2Instance;
import com.company.product.hypervisors.aws.discovery.core.model.KeyPair;
import com.company.product.hypervisors.aws.discovery.core.model.Region;
import com.company.product.hypervisors.aws.discovery.core.model.SecurityGroup;
import com.company.product.hypervisors.aws.discovery.core.model.StateInfo;
import com.company.product.hypervisors.aws.discovery.core.model.Subnet;
import com.company.product.hypervisors.aws.discovery.core.model.Vpc;
import com.company.product.hypervisors.aws.discovery.core.services.AmazonS3Service;
import com.company.product.hypervisors.aws.discovery.core.services.AmiService;
import com.company.product.hypervisors.aws.discovery.core.services.AvailabilityZoneService;
import com.company.product.hypervisors.aws.discovery.core.services.AwsDiscoveryItemService;
import com.company.product.hypervisors.aws.discovery.core.services.Ec2InstanceService;
import com.company.product.hypervisors.aws.discovery.core.services.KeyPairService;
import com.company.product.hypervisors.aws.discovery.core.services.RegionService;
import com.company.product.hypervisors.aws.discovery.core.services.SecurityGroupService;
import com.company.product.hypervisors.aws.discovery.core.services.SubnetService;
import com.company.product.hypervisors.aws.discovery.core.services.VpcService;
import com.company.product.hypervisors.aws.transporter.core.AwsTransporterHostService;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.state.Alert;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.inventory.facade.collector.AbstractInventoryCollector;
import com.company.product.services.inventory.facade.collector.InventoryCollectorException;
import com.company.product.services.inventory.facade.factory.InventoryNodeFactoryException;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockService;
import com.company.product.ui.api.filter.DataFilterCriterion;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.ValidationUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

import static com.company.product.utils.CollectionUtils.arl;
import static java.util.Objects.nonNull;

/**
 * Inventory collector for AWS views.
 */
@Component
public class AwsInventoryCollector extends AbstractInventoryCollector {

    /** Region service. */
    @Autowired
    private RegionService regionService;
    /** Ec2 instance service. */
    @Autowired
    private Ec2InstanceService ec2InstanceService;
    /** Ami service. */
    @Autowired
    private AmiService amiService;
    /** Vpc service. */
    @Autowired
    private VpcService vpcService;
    /** Subnet service. */
    @Autowired
    private SubnetService subnetService;
    /** Security group service. */
    @Autowired
    private SecurityGroupService securityGroupService;
    /** Availability zone service. */
    @Autowired
    private AvailabilityZoneService availabilityZoneService;
    /** Aws transporter host service. */
    @Autowired
    private AwsTransporterHostService awsTransporterHostService;
    /** Key pair service. */
    @Autowired
    private KeyPairService keyPairService;
    /** Lock service. */
    @Autowired
    private LockService lockService;
    /** Amazon S3 service. */
    @Autowired
    private AmazonS3Service amazonS3Service;
    /** Aws discovery item service. */
    @Autowired
    private AwsDiscoveryItemService awsDiscoveryItemService;

    /**
     * {@inheritDoc}
     */
    @Override
    public Collection<ApiConstants.INVENTORY_VIEW_TYPE> getSupportedViews() {
        // collect dispatches on these four views; AWS_ENVIRONMENT and AWS_ENVIRONMENT_LU share one
        // path and differ only in whether EC2 instances are added under regions.
        return arl(INVENTORY_VIEW_TYPE.AWS_ENVIRONMENT,
                INVENTORY_VIEW_TYPE.AWS_ENVIRONMENT_LU,
                INVENTORY_VIEW_TYPE.AWS_ENVIRONMENT_NETWORK,
                INVENTORY_VIEW_TYPE.AWS_NETWORKS_TREE);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Collection<? extends HasTypeId> getListableTypes() {
        return arl(
                AwsConstants.TYPE.AWS_DISCOVERY_ITEM,
                AwsConstants.TYPE.AWS_REGION,
                AwsConstants.TYPE.AWS_VPC,
                AwsConstants.TYPE.AWS_SUBNET,
                AwsConstants.TYPE.AWS_AVAILABILITY_ZONE,
                AwsConstants.TYPE.AWS_EC2INSTANCE,
                AwsConstants.TYPE.AWS_AMI,
                AwsConstants.TYPE.AWS_KEY_PAIR
        );
    }

    /**
     * Collects aws virtual environment and aws network views.
     *
     * @param request The collect inventory request.
     * @return The collected entities nested in {@link InventoryNode} instances.
     * @throws InventoryCollectorException When something goes wrong.
     */
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    @Override
    public List<InventoryNode> collect(final CollectInventoryRequest request) throws InventoryCollectorException {
        try {
            // AWS_ENVIRONMENT, AWS_ENVIRONMENT_LU and any other view type all reach the default
            // branch, so an unexpected view type gets the instance tree rather than an error.
            switch (request.getViewType()) {
                case AWS_ENVIRONMENT_NETWORK:
                    return getAwsNetworks(request);
                case AWS_NETWORKS_TREE:
                    return collectNetworksTreeView();
                case AWS_ENVIRONMENT_LU:
                case AWS_ENVIRONMENT:
                default:
                    // The root vid is resolved to an entity and passed on with a null filter, so
                    // the rule against combining a root with a filter cannot fail here; a root
                    // that is not an AwsDiscoveryItem is rejected later with
                    // FeatureNotSupportedException.
                    String rootVid = request.getRootNodeVid();
                    if (rootVid != null) {
                        Identifiable root = (Identifiable) InventoryUtils.get(gr, rootVid);
                        return collectVirtualEnvironmentView(root, null, request.getViewType());
                    }
                    return collectVirtualEnvironmentView(null, null, request.getViewType());
            }
        } catch (final Throwable t) {
            // Any failure, including an InventoryCollectorException already thrown by a helper, is
            // wrapped in a new InventoryCollectorException.
            throw new InventoryCollectorException(t);
        }
    }

    /**
     * Collect the AWS discovered infrastructure view.
     * <p>
     * The view can be restricted to a particular root item (cannot specify both the root item and the filter),
     * or might be limited by a filter string.
     *
     * @param candidateRoot The candidate root identifiable item to search under (cannot be used with the filter).
     * @param filter The name filter to apply.
     * @param viewType the view type
     * @return The collection of inventory nodes representing the discovered infrastructure.
     * @throws InventoryCollectorException When something goes wrong.
     */
    private List<InventoryNode> collectVirtualEnvironmentView(@N final Identifiable candidateRoot,
            @N final String filter, final INVENTORY_VIEW_TYPE viewType)
            throws InventoryCollectorException {
        try {
            // In LU mode regions are shown as leaves with no EC2 instance children.
            boolean isLuViewMode = INVENTORY_VIEW_TYPE.AWS_ENVIRONMENT_LU.equals(viewType);
            boolean isFiltered = filter != null && !filter.isEmpty();
            // A root and a non-empty filter are mutually exclusive; an empty string counts as no
            // filter.
            if (candidateRoot != null && isFiltered) {
                throw new FeatureNotSupportedException();
            }

            // With no root, a bare node acts as a synthetic parent; only its children are
            // returned, so the caller never sees this node.
            final InventoryNode root = candidateRoot == null ? new InventoryNodeImpl() : inventoryNodeService.create(candidateRoot);
            root.setChildren(new ArrayList<InventoryNode>(5));

            InventoryCollectContext context = new InventoryCollectContext(root, inventoryNodeService, isFiltered);

            // awsDiscoveryItems stays null when a root is given, and processNodes skips null
            // input, so only the root item's regions become nodes.
            List<AwsDiscoveryItem> awsDiscoveryItems = null;
            List<Region> regions;
            if (candidateRoot != null) {
                if (!(candidateRoot instanceof AwsDiscoveryItem)) {
                    throw new FeatureNotSupportedException();
                }
                regions = regionService.get((AwsDiscoveryItem) candidateRoot);
            } else {
                // Items and regions are loaded with the same filter, so under a filter a region
                // can appear even when its discovery item does not match.
                awsDiscoveryItems = loadFilteredIf(AwsDiscoveryItem.class, filter);
                regions = loadFilteredIf(Region.class, filter);
            }

            // Discovery items are processed before regions, and every node passed through
            // processNodes ends up with a non-null children list.
            processNodes(awsDiscoveryItems, context);
            processNodes(regions, context);

            if (!isLuViewMode) {
                Collection<Ec2Instance> ec2Instances;
                if (candidateRoot != null) {
                    ec2Instances = ec2InstanceService.getByDiscoveryItem((AwsDiscoveryItem) candidateRoot);
                } else {
                    ec2Instances = loadFilteredIf(Ec2Instance.class, filter);
                }
                // Transporters whose EC2 instance has this id are skipped when the Windows and
                // Linux flags are worked out below; a null id disables the skip.
                Long localEc2InstanceId = ec2InstanceService.getLocalEc2InstanceId();
                // Keyed by region id, so each region's transporters are fetched once no matter how
                // many instances it holds.
                Map<Long, TransporterAvailability> regionTransporterAvailabilityMap = new HashMap<>(7);
                for (Ec2Instance ec2Instance : ec2Instances) {
                    Region region = ec2Instance.getRegion();

                    if (!regionTransporterAvailabilityMap.containsKey(region.getId())) {
                        List<TransporterHost> transporters = awsTransporterHostService.getTransportersByRegion(region);

                        // hasTransporter counts every transporter, including a skipped one. If a
                        // region's only transporter runs on the local instance, the result is
                        // hasTransporter true with both platform flags false.
                        boolean hasTransporter = transporters.size() > 0;
                        boolean hasWindowsTransporter = false;
                        boolean hasLinuxTransporter = false;

                        if (hasTransporter) {
                            for (TransporterHost th : transporters) {
                                if (localEc2InstanceId != null &&
                                        th.getAwsDeploymentInfo().getEc2Instance() != null &&
                                        th.getAwsDeploymentInfo().getEc2Instance().getId().equals(localEc2InstanceId)) {
                                    continue;
                                }
                                if (th.getAwsDeploymentInfo().getIsWindowsPlatform()) {
                                    hasWindowsTransporter = true;
                                } else {
                                    hasLinuxTransporter = true;
                                }
                                // Stops scanning once both platforms have been found, because no
                                // later transporter can change either flag.
                                if (hasWindowsTransporter && hasLinuxTransporter) {
                                    break;
                                }
                            }
                        }
                        regionTransporterAvailabilityMap.put(region.getId(),
                            new TransporterAvailability(hasTransporter, hasWindowsTransporter, hasLinuxTransporter));
                    }
                    TransporterAvailability ta = regionTransporterAvailabilityMap.get(region.getId());

                    // Relies on the node made for a Region being a RegionNodeDto; any other node
                    // type would throw ClassCastException, which is wrapped below.
                    RegionNodeDto regionNodeDto = (RegionNodeDto) context.getOrCreateNode(region);
                    Ec2InstanceNodeDto ec2ndto = (Ec2InstanceNodeDto) inventoryNodeService.create(ec2Instance);
                    // An instance without a marketplace id needs any transporter in its region.
                    // One with a marketplace id needs a transporter of its own platform. For
                    // example, a Windows marketplace instance in a region that has only Linux
                    // transporters gets false.
                    ec2ndto.setHasTransporter(
                            !ec2Instance.hasMarketplaceId() ? ta.hasTransporter
                                    : ec2Instance.isWindowsPlatform() ? ta.hasWindowsTransporter : ta.hasLinuxTransporter
                    );

                    // Guards regions that gained no children list earlier, for example regions
                    // filtered out of the region list while their instances still matched.
                    if (regionNodeDto.getChildren() == null) {
                        regionNodeDto.setChildren(new ArrayList<InventoryNode>());
                    }
                    regionNodeDto.addChild(ec2ndto);
                }
            } else {
                // Regions get no instance children and are marked with setNoChildren instead.
                for (Region region : regions) {
                    RegionNodeDto regionNode = (RegionNodeDto) context.getOrCreateNode(region);
                    regionNode.setNoChildren();
                }
            }
            // Returns the top level nodes; the synthetic or chosen root itself is dropped.
            return root.getChildren();
        } catch (final Throwable t) {
            throw new InventoryCollectorException(t);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    @Override
    public List<InventoryNode> getVirtualMachines(final Long id, final String type)
            throws InventoryCollectorException {
        try {
            // valueOf needs the exact enum constant name and throws IllegalArgumentException for
            // anything else; that exception is then wrapped in InventoryCollectorException.
            AwsConstants.TYPE sourceNodeType = AwsConstants.TYPE.valueOf(type);
            List<Ec2Instance> ec2Instances = new ArrayList<>();

            InventoryNode rootNode;
            switch (sourceNodeType) {
                case AWS_REGION:
                    Region region = gr.get(Region.class, id);

                    // The region and discovery item cases hang children under a node for the
                    // entity itself, but only those children are returned, so the result has the
                    // same shape as the other cases.
                    rootNode = inventoryNodeService.createWithChildren(region, new ArrayList<InventoryNode>(5));
                    ec2Instances = ec2InstanceService.getByRegion(region);
                    appendTo(rootNode, ec2Instances);
                    break;
                case AWS_SUBNET:
                    Subnet subnet = gr.get(Subnet.class, id);

                    rootNode = new InventoryNodeImpl().setChildren(new ArrayList<InventoryNode>(5));
                    ec2Instances = ec2InstanceService.getBySubnet(subnet);
                    appendTo(rootNode, ec2Instances);
                    break;
                case AWS_VPC:
                    Vpc vpc = gr.get(Vpc.class, id);

                    rootNode = new InventoryNodeImpl().setChildren(new ArrayList<InventoryNode>(5));
                    Collection<Subnet> subnets = subnetService.getByVpc(vpc);
                    // A VPC's instances are gathered subnet by subnet in subnet order; null or
                    // empty subnet results are skipped by the null-safe isNotEmpty check.
                    for (Subnet sn : subnets) {
                        List<Ec2Instance> listEc2 = ec2InstanceService.getBySubnet(sn);
                        if (org.apache.commons.collections4.CollectionUtils.isNotEmpty(listEc2)) {
                            ec2Instances.addAll(listEc2);
                        }
                    }
                    appendTo(rootNode, ec2Instances);
                    break;
                case AWS_EC2INSTANCE:
                    rootNode = new InventoryNodeImpl().setChildren(new ArrayList<InventoryNode>(5));
                    Ec2Instance ec2Instance = gr.get(Ec2Instance.class, id);
                    // The single instance is wrapped in a one-element list so that it goes through
                    // the same appendTo path.
                    appendTo(rootNode, arl(ec2Instance));
                    break;
                case AWS_DISCOVERY_ITEM:
                    AwsDiscoveryItem discoveryItem = gr.get(AwsDiscoveryItem.class, id);
                    rootNode = inventoryNodeService.createWithChildren(discoveryItem, new ArrayList<InventoryNode>(5));
                    List<Region> list = regionService.get(discoveryItem);

                    // Instances from each region of the discovery item are appended one after
                    // another, in the order the region list gives.
                    for (Region item : list) {
                        ec2Instances = ec2InstanceService.getByRegion(item);
                        appendTo(rootNode, ec2Instances);
                    }
                    break;
                case AWS_AMI:
                    rootNode = new InventoryNodeImpl().setChildren(new ArrayList<InventoryNode>(5));
                    Ami ami = gr.get(Ami.class, id);
                    // For an AMI the result is one node for the AMI itself.
                    appendTo(rootNode, arl(ami));
                    break;
                default:
                    throw new FeatureNotSupportedException();
            }
            // Returns an empty list rather than null when the root has no children list.
            return rootNode.getChildren() == null ? Collections.<InventoryNode>emptyList() : rootNode.getChildren();
        } catch (final Throwable t) {
            throw new InventoryCollectorException(t);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Class getDiscoveryItemClass() {
        return AwsDiscoveryItem.class;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public <T extends DiscoveryItemDto> T convertToDIDto(final DiscoveryItem discoveryItem)
            throws InventoryCollectorException {
        try {
            // Assumes an AwsDiscoveryItem; any other DiscoveryItem gives a ClassCastException,
            // which is wrapped in InventoryCollectorException.
            return (T) toDto((AwsDiscoveryItem) discoveryItem);
        } catch (final Throwable t) {
            throw new InventoryCollectorException(t);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void convertSpecificDetail(final DiscoveryItemDto discoveryItem, final InventoryDiscoveryItemDto dto) {
        // Copies the AWS-specific fields first and then calls convertCommonData to fill the shared
        // fields, so the argument must be an AwsDiscoveryItemDto.
        AwsDiscoveryItemDto awsDIDto = (AwsDiscoveryItemDto) discoveryItem;
        dto.setAccessKey(awsDIDto.getAccessKey())
                .setType(awsDIDto.getType())
                .setRegions(awsDIDto.getRegions())
                .setBucketCount(awsDIDto.getBucketCount());
        convertCommonData(awsDIDto, dto);
    }

    /**
     * Builds the full DTO with the item's lock state, vid, state and status, regions, S3 bucket
     * count, alert details, and instance count; each service call here can throw one of the
     * declared exceptions.
     */
    private AwsDiscoveryItemDto toDto(final AwsDiscoveryItem di) throws RegionServiceException,
            AwsDiscoveryItemServiceException, AmazonS3BucketServiceException {
        boolean locked = lockService.isLocked(di);
        String diVid = InventoryTypeService.toVid(di);
        final StateInfo si = di.getStateInfo();

        final List<String> discoveryRegions = awsDiscoveryItemService.getRegions(di);
        // wasDiscoveredOnce is true whenever the change status shows no pending create, and
        // wasEdited is true when a change is pending.
        AwsDiscoveryItemDto dto = (AwsDiscoveryItemDto) new AwsDiscoveryItemDto()
                .setVid(diVid).setName(di.getName())
                .setState(DtoHelperService.convertTo(ApiConstants.STATE.class, di.getState()))
                .setStatus(DtoHelperService.convertTo(ApiConstants.DISCOVERY_ITEM_STATUS.class, si.getStatus()))
                .setChangeStatus(DtoHelperService.convertTo(ApiConstants.DISCOVERY_ITEM_CHANGE_STATUS.class, si.getChangeStatus()))
                .setPreventModification(di.getPreventModification())
                .setLocked(locked)
                .setWasDiscoveredOnce(!si.getChangeStatus().createIsPending())
                .setWasEdited(si.getChangeStatus().changeIsPending())
                .setProgress(si.getProgress());

        int bucketCount = amazonS3Service.getBucketCount(di);
        dto.setAccessKey(di.getAccessKey())
                .setType(DtoHelperService.convertTo(ApiConstants.AWS_DI_TYPE.class, di.getType()))
                .setRegions(discoveryRegions)
                .setBucketCount(bucketCount);

        Alert alert = si.getAlert();
        // The alert fields are filled only when the state info carries an alert; otherwise they
        // are left unset.
        if (nonNull(alert)) {
            dto.setAlertErrorCode(alert.getErrorCode())
                    .setAlertTitle(alert.getTitle())
                    .setAlertDescription(alert.getDescription());
        }

        Integer instanceCount = ec2InstanceService.getInstanceCount(di);
        // The host count is fixed at 1 for each AWS discovery item, while the VM count is its EC2
        // instance count.
        dto.setHostCount(1);
        dto.setVmCount(instanceCount);
        dto.setSubType(di.getType().name());
        // The target vid is the same vid as the item's own vid.
        dto.setTargetVid(diVid);

        return dto;
    }

    /**
     * Collect aws network (vpc, subnet) tree view.
     *
     * @return The collected entities nested in {@link InventoryNode} instances.
     * @throws InventoryCollectorException When something goes wrong.
     */
    private List<InventoryNode> collectNetworksTreeView() throws InventoryCollectorException {
        // Always collects everything without a filter, giving discovery items, their regions, each
        // region's VPCs, and each VPC's subnets.
        try {
            final InventoryNode root = new InventoryNodeImpl();
            root.setChildren(new ArrayList<InventoryNode>(5));
            InventoryCollectContext context = new InventoryCollectContext(root, inventoryNodeService, false);

            List<AwsDiscoveryItem> awsDiscoveryItems;
            List<Region> regions;

            // Items and regions go through processNodes before any VPC is added, so every region
            // node already has a non-null children list.
            awsDiscoveryItems = gr.getAllSortedByName(AwsDiscoveryItem.class);
            regions = gr.getAllSortedByName(Region.class);
            processNodes(awsDiscoveryItems, context);
            processNodes(regions, context);

            if (CollectionUtils.isNotNullAndNotEmpty(regions)) {
                for (Region region : regions) {
                    final InventoryNode regionNode = context.getOrCreateNode(region);
                    if (regionNode.getChildren() == null) {
                        regionNode.setChildren(new ArrayList<InventoryNode>(5));
                    }
                    // Each VPC node gets a children list even when it has no subnets, so an empty
                    // VPC still shows an empty, non-null list.
                    Collection<Vpc> vpcs = vpcService.getByRegion(region);
                    if (CollectionUtils.isNotNullAndNotEmpty(vpcs)) {
                        for (Vpc vpc : vpcs) {
                            final InventoryNode vpcNode = inventoryNodeService.create(vpc);
                            regionNode.addChild(vpcNode);
                            if (vpcNode.getChildren() == null) {
                                vpcNode.setChildren(new ArrayList<InventoryNode>(5));
                            }
                            List<Subnet> subnets = subnetService.getByVpc(vpc);
                            if (CollectionUtils.isNotNullAndNotEmpty(subnets)) {
                                for (Subnet subnet:subnets) {
                                    vpcNode.addChild(inventoryNodeService.create(subnet));
                                }
                            }
                        }
                    }
                }
            }

            return root.getChildren();
        } catch (final Throwable t) {
            throw new InventoryCollectorException(t);
        }
    }

    /**
     * Makes sure each node for the given entities exists in the context and has a non-null
     * children list; null input does nothing.
     */
    private void processNodes(Collection<? extends Identifiable> objects, InventoryCollectContext context) throws InventoryNodeFactoryException {
        if (objects == null) {
            return;
        }
        for (Identifiable o : objects) {
            InventoryNode node = context.getOrCreateNode(o);
            if (node.getChildren() == null) {
                node.setChildren(new ArrayList<InventoryNode>());
            }
        }
    }

    /**
     * Only the second element of the decoded root vid is used, as a region id; the type part is
     * ignored. Without a root vid the result is empty.
     */
    private List<InventoryNode> getAwsNetworks(final CollectInventoryRequest request)
            throws InventoryNodeFactoryException, VpcServiceException, SubnetServiceException {
        String rootVid = request.getRootNodeVid();
        List<InventoryNode> result = new ArrayList<>();
        if (rootVid != null) {
            Pair<String, Long> rootNodeInfo = InventoryTypeService.fromVid(rootVid);
            Region region = gr.get(Region.class, rootNodeInfo.getTwo());
            List<Vpc> vpcs = vpcService.getByRegion(region);
            // VPC nodes are top-level results, each one carrying its subnet nodes as its whole
            // children list.
            for (Vpc vpc : vpcs) {
                final InventoryNode vpcNode = inventoryNodeService.create(vpc);
                List<Subnet> subnets = subnetService.getByVpc(vpc);
                List<InventoryNode> subnetNodes = new ArrayList<>();
                for (Subnet subnet : subnets) {
                    subnetNodes.add(inventoryNodeService.create(subnet));
                }
                vpcNode.setChildren(subnetNodes);
                result.add(vpcNode);
            }
        }
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public List<InventoryNode> search(final SearchInventoryRequest request) throws InventoryCollectorException {
        // Searches the instance tree with the request's filter and no root; an empty filter
        // returns the same result as no filter.
        return collectVirtualEnvironmentView(null, request.getFilter(), request.getViewType());
    }

    @Override
    protected InventoryNode listChildren(final Long id, final String type,
            @N final Set<String> includeTypes, @N final Set<String> excludeTypes,
            @N final List<String> selectedItems,
            @N final List<DataFilterCriterion> additionalFilters)
            throws Exception {
        // An invalid id means no parent is chosen, so every entity of each requested type is
        // listed, sorted by name.
        if (!ValidationUtils.isValidId(id)) {
            InventoryNode rootNode = new InventoryNodeImpl().setChildren(new ArrayList<InventoryNode>(5));
            for (String requestedType : includeTypes) {
                // Type names that do not match any AWS type are skipped, while a recognised AWS
                // type missing from the switch below stops the whole call with
                // FeatureNotSupportedException.
                AwsConstants.TYPE targetType = AwsConstants.TYPE.getByValue(requestedType);
                if (targetType == null) {
                    continue;
                }
                TypeInfo typeInfo = InventoryTypeService.getTypeInfoFromTypeName(requestedType);
                switch (targetType) {
                    case AWS_REGION:
                    case AWS_SUBNET:
                    case AWS_VPC:
                    case AWS_EC2INSTANCE:
                    case AWS_DISCOVERY_ITEM:
                    case AWS_AMI:
                    case AWS_KEY_PAIR:
                    case AWS_AVAILABILITY_ZONE:
                    case AWS_NETWORK_INTERFACE:
                    case AWS_SECURITY_GROUP:
                        List<? extends Identifiable> list = gr.getAllSortedByName(typeInfo.getClazz());
                        appendTo(rootNode, list);
                        break;
                    default:
                        throw new FeatureNotSupportedException();
                }
            }
            return rootNode;
        }
        // With a valid id, type must be an exact enum constant name, unlike the include types
        // above, which go through getByValue.
        AwsConstants.TYPE sourceNodeType = AwsConstants.TYPE.valueOf(type);
        switch (sourceNodeType) {
            case AWS_REGION:
                Region region = gr.get(Region.class, id);
                final InventoryNode rootNode = inventoryNodeService.createWithChildren(region, new ArrayList<InventoryNode>(5));
                // canInclude gates each child type against the include and exclude sets. The
                // children are appended in a fixed order: key pairs, classic security groups,
                // instances, AMIs, availability zones, then VPCs.
                if (canInclude(AwsConstants.TYPE.AWS_KEY_PAIR, includeTypes, excludeTypes)) {
                    Collection<KeyPair> keyPairs = keyPairService.getByRegion(region);
                    appendTo(rootNode, keyPairs);
                }
                if (canInclude(AwsConstants.TYPE.AWS_SECURITY_GROUP, includeTypes, excludeTypes)) {
                    // Region level uses the EC2-Classic security groups, while VPC security groups
                    // are listed under their VPC.
                    Collection<SecurityGroup> securityGroups = securityGroupService.getEc2ClassicSecurityGroups(region);
                    appendTo(rootNode, securityGroups);
                }
                if (canInclude(AwsConstants.TYPE.AWS_EC2INSTANCE, includeTypes, excludeTypes)) {
                    Collection<Ec2Instance> ec2Instances = ec2InstanceService.getByRegion(region);
                    appendTo(rootNode, ec2Instances);
                }
                if (canInclude(AwsConstants.TYPE.AWS_AMI, includeTypes, excludeTypes)) {
                    Collection<Ami> amis = amiService.getByRegion(region);
                    appendTo(rootNode, amis);
                }
                if (canInclude(AwsConstants.TYPE.AWS_AVAILABILITY_ZONE, includeTypes, excludeTypes)) {
                    Collection<AvailabilityZone> availabilityZones = availabilityZoneService.getByRegion(region);
                    appendTo(rootNode, availabilityZones);
                }
                if (canInclude(AwsConstants.TYPE.AWS_VPC, includeTypes, excludeTypes)) {
                    Collection<Vpc> vpcs = vpcService.getByRegion(region);
                    appendTo(rootNode, vpcs);
                }
                return rootNode;
            case AWS_SUBNET:
                Subnet subnet = gr.get(Subnet.class, id);

                // Unlike the region and discovery item cases, the subnet and VPC cases return a
                // bare node that holds the children, not a node for the entity.
                final InventoryNode subnetRootNode = new InventoryNodeImpl().setChildren(new ArrayList<InventoryNode>(5));
                if (canInclude(AwsConstants.TYPE.AWS_EC2INSTANCE, includeTypes, excludeTypes)) {
                    Collection<Ec2Instance> ec2Instances = ec2InstanceService.getBySubnet(subnet);
                    appendTo(subnetRootNode, ec2Instances);
                }
                return subnetRootNode;
            case AWS_VPC:
                Vpc vpc = gr.get(Vpc.class, id);

                final InventoryNode vpcRootNode = new InventoryNodeImpl().setChildren(new ArrayList<InventoryNode>(5));
                if (canInclude(AwsConstants.TYPE.AWS_SUBNET, includeTypes, excludeTypes)) {
                    Collection<Subnet> subnets = subnetService.getByVpc(vpc);
                    appendTo(vpcRootNode, subnets);
                }
                if (canInclude(AwsConstants.TYPE.AWS_SECURITY_GROUP, includeTypes, excludeTypes)) {
                    Collection<SecurityGroup> securityGroups = securityGroupService.getEc2VpcSecurityGroups(vpc);
                    appendTo(vpcRootNode, securityGroups);
                }
                return vpcRootNode;
            case AWS_DISCOVERY_ITEM:
                AwsDiscoveryItem di = gr.get(AwsDiscoveryItem.class, id);
                final InventoryNode discoveryItemRootNode = inventoryNodeService.createWithChildren(di, new ArrayList<InventoryNode>(5));
                if (canInclude(AwsConstants.TYPE.AWS_REGION, includeTypes, excludeTypes)) {
                    appendTo(discoveryItemRootNode, regionService.get(di));
                }
                return discoveryItemRootNode;
            default:
                throw new FeatureNotSupportedException();
        }
    }

    /**
     * A null or empty filter takes the sorted-by-name call, and anything else takes the
     * partial-name search; any extra attribute name and value pairs are passed to both unchanged.
     */
    private <T extends Identifiable> List<T> loadFilteredIf(Class<T> clazz, final @N String filter, Object... attrNameValuePairs) {
        return (filter == null || filter.isEmpty()) ?
                gr.getSortedByName(clazz, attrNameValuePairs) :
                gr.searchByPartialName(clazz, filter, attrNameValuePairs);
    }

    /**
     * Adds one child per item in the collection's order; a null collection throws
     * NullPointerException.
     */
    private void appendTo(final InventoryNode node, final Collection<? extends Identifiable> items) throws InventoryNodeFactoryException {
        for (Identifiable item : items) {
            node.addChild(inventoryNodeService.create(item));
        }
    }

    /**
     * Per-region result of the transporter scan. hasTransporter reflects every transporter in the
     * region, while the two platform flags leave out any transporter on the local EC2 instance.
     */
    private static class TransporterAvailability {
        private final boolean hasTransporter;
        private final boolean hasWindowsTransporter;
        private final boolean hasLinuxTransporter;

        public TransporterAvailability(boolean hasTransporter, boolean hasWindowsTransporter, boolean hasLinuxTransporter) {
            this.hasTransporter = hasTransporter;
            this.hasWindowsTransporter = hasWindowsTransporter;
            this.hasLinuxTransporter = hasLinuxTransporter;
        }
    }
}
