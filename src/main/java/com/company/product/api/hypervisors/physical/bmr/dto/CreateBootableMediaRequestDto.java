package com.company.product.api.hypervisors.physical.bmr.dto;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Writing the recovery media to a flash drive of a remote machine: the machine's address, how to
 * sign in and the drive to write to.
 */
@Data
@NoArgsConstructor
@ToString(exclude = "password")
@Accessors(chain = true)
public class CreateBootableMediaRequestDto {
    private String ipAddress;
    private String credentialVid;
    private String username;
    private String password;
    private String flashDrive;
}
