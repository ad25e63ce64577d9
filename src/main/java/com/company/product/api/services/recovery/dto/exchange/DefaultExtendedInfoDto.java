/*
 * Carries the details of one item of another kind: its attachments, its body with an alternative
 * form, a TYPE value and notes. The constructor sets all five fields.
 */
package com.company.product.api.services.recovery.dto.exchange;

import com.company.product.api.services.recovery.dto.OlrExtendedInfoDto;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * The details of an Exchange item of another kind.
 */
@Getter
@Setter
@ToString(callSuper = true)
@NoArgsConstructor
@Accessors(chain = true)
public class DefaultExtendedInfoDto extends OlrExtendedInfoDto {

    public enum TYPE {
        PLAIN, RTF, HTML, OTHER
    }

    /**
     * Attachments are kept as a plain array, which is null when the object is built through the
     * no-argument constructor and never set.
     */
    private EmailAttachmentDto[] attachments;
    private TYPE type;
    private String body;
    private String bodyAlternative;
    private String notes;

    public DefaultExtendedInfoDto(EmailAttachmentDto[] attachments, TYPE type, String body, String bodyAlternative, String notes) {
        this.attachments = attachments;
        this.type = type;
        this.body = body;
        this.bodyAlternative = bodyAlternative;
        this.notes = notes;
    }
}
