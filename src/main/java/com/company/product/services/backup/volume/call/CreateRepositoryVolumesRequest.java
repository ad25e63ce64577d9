package com.company.product.services.backup.volume.call;

import com.company.product.hypervisors.aws.discovery.core.model.Ec2Instance;
import com.company.product.hypervisors.aws.util.AwsEc2Cloud;
import com.company.product.services.core.progress.ProgressListener;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * Creates the volume of a new Amazon EBS repository from the instance's free disks.
 */
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class CreateRepositoryVolumesRequest {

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
    /** size of one disk, bytes */
    private Long chunkSize;
    /** EBS volume type */
    private String volumeType;
    /** wanted size, bytes */
    private Long storageSize;
    private String osPath;
    private ProgressListener progressListener;
}
