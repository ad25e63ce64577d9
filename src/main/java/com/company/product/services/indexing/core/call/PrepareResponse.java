/*
 * Result of preparing file indexing in a guest, built only through its factories: success carries
 * the disk and volume list, and failed carries a reason text.
 */
package com.company.product.services.indexing.core.call;

import com.company.product.services.indexing.core.dto.FileIndexingDiskVolumeInfoDto;
import com.company.product.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.ToString;

/**
 * Outcome of preparing file indexing in a guest: the disks and volumes found to index, or why the
 * preparation failed.
 */
@Getter
@ToString
public class PrepareResponse {

    private final boolean failed;
    private final String reason;
    private final List<FileIndexingDiskVolumeInfoDto> diskVolumeInfo;

    private PrepareResponse(boolean failed, String reason, List<FileIndexingDiskVolumeInfoDto> diskVolumeInfo) {
        this.failed = failed;
        this.reason = reason;
        // A null list becomes an empty one, so failures and null successes both return an empty,
        // non-null disk list.
        this.diskVolumeInfo = diskVolumeInfo == null ? new ArrayList<>() : diskVolumeInfo;
    }

    public static PrepareResponse success(List<FileIndexingDiskVolumeInfoDto> diskVolumeInfo) {
        return new PrepareResponse(false, null, diskVolumeInfo);
    }

    public static PrepareResponse failed(String reason) {
        return new PrepareResponse(true, reason, null);
    }

    public static PrepareResponse failed(Throwable t) {
        // The reason text of a Throwable failure is taken from Utils.getDescription.
        return new PrepareResponse(true, Utils.getDescription(t), null);
    }
}
