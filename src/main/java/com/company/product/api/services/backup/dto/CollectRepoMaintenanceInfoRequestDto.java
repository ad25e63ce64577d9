package com.company.product.api.services.backup.dto;

import com.company.product.api.services.calendar.dto.CalendarEventDto;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * Asks for the last run of one kind of maintenance (the calendar event type: self-heal, space
 * reclaim or backup verification) of a repository.
 */
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class CollectRepoMaintenanceInfoRequestDto {

    private Long repositoryId;
    private CalendarEventDto.TYPE calendarEventType;
}
