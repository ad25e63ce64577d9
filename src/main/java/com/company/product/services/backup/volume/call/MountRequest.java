package com.company.product.services.backup.volume.call;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * Mounts the volume of an Amazon EBS repository at its mount point (opening the encrypted volume
 * first).
 */
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class MountRequest {

    /** address of the repository's transporter instance */
    private String host;
    /** private key for SSH to the instance */
    private String keyMaterial;
    /** SSH user */
    private String userName;
    /** SSH port */
    private Integer sshPort;
    private Boolean encrypted;
    private String encryptionPassword;
    private String osPath;
}
