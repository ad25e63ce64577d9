package com.company.product.services.backup.volume.call;

import com.company.product.hypervisors.aws.discovery.core.model.Ec2Instance;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * Deletes the volume of an Amazon EBS repository (used when its creation failed or it is
 * recreated).
 */
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class DeleteRepositoryVolumesRequest {

    /** address of the repository's transporter instance */
    private String host;
    /** private key for SSH to the instance */
    private String keyMaterial;
    /** SSH user */
    private String userName;
    /** SSH port */
    private Integer sshPort;
    /** transporter instance */
    private Ec2Instance instance;
    private String osPath;
}
