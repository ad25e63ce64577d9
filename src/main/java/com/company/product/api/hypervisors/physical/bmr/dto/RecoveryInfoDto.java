package com.company.product.api.hypervisors.physical.bmr.dto;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * The machine booted from the recovery media that opened the recovery page: its host name and
 * address, its encoded hardware information and the master password it passed.
 */
@Data
@NoArgsConstructor
@ToString(exclude = "masterPassword")
@Accessors(chain = true)
public class RecoveryInfoDto {
    private String host;
    private String ipAddress;
    private String infos;
    private String masterPassword;
}
