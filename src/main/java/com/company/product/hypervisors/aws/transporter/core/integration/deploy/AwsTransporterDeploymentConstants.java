/*
 * Holds fixed values for deploying a transporter on EC2: a tag length limit, protocol names for
 * security-group rules, wait limits and delays in milliseconds, names of local artifact files, and
 * default VPC block, instance type and inbound filter.
 */
package com.company.product.hypervisors.aws.transporter.core.integration.deploy;

public class AwsTransporterDeploymentConstants {
    public static final int EC2_TAG_MAX_LEN = 256;
    public static final boolean EC2_ENABLE_ICMP = true;
    /**
     * EC2 security-group rules take "-1" to mean every protocol.
     */
    public static final String EC2_PROTOCOL_ALL = "-1";
    public static final String EC2_PROTOCOL_TCP = "tcp";
    public static final String EC2_PROTOCOL_ICMP = "icmp";
    /**
     * Wait limits are in milliseconds, and the L suffix makes each product a long; for example 10
     * * 60 * 1000L is 600000 ms, ten minutes.
     */
    public static final long MAX_INSTANCE_START_WAIT = 10 * 60 * 1000L;
    public static final long MAX_INSTANCE_STOP_WAIT = 10 * 60 * 1000L;
    public static final long MAX_INSTANCE_CREATE_WAIT = 15 * 60 * 1000L;
    public static final long MAX_INSTANCE_TERMINATE_WAIT = 15 * 60 * 1000L;
    public static final long MAX_VOLUME_ATTACH_WAIT = 6 * 60 * 1000L;
    /**
     * A count of attempts, unlike its neighbors; the delay between attempts below is 10 * 1000L,
     * 10000 ms.
     */
    public static final long MAX_VOLUME_ATTACH_TRIES = 3L;
    public static final long MAX_VOLUME_ATTACH_RETRY_DELAY = 10 * 1000L;
    public static final long MAX_VOLUME_DETACH_WAIT = 10 * 60 * 1000L;
    public static final long MAX_VOLUME_AVAILABLE_WAIT = 10 * 60 * 1000L;
    public static final long INSTANCE_INIT_DELAY = 60 * 1000L;
    public static final long CHECK_STATE_WAIT = 5 * 1000L;
    public static final String FILE_SSH = "SSH_key.pem";
    public static final String FILE_SSH_OLD = "SSH_key.bin";
    public static final String FILE_METADATA = "metadata.txt";
    public static final String FILE_README = "readme.txt";

    public static String NAKIVO_CREATED_TAG = "Nakivo.Created";
    public static String PRODUCT_VPC_CIDR_BLOCK = "10.0.0.0/16";
    public static String DEFAULT_INSTANCE_TYPE = "t3.small";
    /**
     * This CIDR block matches every IPv4 address.
     */
    public static String DEFAULT_INBOUND_FILTER = "0.0.0.0/0";
}
