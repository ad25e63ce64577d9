/*
 * Carries the full details of one mail: its name, attachments, body with an alternative form and a
 * TYPE value, cc and bcc text, and a recipient array. The constructor sets all eight fields, and
 * toString goes through Object's via the empty superclass.
 */
package com.company.product.api.services.recovery.dto.exchange;

import com.company.product.api.services.recovery.dto.OlrExtendedInfoDto;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * The details of an Exchange mail.
 */
@Getter
@Setter
@ToString(callSuper = true)
@NoArgsConstructor
@Accessors(chain = true)
public class EmailExtendedInfoDto extends OlrExtendedInfoDto {

    public enum TYPE {
        PLAIN, RTF, HTML, OTHER
    }

    private String name;
    private EmailAttachmentDto[] attachments;
    private TYPE type;
    private String body;
    private String bodyAlternative;
    /**
     * Copy recipients are kept as single strings here, beside the structured recipients array.
     */
    private String cc;
    private String bcc;
    private RecipientInfoDto[] recipients;

    public EmailExtendedInfoDto(String name, EmailAttachmentDto[] attachments, TYPE type, String body, String bodyAlternative, String cc, String bcc, RecipientInfoDto[] recipients) {
        this.name = name;
        this.attachments = attachments;
        this.type = type;
        this.body = body;
        this.bodyAlternative = bodyAlternative;
        this.cc = cc;
        this.bcc = bcc;
        this.recipients = recipients;
    }
}
