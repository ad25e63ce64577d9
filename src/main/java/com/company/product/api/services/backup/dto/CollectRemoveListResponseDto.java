package com.company.product.api.services.backup.dto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.joda.time.DateTime;

/**
 * The backups or recovery points a bulk removal would take, and for recovery points how many of
 * the listed ones are not corrupted.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class CollectRemoveListResponseDto {

    private List<ItemInfo> items;
    private int uncorruptedSavepointCount;

    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class ItemInfo {
        private String vid;
        private String parentVid;
        private String name;
        private DateTime timestamp;
        private String size;
        private String jobName;
        private String jobType;
        private String scheduleName;
        private String savepointType;
        private String protectedUntil;
    }
}
