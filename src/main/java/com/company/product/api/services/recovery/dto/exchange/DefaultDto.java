/*
 * Adds subject, attachment and outgoing flags, importance and time to the common item fields so an
 * item that is neither mail, contact nor calendar entry can be listed. The constructor sets only
 * these five fields.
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
 * An Exchange item of another kind (task, note...) as the console lists it.
 */
@Getter
@Setter
@ToString(callSuper = true)
@NoArgsConstructor
@Accessors(chain = true)
public class DefaultDto extends RecoverableItemDto {

    /**
     * Separate from the IMPORTANCE enums of EmailDto and CalendarDto, though the constants match.
     */
    public enum IMPORTANCE {
        LOW, NORMAL, HIGH
    }

    private String subject;
    private boolean attachments;
    private boolean outgoing;
    private IMPORTANCE importance;
    private DateTime timestamp;

    public DefaultDto(String subject, boolean attachments, boolean outgoing, IMPORTANCE importance, DateTime timestamp) {
        this.subject = subject;
        this.attachments = attachments;
        this.outgoing = outgoing;
        this.importance = importance;
        this.timestamp = timestamp;
    }
}
