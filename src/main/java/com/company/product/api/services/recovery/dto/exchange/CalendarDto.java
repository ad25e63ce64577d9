/*
 * Adds calendar columns to the common recoverable-item fields so a calendar entry can be listed
 * beside other items of a session. The constructor fills only these calendar fields. Name, uuid,
 * type, size and the rest come from the inherited setters, which return RecoverableItemDto, so
 * chained calls to this class's setters must come first.
 */
package com.company.product.api.services.recovery.dto.exchange;

import org.joda.time.DateTime;
import com.company.product.api.services.recovery.dto.RecoverableItemDto;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * An Exchange calendar item as the console lists it.
 */
@Getter
@Setter
@ToString(callSuper = true)
@NoArgsConstructor
@Accessors(chain = true)
public class CalendarDto extends RecoverableItemDto {

    /**
     * Nested per class, so it is a different type from the IMPORTANCE enums of EmailDto and
     * DefaultDto even with the same constants.
     */
    public enum IMPORTANCE {
        LOW, NORMAL, HIGH
    }

    private String organizer;
    private DateTime timestamp;
    private boolean attachments;
    private IMPORTANCE importance;
    private boolean flagged;
    private boolean reminder;
    private DateTime start;
    private DateTime end;
    private String location;
    private String attendees;
    private String categories;

    public CalendarDto(String organizer, DateTime timestamp, boolean attachments, IMPORTANCE importance, boolean flagged, boolean reminder, DateTime start, DateTime end, String location, String attendees, String categories) {
        this.organizer = organizer;
        this.timestamp = timestamp;
        this.attachments = attachments;
        this.importance = importance;
        this.flagged = flagged;
        this.reminder = reminder;
        this.start = start;
        this.end = end;
        this.location = location;
        this.attendees = attendees;
        this.categories = categories;
    }
}
