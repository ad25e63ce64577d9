package com.company.product.services.notification.message.email.call;

import com.company.product.services.notification.message.email.dto.MessageAttachmentInfo;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * One mail for EmailService.sendEmail. A null "to" sends to the configured recipient address;
 * "to", "cc" and "replyTo" may hold several addresses separated by spaces, commas or semicolons.
 * resourcePath is the folder relative image and stylesheet references of an HTML message are
 * read from.
 */
@Getter
@Setter
@ToString(exclude = "message")
@Accessors(chain = true)
public class SendEmailRequest {

    private String to;
    private String cc;
    private String replyTo;
    private String subject;
    private String message;
    private boolean html;
    private String resourcePath;
    private List<MessageAttachmentInfo> attachments;

    /**
     * A plain-text mail to the configured recipient address.
     */
    public static SendEmailRequest textEmail(String subject, String message) {
        return new SendEmailRequest().setSubject(subject).setMessage(message).setHtml(false);
    }
}
