package com.company.product.lib.netapp.dto;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * A LUN (/api/storage/luns), with its SVM and serial number (the device id hosts see).
 */
@Getter
@Setter
@ToString(callSuper = true)
@NoArgsConstructor
@Accessors(chain = true)
public class NetAppLunDto extends NetAppDto {
    private NetAppDto svm;
    private String serialNumber;
    private Long size;
}
