package com.company.product.services.home.updateCheck.core;

import com.company.product.services.home.updateCheck.core.call.ProductUpdateCheckResponse;
import com.company.product.services.i18n.Lang;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.version.VersionService;
import com.company.product.utils.serialization.SerializationUtils;
import com.company.product.utils.web.HttpClientUtils;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Reads the product update information (latest version, download links, and the addresses of
 * the CRM, call-home, usage and IP lookup servers) from the update-check address: the setting
 * "system.update.check.url" when set, else the address of the installed version.
 *
 * The information is signed by the product's maker: the "X-Signature" header carries the Base64
 * SHA256withRSA signature of the body, checked with the certificate on the classpath at
 * update-check/signer.pem, whose subject must name the version's digital-signature common name.
 * In production mode unsigned or wrongly signed information is refused; outside it (test
 * installations, local stand-ins) a missing signature is only reported.
 */
@Service
public class UpdateCheckService {

    static final String URL_SETTING = "system.update.check.url";
    static final String SIGNATURE_HEADER = "X-Signature";
    static final String SIGNER_CERTIFICATE = "update-check/signer.pem";

    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;

    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;

    private volatile ProductUpdateCheckResponse cached;
    private volatile String cachedUrl;

    /**
     * @param useCache return the information read before, if any
     */
    public ProductUpdateCheckResponse readProductUpdateInfo(boolean useCache) throws UpdateCheckServiceException {
        String url = settingsService.getStringValue(URL_SETTING, null);
        if (StringUtils.isBlank(url)) {
            url = VersionService.getProductVersion().getUpdateCheckUrl();
        }
        // what was read from the address in force, if any
        ProductUpdateCheckResponse last = cached;
        if (useCache && last != null && url != null && url.equals(cachedUrl)) {
            return last;
        }
        if (StringUtils.isBlank(url)) {
            throw new UpdateCheckServiceException(Lang.get("services.update.check.no.url"));
        }
        try (CloseableHttpClient httpClient = HttpClientUtils.createHttpClient(10 * 1000, 60 * 1000, 60 * 1000, !VersionService.isProductionMode());
             CloseableHttpResponse response = httpClient.execute(new HttpGet(url))) {
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                throw new UpdateCheckServiceException(response.getStatusLine().getStatusCode() + ": " + response.getStatusLine().getReasonPhrase());
            }
            if (response.getEntity() == null) {
                throw new UpdateCheckServiceException(Lang.get("services.update.check.empty.response"));
            }
            byte[] body = EntityUtils.toByteArray(response.getEntity());
            verifySignature(body, response.getFirstHeader(SIGNATURE_HEADER));
            ProductUpdateCheckResponse info = SerializationUtils.getSharedGsonInstance()
                    .fromJson(new String(body, StandardCharsets.UTF_8), ProductUpdateCheckResponse.class);
            if (info == null) {
                throw new UpdateCheckServiceException(Lang.get("services.update.check.empty.response"));
            }
            cached = info;
            cachedUrl = url;
            return info;
        } catch (UpdateCheckServiceException e) {
            throw e;
        } catch (Throwable t) {
            throw new UpdateCheckServiceException(t);
        }
    }

    private void verifySignature(byte[] body, Header signatureHeader) throws SignatureNotValidException {
        URL certificateUrl = Thread.currentThread().getContextClassLoader().getResource(SIGNER_CERTIFICATE);
        if (signatureHeader == null || certificateUrl == null) {
            if (VersionService.isProductionMode()) {
                throw new SignatureNotValidException(Lang.get("services.update.check.signature.missing"));
            }
            alerter.l7warn("services.update.check.signature.not.checked");
            return;
        }
        try (InputStream in = certificateUrl.openStream()) {
            X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
            String commonName = VersionService.getProductVersion().getDigitalSignatureCommonName();
            if (commonName != null && !certificate.getSubjectX500Principal().getName().contains("CN=" + commonName)) {
                throw new SignatureNotValidException(Lang.get("services.update.check.signature.wrong.signer"));
            }
            Signature verifier = Signature.getInstance("SHA256withRSA");
            verifier.initVerify(certificate.getPublicKey());
            verifier.update(body);
            if (!verifier.verify(Base64.getDecoder().decode(signatureHeader.getValue().trim()))) {
                throw new SignatureNotValidException(Lang.get("services.update.check.signature.invalid"));
            }
        } catch (SignatureNotValidException e) {
            throw e;
        } catch (Throwable t) {
            throw new SignatureNotValidException(t.getMessage(), t);
        }
    }
}
