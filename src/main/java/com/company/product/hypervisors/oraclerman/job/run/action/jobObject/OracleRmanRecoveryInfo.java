package com.company.product.hypervisors.oraclerman.job.run.action.jobObject;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * What the recovery of an Oracle database restores, chosen by OracleRmanSelectRecoveryInfo and kept
 * in the job object's context for the validation and the data copy: the backup (tag, key, SCN) and
 * the control file backup piece that describes it.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
public class OracleRmanRecoveryInfo {
    private Long savepointId;
    private String backupTag;
    private String backupKey;
    private Long scn;
    private String controlFilePiece;
}
