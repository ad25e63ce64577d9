/*
 * Builds a plain-text mail from the action's details and sends it through the email service. A
 * missing recipient list fails the action at once, before any attachment is prepared. A send error
 * fails it too, but marked as retryable. Optional parts such as cc, subject, body and attachments
 * are passed along whether set or not.
 */
package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryAction;

import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.management.core.model.SiteRecoverySendEmailActionDetails;
import com.company.product.services.job.management.core.model.SiteRecoverySendEmailActionDetailsAttachment;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionResponse;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsMainSiteRecoveryActionRun;
import com.company.product.services.notification.message.email.EmailService;
import com.company.product.services.notification.message.email.call.SendEmailRequest;
import com.company.product.services.notification.message.email.dto.MessageAttachmentInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * The step of a SEND_EMAIL action: mails the action's message, with its attachments, to its
 * recipients through the program's mail settings; a mail that cannot be sent fails the action.
 */
@Component("SiteRecoverySendEmail")
@Scope("prototype")
public class SiteRecoverySendEmail extends AbstractSiteRecoveryAction implements SupportsMainSiteRecoveryActionRun {

    @Autowired
    private EmailService emailService;

    @Override
    public RunSiteRecoveryActionResponse run(RunSiteRecoveryActionRequest request) throws Exception {
        SiteRecoveryAction action = request.getSiteRecoveryActionWithDetails();
        SiteRecoverySendEmailActionDetails details = action.getSiteRecoverySendEmailActionDetails();
        // Recipients are required, while cc, subject, body and attachments are optional.
        if (details == null || details.getToEmails() == null || details.getToEmails().isBlank()) {
            return RunSiteRecoveryActionResponse.failed((Object) ("The e-mail action " + action.getName() + " has no recipients."));
        }
        List<MessageAttachmentInfo> attachments = new ArrayList<>();
        // Each stored attachment is sent from its file name on disk under its original name; with
        // no attachments the list stays empty.
        if (details.getAttachments() != null) {
            for (SiteRecoverySendEmailActionDetailsAttachment attachment : details.getAttachments()) {
                attachments.add(new MessageAttachmentInfo(new File(attachment.getFileName()), attachment.getOriginalName(), false));
            }
        }
        try {
            // A null subject or body is sent as an empty string, and the body always goes out as
            // plain text, not HTML.
            emailService.sendEmail(new SendEmailRequest().setTo(details.getToEmails()).setCc(details.getCcEmails())
                    .setSubject(details.getSubject() == null ? "" : details.getSubject())
                    .setMessage(details.getMessageBody() == null ? "" : details.getMessageBody())
                    .setHtml(false).setAttachments(attachments));
            return RunSiteRecoveryActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            return RunSiteRecoveryActionResponse.failed(t).setCanRetry(true);
        }
    }
}
