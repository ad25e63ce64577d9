/*
 * Holds the results of one discovery pass as a separate list per resource kind, filled through
 * chained setters. newEmpty creates a context whose twelve main lists are empty and mutable.
 * mergeFrom appends another context's lists onto this one. toMap reduces the lists to sets of ids
 * keyed by type constant. The getters hand out the lists themselves, so anything added through a
 * getter is seen by every holder of the context.
 */
package com.company.product.hypervisors.aws.discovery.core.util;

import com.company.product.hypervisors.aws.constants.AwsConstants;
import com.company.product.hypervisors.aws.discovery.core.model.Ami;
import com.company.product.hypervisors.aws.discovery.core.model.AvailabilityZone;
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
import com.company.product.services.core.model.HasTypeId;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Lombok generates a getter and setter for every field, and chain = true makes each setter return
 * this, which lets newEmpty build the object in one expression.
 */
@Getter
@Setter
@Accessors(chain = true)
public class AwsDiscoveryContext {

    private List<Region> regions;
    private List<Ec2Instance> ec2Instances;
    private List<Volume> volumes;
    private List<Vpc> vpcs;
    private List<Subnet> subnets;
    private List<AvailabilityZone> availabilityZones;
    private List<SecurityGroup> securityGroups;
    private List<NetworkInterface> networkInterfaces;
    private List<KeyPair> keyPairs;
    private List<Ami> replicaAmis;
    private List<Tag> tags;
    private List<Bucket> buckets;
    /**
     * Left null by newEmpty and read by neither mergeFrom nor toMap, so it holds only what is set
     * on it directly.
     */
    private List<Ec2Instance> addressChangedEc2Instances;

    /**
     * Sets twelve fields to new ArrayLists, and addressChangedEc2Instances is not among them. A
     * context from here can be the target of mergeFrom, which calls addAll on each of these twelve
     * lists.
     */
    public static AwsDiscoveryContext newEmpty() {
        return new AwsDiscoveryContext()
                .setRegions(new ArrayList<>())
                .setEc2Instances(new ArrayList<>())
                .setVolumes(new ArrayList<>())
                .setVpcs(new ArrayList<>())
                .setSubnets(new ArrayList<>())
                .setAvailabilityZones(new ArrayList<>())
                .setSecurityGroups(new ArrayList<>())
                .setNetworkInterfaces(new ArrayList<>())
                .setKeyPairs(new ArrayList<>())
                .setReplicaAmis(new ArrayList<>())
                .setTags(new ArrayList<>())
                .setBuckets(new ArrayList<>())
                ;
    }

    /**
     * Appends each of the given context's twelve lists onto the matching list here, keeping order
     * and duplicates, and leaves the argument unchanged. Both contexts need all twelve lists
     * non-null, because a null on either side makes the getter call or addAll throw
     * NullPointerException. A throw partway through leaves the earlier lists already merged.
     * addressChangedEc2Instances is not merged.
     */
    public void mergeFrom(AwsDiscoveryContext context) {

        this.getRegions().addAll(context.getRegions());
        this.getEc2Instances().addAll(context.getEc2Instances());
        this.getVolumes().addAll(context.getVolumes());
        this.getVpcs().addAll(context.getVpcs());
        this.getSubnets().addAll(context.getSubnets());
        this.getAvailabilityZones().addAll(context.getAvailabilityZones());
        this.getSecurityGroups().addAll(context.getSecurityGroups());
        this.getNetworkInterfaces().addAll(context.getNetworkInterfaces());
        this.getKeyPairs().addAll(context.getKeyPairs());
        this.getReplicaAmis().addAll(context.getReplicaAmis());
        this.getTags().addAll(context.getTags());
        this.getBuckets().addAll(context.getBuckets());
    }

    /**
     * Adds one entry per non-null list, mapping its type constant to the set of its elements' ids.
     * A null list adds no key, while an empty list adds the key with an empty set. Collecting to a
     * set drops repeats, so volumes with ids 7, 7 and 9 give AWS_VOLUME to {7, 9}. The
     * LinkedHashMap keeps the order of the puts below, from key pairs first to regions last.
     */
    public Map<HasTypeId, Set<Long>> toMap() {
        Map<HasTypeId, Set<Long>> map = new LinkedHashMap<>(10);

        if (keyPairs != null) {
            map.put(AwsConstants.TYPE.AWS_KEY_PAIR,
                    keyPairs.stream().map(val -> val.getId())
                            .collect(Collectors.toSet()));
        }

        if (networkInterfaces != null) {
            map.put(AwsConstants.TYPE.AWS_NETWORK_INTERFACE,
                    networkInterfaces.stream().map(val -> val.getId())
                            .collect(Collectors.toSet()));
        }

        if (volumes != null) {
            map.put(AwsConstants.TYPE.AWS_VOLUME,
                    volumes.stream().map(val -> val.getId())
                            .collect(Collectors.toSet()));
        }

        if (ec2Instances != null) {
            map.put(AwsConstants.TYPE.AWS_EC2INSTANCE,
                    ec2Instances.stream().map(val -> val.getId())
                            .collect(Collectors.toSet()));
        }

        if (subnets != null) {
            map.put(AwsConstants.TYPE.AWS_SUBNET,
                    subnets.stream().map(val -> val.getId())
                            .collect(Collectors.toSet()));
        }

        if (vpcs != null) {
            map.put(AwsConstants.TYPE.AWS_VPC,
                    vpcs.stream().map(val -> val.getId())
                            .collect(Collectors.toSet()));
        }

        if (availabilityZones != null) {
            map.put(AwsConstants.TYPE.AWS_AVAILABILITY_ZONE,
                    availabilityZones.stream().map(val -> val.getId())
                            .collect(Collectors.toSet()));
        }

        if (securityGroups != null) {
            map.put(AwsConstants.TYPE.AWS_SECURITY_GROUP,
                    securityGroups.stream().map(val -> val.getId())
                            .collect(Collectors.toSet()));
        }

        // Replica AMIs are reported under the general AWS_AMI type.
        if (replicaAmis != null) {
            map.put(AwsConstants.TYPE.AWS_AMI,
                    replicaAmis.stream().map(val -> val.getId())
                            .collect(Collectors.toSet()));
        }

        if (tags != null) {
            map.put(AwsConstants.TYPE.AWS_TAG,
                    tags.stream().map(val -> val.getId())
                            .collect(Collectors.toSet()));
        }

        if (buckets != null) {
            map.put(AwsConstants.TYPE.AWS_BUCKET,
                    buckets.stream().map(val -> val.getId())
                            .collect(Collectors.toSet()));
        }

        if (regions != null) {
            map.put(AwsConstants.TYPE.AWS_REGION,
                    regions.stream().map(val -> val.getId())
                            .collect(Collectors.toSet()));
        }

        // addressChangedEc2Instances never gets an entry, so at most twelve keys come back.
        return map;
    }
}
