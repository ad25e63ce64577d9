/*
 * Sends a single email through the Gmail REST API using OAuth2 tokens stored in EmailSettings.
 * sendEmail drives the whole path: it builds a Google credential from the stored client ID, secret
 * and tokens, wraps it in a Gmail client, assembles a jakarta.mail MIME message, serializes it to
 * base64url text and posts it as the authenticated account. After a successful send, any access or
 * refresh token the credential now holds that differs from the settings is written back through
 * SettingsService. Attachment files flagged for deletion are gathered in a list while the MIME
 * message is built, then closed and removed in a finally block whatever the outcome.
 */
package com.company.product.services.notification.message.email.google;

import com.company.product.constants.CommonConstants;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.notification.message.email.dto.EmailSettings;
import com.company.product.services.notification.message.email.dto.MessageAttachmentInfo;
import com.company.product.services.notification.message.email.util.AttachmentFileDataSource;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.HtmlUtils;
import com.google.api.client.auth.oauth2.TokenResponseException;
import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.client.googleapis.javanet.GoogleNetHttpTransport;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.Base64;
import com.google.api.services.gmail.Gmail;
import com.google.api.services.gmail.model.Message;

import jakarta.activation.DataHandler;
import jakarta.activation.FileDataSource;
import jakarta.mail.MessagingException;
import jakarta.mail.Multipart;
import jakarta.mail.Session;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.internet.MimeUtility;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class GmailService {

    /**
     * Receives info, warning and error messages, including the l7warn calls that take a message
     * key plus arguments.
     */
    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;

    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;

    /**
     * Passed to the Gmail client builder as the application name used on its requests.
     */
    private static final String APPLICATION_NAME = "Sample Data Protector";
    /**
     * One shared Gson factory serves both the credential's token requests and the Gmail client's
     * API calls.
     */
    private static final JsonFactory JSON_FACTORY = GsonFactory.getDefaultInstance();

    /**
     * to and cc become the TO and CC headers, and replyToAddresses becomes the Reply-To header; a
     * null or empty list leaves that header out. No From header is set here. resourcePath is used
     * only for HTML bodies, to resolve stylesheets and images. Throws IllegalArgumentException
     * before anything is built if the settings are not for Gmail OAuth2.
     */
    public void sendEmail(final EmailSettings emailSettings, final List<InternetAddress> to,
                          final List<InternetAddress> cc, final List<InternetAddress> replyToAddresses,
                          final String subject, final String body, final boolean isHtml, final String resourcePath,
                          final List<MessageAttachmentInfo> attachments) throws GmailApiServiceException {
        if (emailSettings.getAuthenticationMethod() != CommonConstants.EMAIL_AUTHENTICATION_METHOD.GMAIL_OAUTH2) {
            throw new IllegalArgumentException("Gmail API service requires Gmail OAuth2 authentication method");
        }

        // Created before the try so the finally block can clean up whatever attachments were
        // registered, even when MIME building or sending fails part way.
        List<AttachmentFileDataSource> filesToKill = new ArrayList<>();

        try {
            GoogleCredential credential = createCredential(emailSettings);
            Gmail service = createGmailService(credential);

            MimeMessage mimeMessage = createMimeMessage(to, cc, replyToAddresses, subject, body, isHtml, resourcePath, attachments, filesToKill);
            Message message = createGmailMessage(mimeMessage);

            // "me" names the account the credential belongs to. If Google rejects the access
            // token, the credential tries its refresh token during this call, which is where a
            // TokenResponseException can come from.
            message = service.users().messages().send("me", message).execute();

            alerter.info("Gmail API: Email sent successfully with message ID: " + message.getId());

            // Runs only after a successful send, so a rotated token is saved only once it has
            // worked; its own failures are logged and never turn the send into an error.
            persistRefreshedTokens(emailSettings, credential);
        } catch (TokenResponseException e) {
            // This clause precedes the IOException one because TokenResponseException is a
            // subclass of IOException; in the other order this message would never be produced.
            alerter.error("Gmail API: Token refresh failed: " + describeTokenFailure(e));
            throw new GmailApiServiceException("Gmail authentication failed: " + describeTokenFailure(e) +
                    ". Please re-authenticate the Gmail account in the email settings.", e);
        } catch (IOException e) {
            // Plain I/O failures from the HTTP call are wrapped without extra text; a
            // GmailApiServiceException thrown by the helpers is not caught here and passes
            // straight through.
            throw new GmailApiServiceException(e);
        } finally {
            cleanupFiles(filesToKill);
        }
    }

    /**
     * Prefers the structured OAuth error body. For example, error invalid_grant with description
     * "Token expired" gives "invalid_grant (Token expired)", and with no description just
     * "invalid_grant". Without parsed details the exception's own message is used.
     */
    private String describeTokenFailure(final TokenResponseException e) {
        if (e.getDetails() != null) {
            String description = e.getDetails().getErrorDescription();
            return e.getDetails().getError() + (description != null ? " (" + description + ")" : "");
        }

        return e.getMessage();
    }

    /**
     * Compares what the credential holds after the send with the values the settings were loaded
     * from. A null from the credential counts as unchanged, so a missing refresh token never
     * overwrites the stored one. If neither token changed, nothing is written.
     */
    private void persistRefreshedTokens(final EmailSettings emailSettings, final GoogleCredential credential) {
        String newAccessToken = credential.getAccessToken();
        String newRefreshToken = credential.getRefreshToken();

        boolean accessTokenChanged = newAccessToken != null && !newAccessToken.equals(emailSettings.getAccessToken());
        boolean refreshTokenChanged = newRefreshToken != null && !newRefreshToken.equals(emailSettings.getRefreshToken());

        if (!accessTokenChanged && !refreshTokenChanged) {
            return;
        }

        try {
            // The save goes through the closure's runAsMasterSystem call rather than running
            // directly in the caller's context.
            new RunAsClosure() {

                @Override
                public <T> T execute() throws Exception {
                    // setValues takes a flat array of alternating keys and values, so each changed
                    // token adds its key followed by its value; with both changed the array holds
                    // four entries.
                    List<String> values = new ArrayList<>();
                    if (accessTokenChanged) {
                        values.addAll(Arrays.asList("system.email.oauth.access.token", newAccessToken));
                    }
                    if (refreshTokenChanged) {
                        values.addAll(Arrays.asList("system.email.oauth.refresh.token", newRefreshToken));
                    }
                    settingsService.setValues(values.toArray(new String[0]));
                    return null;
                }
            }.runAsMasterSystem();
        } catch (Exception e) {
            // The email was already sent, so a failed save is only a warning; the next send starts
            // again from the previously stored tokens.
            alerter.warn("Gmail API: Failed to persist refreshed tokens: " + e.getMessage());
        }
    }

    /**
     * Each file is handled on its own: a false return or an exception only logs a warning with its
     * path, and the loop carries on with the rest.
     */
    private void cleanupFiles(final List<AttachmentFileDataSource> filesToKill) {
        if (filesToKill != null) {
            for (AttachmentFileDataSource afds : filesToKill) {
                try {
                    if (!afds.closeAndKill()) {
                        alerter.l7warn("services.email.attachment.cannot.kill",
                                new Object[]{afds.getFile().getAbsolutePath()});
                    }
                } catch (Exception e) {
                    alerter.l7warn("services.email.attachment.cleanup.error",
                            new Object[]{afds.getFile().getAbsolutePath(), e.getMessage()});
                }
            }
        }
    }

    /**
     * Building with the client ID and secret lets the credential refresh by itself; the stored
     * access and refresh tokens are then loaded into it. A new trusted HTTP transport is created
     * on every call, and security or I/O failures while creating it are wrapped in
     * GmailApiServiceException.
     */
    private GoogleCredential createCredential(EmailSettings emailSettings) throws GmailApiServiceException {
        try {
            HttpTransport httpTransport = GoogleNetHttpTransport.newTrustedTransport();

            return new GoogleCredential.Builder()
                    .setTransport(httpTransport)
                    .setJsonFactory(JSON_FACTORY)
                    .setClientSecrets(emailSettings.getClientId(), emailSettings.getClientSecret())
                    .build()
                    .setAccessToken(emailSettings.getAccessToken())
                    .setRefreshToken(emailSettings.getRefreshToken());

        } catch (GeneralSecurityException | IOException e) {
            throw new GmailApiServiceException(e);
        }
    }

    /**
     * Reuses the credential's transport, and the credential also serves as the request initializer
     * that adds the bearer token to each API call.
     */
    private Gmail createGmailService(GoogleCredential credential) {
        alerter.info("Gmail API: Created Gmail service with OAuth2 credentials");

        return new Gmail.Builder(credential.getTransport(), JSON_FACTORY, credential)
                .setApplicationName(APPLICATION_NAME)
                .build();
    }

    private MimeMessage createMimeMessage(final List<InternetAddress> to, final List<InternetAddress> cc, final List<InternetAddress> replyToAddresses, final String subject, final String body, final boolean isHtml, final String resourcePath, final List<MessageAttachmentInfo> attachments, final List<AttachmentFileDataSource> filesToKill) throws GmailApiServiceException {
        try {
            Properties props = new Properties();
            // The session only serves to build and serialize the message; no SMTP connection is
            // made, so empty properties are enough.
            Session session = Session.getDefaultInstance(props, null);

            MimeMessage message = new MimeMessage(session);

            if (to != null && !to.isEmpty()) {
                InternetAddress[] toAddresses = to.toArray(new InternetAddress[0]);
                message.setRecipients(MimeMessage.RecipientType.TO, toAddresses);
            }
            if (cc != null && !cc.isEmpty()) {
                InternetAddress[] ccAddresses = cc.toArray(new InternetAddress[0]);
                message.setRecipients(MimeMessage.RecipientType.CC, ccAddresses);
            }

            if (replyToAddresses != null && !replyToAddresses.isEmpty()) {
                InternetAddress[] replyToAddressesArr = replyToAddresses.toArray(new InternetAddress[0]);
                message.setReplyTo(replyToAddressesArr);
            }

            // UTF-8 encoding lets a non-ASCII subject survive in the header.
            message.setSubject(subject, "UTF-8");

            // The outer multipart/mixed holds the body first, then one part per attachment.
            Multipart mainMultipart = new MimeMultipart("mixed");
            if (isHtml) {
                // Stylesheets are inlined first, then embedImages rewrites image references and
                // returns the HTML together with a map from content ID to local file.
                final String msg = HtmlUtils.embedStylesheets(body, resourcePath);
                HtmlUtils.EmbeddedResult embeddedResult = HtmlUtils.embedImages(msg, resourcePath);
                // With embedded images the body becomes multipart/related, holding the HTML
                // followed by one inline part per image, so cid references in the HTML resolve to
                // those parts. Without images a single HTML part is enough.
                if (embeddedResult.cidToFile() != null && !embeddedResult.cidToFile().isEmpty()) {
                    MimeMultipart relatedMultipart = new MimeMultipart("related");
                    MimeBodyPart htmlPart = new MimeBodyPart();
                    htmlPart.setContent(embeddedResult.html(), "text/html; charset=utf-8");
                    relatedMultipart.addBodyPart(htmlPart);
                    for (Map.Entry<String, File> e : embeddedResult.cidToFile().entrySet()) {
                        String cid = e.getKey();
                        File f = e.getValue();
                        MimeBodyPart imagePart = new MimeBodyPart();
                        imagePart.setDataHandler(new DataHandler(new FileDataSource(f)));
                        // MIME requires angle brackets around Content-ID values, while the map
                        // keys are the bare IDs.
                        imagePart.setHeader("Content-ID", "<" + cid + ">");
                        imagePart.setDisposition("inline");
                        relatedMultipart.addBodyPart(imagePart);
                    }
                    MimeBodyPart messageBodyPart = new MimeBodyPart();
                    messageBodyPart.setContent(relatedMultipart);
                    mainMultipart.addBodyPart(messageBodyPart);
                } else {
                    MimeBodyPart messageBodyPart = new MimeBodyPart();
                    messageBodyPart.setContent(embeddedResult.html(), "text/html; charset=utf-8");
                    mainMultipart.addBodyPart(messageBodyPart);
                }
            } else {
                MimeBodyPart messageBodyPart = new MimeBodyPart();
                // A plain-text body is set with UTF-8 charset and used as given, without the HTML
                // processing.
                messageBodyPart.setText(body, "UTF-8");
                mainMultipart.addBodyPart(messageBodyPart);
            }

            if (attachments != null && !attachments.isEmpty()) {
                AttachmentFileDataSource attachment;
                String displayName;
                for (MessageAttachmentInfo attachmentInfo : attachments) {
                    File file = attachmentInfo.getFile();

                    attachment = null;
                    // A missing or unreadable file is skipped with a warning rather than failing
                    // the whole message.
                    if (file.exists() && file.canRead()) { // attach only if the file exists and is readable
                        try {
                            attachment = new AttachmentFileDataSource(file);
                            // Falls back to the file's own name when the display name is null or
                            // empty.
                            displayName = (attachmentInfo.getDisplayName() != null && !attachmentInfo.getDisplayName().isEmpty()) ? attachmentInfo.getDisplayName() : file.getName();

                            MimeBodyPart attachmentPart = new MimeBodyPart();
                            attachmentPart.setDataHandler(new DataHandler(attachment));
                            // encodeText turns a non-ASCII name into an encoded word for the
                            // header and leaves a pure ASCII name as is.
                            attachmentPart.setFileName(MimeUtility.encodeText(displayName));
                            mainMultipart.addBodyPart(attachmentPart);
                        } catch (Exception e) {
                            alerter.error("Gmail API: Failed to attach file '" + file.getAbsolutePath() + "': " + e.getMessage(), e);
                            // A file that could not be attached is skipped and is not registered
                            // for deletion.
                            continue;
                        }

                        // Deletion waits for the finally block in sendEmail, because the data
                        // source is read again when the message is written out for sending.
                        if (attachmentInfo.isDeleteWhenDone()) {
                            filesToKill.add(attachment);
                        }
                    } else {
                        alerter.l7warn("services.email.attachment.ignored", new Object[]{file.getAbsolutePath()});
                    }
                }
            }

            message.setContent(mainMultipart);
            // saveChanges fills in derived headers such as MIME-Version, Message-ID and content
            // types before the message is written out.
            message.saveChanges();

            return message;
        } catch (MessagingException | IOException e) {
            throw new GmailApiServiceException(e);
        }
    }

    /**
     * The Gmail API expects the complete message in its raw field as base64url text without
     * padding. The whole message, attachments included, is buffered in memory to produce it.
     */
    private Message createGmailMessage(MimeMessage mimeMessage) throws GmailApiServiceException {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            mimeMessage.writeTo(buffer);
            byte[] bytes = buffer.toByteArray();
            String encodedEmail = Base64.encodeBase64URLSafeString(bytes);

            Message message = new Message();
            message.setRaw(encodedEmail);
            return message;
        } catch (MessagingException | IOException e) {
            throw new GmailApiServiceException(e);
        }
    }
}
