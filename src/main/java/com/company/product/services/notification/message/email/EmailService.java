/*
 * Sends application email over one of three transports chosen by the stored authentication method:
 * SMTP through Apache Commons Email, the Gmail API service, or the Microsoft 365 Graph service.
 * sendEmail loads the stored configuration with loadSettings, rejects it if EmailSettings.isValid
 * fails, and then hands it to the matching send method. sendTestEmail instead builds a
 * configuration from the request and returns a response carrying a failure reason, so it does not
 * throw. Settings are read through settingsService inside RunAsClosure.runAsMasterSystem on every
 * call and are never cached. The SMTP paths share applyConfig and parseEmailAddress to turn
 * settings into a ready Email.
 */
package com.company.product.services.notification.message.email;

import com.company.product.constants.CommonConstants;
import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.notification.message.email.call.SendEmailRequest;
import com.company.product.services.notification.message.email.call.SendTestEmailRequest;
import com.company.product.services.notification.message.email.call.SendTestEmailResponse;
import com.company.product.services.notification.message.email.dto.EmailSettings;
import com.company.product.services.notification.message.email.dto.MessageAttachmentInfo;
import com.company.product.services.notification.message.email.event.EmailCannotBeSentEvent;
import com.company.product.services.notification.message.email.event.EmailSentEvent;
import com.company.product.services.notification.message.email.google.GmailService;
import com.company.product.services.notification.message.email.microsoft.Microsoft365GraphEmailService;
import com.company.product.services.notification.message.email.util.AttachmentFileDataSource;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.settings.interfaces.EmailMultitenancyServiceAware;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.HtmlUtils;
import com.sun.mail.util.MailConnectException;

import jakarta.annotation.PostConstruct;
import jakarta.mail.AuthenticationFailedException;
import jakarta.mail.Session;
import jakarta.mail.internet.AddressException;
import jakarta.mail.internet.InternetAddress;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.output.TeeOutputStream;
import org.apache.commons.mail2.core.EmailConstants;
import org.apache.commons.mail2.core.EmailException;
import org.apache.commons.mail2.jakarta.DefaultAuthenticator;
import org.apache.commons.mail2.jakarta.Email;
import org.apache.commons.mail2.jakarta.HtmlEmail;
import org.apache.commons.mail2.jakarta.MultiPartEmail;
import org.apache.commons.mail2.jakarta.SimpleEmail;
import org.jetbrains.annotations.NotNull;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Spring-managed service whose fields hold only injected collaborators and constants; each send or
 * test works on local values, so no per-message state survives between calls.
 */
@Service
public class EmailService implements EmailMultitenancyServiceAware {
    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;
    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;
    @Autowired
    private EmailServiceDefaults emailServiceDefaults;
    @Autowired
    private BrandingResolver brandingResolver;
    /**
     * Handles both real sends and test sends when the authentication method is GMAIL_OAUTH2; the
     * Microsoft service below plays the same role for MICROSOFT365_OAUTH2.
     */
    @Autowired
    private GmailService gmailApiService;
    @Autowired
    private Microsoft365GraphEmailService microsoft365GraphEmailService;

    /**
     * JavaMail session property naming the host this client announces in its SMTP greeting;
     * applyConfig sets or removes it according to the local host mode.
     */
    private static final String MAIL_SMTP_LOCALHOST = "mail.smtp.localhost";
    /**
     * JavaMail property listing the protocols allowed on the secured connection; applyConfig sets
     * it only for STARTTLS connections whose configured version is not DEFAULT.
     */
    private static final String MAIL_SMTP_TLS_VERSION = "mail.smtp.ssl.protocols";

    /**
     * Runs once after injection, so emailServiceDefaults is initialized before any send, test or
     * configuration check reaches this service.
     */
    @PostConstruct
    private void init() {
        emailServiceDefaults.init();
    }

    /**
     * The subject and body are localized texts with the product name filled in, so the request
     * decides only the transport, credentials and addresses of a test, never its content.
     */
    public SendTestEmailResponse sendTestEmail(SendTestEmailRequest request) {
        var productName = brandingResolver.getProductName();
        var subject = Lang.get("services.email.test.title", productName);
        var message = Lang.get("services.email.test.msg", productName);

        // A null authentication method joins the default branch, so a request that names no method
        // is tested as plain SMTP.
        return switch (request.getAuthenticationMethod()) {
            case GMAIL_OAUTH2 -> sendTestWithGoogle(request, message, subject);
            case MICROSOFT365_OAUTH2 -> sendTestWithMicrosoft(request, message, subject);
            case null, default -> sendTestWithGenericSmtp(request, message, subject);
        };
    }

    /**
     * Tests plain SMTP with the request's host, credentials, port, encryption and addresses, while
     * local host mode, local host name and TLS version come from stored settings via
     * collectSettings. Every failure is caught and turned into a response reason instead of an
     * exception.
     */
    @NotNull
    private SendTestEmailResponse sendTestWithGenericSmtp(SendTestEmailRequest request, String message, String subject) {
        // Declared before the try so the finally block can close the stream and delete the file
        // whether the send succeeds or fails part way.
        File source = null;
        FileOutputStream fos = null;
        try {
            var values = collectSettings();
            // collectSettings returns values in the order mode, name, TLS version, which is why
            // indexes 0, 1 and 2 feed the three arguments here; a null mode or version makes
            // valueOf throw, and that ends in the OTHER reason.
            final EmailSettings testConfig = new EmailSettings(
                    request.getHost(),
                    request.getUsername(),
                    request.getPassword(),
                    request.getFrom(),
                    request.getTo(),
                    request.getPort(),
                    request.getConnectionEncryption(),
                    CommonConstants.SMTP_LOCAL_HOST_MODE.valueOf(values.get(0)),
                    values.get(1),
                    CommonConstants.SMTP_TLS_VERSION.valueOf(values.get(2)),
                    CommonConstants.EMAIL_AUTHENTICATION_METHOD.SMTP_TRADITIONAL
            );

            var imgUri = new File(brandingResolver.getSettings().getLogoPath()).toURI();
            var imgUrl = imgUri.toURL();
            HtmlEmail email = new HtmlEmail();
            email.setCharset(EmailConstants.UTF_8);
            // embed attaches the logo file to the message and returns its content id, so the HTML
            // body below shows the image inline through a cid reference.
            String cid = email.embed(imgUrl, "Logo");
            email.setHtmlMsg("<html>" + message + "<br/><br/><img src=\"cid:" + cid + "\"></html>");
            email.setTextMsg(message);
            email.setSubject(subject);

            // Handing a real stream to applyConfig turns on JavaMail debug output, so this test's
            // SMTP dialogue goes both to the alerter and to this temporary file, which finally
            // deletes again.
            source = File.createTempFile("NKV_", ".log");
            fos = new FileOutputStream(source);
            applyConfig(email, testConfig, fos);
            email.send();
            alerter.l7info(
                    "services.email.sent",
                    email.getToAddresses().toString(),
                    email.getSubject()
            );
            return new SendTestEmailResponse();
        } catch (Throwable t) {
            alerter.error(t);

            // Only the direct cause of the caught exception is inspected, not deeper links of the
            // chain. A timeout, unknown host or failed connection points at host or port; an
            // authentication failure points at credentials. Anything else, including bad stored
            // settings or an unreadable logo, becomes OTHER.
            if (t.getCause() instanceof SocketTimeoutException ||
                    t.getCause() instanceof UnknownHostException ||
                    t.getCause() instanceof MailConnectException) {
                return new SendTestEmailResponse(SendTestEmailResponse.REASON.SERVER_PORT_INCORRECT);
            }

            if (t.getCause() instanceof AuthenticationFailedException) {
                return new SendTestEmailResponse(SendTestEmailResponse.REASON.CREDENTIAL_INCORRECT);
            }

            return new SendTestEmailResponse(SendTestEmailResponse.REASON.OTHER);
        } finally {
            // Errors from close are swallowed so they cannot replace the response already chosen
            // or keep the temporary file from being deleted.
            if (fos != null) {
                try {
                    fos.close();
                } catch (Throwable t) {
                    // ignore
                }
            }

            // deleteQuietly accepts null, which covers a failure that happened before
            // createTempFile ran.
            FileUtils.deleteQuietly(source);
        }
    }

    /**
     * Builds a Microsoft 365 configuration from the request's OAuth fields plus the stored local
     * host and TLS values, checks it, and sends through the Graph service with To recipients only.
     * Every exception, from validation, address parsing or the Graph call, is logged and reported
     * as PERMISSION_DENIED.
     */
    @NotNull
    private SendTestEmailResponse sendTestWithMicrosoft(SendTestEmailRequest request, String message, String subject) {
        try {
            var values = collectSettings();

            // Create Microsoft 365 specific settings
            final EmailSettings testConfig = new EmailSettings()
                    .setAuthenticationMethod(CommonConstants.EMAIL_AUTHENTICATION_METHOD.MICROSOFT365_OAUTH2)
                    .setFrom(request.getFrom())
                    .setTo(request.getTo())
                    .setClientId(request.getClientId())
                    .setTenantId(request.getTenantId())
                    .setClientSecret(request.getClientSecret())
                    .setClientCertificate(request.getClientCertificate())
                    .setAccessToken(request.getAccessToken())
                    .setRefreshToken(request.getRefreshToken())
                    .setExpiresAt(request.getExpiresAt())
                    .setLocalHostMode(CommonConstants.SMTP_LOCAL_HOST_MODE.valueOf(values.get(0)))
                    .setLocalHostName(values.get(1))
                    .setTlsVersion(CommonConstants.SMTP_TLS_VERSION.valueOf(values.get(2)));

            // Throwing rather than returning here sends an incomplete configuration through the
            // same catch block and response as any other failure.
            if (!testConfig.isValid()) {
                throw new EmailServiceException(Lang.get("services.email.cannot.send.no.config"));
            }

            // Prepare recipients
            List<InternetAddress> toRecipients = null;
            // With no To in the request the list stays null and the Graph service receives null;
            // testConfig carries the same request value, so both views agree.
            if (request.getTo() != null && !request.getTo().isEmpty()) {
                toRecipients = new ArrayList<>(parseEmailAddress(request.getTo()));
            }

            // Create HTML content with logo
            String htmlMessage = createTestEmailHtmlContent(message);

            // Send via Microsoft Graph API
            microsoft365GraphEmailService.sendEmail(
                    testConfig,
                    toRecipients,
                    null, // cc
                    null, // replyTo
                    subject,
                    htmlMessage,
                    true, // isHtml
                    null, // resourcePath
                    null  // attachments
            );

            // Logs the address held in testConfig, which is the request To, not the parsed list.
            alerter.l7info(Lang.get("services.email.test.sent.successfully.m365", testConfig.getTo()));
            return new SendTestEmailResponse();
        } catch (Exception e) {
            alerter.error(Lang.get("services.email.test.send.failed.m365"), e);

            // No cause is inspected on this path, so a bad address or a network failure is
            // reported with the same reason as a refused permission.
            return new SendTestEmailResponse(SendTestEmailResponse.REASON.PERMISSION_DENIED);
        }
    }

    /**
     * Same flow as the Microsoft test but with the Gmail service, no tenant or certificate, and a
     * failure reason chosen from the cause's message.
     */
    @NotNull
    private SendTestEmailResponse sendTestWithGoogle(SendTestEmailRequest request, String message, String subject) {
        try {
            var values = collectSettings();

            // Create Gmail specific settings
            final EmailSettings testConfig = new EmailSettings()
                    .setAuthenticationMethod(CommonConstants.EMAIL_AUTHENTICATION_METHOD.GMAIL_OAUTH2)
                    .setFrom(request.getFrom())
                    .setTo(request.getTo())
                    .setClientId(request.getClientId())
                    .setClientSecret(request.getClientSecret())
                    .setAccessToken(request.getAccessToken())
                    .setRefreshToken(request.getRefreshToken())
                    .setLocalHostMode(CommonConstants.SMTP_LOCAL_HOST_MODE.valueOf(values.get(0)))
                    .setLocalHostName(values.get(1))
                    .setTlsVersion(CommonConstants.SMTP_TLS_VERSION.valueOf(values.get(2)));

            if (!testConfig.isValid()) {
                throw new EmailServiceException(Lang.get("services.email.cannot.send.no.config"));
            }

            // Prepare recipients
            List<InternetAddress> toRecipients = null;
            if (request.getTo() != null && !request.getTo().isEmpty()) {
                toRecipients = new ArrayList<>(parseEmailAddress(request.getTo()));
            }

            // Create HTML content with logo
            String htmlMessage = createTestEmailHtmlContent(message);

            // Send via Gmail API
            gmailApiService.sendEmail(
                    testConfig,
                    toRecipients,
                    null, // cc
                    null, // replyTo
                    subject,
                    htmlMessage,
                    true, // isHtml
                    null, // resourcePath
                    null  // attachments
            );

            alerter.l7info(Lang.get("services.email.test.sent.successfully.gmail", testConfig.getTo()));
            return new SendTestEmailResponse();
        } catch (Exception e) {
            alerter.error(Lang.get("services.email.test.send.failed.gmail"), e);

            // The wrapped cause's message decides the reason: text containing Forbidden or
            // Unauthorized means PERMISSION_DENIED; a missing cause or a message without either
            // word gives OTHER.
            String causeMessage = e.getCause() != null ? e.getCause().getMessage() : null;
            if (causeMessage != null && (causeMessage.contains("Forbidden") || causeMessage.contains("Unauthorized"))) {
                return new SendTestEmailResponse(SendTestEmailResponse.REASON.PERMISSION_DENIED);
            }

            return new SendTestEmailResponse(SendTestEmailResponse.REASON.OTHER);
        }
    }

    /**
     * Sends one message with the stored configuration, choosing the transport by its
     * authentication method. Every failure reaches the caller as an EmailServiceException,
     * including the one raised here for an invalid configuration, which the catch wraps again.
     */
    public void sendEmail(SendEmailRequest request) throws EmailServiceException {
        // Starts false so that a failure while loading or validating settings raises no warning
        // event; only failures after a valid configuration do.
        boolean hasValidConfig = false;
        try {
            final EmailSettings config = loadSettings();
            hasValidConfig = config.isValid();
            if (!hasValidConfig) {
                throw new EmailServiceException(Lang.get("services.email.cannot.send.no.config"));
            }

            // A null method shares the default branch, so settings with no method stored are sent
            // as plain SMTP.
            switch (config.getAuthenticationMethod()) {
                case MICROSOFT365_OAUTH2:
                    sendWithMicrosoft(request, config);
                    break;
                case GMAIL_OAUTH2:
                    sendWithGoogle(request, config);
                    break;
                case null, default:
                    sendWithGenericSmtp(request, config);
                    break;
            }
        } catch (Throwable t) {
            // The warning event wraps the original throwable before it is rethrown, so monitoring
            // sees the real cause.
            if (hasValidConfig) {
                alerter.eventWarning(EventConstants.SOURCE.SETTINGS, new EmailCannotBeSentEvent(t));
            }

            // Catching Throwable means errors as well as exceptions come out of this method as
            // EmailServiceException.
            throw new EmailServiceException(t);
        }
    }

    /**
     * Builds a Commons Email message from the stored SMTP configuration, overrides addressing from
     * the request, attaches readable files and sends. Files marked for deletion are removed only
     * after a successful send.
     */
    private void sendWithGenericSmtp(SendEmailRequest request, EmailSettings config) throws EmailServiceException {
        try {
            boolean hasAttachment = request.getAttachments() != null && !request.getAttachments().isEmpty();
            // HTML wins over attachments because HtmlEmail is itself a MultiPartEmail, so the
            // later cast for attachments holds for both HTML and MultiPartEmail messages;
            // SimpleEmail is used only when there is neither.
            Email email = request.isHtml() ? new HtmlEmail() : (hasAttachment ? new MultiPartEmail() : new SimpleEmail());
            // applyConfig already sets To from the stored settings. The request's To below
            // replaces it only when it is non-empty, so a null or empty request To sends to the
            // configured address.
            applyConfig(email, config, null);
            email.setCharset(EmailConstants.UTF_8);
            email.setSubject(request.getSubject());

            // HTML bodies go through embedHtmlResources so stylesheets and images from
            // resourcePath are inlined; other bodies are set as plain message text.
            if (email instanceof HtmlEmail)
                embedHtmlResources((HtmlEmail) email, request.getMessage(), request.getResourcePath());
            else
                email.setMsg(request.getMessage());

            if (request.getTo() != null && !request.getTo().isEmpty()) {
                email.setTo(parseEmailAddress(request.getTo()));
            }
            if (request.getCc() != null && !request.getCc().isEmpty()) {
                email.setCc(parseEmailAddress(request.getCc()));
            }
            // A ReplyTo made only of separators parses to an empty collection and is skipped,
            // leaving the message without a ReplyTo.
            if (request.getReplyTo() != null && !request.getReplyTo().isEmpty()) {
                Collection<InternetAddress> replyToAddress = parseEmailAddress(request.getReplyTo());
                if (!replyToAddress.isEmpty()) {
                    email.setReplyTo(replyToAddress);
                }
            }
            // Stays null when there are no attachments, which is how the cleanup after send knows
            // to skip.
            List<AttachmentFileDataSource> filesToKill = null;
            if (hasAttachment) {
                filesToKill = new ArrayList<>(5);
                for (MessageAttachmentInfo mai : request.getAttachments()) {
                    File file = mai.getFile();
                    AttachmentFileDataSource attachment = null;
                    // A missing or unreadable file is logged and skipped, so the message still
                    // goes out with the remaining attachments.
                    if (file.exists() && file.canRead()) {
                        attachment = new AttachmentFileDataSource(file);
                        // A null or empty display name falls back to the file's own name.
                        String displayName = mai.getDisplayName() == null || mai.getDisplayName().isEmpty() ? file.getName() : mai.getDisplayName();
                        ((MultiPartEmail) email).attach(attachment, displayName, null, "attachment");
                    } else {
                        alerter.l7warn("services.email.attachment.ignored", file.getAbsolutePath());
                    }

                    // Only files that were actually attached and marked deleteWhenDone are queued;
                    // skipped files are never deleted here.
                    if (attachment != null && mai.isDeleteWhenDone()) {
                        filesToKill.add(attachment);
                    }
                }
            }

            // Deletion runs after send, so a failed send throws before this loop and leaves every
            // attachment file in place for a retry.
            email.send();

            if (filesToKill != null) {
                for (AttachmentFileDataSource afds : filesToKill) {
                    String path = afds.getFile().getAbsolutePath();
                    // closeAndKill reports failure through its result, which is logged with the
                    // path read beforehand; one file that cannot be removed does not stop the
                    // rest.
                    if (!afds.closeAndKill()) {
                        alerter.l7warn("services.email.attachment.cannot.kill", path);
                    }
                }
            }

            // Records the final To addresses, which are the request's when it gave any and the
            // configured ones otherwise.
            alerter.eventInfo(EventConstants.SOURCE.SETTINGS, new EmailSentEvent(email.getToAddresses().toString(), email.getSubject()));
        } catch (Throwable t) {
            throw new EmailServiceException(t);
        }
    }

    /**
     * Parses request addressing into lists and hands everything, including the raw HTML flag,
     * resource path and attachments, to the Gmail service. Failures are logged and rethrown with a
     * localized message; sendEmail wraps them once more.
     */
    private void sendWithGoogle(SendEmailRequest request, EmailSettings config) throws EmailServiceException {
        try {
            List<InternetAddress> toRecipients = null;
            List<InternetAddress> ccRecipients = null;
            List<InternetAddress> replyToAddress = null;

            // Empty or missing fields stay null rather than empty lists, so the Gmail service
            // receives null for any addressing the request omitted.
            if (request.getTo() != null && !request.getTo().isEmpty()) {
                toRecipients = new ArrayList<>(parseEmailAddress(request.getTo()));
            }
            if (request.getCc() != null && !request.getCc().isEmpty()) {
                ccRecipients = new ArrayList<>(parseEmailAddress(request.getCc()));
            }
            if (request.getReplyTo() != null && !request.getReplyTo().isEmpty()) {
                replyToAddress = new ArrayList<>(parseEmailAddress(request.getReplyTo()));
            }

            // Send via Gmail API
            gmailApiService.sendEmail(
                    config,
                    toRecipients,
                    ccRecipients,
                    replyToAddress,
                    request.getSubject(),
                    request.getMessage(),
                    request.isHtml(),
                    request.getResourcePath(),
                    request.getAttachments()
            );
            alerter.l7info(Lang.get("services.email.sent.successfully.gmail"));
            // With no request To, the event names the configured To, the same value used when no
            // recipients are passed.
            alerter.eventInfo(EventConstants.SOURCE.SETTINGS, new EmailSentEvent(toRecipients != null ? toRecipients.toString() : String.valueOf(config.getTo()), request.getSubject()));
        } catch (Exception e) {
            alerter.error(Lang.get("services.email.send.failed.gmail"), e);
            throw new EmailServiceException(Lang.get("services.email.send.failed.gmail"), e);
        }
    }

    /**
     * Mirrors sendWithGoogle step for step, with the Graph service as transport and
     * Microsoft-specific log and error texts.
     */
    private void sendWithMicrosoft(SendEmailRequest request, EmailSettings config) throws EmailServiceException {
        try {
            List<InternetAddress> toRecipients = null;
            List<InternetAddress> ccRecipients = null;
            List<InternetAddress> replyToAddress = null;

            if (request.getTo() != null && !request.getTo().isEmpty()) {
                toRecipients = new ArrayList<>(parseEmailAddress(request.getTo()));
            }
            if (request.getCc() != null && !request.getCc().isEmpty()) {
                ccRecipients = new ArrayList<>(parseEmailAddress(request.getCc()));
            }
            if (request.getReplyTo() != null && !request.getReplyTo().isEmpty()) {
                replyToAddress = new ArrayList<>(parseEmailAddress(request.getReplyTo()));
            }

            // Send via m365 Graph API
            microsoft365GraphEmailService.sendEmail(
                    config,
                    toRecipients,
                    ccRecipients,
                    replyToAddress,
                    request.getSubject(),
                    request.getMessage(),
                    request.isHtml(),
                    request.getResourcePath(),
                    request.getAttachments()
            );
            alerter.l7info(Lang.get("services.email.sent.successfully.m365"));
            alerter.eventInfo(EventConstants.SOURCE.SETTINGS, new EmailSentEvent(toRecipients != null ? toRecipients.toString() : String.valueOf(config.getTo()), request.getSubject()));
        } catch (Exception e) {
            alerter.error(Lang.get("services.email.send.failed.m365"), e);
            throw new EmailServiceException(Lang.get("services.email.send.failed.m365"), e);
        }
    }

    /**
     * Produces the HTML body: with a resourcePath, stylesheets are inlined first and images then
     * replaced with cid references attached to email; with null, the message is used unchanged.
     */
    private void embedHtmlResources(HtmlEmail email, String message, @N String resourcePath) throws Exception {
        if (resourcePath != null) {
            //embed stylesheets to the message
            message = HtmlUtils.embedStylesheets(message, resourcePath);
            //replace images with cid
            message = HtmlUtils.embedImages(message, email, resourcePath);
        }
        //Set the html message
        email.setHtmlMsg(message);
    }

    /**
     * Reads and validates the stored settings on every call, so a settings change shows up at once
     * without restarting.
     */
    @Override
    public boolean isConfigured() {
        final EmailSettings config = loadSettings();
        return config.isValid();
    }

    /**
     * Returns a freshly loaded copy each time; an unreadable or incomplete configuration comes
     * back as an empty EmailSettings, not null.
     */
    public EmailSettings getConfiguration() {
        return loadSettings();
    }

    /**
     * Copies an SMTP configuration onto a Commons Email message: server, port, timeouts,
     * credentials, encryption, From and To, then JavaMail session properties and debug output. The
     * session is fetched only after the connection setters, since it is created from the values
     * already set.
     */
    private void applyConfig(Email email, EmailSettings config, @N FileOutputStream debugFis) throws EmailException, AddressException {
        var connectionEncryption = config.getConnectionEncryption();

        email.setHostName(config.getHost());
        // SSL_REQUIRED uses the implicit-SSL port setter and setSSLOnConnect below; every other
        // mode uses the plain port and may switch to STARTTLS later.
        if (CommonConstants.SMTP_CONNECTION_ENCRYPTION.SSL_REQUIRED.equals(connectionEncryption))
            email.setSslSmtpPort(String.valueOf(config.getPort()));
        else
            email.setSmtpPort(config.getPort());
        // Connecting may take up to 7 seconds and each socket read up to 2 minutes before the send
        // fails with a timeout.
        email.setSocketConnectionTimeout(Duration.ofMillis(7000L));
        email.setSocketTimeout(Duration.ofMillis(120000L));

        // Without credentials no authenticator is set and the message is sent without SMTP
        // authentication.
        if (config.hasAuth()) {
            email.setAuthenticator(new DefaultAuthenticator(config.getUser(), config.getPassword()));
        }

        // From falls back to the product name as display name when the stored address has no
        // quoted name.
        var from = extractSingleAddress(config.getFrom(), brandingResolver.getProductName());

        boolean useTls = CommonConstants.SMTP_CONNECTION_ENCRYPTION.TLS_REQUIRED.equals(connectionEncryption);

        // TLS_REQUIRED both enables and requires STARTTLS, so a server that cannot upgrade the
        // connection makes the send fail instead of continuing unencrypted.
        email
                .setSSLOnConnect(CommonConstants.SMTP_CONNECTION_ENCRYPTION.SSL_REQUIRED.equals(connectionEncryption))
                .setStartTLSEnabled(useTls)
                .setStartTLSRequired(useTls)
                .setFrom(from.getOne(), from.getTwo(), StandardCharsets.UTF_8.name())
                .setTo(parseEmailAddress(config.getTo()));

        Session mailSession = email.getMailSession();
        Properties sessionProps = mailSession.getProperties();
        switch (config.getLocalHostMode()) {
            case DEFAULT:
                sessionProps.put(MAIL_SMTP_LOCALHOST, "127.0.0.1");
                break;
            case DNS:
                sessionProps.remove(MAIL_SMTP_LOCALHOST);
                break;
            case CUSTOM:
                if (config.getLocalHostName() != null) {
                    sessionProps.put(MAIL_SMTP_LOCALHOST, config.getLocalHostName());
                } else {
                    sessionProps.remove(MAIL_SMTP_LOCALHOST);
                }
                break;
            default:
                throw new FeatureNotSupportedException("unknown local host mode " + config.getLocalHostMode());
        }

        // Without STARTTLS the TLS version setting is ignored; DEFAULT leaves tlsVersion null, so
        // no protocol property is written and JavaMail's own choice applies.
        if (useTls) {
            String tlsVersion = null;
            switch (config.getTlsVersion()) {
                case DEFAULT:
                    break;
                case TLS10:
                    tlsVersion = "TLSv1";
                    break;
                case TLS11:
                    tlsVersion = "TLSv1.1";
                    break;
                case TLS12:
                    tlsVersion = "TLSv1.2";
                    break;
                case TLS13:
                    tlsVersion = "TLSv1.3";
                    break;
                default:
                    throw new FeatureNotSupportedException("unknown SMTP TLS version " + config.getTlsVersion());
            }
            if (tlsVersion != null) {
                sessionProps.put(MAIL_SMTP_TLS_VERSION, tlsVersion);
            }
        }

        // Debug output is on only when a debug stream is passed, as for SMTP tests; when it is on,
        // each line goes both to the alerter's INFO stream and to that stream.
        mailSession.setDebug(debugFis != null);
        PrintStream ps = new PrintStream(
                new TeeOutputStream(alerter.getOutputStream(PlatformEventConstants.SEVERITY.INFO), debugFis),
                true,
                StandardCharsets.UTF_8
        );
        mailSession.setDebugOut(ps);
    }

    /**
     * Splits a From value into address and display name. For a quoted name followed by a space and
     * a bare address, the name is the text between the first and last quote and the address is
     * everything after the last space; with no quote, the whole value is the address and
     * defaultName is the name.
     */
    private Pair<String, String> extractSingleAddress(String address, @N String defaultName) {
        String addressEmail = address;
        String addressName = defaultName;

        if (address.contains("\"")) {
            addressEmail = address.substring(address.lastIndexOf(" ") + 1);
            addressName = address.substring(address.indexOf("\"") + 1, address.lastIndexOf("\""));
        }

        return new ImmutablePair<>(addressEmail, addressName);
    }

    /**
     * Turns a list of addresses in one string into InternetAddress objects; null or empty input
     * gives an empty list, and one malformed entry makes the whole call throw AddressException.
     */
    private Collection<InternetAddress> parseEmailAddress(String addressString) throws AddressException {
        if (addressString == null || addressString.isEmpty())
            return Collections.emptyList();

        // Any run of spaces, semicolons or commas separates entries, so "first; second,third"
        // yields three entries.
        String[] addresses = addressString.split("[\\s;,]+");
        Collection<InternetAddress> parsedAddresses = new ArrayList<>(addresses.length);

        for (var address : addresses) {
            // A leading separator makes split return an empty first entry, which this check drops.
            if (!address.isEmpty())
                parsedAddresses.add(new InternetAddress(address));
        }

        return parsedAddresses;
    }

    /**
     * Reads the stored authentication method and delegates to the loader for that method. Any
     * problem, whether a missing value, an unknown method name or a failing loader, ends in an
     * empty EmailSettings, so callers never receive null.
     */
    private EmailSettings loadSettings() {
        try {
            // Always look at this system's settings for email configurations
            List<String> baseValues = (List<String>) new RunAsClosure() {
                @Override
                public <T> T execute() throws Exception {
                    return (T) settingsService.getValues("system.email.auth.method");
                }
            }.runAsMasterSystem();

            // Exactly one value is expected for the single key requested; anything else is treated
            // as not configured.
            if (baseValues == null || baseValues.size() != 1)
                return new EmailSettings();

            // Determine authentication method
            CommonConstants.EMAIL_AUTHENTICATION_METHOD emailAuthenticationMethod =
                   baseValues.getFirst() == null ? CommonConstants.EMAIL_AUTHENTICATION_METHOD.SMTP_TRADITIONAL :
                            CommonConstants.EMAIL_AUTHENTICATION_METHOD.valueOf(baseValues.getFirst());

            // This switch expression has no default, so the language forces it to cover every
            // constant of the method enum; a new constant will not compile until a loader is added
            // here.
            return switch (emailAuthenticationMethod) {
                case SMTP_TRADITIONAL -> loadGenericSmtpSettings();
                case GMAIL_OAUTH2 -> loadGoogleSettings();
                case MICROSOFT365_OAUTH2 -> loadMicrosoftSettings();
            };
        } catch (Throwable t) {
            // Only this loader logs its failure; the three method-specific loaders swallow theirs
            // silently.
            alerter.error(t);
        }

        return new EmailSettings();
    }

    /**
     * Loads the ten SMTP keys and maps them by position into the full constructor. A wrong count
     * yields empty settings, and any parse error is swallowed with the same result.
     */
    private EmailSettings loadGenericSmtpSettings() {
        try {
            // Always look at this system's settings for email configurations
            List<String> baseValues = (List<String>) new RunAsClosure() {
                @Override
                public <T> T execute() throws Exception {
                    return (T) settingsService.getValues(
                            "system.email.host",
                            "system.email.user",
                            "system.email.pass",
                            "system.email.from",
                            "system.email.to",
                            "system.email.port",
                            "system.email.ssl",
                            "system.email.smtp.localhost.mode",
                            "system.email.smtp.localhost.name",
                            "system.email.smtp.tls.version"
                    );
                }
            }.runAsMasterSystem();

            if (baseValues == null || baseValues.size() != 10)
                return new EmailSettings();

            // A null port stays null, while non-numeric port text throws NumberFormatException; a
            // null encryption, mode or TLS version makes valueOf throw, so any of these ends in
            // empty settings.
            return new EmailSettings(
                    baseValues.get(0),
                    baseValues.get(1),
                    baseValues.get(2),
                    baseValues.get(3),
                    baseValues.get(4),
                    baseValues.get(5) != null ? Integer.valueOf(baseValues.get(5)) : null,
                    CommonConstants.SMTP_CONNECTION_ENCRYPTION.valueOf(baseValues.get(6)),
                    CommonConstants.SMTP_LOCAL_HOST_MODE.valueOf(baseValues.get(7)),
                    baseValues.get(8),
                    CommonConstants.SMTP_TLS_VERSION.valueOf(baseValues.get(9)),
                    CommonConstants.EMAIL_AUTHENTICATION_METHOD.SMTP_TRADITIONAL
            );
        } catch (Throwable t) {
            // ignore
        }

        return new EmailSettings();
    }

    /**
     * Loads the six Gmail keys by position; the authentication method is set only when all six
     * arrive, so a short result gives settings without a method.
     */
    private EmailSettings loadGoogleSettings() {
        try {
            // Always look at this system's settings for email configurations
            List<String> oauthValues = (List<String>) new RunAsClosure() {
                @Override
                public <T> T execute() throws Exception {
                    return (T) settingsService.getValues(
                            "system.email.oauth.client.id",
                            "system.email.oauth.client.secret",
                            "system.email.oauth.access.token",
                            "system.email.oauth.refresh.token",
                            "system.email.from",
                            "system.email.to"
                    );
                }
            }.runAsMasterSystem();

            EmailSettings settings = new EmailSettings();
            if (oauthValues != null && oauthValues.size() == 6) {
                settings.setClientId(oauthValues.get(0));
                settings.setClientSecret(oauthValues.get(1));
                settings.setAccessToken(oauthValues.get(2));
                settings.setRefreshToken(oauthValues.get(3));
                settings.setFrom(oauthValues.get(4));
                settings.setTo(oauthValues.get(5));
                settings.setAuthenticationMethod(CommonConstants.EMAIL_AUTHENTICATION_METHOD.GMAIL_OAUTH2);
            }
            return settings;
        } catch (Throwable t) {
            // ignore
        }
        return new EmailSettings();
    }

    /**
     * Loads the eight Microsoft 365 keys by position; as with Gmail, the method is set only when
     * the full set arrives.
     */
    private EmailSettings loadMicrosoftSettings() {
        try {
            // Always look at this system's settings for email configurations
            List<String> oauthValues = (List<String>) new RunAsClosure() {
                @Override
                public <T> T execute() throws Exception {
                    return (T) settingsService.getValues(
                            "system.email.oauth.client.id",
                            "system.email.oauth.client.secret",
                            "system.email.oauth.client.certificate",
                            "system.email.oauth.tenant.id",
                            "system.email.oauth.access.token",
                            "system.email.oauth.refresh.token",
                            "system.email.from",
                            "system.email.to"
                    );
                }
            }.runAsMasterSystem();

            EmailSettings settings = new EmailSettings();
            if (oauthValues != null && oauthValues.size() == 8) {
                settings.setClientId(oauthValues.get(0));
                settings.setClientSecret(oauthValues.get(1));
                settings.setClientCertificate(oauthValues.get(2));
                settings.setTenantId(oauthValues.get(3));
                settings.setAccessToken(oauthValues.get(4));
                settings.setRefreshToken(oauthValues.get(5));
                settings.setFrom(oauthValues.get(6));
                settings.setTo(oauthValues.get(7));
                settings.setAuthenticationMethod(CommonConstants.EMAIL_AUTHENTICATION_METHOD.MICROSOFT365_OAUTH2);
            }
            return settings;
        } catch (Throwable t) {
            // ignore
        }
        return new EmailSettings();
    }

    /**
     * Builds the HTML body for OAuth test mails. Unlike the SMTP test, the logo is referenced by
     * its local file URL in the img tag rather than attached to the message.
     */
    private String createTestEmailHtmlContent(String message) {
        try {
            // Get logo path from branding settings
            var logoPath = brandingResolver.getSettings().getLogoPath();
            var imgUri = new File(logoPath).toURI();
            var imgUrl = imgUri.toURL();
            var logoPathStr = imgUrl.toString();

            return String.format(
                    "<html><body>%s<br/><br/><img src=\"%s\" alt=\"Logo\" style=\"max-width: 200px;\"/></body></html>",
                    message, logoPathStr
            );
        } catch (Exception e) {
            // Fall back to content without the logo
            alerter.l7warn(Lang.get("services.email.test.embed.logo.failed"), e.getMessage());
            // If resolving the logo path fails, the body is the message alone, so a broken
            // branding setting never stops the test mail.
            return String.format("<html><body>%s</body></html>", message);
        }
    }

    /**
     * Reads the three SMTP session values used by every test path, in the order mode, name, TLS
     * version. No size check is done, so callers index into the list directly and rely on the
     * settings service returning all three.
     */
    private List<String> collectSettings() throws Exception {
        // Always look at this system's settings for email configurations
        List<String> baseValues = (List<String>) new RunAsClosure() {
            @Override
            public <T> T execute() throws Exception {
                return (T) settingsService.getValues(
                        "system.email.smtp.localhost.mode",
                        "system.email.smtp.localhost.name",
                        "system.email.smtp.tls.version"
                );
            }
        }.runAsMasterSystem();
        return baseValues;
    }
}
