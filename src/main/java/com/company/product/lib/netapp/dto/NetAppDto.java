package com.company.product.lib.netapp.dto;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * A named ONTAP object reference (uuid and name), as ONTAP's REST API returns them.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
@Accessors(chain = true)
public class NetAppDto {
    private String uuid;
    private String name;
}
