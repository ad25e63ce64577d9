/*
 * Builds the inventory node for each kind of AWS discovery item. Every create overload makes a new
 * node, copies the shared fields into it through fill, and returns it. Regions and EC2 instances
 * get their own node classes, and every other kind gets a plain InventoryNodeImpl. Only the
 * overloads for the discovery item itself, EC2 instances and AMIs set the replicable flag on the
 * node they return.
 */
package com.company.product.hypervisors.aws.inventory.facade.factory;

import com.company.product.api.hypervisors.aws.inventory.model.Ec2InstanceNodeDto;
import com.company.product.api.hypervisors.aws.inventory.model.RegionNodeDto;
import com.company.product.api.services.inventory.model.InventoryNode;
import com.company.product.api.services.inventory.model.InventoryNodeImpl;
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
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.facade.factory.AbstractInventoryNodeFactory;

import org.springframework.stereotype.Component;

/**
 * Inventory nodes of AWS accounts, their regions and what the regions hold.
 */
@Component
public class AwsInventoryNodeFactory extends AbstractInventoryNodeFactory {

    /**
     * The discovery item's own node is a plain node marked replicable, the same as the EC2
     * instance and AMI nodes.
     */
    protected InventoryNode create(AwsDiscoveryItem awsDiscoveryItem, boolean fillInExtendedInfo) {
        InventoryNodeImpl node = new InventoryNodeImpl();
        fill(node, awsDiscoveryItem);
        node.setReplicable(true);
        return node;
    }

    /**
     * Regions get a RegionNodeDto. Because fill accepts it, it is an InventoryNodeImpl, so it gets
     * the same common fields as every other node; setReplicable is not called on it.
     */
    protected InventoryNode create(Region region, boolean fillInExtendedInfo) {
        RegionNodeDto node = new RegionNodeDto();
        fill(node, region);
        return node;
    }

    /**
     * EC2 instances get an Ec2InstanceNodeDto, filled with the common fields like the others and
     * then marked replicable.
     */
    protected InventoryNode create(Ec2Instance ec2Instance, boolean fillInExtendedInfo) {
        Ec2InstanceNodeDto node = new Ec2InstanceNodeDto();
        fill(node, ec2Instance);
        node.setReplicable(true);
        return node;
    }

    /**
     * AMI nodes are plain nodes, marked replicable like account and instance nodes.
     */
    protected InventoryNode create(Ami ami, boolean fillInExtendedInfo) {
        InventoryNodeImpl node = new InventoryNodeImpl();
        fill(node, ami);
        node.setReplicable(true);
        return node;
    }

    /**
     * From here down, every kind (availability zones, VPCs, subnets, security groups, key pairs,
     * buckets, volumes, network interfaces and tags) takes the same path: a plain node, the common
     * fields, and no call to setReplicable.
     */
    protected InventoryNode create(AvailabilityZone availabilityZone, boolean fillInExtendedInfo) {
        InventoryNodeImpl node = new InventoryNodeImpl();
        fill(node, availabilityZone);
        return node;
    }

    protected InventoryNode create(Vpc vpc, boolean fillInExtendedInfo) {
        InventoryNodeImpl node = new InventoryNodeImpl();
        fill(node, vpc);
        return node;
    }

    protected InventoryNode create(Subnet subnet, boolean fillInExtendedInfo) {
        InventoryNodeImpl node = new InventoryNodeImpl();
        fill(node, subnet);
        return node;
    }

    protected InventoryNode create(SecurityGroup securityGroup, boolean fillInExtendedInfo) {
        InventoryNodeImpl node = new InventoryNodeImpl();
        fill(node, securityGroup);
        return node;
    }

    protected InventoryNode create(KeyPair keyPair, boolean fillInExtendedInfo) {
        InventoryNodeImpl node = new InventoryNodeImpl();
        fill(node, keyPair);
        return node;
    }

    protected InventoryNode create(Bucket bucket, boolean fillInExtendedInfo) {
        InventoryNodeImpl node = new InventoryNodeImpl();
        fill(node, bucket);
        return node;
    }

    protected InventoryNode create(Volume volume, boolean fillInExtendedInfo) {
        InventoryNodeImpl node = new InventoryNodeImpl();
        fill(node, volume);
        return node;
    }

    protected InventoryNode create(NetworkInterface networkInterface, boolean fillInExtendedInfo) {
        InventoryNodeImpl node = new InventoryNodeImpl();
        fill(node, networkInterface);
        return node;
    }

    protected InventoryNode create(Tag tag, boolean fillInExtendedInfo) {
        InventoryNodeImpl node = new InventoryNodeImpl();
        fill(node, tag);
        return node;
    }

    /**
     * The fields every node of these items carries: id, vid, name, type and accessibility.
     */
    private static void fill(InventoryNodeImpl node, Identifiable item) {
        // The setters chain, each one returning the node. Id and name are copied from the item as
        // they are, while vid and type name are both derived from the item by
        // InventoryTypeService. Accessibility is true for any item that does not implement
        // Hierarchical and otherwise is the item's own isAccessible(). For example, a
        // non-Hierarchical item gives true, and a Hierarchical item reporting false gives false.
        node.setIdentifier(item.getId())
                .setVid(InventoryTypeService.toVid(item))
                .setName(item.getName())
                .setType(InventoryTypeService.getTypeInfoFromInstance(item).getTypeName())
                .setAccessible(!(item instanceof Hierarchical hierarchical) || hierarchical.isAccessible());
    }
}
