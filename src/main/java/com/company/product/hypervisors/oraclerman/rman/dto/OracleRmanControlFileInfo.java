package com.company.product.hypervisors.oraclerman.rman.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * One data file row of the control file check: the file number, its status and the checkpoint
 * SCNs recorded in the control file and in the data file header.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
public class OracleRmanControlFileInfo {
    private Long file;
    private String status;
    private Long controlFileScn;
    private Long dataFileScn;
}
