package com.company.product.api.hypervisors.physical.bmr.dto;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * Sign-in page opened from a machine booted from the recovery media (mode=BMR): the master
 * password and the machine's encoded information it passes.
 */
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class BmrModeInfoDto {
    private String mpwd;
    private String infos;
}
