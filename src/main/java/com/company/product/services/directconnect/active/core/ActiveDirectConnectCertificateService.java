/*
 * Supplies the TLS certificate for the active direct-connect listener and a SHA-256 fingerprint of
 * it, and can rebuild a dedicated JKS key store from the server certificate files.
 * getSslCertificate reads the dedicated store when WebUtils reports APR in use, building it
 * through generateKeyStore when the file is missing, and otherwise reads the first platform key
 * store. In both cases it returns the leaf of the chain stored under alias tomcat.
 * generateKeyStore is synchronized on the service and also holds the shared certificate-material
 * lock while it writes. printKeyStoreInfo only logs diagnostics about a given store and catches
 * everything it raises.
 */
package com.company.product.services.directconnect.active.core;

import com.company.product.PlatformConstants;
import com.company.product.services.authentication.runas.instrumentation.RunAsMasterTenant;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.certificate.CertificateMaterialLock;
import com.company.product.utils.certificate.CertificateUtils;
import com.company.product.utils.web.WebUtils;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Enumeration;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class ActiveDirectConnectCertificateService {

    @Autowired
    @Qualifier("AlerterDirectConnect")
    private Alerter alerter;

    /**
     * Runs as the master tenant; any failure is wrapped in ActiveDirectConnectServiceException,
     * such as a missing file, or a null chain from an absent alias that fails on indexing.
     */
    @RunAsMasterTenant
    public X509Certificate getSslCertificate() throws ActiveDirectConnectServiceException {
        try {
            boolean isUsingApr = WebUtils.isUsingApr();
            if (isUsingApr && !new File("tomcat/cert/.msp_active_proxy_keystore").exists()) {
                generateKeyStore(true);
            }

            String keyStorePath = isUsingApr ? "tomcat/cert/.msp_active_proxy_keystore" : PlatformConstants.CERT_KEYSTORE[0];
            try (FileInputStream file = new FileInputStream(keyStorePath)) {
                KeyStore keyStore = KeyStore.getInstance("JKS");
                keyStore.load(file, null);
                Certificate[] certificates = keyStore.getCertificateChain("tomcat");
                // Element 0 of the chain is the end-entity certificate; the rest, if any, are its
                // issuers.
                return (X509Certificate) certificates[0];
            }
        } catch (Throwable t) {
            throw new ActiveDirectConnectServiceException(t);
        }
    }

    /**
     * When deleteOld is set, the old file is removed first and the call pauses three seconds.
     * Errors in that step, including an interrupt during the pause, are only logged, so the
     * rebuild still goes ahead and only the wait loop below can throw InterruptedException.
     */
    public synchronized void generateKeyStore(boolean deleteOld) throws InterruptedException {
        alerter.l7info("service.active.dc.cert.ks.gen", deleteOld);
        try {
            if (deleteOld) {
                File file = new File("tomcat/cert/.msp_active_proxy_keystore");
                file.delete();
                alerter.l7info("service.active.dc.cert.ks.deleted");
                Thread.sleep(3000);
            }
        } catch (Throwable t) {
            alerter.error(t);
        }

        synchronized (CertificateMaterialLock.get()) {
            String caCertPath = null;
            // The CA file is passed only when isUsableIssuerChain accepts the server certificate,
            // key and CA together; otherwise caCertPath stays null and the store is built without
            // it.
            if (CertificateUtils.isUsableIssuerChain(new File(PlatformConstants.CERT_SERVER[0]), new File(PlatformConstants.CERT_SERVER_PRIVATE[0]), new File(PlatformConstants.CERT_SERVER_CA[0]))) {
                caCertPath = PlatformConstants.CERT_SERVER_CA[0];
            }

            CertificateUtils.createKeyStoreWith(
                    "tomcat", //alias
                    "product_2011!", //password
                    "tomcat/cert/.msp_active_proxy_keystore", //path
                    PlatformConstants.CERT_SERVER[0],
                    PlatformConstants.CERT_SERVER_PRIVATE[0],
                    null,
                    caCertPath);
        }
        //wait until the key store file exists
        File keyStoreFile = new File("tomcat/cert/.msp_active_proxy_keystore");
        // Polls every three seconds with no timeout, so the call blocks for as long as the file is
        // absent.
        while (!keyStoreFile.exists()) {
            Thread.sleep(3000);
            keyStoreFile = new File("tomcat/cert/.msp_active_proxy_keystore");
        }
        alerter.l7info("service.active.dc.cert.ks.gen-ed", "tomcat/cert/.msp_active_proxy_keystore", keyStoreFile.exists());
    }

    /**
     * A SHA-256 digest is 32 bytes, each written as two uppercase hex digits plus a colon, 96
     * characters in all. The final substring drops the trailing colon, leaving 95, e.g.
     * 0A:FF:…:3C.
     */
    public String getFingerprint() throws CertificateEncodingException, NoSuchAlgorithmException, ActiveDirectConnectServiceException {
        X509Certificate cert = getSslCertificate();
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        byte[] digest = md.digest(cert.getEncoded());
        StringBuilder hexString = new StringBuilder();
        for (byte b : digest) {
            hexString.append(String.format("%02X:", b));
        }
        return hexString.substring(0, hexString.length() - 1);
    }

    /**
     * Aliases are scanned in enumeration order and the first key entry wins; a store holding only
     * trusted certificates logs no.private.key.
     */
    public void printKeyStoreInfo(KeyStore ks) {
        try {
            final String DEBUG = "service.active.dc.check.keystore.";
            //find the first alias with a private key
            String keyAlias = null;
            Enumeration<String> aliases = ks.aliases();
            while (aliases.hasMoreElements()) {
                String alias = aliases.nextElement();
                if (ks.isKeyEntry(alias)) {
                    keyAlias = alias;
                    break;
                }
            }

            if (keyAlias == null) {
                alerter.l7info(DEBUG + "no.private.key");
                return;
            }

            Certificate[] chain = ks.getCertificateChain(keyAlias);
            if (chain == null || chain.length == 0) {
                alerter.l7info(DEBUG + "no.certificate.chain");
                return;
            }

            // Copying into an X509Certificate array throws ArrayStoreException if any entry is
            // another certificate type, and the outer catch logs it.
            X509Certificate[] xchain = Arrays.copyOf(chain, chain.length, X509Certificate[].class);
            X509Certificate leaf = xchain[0];//main certificate

            //do not need to check further, return
            if (xchain.length == 1) {
                boolean selfSigned = CertificateUtils.isSelfSigned(leaf);
                alerter.l7info(DEBUG + "only.one.cert", selfSigned);
                return;
            }

            //verify chain
            for (int i = 0; i < xchain.length - 1; i++) {
                X509Certificate subject = xchain[i];
                X509Certificate issuer = xchain[i + 1];
                try {
                    subject.verify(issuer.getPublicKey());
                } catch (Exception e) {
                    alerter.l7info(DEBUG + "verification.failed", subject.getSubjectX500Principal(), issuer.getSubjectX500Principal());
                    return;
                }
            }

            //check validity period
            for (X509Certificate cert : xchain) {
                cert.checkValidity();
            }

            alerter.l7info(DEBUG + "verification.ok");

        } catch (Throwable t) {
            alerter.error(t);
        }
    }

}
