/*
 * Sends one email through the Microsoft Graph sendMail endpoint on behalf of the account that the
 * email settings authenticate. sendEmail first asks the OAuth service for usable tokens. It then
 * writes the returned tokens back into settings, builds nested maps that mirror the Graph message
 * JSON, and posts them with the access token, expecting 202. HTML bodies get their stylesheets and
 * images inlined, and each image becomes an inline attachment keyed by its content id. Attachments
 * flagged for deletion are collected in a list that sendEmail creates and passes down, and its
 * finally block cleans them up whether the send worked or not.
 */
package com.company.product.services.notification.message.email.microsoft;

import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.notification.message.email.dto.EmailSettings;
import com.company.product.services.notification.message.email.dto.MessageAttachmentInfo;
import com.company.product.services.notification.message.email.util.AttachmentFileDataSource;
import com.company.product.services.oauth.core.dto.Microsoft365TokenResponse;
import com.company.product.services.oauth.core.dto.TokenValidationResult;
import com.company.product.services.oauth.core.microsoft.Microsoft365OAuthService;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.HtmlUtils;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.mail.internet.InternetAddress;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Service responsible for sending email via Microsoft Graph API.
 * 
 * This service:
 * - Obtains valid tokens from Microsoft365OAuthService
 * - Persists the returned tokens to settings
 * - Sends email via Microsoft Graph REST API
 * - Handles HTML conversion, embedded images, and attachments
 */
@Service
public class Microsoft365GraphEmailService {

    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;

    @Autowired
    private Microsoft365OAuthService microsoft365OAuthService;

    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;

    /**
     * The /me path sends as whichever account the bearer token belongs to, so the sender is
     * decided by the token, not by anything in the payload.
     */
    private static final String GRAPH_SEND_MAIL_ENDPOINT = "https://graph.microsoft.com/v1.0/me/sendMail";
    /**
     * Reused across calls; it is only used to serialise the request maps built by
     * buildEmailRequest.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();

    /**
     * Sends an email message via Microsoft Graph API using OAuth authentication.
     *
     * This method obtains valid tokens from Microsoft365OAuthService and uses them to send email.
     *
     * @param config Email configuration containing OAuth client credentials (clientId, clientSecret)
     * @param to List of recipient email addresses
     * @param cc List of CC email addresses (null-safe)
     * @param replyToAddresses List of Reply-To email addresses (null-safe)
     * @param subject Email subject
     * @param body Email body (HTML or plain text)
     * @param isHtml Whether body is HTML
     * @param resourcePath Base path for resolving relative image/stylesheet references
     * @param attachments List of attachments (can be null)
     * @throws Microsoft365GraphEmailServiceException if token acquisition or email sending fails
     */
    public void sendEmail(final EmailSettings config,
                          final List<InternetAddress> to,
                          final List<InternetAddress> cc,
                          final List<InternetAddress> replyToAddresses,
                          final String subject,
                          final String body,
                          final boolean isHtml,
                          final String resourcePath,
                          final List<MessageAttachmentInfo> attachments) throws Microsoft365GraphEmailServiceException {

        // Created before the try so that the finally block can delete any file registered during
        // building, even if building or sending throws partway through.
        List<AttachmentFileDataSource> filesToKill = new ArrayList<>();

        // The stored access and refresh tokens go to the OAuth service along with the client
        // credentials, and a null client secret marks the account as a public client.
        try {
            // Step 1: Obtain valid tokens from OAuth service
            Microsoft365TokenResponse tokens = this.microsoft365OAuthService.getValidTokens(
                    config.getClientId(),
                    config.getClientSecret(),
                    config.getClientCertificate(),
                    config.getTenantId(),
                    config.getAccessToken(),
                    config.getRefreshToken(),
                    config.getClientSecret() == null // isPublicClient
            );

            // Stops before any request is built when there is no usable access token; the message
            // embeds describeTokenFailure, which copes with a null response.
            if (tokens == null || !tokens.hasAccessToken()) {
                throw new Microsoft365GraphEmailServiceException(
                        "Microsoft 365 authentication failed: "
                                + this.describeTokenFailure(tokens)
                                + ". Please re-authenticate the Microsoft 365 account in the email settings.");
            }

            // Step 2: Persist tokens whenever a refresh token is present
            if (tokens.getRefreshToken() != null && !tokens.getRefreshToken().isEmpty()) {
                // Runs before the send, so newly issued tokens are stored even if the Graph call
                // later fails; persistence errors are only logged inside persistRefreshedTokens.
                this.persistRefreshedTokens(tokens);
            }

            // Step 3: Build Microsoft Graph API request
            Map<String, Object> emailRequest = this.buildEmailRequest(
                    to, cc, replyToAddresses, subject, body, isHtml, resourcePath, attachments, filesToKill);

            // Step 4: Send via Microsoft Graph API
            this.sendGraphRequest(tokens.getAccessToken(), emailRequest);

        } catch (Microsoft365GraphEmailServiceException e) {
            // Rethrown unchanged so that specific messages, such as the authentication failure
            // above or a Graph error body, are not wrapped a second time.
            throw e;
        } catch (Exception e) {
            // Any other exception, including IOException or JSON serialisation errors, is wrapped
            // so that callers only ever see the one exception type.
            throw new Microsoft365GraphEmailServiceException(e);
        } finally {
            // Clean up temporary files
            this.cleanupFiles(filesToKill);
        }
    }

    /**
     * Returns a human-readable description of a token acquisition failure for the exception,
     * including the underlying error details when available.
     */
    private String describeTokenFailure(final Microsoft365TokenResponse tokens) {
        // tokens can be null here because sendEmail calls this method on the null-response branch
        // too.
        final TokenValidationResult error = tokens != null ? tokens.getTokenValidationResult() : null;
        if (error == null) {
            return "token refresh failed";
        }
        // A message M with details D yields "M (D)"; without details it yields just "M".
        return error.getMessage()
                + (error.getErrorDetails() != null ? " (" + error.getErrorDetails() + ")" : "");
    }

    /**
     * Persists refreshed tokens to settings.
     * Result of this persistence is logged but doesn't affect email send success.
     */
    private void persistRefreshedTokens(final Microsoft365TokenResponse tokens) {
        // Any exception, including one from the settings write, ends in the catch below and
        // becomes a warning, so the email send carries on.
        try {
            // The settings write runs inside a RunAsClosure started with runAsMasterSystem;
            // execute returns null because no result is needed.
            new RunAsClosure() {
                @Override
                public <T> T execute() throws Exception {
                    // Keys must be listed alternately: name, value, name, value, ...
                    final List<String> values = new ArrayList<>(Arrays.asList(
                            "system.email.oauth.access.token",
                            tokens.getAccessToken(),
                            "system.email.oauth.refresh.token",
                            tokens.getRefreshToken()
                    ));
                    // The expiry pair is appended only when the response carries an expiry time,
                    // so the array holds either 4 or 6 entries, always as name/value pairs.
                    if (tokens.getExpiresAt() != null) {
                        values.add("system.email.oauth.access.token.expires.at");
                        values.add(tokens.getExpiresAt().toString());
                    }

                    Microsoft365GraphEmailService.this.settingsService.setValues(values.toArray(new String[0]));
                    return null;
                }
            }.runAsMasterSystem();
        } catch (Exception e) {
            // Log but don't fail the email send; persistence is a secondary operation
            this.alerter.warn(
                    "Microsoft 365 OAuth: Failed to persist refreshed tokens: " + e.getMessage());
        }
    }

    /**
     * Cleans up temporary attachment files after email sending.
     */
    private void cleanupFiles(final List<AttachmentFileDataSource> filesToKill) {
        // Each file is handled on its own, so one failed deletion or exception is logged and the
        // loop moves on to the rest.
        if (filesToKill != null) {
            for (final AttachmentFileDataSource afds : filesToKill) {
                try {
                    // A false result from closeAndKill means the file was not removed; this only
                    // logs its path and throws nothing.
                    if (!afds.closeAndKill()) {
                        this.alerter.l7warn("services.email.attachment.cannot.kill",
                                new Object[]{afds.getFile().getAbsolutePath()});
                    }
                } catch (final Exception e) {
                    this.alerter.l7warn("services.email.attachment.cleanup.error",
                            new Object[]{afds.getFile().getAbsolutePath(), e.getMessage()});
                }
            }
        }
    }

    /**
     * Builds the Microsoft Graph API request payload.
     */
    private Map<String, Object> buildEmailRequest(final List<InternetAddress> to,
                                                  final List<InternetAddress> cc,
                                                  final List<InternetAddress> replyToAddresses,
                                                  final String subject,
                                                  final String body,
                                                  final boolean isHtml,
                                                  final String resourcePath,
                                                  final List<MessageAttachmentInfo> attachments,
                                                  final List<AttachmentFileDataSource> filesToKill) throws IOException {

        // emailRequest is the top-level body holding "message" and "saveToSentItems", while
        // messageObj holds the Graph message fields.
        Map<String, Object> emailRequest = new HashMap<>();
        Map<String, Object> messageObj = new HashMap<>();

        // Process HTML body if needed
        String finalBody = body;
        // Stays null for plain-text mail, or when embedding throws, so that no inline image
        // attachments are added in those cases.
        Map<String, File> embeddedImages = null;

        if (isHtml) {
            // If either embedding step throws IOException, finalBody keeps the original body and
            // no images are attached, but contentType is still sent as html.
            try {
                // Embed stylesheets inline
                String msgWithStyles = HtmlUtils.embedStylesheets(body, resourcePath);

                HtmlUtils.EmbeddedResult embeddedResult =
                        HtmlUtils.embedImages(msgWithStyles, resourcePath);
                // embedImages returns the rewritten HTML together with a map from content id to
                // image file, and the map feeds the inline attachments below.
                finalBody = embeddedResult.html();
                embeddedImages = embeddedResult.cidToFile();
            } catch (IOException e) {
                // Fall back to original body if conversion fails
                this.alerter.l7error("Failed to embed stylesheets/images for Microsoft Graph email: "
                        + e.getMessage(), new Object[] { e });
            }
        }

        // Message subject
        messageObj.put("subject", subject);

        // Message body
        Map<String, Object> bodyObj = new HashMap<>();
        bodyObj.put("contentType", isHtml ? "html" : "text");
        bodyObj.put("content", finalBody);
        messageObj.put("body", bodyObj);

        // To recipients
        if (to != null && !to.isEmpty()) {
            // Each address becomes {"emailAddress": {"address": ..., "name": ...}}, and "name" is
            // set only when the address has a personal part. A null or empty list leaves the key
            // out entirely.
            List<Map<String, Object>> toList = new ArrayList<>();
            for (InternetAddress recipient : to) {
                Map<String, Object> toRecipient = new HashMap<>();
                Map<String, Object> emailAddr = new HashMap<>();
                emailAddr.put("address", recipient.getAddress());
                if (recipient.getPersonal() != null) {
                    emailAddr.put("name", recipient.getPersonal());
                }
                toRecipient.put("emailAddress", emailAddr);
                toList.add(toRecipient);
            }
            messageObj.put("toRecipients", toList);
        }

        // CC recipients
        if (cc != null && !cc.isEmpty()) {
            // Same recipient shape as the To list; with no CC addresses, "ccRecipients" is
            // omitted.
            List<Map<String, Object>> ccList = new ArrayList<>();
            for (InternetAddress recipient : cc) {
                Map<String, Object> ccRecipient = new HashMap<>();
                Map<String, Object> emailAddr = new HashMap<>();
                emailAddr.put("address", recipient.getAddress());
                if (recipient.getPersonal() != null) {
                    emailAddr.put("name", recipient.getPersonal());
                }
                ccRecipient.put("emailAddress", emailAddr);
                ccList.add(ccRecipient);
            }
            messageObj.put("ccRecipients", ccList);
        }

        // Reply-To addresses - Microsoft Graph uses "replyTo" field with array of recipients
        if (replyToAddresses != null && !replyToAddresses.isEmpty()) {
            // Same recipient shape again, under Graph's "replyTo" key.
            List<Map<String, Object>> replyToList = new ArrayList<>();
            for (InternetAddress recipient : replyToAddresses) {
                Map<String, Object> replyToRecipient = new HashMap<>();
                Map<String, Object> emailAddr = new HashMap<>();
                emailAddr.put("address", recipient.getAddress());
                if (recipient.getPersonal() != null) {
                    emailAddr.put("name", recipient.getPersonal());
                }
                replyToRecipient.put("emailAddress", emailAddr);
                replyToList.add(replyToRecipient);
            }
            messageObj.put("replyTo", replyToList);
        }

        // Attachments (combine embedded images and regular attachments)
        List<Map<String, Object>> allAttachments = new ArrayList<>();

        // Add embedded images as inline attachments
        if (embeddedImages != null && !embeddedImages.isEmpty()) {
            // The map key goes into contentId, so it matches the cid reference that embedImages
            // wrote into the HTML body.
            for (Map.Entry<String, File> entry : embeddedImages.entrySet()) {
                String cid = entry.getKey();
                File imageFile = entry.getValue();

                // Missing or unreadable image files are skipped without any log, unlike regular
                // attachments, which log an "ignored" warning.
                if (imageFile.exists() && imageFile.canRead()) {
                    try {
                        // The whole file is held in memory, and Base64 grows it by about a third,
                        // e.g. 3,000,000 bytes become a 4,000,000-character string.
                        byte[] fileBytes = Files.readAllBytes(imageFile.toPath());
                        String base64 = Base64.getEncoder().encodeToString(fileBytes);

                        Map<String, Object> imageAttachment = new HashMap<>();
                        imageAttachment.put("@odata.type", "#microsoft.graph.fileAttachment");
                        imageAttachment.put("name", imageFile.getName());
                        imageAttachment.put("contentId", cid);
                        imageAttachment.put("isInline", true);
                        imageAttachment.put("contentBytes", base64);

                        allAttachments.add(imageAttachment);
                    } catch (IOException e) {
                        this.alerter.l7error(
                                "Failed to read embedded image: " + imageFile.getAbsolutePath(),
                                new Object[] { e });
                    }
                }
            }
        }

        // Add regular attachments
        if (attachments != null && !attachments.isEmpty()) {
            // Each attachment is read and encoded independently, so one that is missing or fails
            // to read is logged and left out while the email still goes out.
            for (MessageAttachmentInfo attachmentInfo : attachments) {
                File file = attachmentInfo.getFile();
                if (file.exists() && file.canRead()) {
                    try {
                        byte[] fileBytes = Files.readAllBytes(file.toPath());
                        String base64 = Base64.getEncoder().encodeToString(fileBytes);

                        // A null or empty display name falls back to the file's own name.
                        String displayName = attachmentInfo.getDisplayName() != null
                                && !attachmentInfo.getDisplayName().isEmpty()
                                ? attachmentInfo.getDisplayName()
                                : file.getName();

                        Map<String, Object> fileAttachment = new HashMap<>();
                        fileAttachment.put("@odata.type", "#microsoft.graph.fileAttachment");
                        fileAttachment.put("name", displayName);
                        fileAttachment.put("isInline", false);
                        fileAttachment.put("contentBytes", base64);
                        // This is the raw file length in bytes, not the length of the Base64 text.
                        fileAttachment.put("size", file.length());

                        allAttachments.add(fileAttachment);

                        // A file is registered for deletion only after it was read and encoded;
                        // missing or unreadable files are never added, and neither are the
                        // embedded image files.
                        if (attachmentInfo.isDeleteWhenDone() && filesToKill != null) {
                            filesToKill.add(new AttachmentFileDataSource(file));
                        }
                    } catch (IOException e) {
                        this.alerter.l7error(
                                "Failed to read attachment: " + file.getAbsolutePath(),
                                new Object[] { e });
                    }
                } else {
                    this.alerter.l7warn("services.email.attachment.ignored",
                            new Object[] { file.getAbsolutePath() });
                }
            }
        }

        // Add all attachments to message
        if (!allAttachments.isEmpty()) {
            // The "attachments" key is set only when at least one inline or regular attachment was
            // encoded.
            messageObj.put("attachments", allAttachments);
        }

        emailRequest.put("message", messageObj);
        // Asks Graph to keep a copy of the message in the sending account's Sent Items folder.
        emailRequest.put("saveToSentItems", true);

        return emailRequest;
    }

    /**
     * Sends the request to Microsoft Graph API.
     */
    private void sendGraphRequest(final String accessToken,
                                  final Map<String, Object> emailRequest) throws Microsoft365GraphEmailServiceException {

        HttpsURLConnection conn = null;
        try {
            URL url = new URL(GRAPH_SEND_MAIL_ENDPOINT);
            // The endpoint is an https URL, so the cast holds. Any failure here throws before conn
            // is used, so the finally block below never sees a null connection.
            conn = (HttpsURLConnection) url.openConnection();
        } catch (Exception e) {
            throw new Microsoft365GraphEmailServiceException(
                    "Failed to create connection to Microsoft Graph API", e);
        }

        try {
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Authorization", "Bearer " + accessToken);
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("Accept", "application/json");
            // The connect timeout is 15 seconds and the read timeout is 30 seconds; hitting either
            // throws into the generic catch and is wrapped.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            conn.setDoOutput(true);

            // Send request body
            String requestJson = this.objectMapper.writeValueAsString(emailRequest);
            // The try-with-resources closes the output stream before getResponseCode is called,
            // which completes the request body.
            try (OutputStream os = conn.getOutputStream()) {
                os.write(requestJson.getBytes(StandardCharsets.UTF_8));
            }

            // Check response
            int responseCode = conn.getResponseCode();
            // A successful sendMail call returns 202 Accepted, so every other code, including 200,
            // is treated as a failure, with the error body as the exception message.
            if (responseCode != HttpURLConnection.HTTP_ACCEPTED) { // Expect 202 Accepted
                String errorResponse = this.readErrorResponse(conn);
                throw new Microsoft365GraphEmailServiceException(errorResponse);
            }
        } catch (Microsoft365GraphEmailServiceException e) {
            throw e;
        } catch (Exception e) {
            throw new Microsoft365GraphEmailServiceException(e);
        } finally {
            // Runs on success and on every failure path once a connection exists, so the
            // connection is always released.
            conn.disconnect();
        }
    }

    /**
     * Reads error response from Microsoft Graph API.
     */
    private String readErrorResponse(final HttpsURLConnection conn) {
        // A null error stream throws inside this try and ends in the catch, so the method always
        // returns a string and never throws.
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(conn.getErrorStream(), StandardCharsets.UTF_8))) {
            StringBuilder error = new StringBuilder();
            String line;
            // Lines are joined without separators, so a multi-line JSON error body comes back as a
            // single line.
            while ((line = reader.readLine()) != null) {
                error.append(line);
            }
            return error.toString();
        } catch (Exception e) {
            return "Unable to read error response: " + e.getMessage();
        }
    }

}
