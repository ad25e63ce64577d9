package com.company.product.services.backup.volume.call;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * Asks whether the volume of an Amazon EBS repository is mounted.
 */
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class IsMountedRequest {

    /** address of the repository's transporter instance */
    private String host;
    /** private key for SSH to the instance */
    private String keyMaterial;
    /** SSH user */
    private String userName;
    /** SSH port */
    private Integer sshPort;
    private Boolean encrypted;
    private String osPath;
}
