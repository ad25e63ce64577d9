package com.company.product.lib.netapp.dto;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * A storage VM (/api/svm/svms): its subtype (default, dp_destination, sync_destination...) and state.
 */
@Getter
@Setter
@ToString(callSuper = true)
@NoArgsConstructor
@Accessors(chain = true)
public class NetAppSvmDto extends NetAppDto {
    private String subtype;
    private String state;
}
