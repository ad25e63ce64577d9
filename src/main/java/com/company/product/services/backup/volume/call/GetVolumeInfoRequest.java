package com.company.product.services.backup.volume.call;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * Asks for the size and layout of the volume of an Amazon EBS repository on its transporter.
 */
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class GetVolumeInfoRequest {

    /** address of the repository's transporter instance */
    private String host;
    /** private key for SSH to the instance */
    private String keyMaterial;
    /** SSH user */
    private String userName;
    /** SSH port */
    private Integer sshPort;
    /** the volume is encrypted (LUKS) */
    private Boolean encrypted;
    /** mount point of the repository */
    private String osPath;
}
