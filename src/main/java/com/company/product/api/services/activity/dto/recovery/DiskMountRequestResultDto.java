package com.company.product.api.services.activity.dto.recovery;

import com.company.product.api.services.activity.dto.AbstractActivityDetailDto;
import com.company.product.api.services.scanserver.dto.MalwareDetectionDto;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * A disk mount recovery activity, to be run again: the sessions and disks, and the malware scan settings when the disks were scanned first.
 */
@Data
@EqualsAndHashCode(callSuper = false)
@NoArgsConstructor
@Accessors(chain = true)
public class DiskMountRequestResultDto extends AbstractActivityDetailDto {

    private String agentSession;
    private String diskMountSession;
    private String[] selectedDisks;
    private MalwareDetectionDto malwareDetectionDto;
}
