package com.company.product.lib.netapp.dto;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * A volume (/api/storage/volumes), with its state, SVM and number of snapshots (null when ONTAP did not report it).
 */
@Getter
@Setter
@ToString(callSuper = true)
@NoArgsConstructor
@Accessors(chain = true)
public class NetAppVolumeDto extends NetAppDto {
    private String state;
    private NetAppDto svm;
    private Integer snapshotCount;
    private Long size;
}
