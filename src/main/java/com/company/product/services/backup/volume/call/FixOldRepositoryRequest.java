package com.company.product.services.backup.volume.call;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * Brings the volume set-up of a repository created by an older version to the current one
 * (mounts by label instead of device name).
 */
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class FixOldRepositoryRequest {

    /** address of the repository's transporter instance */
    private String host;
    /** private key for SSH to the instance */
    private String keyMaterial;
    /** SSH user */
    private String userName;
    /** SSH port */
    private Integer sshPort;
}
