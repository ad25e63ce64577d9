/*
 * Collects the constants of the Amazon EC2 integration. The four type-name sets are built from
 * TYPE.getTypeName, so they hold constant names such as "AWS_EC2INSTANCE". The virtualization
 * prefix sets are keyed by the family before the dot, for example "m5" for "m5.large".
 * INSTANCE_TYPE_INFORMATION and NITRO_BASED_INSTANCE_TYPES use the full type name, and every Nitro
 * entry also has a row in the information table. Looking up "m5.large" gives cpu 2, memory 8192
 * and nic 3, while an unknown type gives null from Map.get. The m3 rows fall in neither prefix
 * set, so checking both sets finds no match for them.
 */
package com.company.product.hypervisors.aws.constants;

import com.company.product.services.core.model.HasTypeId;
import com.company.product.utils.CollectionUtils;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import static com.company.product.utils.CollectionUtils.map;

/**
 * Constants of the Amazon EC2 integration: inventory types, type sets per type class, and the
 * EC2 instance-type tables. The instance-type tables are the output of
 * {@code Ec2InstanceInfoParser} (run on an "Amazon EC2 Instance Comparison" CSV) pasted here.
 */
public class AwsConstants {

    /**
     * Holds the single name "AWS_DISCOVERY_ITEM". Like the three sets below it, it depends on
     * getTypeName returning the constant name, so renaming the enum constant changes the set's
     * content.
     */
    public static final Set<String> DISCOVERY_ITEMS = CollectionUtils.set(TYPE.AWS_DISCOVERY_ITEM.getTypeName());
    /**
     * Holds "AWS_EC2INSTANCE", the only type classed as a virtual machine.
     */
    public static final Set<String> VMS = CollectionUtils.set(TYPE.AWS_EC2INSTANCE.getTypeName());
    /**
     * Holds "AWS_SUBNET" alone, so in this set subnets stand for networks and AWS_VPC is not a
     * member.
     */
    public static final Set<String> NETWORKS = CollectionUtils.set(TYPE.AWS_SUBNET.getTypeName());
    /**
     * Holds "AWS_VOLUME" alone, so network interfaces and snapshots are not counted as disks.
     */
    public static final Set<String> VIRTUAL_DISKS = CollectionUtils.set(TYPE.AWS_VOLUME.getTypeName());

    /**
     * Instance-type prefixes (the part before the dot) that run paravirtual AMIs only.
     */
    public static final Set<String> PV_ONLY_INSTANCE_TYPE_PREFIXES = Collections.unmodifiableSet(CollectionUtils.set(
            "c1", "m1", "m2", "t1"
    ));

    /**
     * Instance-type prefixes that run HVM AMIs only (every current generation family).
     */
    public static final Set<String> HVM_ONLY_INSTANCE_TYPE_PREFIXES = Collections.unmodifiableSet(CollectionUtils.set(
            "a1", "c4", "c5", "c5a", "c5d", "c5n", "c6a", "c6g", "c6gd", "c6gn", "c6i", "c6id", "c6in", "c7a", "c7g", "c7gd",
            "c7gn", "c7i", "cc2", "cr1", "d2", "d3", "d3en", "f1", "g2", "g3", "g3s", "g4ad", "g4dn", "g5", "g5g", "g6", "h1",
            "i2", "i3", "i3en", "i4g", "i4i", "im4gn", "inf1", "inf2", "is4gen", "m4", "m5", "m5a", "m5ad", "m5d", "m5dn",
            "m5n", "m5zn", "m6a", "m6g", "m6gd", "m6i", "m6id", "m6idn", "m6in", "m7a", "m7g", "m7gd", "m7i", "m7i-flex",
            "p2", "p3", "p3dn", "p4d", "p5", "r3", "r4", "r5", "r5a", "r5ad", "r5b", "r5d", "r5dn", "r5n", "r6a", "r6g",
            "r6gd", "r6i", "r6id", "r6idn", "r6in", "r7a", "r7g", "r7gd", "r7i", "r7iz", "t2", "t3", "t3a", "t4g", "trn1",
            "u-3tb1", "u-6tb1", "u-9tb1", "u-12tb1", "vt1", "x1", "x1e", "x2gd", "x2idn", "x2iedn", "x2iezn", "z1d"
    ));

    /**
     * Per instance type: "cpu" (vCPUs), "memory" (MiB) and "nic" (maximum network interfaces).
     */
    @SuppressWarnings("unchecked")
    public static final Map<String, Map<String, Integer>> INSTANCE_TYPE_INFORMATION = Collections.unmodifiableMap(map(
        "c1.medium", map("cpu", 2, "memory", 1740, "nic", 2),
        "c1.xlarge", map("cpu", 8, "memory", 7168, "nic", 4),
        "c4.2xlarge", map("cpu", 8, "memory", 15360, "nic", 4),
        "c4.4xlarge", map("cpu", 16, "memory", 30720, "nic", 8),
        "c4.8xlarge", map("cpu", 36, "memory", 61440, "nic", 8),
        "c4.large", map("cpu", 2, "memory", 3840, "nic", 3),
        "c4.xlarge", map("cpu", 4, "memory", 7680, "nic", 4),
        "c5.12xlarge", map("cpu", 48, "memory", 98304, "nic", 8),
        "c5.18xlarge", map("cpu", 72, "memory", 147456, "nic", 15),
        "c5.24xlarge", map("cpu", 96, "memory", 196608, "nic", 15),
        "c5.2xlarge", map("cpu", 8, "memory", 16384, "nic", 4),
        "c5.4xlarge", map("cpu", 16, "memory", 32768, "nic", 8),
        "c5.9xlarge", map("cpu", 36, "memory", 73728, "nic", 8),
        "c5.large", map("cpu", 2, "memory", 4096, "nic", 3),
        "c5.xlarge", map("cpu", 4, "memory", 8192, "nic", 4),
        "c6g.12xlarge", map("cpu", 48, "memory", 98304, "nic", 8),
        "c6g.16xlarge", map("cpu", 64, "memory", 131072, "nic", 15),
        "c6g.2xlarge", map("cpu", 8, "memory", 16384, "nic", 4),
        "c6g.4xlarge", map("cpu", 16, "memory", 32768, "nic", 8),
        "c6g.8xlarge", map("cpu", 32, "memory", 65536, "nic", 8),
        "c6g.large", map("cpu", 2, "memory", 4096, "nic", 3),
        "c6g.medium", map("cpu", 1, "memory", 2048, "nic", 2),
        "c6g.xlarge", map("cpu", 4, "memory", 8192, "nic", 4),
        "c6i.12xlarge", map("cpu", 48, "memory", 98304, "nic", 8),
        "c6i.16xlarge", map("cpu", 64, "memory", 131072, "nic", 15),
        "c6i.24xlarge", map("cpu", 96, "memory", 196608, "nic", 15),
        "c6i.2xlarge", map("cpu", 8, "memory", 16384, "nic", 4),
        "c6i.32xlarge", map("cpu", 128, "memory", 262144, "nic", 15),
        "c6i.4xlarge", map("cpu", 16, "memory", 32768, "nic", 8),
        "c6i.8xlarge", map("cpu", 32, "memory", 65536, "nic", 8),
        "c6i.large", map("cpu", 2, "memory", 4096, "nic", 3),
        "c6i.xlarge", map("cpu", 4, "memory", 8192, "nic", 4),
        "c7g.12xlarge", map("cpu", 48, "memory", 98304, "nic", 8),
        "c7g.16xlarge", map("cpu", 64, "memory", 131072, "nic", 15),
        "c7g.2xlarge", map("cpu", 8, "memory", 16384, "nic", 4),
        "c7g.4xlarge", map("cpu", 16, "memory", 32768, "nic", 8),
        "c7g.8xlarge", map("cpu", 32, "memory", 65536, "nic", 8),
        "c7g.large", map("cpu", 2, "memory", 4096, "nic", 3),
        "c7g.medium", map("cpu", 1, "memory", 2048, "nic", 2),
        "c7g.xlarge", map("cpu", 4, "memory", 8192, "nic", 4),
        "d2.2xlarge", map("cpu", 8, "memory", 62464, "nic", 4),
        "d2.4xlarge", map("cpu", 16, "memory", 124928, "nic", 8),
        "d2.8xlarge", map("cpu", 36, "memory", 249856, "nic", 8),
        "d2.xlarge", map("cpu", 4, "memory", 31232, "nic", 4),
        "g4dn.12xlarge", map("cpu", 48, "memory", 196608, "nic", 8),
        "g4dn.16xlarge", map("cpu", 64, "memory", 262144, "nic", 4),
        "g4dn.2xlarge", map("cpu", 8, "memory", 32768, "nic", 3),
        "g4dn.4xlarge", map("cpu", 16, "memory", 65536, "nic", 3),
        "g4dn.8xlarge", map("cpu", 32, "memory", 131072, "nic", 4),
        "g4dn.xlarge", map("cpu", 4, "memory", 16384, "nic", 3),
        "i3.16xlarge", map("cpu", 64, "memory", 499712, "nic", 15),
        "i3.2xlarge", map("cpu", 8, "memory", 62464, "nic", 4),
        "i3.4xlarge", map("cpu", 16, "memory", 124928, "nic", 8),
        "i3.8xlarge", map("cpu", 32, "memory", 249856, "nic", 8),
        "i3.large", map("cpu", 2, "memory", 15616, "nic", 3),
        "i3.xlarge", map("cpu", 4, "memory", 31232, "nic", 4),
        "i3en.12xlarge", map("cpu", 48, "memory", 393216, "nic", 8),
        "i3en.24xlarge", map("cpu", 96, "memory", 786432, "nic", 15),
        "i3en.2xlarge", map("cpu", 8, "memory", 65536, "nic", 4),
        "i3en.3xlarge", map("cpu", 12, "memory", 98304, "nic", 4),
        "i3en.6xlarge", map("cpu", 24, "memory", 196608, "nic", 8),
        "i3en.large", map("cpu", 2, "memory", 16384, "nic", 3),
        "i3en.xlarge", map("cpu", 4, "memory", 32768, "nic", 4),
        "m1.large", map("cpu", 2, "memory", 7680, "nic", 3),
        "m1.medium", map("cpu", 1, "memory", 3840, "nic", 2),
        "m1.small", map("cpu", 1, "memory", 1740, "nic", 2),
        "m1.xlarge", map("cpu", 4, "memory", 15360, "nic", 4),
        "m2.2xlarge", map("cpu", 4, "memory", 35020, "nic", 4),
        "m2.4xlarge", map("cpu", 8, "memory", 70041, "nic", 8),
        "m2.xlarge", map("cpu", 2, "memory", 17510, "nic", 4),
        "m3.2xlarge", map("cpu", 8, "memory", 30720, "nic", 4),
        "m3.large", map("cpu", 2, "memory", 7680, "nic", 3),
        "m3.medium", map("cpu", 1, "memory", 3840, "nic", 2),
        "m3.xlarge", map("cpu", 4, "memory", 15360, "nic", 4),
        "m4.10xlarge", map("cpu", 40, "memory", 163840, "nic", 8),
        "m4.16xlarge", map("cpu", 64, "memory", 262144, "nic", 8),
        "m4.2xlarge", map("cpu", 8, "memory", 32768, "nic", 4),
        "m4.4xlarge", map("cpu", 16, "memory", 65536, "nic", 8),
        "m4.large", map("cpu", 2, "memory", 8192, "nic", 2),
        "m4.xlarge", map("cpu", 4, "memory", 16384, "nic", 4),
        "m5.12xlarge", map("cpu", 48, "memory", 196608, "nic", 8),
        "m5.16xlarge", map("cpu", 64, "memory", 262144, "nic", 15),
        "m5.24xlarge", map("cpu", 96, "memory", 393216, "nic", 15),
        "m5.2xlarge", map("cpu", 8, "memory", 32768, "nic", 4),
        "m5.4xlarge", map("cpu", 16, "memory", 65536, "nic", 8),
        "m5.8xlarge", map("cpu", 32, "memory", 131072, "nic", 8),
        "m5.large", map("cpu", 2, "memory", 8192, "nic", 3),
        "m5.xlarge", map("cpu", 4, "memory", 16384, "nic", 4),
        "m5a.12xlarge", map("cpu", 48, "memory", 196608, "nic", 8),
        "m5a.16xlarge", map("cpu", 64, "memory", 262144, "nic", 15),
        "m5a.24xlarge", map("cpu", 96, "memory", 393216, "nic", 15),
        "m5a.2xlarge", map("cpu", 8, "memory", 32768, "nic", 4),
        "m5a.4xlarge", map("cpu", 16, "memory", 65536, "nic", 8),
        "m5a.8xlarge", map("cpu", 32, "memory", 131072, "nic", 8),
        "m5a.large", map("cpu", 2, "memory", 8192, "nic", 3),
        "m5a.xlarge", map("cpu", 4, "memory", 16384, "nic", 4),
        "m5d.12xlarge", map("cpu", 48, "memory", 196608, "nic", 8),
        "m5d.16xlarge", map("cpu", 64, "memory", 262144, "nic", 15),
        "m5d.24xlarge", map("cpu", 96, "memory", 393216, "nic", 15),
        "m5d.2xlarge", map("cpu", 8, "memory", 32768, "nic", 4),
        "m5d.4xlarge", map("cpu", 16, "memory", 65536, "nic", 8),
        "m5d.8xlarge", map("cpu", 32, "memory", 131072, "nic", 8),
        "m5d.large", map("cpu", 2, "memory", 8192, "nic", 3),
        "m5d.xlarge", map("cpu", 4, "memory", 16384, "nic", 4),
        "m6g.12xlarge", map("cpu", 48, "memory", 196608, "nic", 8),
        "m6g.16xlarge", map("cpu", 64, "memory", 262144, "nic", 15),
        "m6g.2xlarge", map("cpu", 8, "memory", 32768, "nic", 4),
        "m6g.4xlarge", map("cpu", 16, "memory", 65536, "nic", 8),
        "m6g.8xlarge", map("cpu", 32, "memory", 131072, "nic", 8),
        "m6g.large", map("cpu", 2, "memory", 8192, "nic", 3),
        "m6g.medium", map("cpu", 1, "memory", 4096, "nic", 2),
        "m6g.xlarge", map("cpu", 4, "memory", 16384, "nic", 4),
        "m6i.12xlarge", map("cpu", 48, "memory", 196608, "nic", 8),
        "m6i.16xlarge", map("cpu", 64, "memory", 262144, "nic", 15),
        "m6i.24xlarge", map("cpu", 96, "memory", 393216, "nic", 15),
        "m6i.2xlarge", map("cpu", 8, "memory", 32768, "nic", 4),
        "m6i.32xlarge", map("cpu", 128, "memory", 524288, "nic", 15),
        "m6i.4xlarge", map("cpu", 16, "memory", 65536, "nic", 8),
        "m6i.8xlarge", map("cpu", 32, "memory", 131072, "nic", 8),
        "m6i.large", map("cpu", 2, "memory", 8192, "nic", 3),
        "m6i.xlarge", map("cpu", 4, "memory", 16384, "nic", 4),
        "m7g.12xlarge", map("cpu", 48, "memory", 196608, "nic", 8),
        "m7g.16xlarge", map("cpu", 64, "memory", 262144, "nic", 15),
        "m7g.2xlarge", map("cpu", 8, "memory", 32768, "nic", 4),
        "m7g.4xlarge", map("cpu", 16, "memory", 65536, "nic", 8),
        "m7g.8xlarge", map("cpu", 32, "memory", 131072, "nic", 8),
        "m7g.large", map("cpu", 2, "memory", 8192, "nic", 3),
        "m7g.medium", map("cpu", 1, "memory", 4096, "nic", 2),
        "m7g.xlarge", map("cpu", 4, "memory", 16384, "nic", 4),
        "m7i.12xlarge", map("cpu", 48, "memory", 196608, "nic", 8),
        "m7i.16xlarge", map("cpu", 64, "memory", 262144, "nic", 15),
        "m7i.24xlarge", map("cpu", 96, "memory", 393216, "nic", 15),
        "m7i.2xlarge", map("cpu", 8, "memory", 32768, "nic", 4),
        "m7i.32xlarge", map("cpu", 128, "memory", 524288, "nic", 15),
        "m7i.48xlarge", map("cpu", 192, "memory", 786432, "nic", 15),
        "m7i.4xlarge", map("cpu", 16, "memory", 65536, "nic", 8),
        "m7i.8xlarge", map("cpu", 32, "memory", 131072, "nic", 8),
        "m7i.large", map("cpu", 2, "memory", 8192, "nic", 3),
        "m7i.xlarge", map("cpu", 4, "memory", 16384, "nic", 4),
        "p3.16xlarge", map("cpu", 64, "memory", 499712, "nic", 8),
        "p3.2xlarge", map("cpu", 8, "memory", 62464, "nic", 4),
        "p3.8xlarge", map("cpu", 32, "memory", 249856, "nic", 8),
        "r3.2xlarge", map("cpu", 8, "memory", 62464, "nic", 4),
        "r3.4xlarge", map("cpu", 16, "memory", 124928, "nic", 8),
        "r3.8xlarge", map("cpu", 32, "memory", 249856, "nic", 8),
        "r3.large", map("cpu", 2, "memory", 15616, "nic", 3),
        "r3.xlarge", map("cpu", 4, "memory", 31232, "nic", 4),
        "r4.16xlarge", map("cpu", 64, "memory", 499712, "nic", 15),
        "r4.2xlarge", map("cpu", 8, "memory", 62464, "nic", 4),
        "r4.4xlarge", map("cpu", 16, "memory", 124928, "nic", 8),
        "r4.8xlarge", map("cpu", 32, "memory", 249856, "nic", 8),
        "r4.large", map("cpu", 2, "memory", 15616, "nic", 3),
        "r4.xlarge", map("cpu", 4, "memory", 31232, "nic", 4),
        "r5.12xlarge", map("cpu", 48, "memory", 393216, "nic", 8),
        "r5.16xlarge", map("cpu", 64, "memory", 524288, "nic", 15),
        "r5.24xlarge", map("cpu", 96, "memory", 786432, "nic", 15),
        "r5.2xlarge", map("cpu", 8, "memory", 65536, "nic", 4),
        "r5.4xlarge", map("cpu", 16, "memory", 131072, "nic", 8),
        "r5.8xlarge", map("cpu", 32, "memory", 262144, "nic", 8),
        "r5.large", map("cpu", 2, "memory", 16384, "nic", 3),
        "r5.xlarge", map("cpu", 4, "memory", 32768, "nic", 4),
        "r5a.12xlarge", map("cpu", 48, "memory", 393216, "nic", 8),
        "r5a.16xlarge", map("cpu", 64, "memory", 524288, "nic", 15),
        "r5a.24xlarge", map("cpu", 96, "memory", 786432, "nic", 15),
        "r5a.2xlarge", map("cpu", 8, "memory", 65536, "nic", 4),
        "r5a.4xlarge", map("cpu", 16, "memory", 131072, "nic", 8),
        "r5a.8xlarge", map("cpu", 32, "memory", 262144, "nic", 8),
        "r5a.large", map("cpu", 2, "memory", 16384, "nic", 3),
        "r5a.xlarge", map("cpu", 4, "memory", 32768, "nic", 4),
        "r6g.12xlarge", map("cpu", 48, "memory", 393216, "nic", 8),
        "r6g.16xlarge", map("cpu", 64, "memory", 524288, "nic", 15),
        "r6g.2xlarge", map("cpu", 8, "memory", 65536, "nic", 4),
        "r6g.4xlarge", map("cpu", 16, "memory", 131072, "nic", 8),
        "r6g.8xlarge", map("cpu", 32, "memory", 262144, "nic", 8),
        "r6g.large", map("cpu", 2, "memory", 16384, "nic", 3),
        "r6g.medium", map("cpu", 1, "memory", 8192, "nic", 2),
        "r6g.xlarge", map("cpu", 4, "memory", 32768, "nic", 4),
        "r6i.12xlarge", map("cpu", 48, "memory", 393216, "nic", 8),
        "r6i.16xlarge", map("cpu", 64, "memory", 524288, "nic", 15),
        "r6i.24xlarge", map("cpu", 96, "memory", 786432, "nic", 15),
        "r6i.2xlarge", map("cpu", 8, "memory", 65536, "nic", 4),
        "r6i.32xlarge", map("cpu", 128, "memory", 1048576, "nic", 15),
        "r6i.4xlarge", map("cpu", 16, "memory", 131072, "nic", 8),
        "r6i.8xlarge", map("cpu", 32, "memory", 262144, "nic", 8),
        "r6i.large", map("cpu", 2, "memory", 16384, "nic", 3),
        "r6i.xlarge", map("cpu", 4, "memory", 32768, "nic", 4),
        "t1.micro", map("cpu", 1, "memory", 627, "nic", 2),
        "t2.2xlarge", map("cpu", 8, "memory", 32768, "nic", 3),
        "t2.large", map("cpu", 2, "memory", 8192, "nic", 3),
        "t2.medium", map("cpu", 2, "memory", 4096, "nic", 3),
        "t2.micro", map("cpu", 1, "memory", 1024, "nic", 2),
        "t2.nano", map("cpu", 1, "memory", 512, "nic", 2),
        "t2.small", map("cpu", 1, "memory", 2048, "nic", 3),
        "t2.xlarge", map("cpu", 4, "memory", 16384, "nic", 3),
        "t3.2xlarge", map("cpu", 8, "memory", 32768, "nic", 4),
        "t3.large", map("cpu", 2, "memory", 8192, "nic", 3),
        "t3.medium", map("cpu", 2, "memory", 4096, "nic", 3),
        "t3.micro", map("cpu", 2, "memory", 1024, "nic", 2),
        "t3.nano", map("cpu", 2, "memory", 512, "nic", 2),
        "t3.small", map("cpu", 2, "memory", 2048, "nic", 3),
        "t3.xlarge", map("cpu", 4, "memory", 16384, "nic", 4),
        "t3a.2xlarge", map("cpu", 8, "memory", 32768, "nic", 4),
        "t3a.large", map("cpu", 2, "memory", 8192, "nic", 3),
        "t3a.medium", map("cpu", 2, "memory", 4096, "nic", 3),
        "t3a.micro", map("cpu", 2, "memory", 1024, "nic", 2),
        "t3a.nano", map("cpu", 2, "memory", 512, "nic", 2),
        "t3a.small", map("cpu", 2, "memory", 2048, "nic", 3),
        "t3a.xlarge", map("cpu", 4, "memory", 16384, "nic", 4),
        "t4g.2xlarge", map("cpu", 8, "memory", 32768, "nic", 4),
        "t4g.large", map("cpu", 2, "memory", 8192, "nic", 3),
        "t4g.medium", map("cpu", 2, "memory", 4096, "nic", 3),
        "t4g.micro", map("cpu", 2, "memory", 1024, "nic", 2),
        "t4g.nano", map("cpu", 2, "memory", 512, "nic", 2),
        "t4g.small", map("cpu", 2, "memory", 2048, "nic", 3),
        "t4g.xlarge", map("cpu", 4, "memory", 16384, "nic", 4),
        "x1.16xlarge", map("cpu", 64, "memory", 999424, "nic", 8),
        "x1.32xlarge", map("cpu", 128, "memory", 1998848, "nic", 8)
    ));

    /**
     * Instance types built on the Nitro system, whose EBS volumes show up as NVMe devices.
     */
    public static final Set<String> NITRO_BASED_INSTANCE_TYPES = Collections.unmodifiableSet(CollectionUtils.set(
            "c5.12xlarge",
            "c5.18xlarge",
            "c5.24xlarge",
            "c5.2xlarge",
            "c5.4xlarge",
            "c5.9xlarge",
            "c5.large",
            "c5.xlarge",
            "c6g.12xlarge",
            "c6g.16xlarge",
            "c6g.2xlarge",
            "c6g.4xlarge",
            "c6g.8xlarge",
            "c6g.large",
            "c6g.medium",
            "c6g.xlarge",
            "c6i.12xlarge",
            "c6i.16xlarge",
            "c6i.24xlarge",
            "c6i.2xlarge",
            "c6i.32xlarge",
            "c6i.4xlarge",
            "c6i.8xlarge",
            "c6i.large",
            "c6i.xlarge",
            "c7g.12xlarge",
            "c7g.16xlarge",
            "c7g.2xlarge",
            "c7g.4xlarge",
            "c7g.8xlarge",
            "c7g.large",
            "c7g.medium",
            "c7g.xlarge",
            "g4dn.12xlarge",
            "g4dn.16xlarge",
            "g4dn.2xlarge",
            "g4dn.4xlarge",
            "g4dn.8xlarge",
            "g4dn.xlarge",
            "i3en.12xlarge",
            "i3en.24xlarge",
            "i3en.2xlarge",
            "i3en.3xlarge",
            "i3en.6xlarge",
            "i3en.large",
            "i3en.xlarge",
            "m5.12xlarge",
            "m5.16xlarge",
            "m5.24xlarge",
            "m5.2xlarge",
            "m5.4xlarge",
            "m5.8xlarge",
            "m5.large",
            "m5.xlarge",
            "m5a.12xlarge",
            "m5a.16xlarge",
            "m5a.24xlarge",
            "m5a.2xlarge",
            "m5a.4xlarge",
            "m5a.8xlarge",
            "m5a.large",
            "m5a.xlarge",
            "m5d.12xlarge",
            "m5d.16xlarge",
            "m5d.24xlarge",
            "m5d.2xlarge",
            "m5d.4xlarge",
            "m5d.8xlarge",
            "m5d.large",
            "m5d.xlarge",
            "m6g.12xlarge",
            "m6g.16xlarge",
            "m6g.2xlarge",
            "m6g.4xlarge",
            "m6g.8xlarge",
            "m6g.large",
            "m6g.medium",
            "m6g.xlarge",
            "m6i.12xlarge",
            "m6i.16xlarge",
            "m6i.24xlarge",
            "m6i.2xlarge",
            "m6i.32xlarge",
            "m6i.4xlarge",
            "m6i.8xlarge",
            "m6i.large",
            "m6i.xlarge",
            "m7g.12xlarge",
            "m7g.16xlarge",
            "m7g.2xlarge",
            "m7g.4xlarge",
            "m7g.8xlarge",
            "m7g.large",
            "m7g.medium",
            "m7g.xlarge",
            "m7i.12xlarge",
            "m7i.16xlarge",
            "m7i.24xlarge",
            "m7i.2xlarge",
            "m7i.32xlarge",
            "m7i.48xlarge",
            "m7i.4xlarge",
            "m7i.8xlarge",
            "m7i.large",
            "m7i.xlarge",
            "r5.12xlarge",
            "r5.16xlarge",
            "r5.24xlarge",
            "r5.2xlarge",
            "r5.4xlarge",
            "r5.8xlarge",
            "r5.large",
            "r5.xlarge",
            "r5a.12xlarge",
            "r5a.16xlarge",
            "r5a.24xlarge",
            "r5a.2xlarge",
            "r5a.4xlarge",
            "r5a.8xlarge",
            "r5a.large",
            "r5a.xlarge",
            "r6g.12xlarge",
            "r6g.16xlarge",
            "r6g.2xlarge",
            "r6g.4xlarge",
            "r6g.8xlarge",
            "r6g.large",
            "r6g.medium",
            "r6g.xlarge",
            "r6i.12xlarge",
            "r6i.16xlarge",
            "r6i.24xlarge",
            "r6i.2xlarge",
            "r6i.32xlarge",
            "r6i.4xlarge",
            "r6i.8xlarge",
            "r6i.large",
            "r6i.xlarge",
            "t3.2xlarge",
            "t3.large",
            "t3.medium",
            "t3.micro",
            "t3.nano",
            "t3.small",
            "t3.xlarge",
            "t3a.2xlarge",
            "t3a.large",
            "t3a.medium",
            "t3a.micro",
            "t3a.nano",
            "t3a.small",
            "t3a.xlarge",
            "t4g.2xlarge",
            "t4g.large",
            "t4g.medium",
            "t4g.micro",
            "t4g.nano",
            "t4g.small",
            "t4g.xlarge"
    ));

    /**
     * CPU architecture of an AMI, named as EC2 names it ("x86_64", "arm64").
     */
    public enum ARCHITECTURE {
        /**
         * The lowercase names match the EC2 strings exactly, so name() gives the text for EC2 and
         * valueOf("x86_64") maps it back. valueOf is case-sensitive and throws on any other text.
         */
        x86_64,
        arm64
    }

    /**
     * Each of the 15 constants is built with a string equal to its own name. As a result toString,
     * getValue and getTypeName return the same text for each of them.
     */
    public enum TYPE implements HasTypeId {
        /**
         * Referenced by DISCOVERY_ITEMS, so changing this constant's name changes that set.
         */
        AWS_DISCOVERY_ITEM("AWS_DISCOVERY_ITEM"),
        AWS_REGION("AWS_REGION"),
        AWS_KEY_PAIR("AWS_KEY_PAIR"),
        AWS_AVAILABILITY_ZONE("AWS_AVAILABILITY_ZONE"),
        AWS_SECURITY_GROUP("AWS_SECURITY_GROUP"),
        /**
         * Referenced by VMS, the set used to class instances as virtual machines.
         */
        AWS_EC2INSTANCE("AWS_EC2INSTANCE"),
        AWS_EC2INSTANCE_SNAPSHOT("AWS_EC2INSTANCE_SNAPSHOT"),
        /**
         * Referenced by VIRTUAL_DISKS.
         */
        AWS_VOLUME("AWS_VOLUME"),
        AWS_NETWORK_INTERFACE("AWS_NETWORK_INTERFACE"),
        /**
         * Referenced by NETWORKS.
         */
        AWS_SUBNET("AWS_SUBNET"),
        AWS_VPC("AWS_VPC"),
        AWS_AMI("AWS_AMI"),
        AWS_BACKUP_OBJECT_PHY("AWS_BACKUP_OBJECT_PHY"),
        AWS_TAG("AWS_TAG"),
        AWS_BUCKET("AWS_BUCKET");

        /**
         * Feeds getValue, toString, getByValue and getTypeUuid, so changing it changes the lookups
         * and the derived id together.
         */
        private final String value;

        /**
         * Enum constructors run once per constant during class initialisation.
         */
        TYPE(String value) {
            this.value = value;
        }

        /**
         * Returns the stored value rather than name(). The two strings are equal for every
         * constant here.
         */
        @Override
        public String toString() {
            return value;
        }

        /**
         * HasTypeId's value accessor, which getByValue compares against.
         */
        @Override
        public String getValue() {
            return value;
        }

        /**
         * Matches on the value string; null when nothing matches.
         */
        public static TYPE getByValue(String t) {
            // Scans all 15 constants in declaration order and returns the first exact,
            // case-sensitive match. For example, "AWS_VOLUME" gives AWS_VOLUME, while "aws_volume"
            // gives null.
            for (TYPE val : TYPE.values()) {
                // Calling equals on the constant's value means a null argument simply fails to
                // match, with no exception.
                if (val.getValue().equals(t)) {
                    return val;
                }
            }
            // Returns null where Enum.valueOf would throw, so callers must check for null before
            // use.
            return null;
        }

        /**
         * The id is derived from the value string, not stored, so renaming a value changes the id
         * too.
         */
        @Override
        public Long getTypeUuid() {
            // String.hashCode is an int fixed by the platform's string hashing rule, so the id is
            // the same on every run. Widening to long keeps the sign, which means an id can be
            // negative and always lies within the int range.
            return (long) value.hashCode();
        }

        /**
         * The four name sets at the top of the class are built from this.
         */
        @Override
        public String getTypeName() {
            // The constant's declared name, which is the same text as value for every constant
            // here.
            return name();
        }
    }
}
