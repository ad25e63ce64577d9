package com.company.product.api.services.backup.dto;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.calendar.dto.CalendarEventDto;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * A repository with the outcome of the last run of one kind of maintenance.
 */
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class RepositoryMaintenanceInfoDto {

    private BackupRepositoryDto backupRepository;
    private CalendarEventDto.TYPE type;
    private boolean hasLastRunMaintenace;
    private ApiConstants.CALENDAR_EVENT_LAST_RUN_STATUS lastRunStatus;
}
