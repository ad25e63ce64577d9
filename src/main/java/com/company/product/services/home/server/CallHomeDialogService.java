/*
 * Sends bundles to the maker's servers. canSendFiles allows an upload only when the call-home
 * setting is on and the update information can be read; encryptDataChunk seals data under a
 * one-off key; sendToUpdateServer posts a file to the address that the update information gives
 * for its kind. Uploads that carry a vid stay in a shared concurrent map while they run, so
 * abortSending, or disabling the master tenant, can abort them from another thread. Callers see
 * every failure as CallHomeDialogServiceException.
 */
package com.company.product.services.home.server;

import com.company.product.services.home.server.call.CanSendResponse;
import com.company.product.services.home.server.call.EncryptDataChunkResponse;
import com.company.product.services.home.server.call.SendToUpdateServerRequest;
import com.company.product.services.home.updateCheck.core.UpdateCheckService;
import com.company.product.services.home.updateCheck.core.call.ProductUpdateCheckResponse;
import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.version.VersionService;
import com.company.product.utils.web.HttpClientUtils;

import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * The dialog with the maker's servers (call home): whether files may be sent, encryption of data
 * handed to the browser for sending, and uploads of support, CRM, event and usage bundles to the
 * server the product update information names for each kind. Sending is refused when call home
 * is switched off ("system.call.home.enabled") or the update information cannot be read.
 */
@Service("callHomeDialogService")
public class CallHomeDialogService implements TenantLifecycleAware {

    static final String ENABLED_SETTING = "system.call.home.enabled";
    private static final int GCM_IV_LENGTH = 12;

    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;

    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;

    @Autowired
    private UpdateCheckService updateCheckService;

    /**
     * The uploads in progress, by vid, so they can be aborted.
     */
    private final Map<String, HttpPost> sending = new ConcurrentHashMap<>();

    @Override
    public void tenantDisable(TenantLifecycleRequest request) throws Exception {
        if (request.isMasterTenant()) {
            // Aborting makes the blocked execute call in sendToUpdateServer fail, and that failure
            // reaches its caller as CallHomeDialogServiceException; its finally block then finds
            // the entry already gone.
            sending.values().forEach(HttpPost::abort);
            sending.clear();
        }
    }

    public CanSendResponse canSendFiles() {
        // The setting defaults to true, and Boolean.TRUE.equals also counts a null answer as
        // switched off.
        if (!Boolean.TRUE.equals(settingsService.getBooleanValue(ENABLED_SETTING, true))) {
            return new CanSendResponse(false, Lang.get("services.call.home.disabled"));
        }
        try {
            // With the cache this returns the information already read from the address in force,
            // without a request. Otherwise a failed read or signature check lands in the catch,
            // and its message becomes the refusal reason.
            updateCheckService.readProductUpdateInfo(true);
            return new CanSendResponse(true, "");
        } catch (Throwable t) {
            return new CanSendResponse(false, t.getMessage());
        }
    }

    /**
     * Encrypts data with a new AES-256 key (AES/GCM, the 12-byte IV before the cipher text).
     */
    public EncryptDataChunkResponse encryptDataChunk(byte[] data) throws CallHomeDialogServiceException {
        try {
            // Each call makes a fresh 256-bit key, so the key has to be returned with the data;
            // its 32 bytes become a 44-character Base64 string.
            KeyGenerator generator = KeyGenerator.getInstance("AES");
            generator.init(256);
            SecretKey key = generator.generateKey();
            byte[] iv = new byte[GCM_IV_LENGTH];
            // Each call draws a new random 12-byte IV, because GCM must never reuse an IV under
            // one key.
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
            // doFinal appends the 128-bit (16-byte) authentication tag set above. So 100 bytes of
            // data become 116 bytes here and 128 bytes in the result after the IV.
            byte[] encrypted = cipher.doFinal(data);
            byte[] result = new byte[iv.length + encrypted.length];
            System.arraycopy(iv, 0, result, 0, iv.length);
            System.arraycopy(encrypted, 0, result, iv.length, encrypted.length);
            return new EncryptDataChunkResponse(result, Base64.getEncoder().encodeToString(key.getEncoded()));
        } catch (Exception e) {
            throw new CallHomeDialogServiceException(e);
        }
    }

    /**
     * Uploads the file (the request body, with its name, kind, vid and the product version in
     * headers) to the server of its kind.
     */
    public void sendToUpdateServer(SendToUpdateServerRequest request) throws CallHomeDialogServiceException {
        // This refuses when call home is off or the update information cannot be read, and the
        // reason becomes the exception message.
        CanSendResponse canSend = canSendFiles();
        if (!canSend.isCanSend()) {
            throw new CallHomeDialogServiceException(canSend.getReason());
        }
        HttpPost post = null;
        try {
            // This second read comes from the cache that canSendFiles has just filled, unless the
            // address setting changed in between.
            String url = serverUrl(updateCheckService.readProductUpdateInfo(true), request.getEndpointType());
            if (StringUtils.isBlank(url)) {
                throw new CallHomeDialogServiceException(Lang.get("services.call.home.no.server", request.getEndpointType()));
            }
            post = new HttpPost(url);
            post.setEntity(new FileEntity(request.getFile(), ContentType.APPLICATION_OCTET_STREAM));
            post.setHeader("X-File-Name", request.getFile().getName());
            post.setHeader("X-Endpoint-Type", request.getEndpointType().toString());
            post.setHeader("X-Vid", String.valueOf(request.getVid()));
            post.setHeader("X-Product-Version", VersionService.getProductVersion().getShortVersion());
            // Only uploads with a vid can be aborted; an upload without one is not tracked.
            if (request.getVid() != null) {
                sending.put(request.getVid(), post);
            }
            try (CloseableHttpClient httpClient = HttpClientUtils.createHttpClient(10 * 1000, 10 * 60 * 1000, 60 * 1000, !VersionService.isProductionMode());
                 CloseableHttpResponse response = httpClient.execute(post)) {
                int status = response.getStatusLine().getStatusCode();
                // Any status outside 2xx, such as 302 or 500, fails with its code and reason
                // phrase.
                if (status < 200 || status >= 300) {
                    throw new CallHomeDialogServiceException(status + ": " + response.getStatusLine().getReasonPhrase());
                }
            }
            alerter.l7info("services.call.home.sent", request.getEndpointType(), request.getFile().getName());
        } catch (CallHomeDialogServiceException e) {
            throw e;
        } catch (Throwable t) {
            throw new CallHomeDialogServiceException(t);
        } finally {
            if (request.getVid() != null && post != null) {
                // The two-argument remove drops the entry only while it still maps to this post,
                // so a newer upload with the same vid stays abortable.
                sending.remove(request.getVid(), post);
            }
        }
    }

    public void abortSending(String vid) {
        // The entry is removed before the abort, so a second call for the same vid finds nothing
        // and logs no second abort.
        HttpPost post = vid == null ? null : sending.remove(vid);
        if (post != null) {
            post.abort();
            alerter.l7info("services.call.home.aborted", vid);
        }
    }

    private static String serverUrl(ProductUpdateCheckResponse info, SendToUpdateServerRequest.ENDPOINT_TYPE type) {
        // The switch names every constant and has no default, so a new endpoint type will not
        // compile until it is given its URL getter.
        return switch (type) {
            case SUPPORT_BUNDLE -> info.getUpdateServerUrl();
            case CRM_BUNDLE -> info.getCrmServerUrl();
            case EVENT_BUNDLE -> info.getEventServerUrl();
            case PRODUCT_USAGE_BUNDLE -> info.getProductUsageServerUrl();
        };
    }
}
