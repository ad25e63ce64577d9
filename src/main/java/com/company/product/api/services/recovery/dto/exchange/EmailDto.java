/*
 * Adds the mail columns to the common item fields for listing a mail: the read, attachment,
 * outgoing and flagged marks, importance, time, and the to and from text. The constructor sets
 * only these eight fields. Name, uuid and the rest come from inherited setters that return
 * RecoverableItemDto.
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
 * An Exchange mail as the console lists it.
 */
@Getter
@Setter
@ToString(callSuper = true)
@NoArgsConstructor
@Accessors(chain = true)
public class EmailDto extends RecoverableItemDto {

    public enum IMPORTANCE {
        LOW, NORMAL, HIGH
    }

    /**
     * Primitive booleans default to false under the no-argument constructor.
     */
    private boolean read;
    private boolean attachments;
    private boolean outgoing;
    private IMPORTANCE importance;
    private DateTime timestamp;
    private String to;
    private String from;
    private boolean flagged;

    public EmailDto(boolean read, boolean attachments, boolean outgoing, IMPORTANCE importance, DateTime timestamp, String to, String from, boolean flagged) {
        this.read = read;
        this.attachments = attachments;
        this.outgoing = outgoing;
        this.importance = importance;
        this.timestamp = timestamp;
        this.to = to;
        this.from = from;
        this.flagged = flagged;
    }
}
