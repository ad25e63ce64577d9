package com.company.product.services.backup.volume.call;

import com.company.product.hypervisors.aws.discovery.core.model.Ec2Instance;
import com.company.product.hypervisors.aws.util.AwsEc2Cloud;
import com.company.product.services.core.progress.ProgressListener;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * Grows (or shrinks) the volume of an Amazon EBS repository by a number of disks.
 */
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class ResizeRepositoryRequest {

    /** address of the repository's transporter instance */
    private String host;
    /** private key for SSH to the instance */
    private String keyMaterial;
    /** SSH user */
    private String userName;
    /** SSH port */
    private Integer sshPort;
    private Ec2Instance instance;
    private AwsEc2Cloud cloud;
    private Boolean encrypted;
    private String encryptionPassword;
    private Long chunkSize;
    private String volumeType;
    /** disks to add (negative: to remove) */
    private int chunks;
    private Boolean support64BitAmazonEbsRepository;
    /** current capacity, GB */
    private long capacity;
    /** current free space, GB */
    private long freeSpace;
    private String osPath;
    private ProgressListener progressListener;
}
