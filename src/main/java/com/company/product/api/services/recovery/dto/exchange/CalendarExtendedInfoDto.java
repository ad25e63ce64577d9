/*
 * Carries the full details of one calendar item from an extended-info operation: times, place,
 * attendees, body in one or two forms, attachments, recipients, categories, reminder and calendar.
 * The constructor sets every field, while the no-argument constructor with chained setters builds
 * it piece by piece. toString calls the superclass's, which is Object's because OlrExtendedInfoDto
 * defines none.
 */
package com.company.product.api.services.recovery.dto.exchange;

import org.joda.time.DateTime;
import com.company.product.api.services.recovery.dto.OlrExtendedInfoDto;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * The details of an Exchange calendar item.
 */
@Getter
@Setter
@ToString(callSuper = true)
@NoArgsConstructor
@Accessors(chain = true)
public class CalendarExtendedInfoDto extends OlrExtendedInfoDto {

    /**
     * Distinct from the same-named TYPE enums of the other extended-info classes; values don't
     * convert between them without mapping by name.
     */
    public enum TYPE {
        PLAIN, RTF, HTML, OTHER
    }

    private DateTime start;
    private DateTime end;
    private String location;
    private String attendees;
    private EmailAttachmentDto[] attachments;
    private TYPE type;
    private String body;
    private String bodyAlternative;
    private RecipientInfoDto[] recipients;
    private String[] categories;
    private Integer remindMe;
    private String calendar;

    public CalendarExtendedInfoDto(DateTime start, DateTime end, String location, String attendees, EmailAttachmentDto[] attachments, TYPE type, String body, String bodyAlternative, RecipientInfoDto[] recipients, String[] categories, Integer remindMe, String calendar) {
        this.start = start;
        this.end = end;
        this.location = location;
        this.attendees = attendees;
        this.attachments = attachments;
        this.type = type;
        this.body = body;
        this.bodyAlternative = bodyAlternative;
        this.recipients = recipients;
        this.categories = categories;
        this.remindMe = remindMe;
        this.calendar = calendar;
    }
}
