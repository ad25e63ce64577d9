/*
 * Reads the server's TLS certificate material and reports on it. When APR is in use, it reads
 * certificate files; otherwise it reads a JKS keystore under the alias "tomcat". Certificates are
 * summarized as GetSslCertificateResponse objects carrying the subject CN, issuer CN, serial
 * number, validity dates and fingerprint. The readers of the current certificate and its
 * intermediates hold the shared CertificateMaterialLock while they read. Install requests go to
 * one of two operations, run either inline or as a queued background task. Install state reads and
 * dismissals are passed straight to those same operations.
 */
package com.company.product.services.sslcertificate.core;

import com.company.product.PlatformConstants;
import com.company.product.constants.CommonConstants;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.runas.instrumentation.RunAsMasterTenant;
import com.company.product.services.i18n.Lang;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.sslcertificate.core.call.GetSslCertificateResponse;
import com.company.product.services.sslcertificate.core.call.InstallSslCertificateRequest;
import com.company.product.services.sslcertificate.core.dto.InstallState;
import com.company.product.services.sslcertificate.core.operation.InstallQueueSslCertificateOperation;
import com.company.product.services.sslcertificate.core.operation.InstallSslCertificateOperation;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.task.model.TaskClosure;
import com.company.product.utils.certificate.CertificateMaterialLock;
import com.company.product.utils.certificate.CertificateUtils;
import com.company.product.utils.web.WebUtils;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * This class is responsible for fetching Master tenant SSL Certificate information
 */
@Service
public class SslCertificateService
{
    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;

    @Autowired
    private TaskExecutorService taskExecutorService;

    @Autowired
    private InstallSslCertificateOperation installSslCertificateOperation;

    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;

    @Autowired
    private InstallQueueSslCertificateOperation installQueueSslCertificateOperation;

    /**
     * Takes no lock, unlike the other readers. The keystore is loaded with a null password, so
     * KeyStore.load skips its integrity check. Element 0 of the "tomcat" chain is returned as the
     * leaf certificate. If the alias is absent, getCertificateChain returns null and the indexing
     * throws; that error reaches the caller wrapped in SslCertificateServiceException.
     */
    @RunAsMasterTenant
    public X509Certificate getMspSslCertificate() throws SslCertificateServiceException {
        try {
            boolean isUsingApr = WebUtils.isUsingApr();
            // pick the keystore file location before loading it
            String keyStorePath = isUsingApr ? "tomcat/cert/.msp_keystore" : PlatformConstants.CERT_KEYSTORE[0];
            try (FileInputStream file = new FileInputStream(keyStorePath); ) {
                KeyStore keyStore = KeyStore.getInstance("JKS");
                keyStore.load(file, null);
                // extract MSP certificate
                java.security.cert.Certificate[] certificates = keyStore.getCertificateChain("tomcat");
                return (X509Certificate) certificates[0];
            }
        } catch (Throwable t) {
            throw new SslCertificateServiceException(t);
        }
    }

    @RunAsMasterTenant
    public X509Certificate getCurrentSslX509Certificate() throws SslCertificateServiceException {
        try {
            // The whole read happens while synchronized on the shared certificate-material object,
            // so it is serialized with any other code that locks the same object.
            synchronized (CertificateMaterialLock.get()) {
                if(WebUtils.isUsingApr()) {
                    // In APR mode the server certificate file is parsed directly, and
                    // generateCertificate returns only the first certificate in the stream.
                    try (FileInputStream file = new FileInputStream(PlatformConstants.CERT_SERVER[0])) {
                        CertificateFactory f = CertificateFactory.getInstance("X.509");
                        return (X509Certificate)f.generateCertificate(file);
                    }
                } else {
                    try (FileInputStream file = new FileInputStream(PlatformConstants.CERT_KEYSTORE[0])) {
                        KeyStore keyStore = KeyStore.getInstance("JKS");
                        keyStore.load(file, null);
                        // Index 0 of the chain is the server's own certificate; any later entries
                        // are intermediates.
                        java.security.cert.Certificate[] certificates = keyStore.getCertificateChain("tomcat");
                        return (X509Certificate)certificates[0];
                    }
                }
            }
        } catch (Throwable t) {
            throw new SslCertificateServiceException(t);
        }
    }

    /**
     * Builds the summary for the leaf certificate and also attaches the configured queue
     * certificate type, which describe does not do.
     */
    @RunAsMasterTenant
    public GetSslCertificateResponse getCurrentSslCertificate() throws SslCertificateServiceException {
        try {
            X509Certificate cert = getCurrentSslX509Certificate();

            X500Name x500name = new JcaX509CertificateHolder(cert).getSubject();
            RDN[] rdns = x500name.getRDNs(BCStyle.CN);
            // Only the first CN of each name is used, and a name without a CN yields an empty
            // string. For example, a subject of "CN=host.example, O=Org" gives an issuedTo of
            // "host.example".
            RDN cn = rdns.length > 0 ? rdns[0] : null;
            String issuedTo = (cn != null) ? IETFUtils.valueToString(cn.getFirst().getValue()) : "";

            x500name = new JcaX509CertificateHolder(cert).getIssuer();
            rdns = x500name.getRDNs(BCStyle.CN);
            cn = rdns.length > 0 ? rdns[0] : null;
            String issuedBy = (cn != null) ? IETFUtils.valueToString(cn.getFirst().getValue()) : "";

            DateTime notBefore = new DateTime(cert.getNotBefore());
            DateTime notAfter = new DateTime(cert.getNotAfter());
            String fingerprint = CertificateUtils.getFingerPrint(cert);
            // The setting defaults to the SELF_SIGNED name. valueOf throws for a stored name that
            // matches no constant, and that error is wrapped like any other failure.
            String certificateType = settingsService.getStringValue("system.product.queue.ssl.certificate.type", CommonConstants.QUEUE_CERTIFICATE_TYPE.SELF_SIGNED.name());
            CommonConstants.QUEUE_CERTIFICATE_TYPE queueCertificateType = (certificateType != null) ?
                                                                           CommonConstants.QUEUE_CERTIFICATE_TYPE.valueOf(certificateType) :
                                                                           CommonConstants.QUEUE_CERTIFICATE_TYPE.SELF_SIGNED;
            GetSslCertificateResponse response = new GetSslCertificateResponse(issuedTo, issuedBy, String.valueOf(cert.getSerialNumber()), notBefore, notAfter, cert, fingerprint);
            response.setQueueCertificateType(queueCertificateType);
            return response;
        } catch (Throwable t) {
            throw new SslCertificateServiceException(t);
        }
    }

    /**
     * Returns null when there are no intermediates. Otherwise it returns a summary of the first
     * one only, with no queue certificate type set.
     */
    @RunAsMasterTenant
    public GetSslCertificateResponse getCurrentSslIntermediateCertificate() throws SslCertificateServiceException {
        List<X509Certificate> intermediates = getCurrentSslIntermediateCertificates();
        if(intermediates.isEmpty()) return null;
        return describe(intermediates.get(0));
    }

    /**
     * Returns intermediates in file or chain order, excluding the leaf, and returns an empty list
     * when there are none.
     */
    @RunAsMasterTenant
    public List<X509Certificate> getCurrentSslIntermediateCertificates() throws SslCertificateServiceException {
        try {
            List<X509Certificate> result = new ArrayList<>();
            synchronized (CertificateMaterialLock.get()) {
                if(WebUtils.isUsingApr()) {
                    File file = new File(PlatformConstants.CERT_SERVER_CA[0]);
                    // The CA file is optional under APR; if it is absent, the result is an empty
                    // list rather than an error.
                    if(!file.exists()) return result;
                    try (FileInputStream stream = new FileInputStream(PlatformConstants.CERT_SERVER_CA[0])) {
                        CertificateFactory f = CertificateFactory.getInstance("X.509");
                        Collection<? extends Certificate> col = f.generateCertificates(stream);
                        for (Certificate certificate : col) {
                            result.add((X509Certificate) certificate);
                        }
                    }
                } else {
                    try (FileInputStream file = new FileInputStream(PlatformConstants.CERT_KEYSTORE[0])) {
                        KeyStore keyStore = KeyStore.getInstance("JKS");
                        keyStore.load(file, null);
                        java.security.cert.Certificate[] certificates = keyStore.getCertificateChain("tomcat");
                        // Starts at 1 to skip the leaf. A null chain (alias absent) gives an empty
                        // list. For example, a chain [leaf, intermediate, root] yields
                        // [intermediate, root].
                        for(int i = 1; certificates != null && i < certificates.length; i++) {
                            result.add((X509Certificate)certificates[i]);
                        }
                    }
                }
            }
            return result;
        } catch (Throwable t) {
            throw new SslCertificateServiceException(t);
        }
    }

    /**
     * Uses the same CN, date and fingerprint extraction as getCurrentSslCertificate, but leaves
     * queueCertificateType null.
     */
    private GetSslCertificateResponse describe(X509Certificate cert) throws SslCertificateServiceException {
        try {
            X500Name x500name = new JcaX509CertificateHolder(cert).getSubject();
            RDN[] rdns = x500name.getRDNs(BCStyle.CN);
            RDN cn = rdns.length > 0 ? rdns[0] : null;
            String issuedTo = (cn != null) ? IETFUtils.valueToString(cn.getFirst().getValue()) : "";

            x500name = new JcaX509CertificateHolder(cert).getIssuer();
            rdns = x500name.getRDNs(BCStyle.CN);
            cn = rdns.length > 0 ? rdns[0] : null;
            String issuedBy = (cn != null) ? IETFUtils.valueToString(cn.getFirst().getValue()) : "";

            DateTime notBefore = new DateTime(cert.getNotBefore());
            DateTime notAfter = new DateTime(cert.getNotAfter());
            String fingerprint = CertificateUtils.getFingerPrint(cert);
            return new GetSslCertificateResponse(issuedTo, issuedBy, String.valueOf(cert.getSerialNumber()), notBefore, notAfter, cert, fingerprint);
        } catch (Throwable t) {
            throw new SslCertificateServiceException(t);
        }
    }

    /**
     * When the request is async, the operation runs in a queued task. Its errors then go to
     * request.failure instead of being thrown, so the outer catch only sees errors raised while
     * queueing. When the request is synchronous, neither success nor failure is called; the caller
     * sees a normal return or a wrapped exception.
     */
    @RunAsMasterTenant
    public void installSslCertificate(final InstallSslCertificateRequest request) throws SslCertificateServiceException {
        try {
            if (request.isAsync()) {
                enqueue("sslcertificate.task.install.certificate", (factory) -> {
                    try {
                        installSslCertificateOperation.run(request);
                        request.success();
                    } catch (Throwable t) {
                        request.failure(t);
                    }
                });
            } else {
                installSslCertificateOperation.run(request);
            }
        } catch (Throwable t) {
            throw new SslCertificateServiceException(t);
        }
    }

    @RunAsMasterTenant
    public void dismissState(){
        installSslCertificateOperation.dismissState();
    }

    /**
     * Returns whatever state object the install operation currently holds.
     */
    @RunAsMasterTenant
    public InstallState getInstallState(){
        return installSslCertificateOperation.getState();
    }

    @RunAsMasterTenant
    public InstallState getInstallQueueState(){
        return installQueueSslCertificateOperation.getState();
    }

    @RunAsMasterTenant
    public void dismissQueueState(){
        installQueueSslCertificateOperation.dismissState();
    }

    /**
     * Resolves the task name through Lang and queues the closure under a system account rather
     * than the calling user.
     */
    private void enqueue(String taskNameKey, TaskClosure closure) {
        taskExecutorService.queue(Lang.get(taskNameKey), BasicAccountInfo.createSystem(), closure);
    }


    /**
     * Follows the same async and sync contract as installSslCertificate, but drives the
     * queue-certificate operation and uses its own task name key.
     */
    @RunAsMasterTenant
    public void installQueueSslCertificate(final InstallSslCertificateRequest request) throws SslCertificateServiceException {
        try {
            if (request.isAsync()) {
                enqueue("sslcertificate.task.queue.certificate", (factory) -> {
                    try {
                        installQueueSslCertificateOperation.run(request);
                        request.success();
                    } catch (Throwable t) {
                        request.failure(t);
                    }
                });
            } else {
                installQueueSslCertificateOperation.run(request);
            }
        } catch (Throwable t) {
            throw new SslCertificateServiceException(t);
        }
    }
}
