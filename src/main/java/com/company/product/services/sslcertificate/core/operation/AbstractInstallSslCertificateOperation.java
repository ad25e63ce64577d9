/*
 * Validates the files of an SSL certificate install request and provides shared steps for concrete
 * install operations. assertValidParameters runs its checks in a fixed order: input size, key
 * file, certificate, optional intermediate, key password, chain normalization against the key,
 * leaf expiry and intermediate use. It returns the normalized chain, and any failure becomes an
 * SslCertificateServiceException. Exceptions from the certificate utilities are sent to the
 * alerter before conversion. The package-private helpers cover Tomcat config update, rollback,
 * cleanup and logging, and report through the same alerter.
 */
package com.company.product.services.sslcertificate.core.operation;

import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.i18n.Lang;
import com.company.product.services.msp.msp.core.MspConnectionService;
import com.company.product.services.sslcertificate.core.SslCertificateService;
import com.company.product.services.sslcertificate.core.SslCertificateServiceException;
import com.company.product.services.sslcertificate.core.call.InstallSslCertificateRequest;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.Utils;
import com.company.product.utils.certificate.CertificateChain;
import com.company.product.utils.certificate.CertificateMaterialLock;
import com.company.product.utils.certificate.CertificateUtils;
import com.company.product.utils.tomcat.CustomCatalina;
import com.company.product.utils.tomcat.TomcatSslConfigEditor;

import java.io.File;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import lombok.AllArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

@AllArgsConstructor
abstract public class AbstractInstallSslCertificateOperation {


    public static final String CERT_QUEUE_FILE_EXTENSION = ".queue";
    /**
     * Holds whatever CertificateMaterialLock.get() returns at class initialization, shared by
     * every instance and subclass.
     */
    protected static final Object INSTALL_LOCK = CertificateMaterialLock.get();

    @Autowired
    @Qualifier("AlerterMain")
    protected Alerter alerter;

    @Autowired
    protected GenericResolver gr;

    @Autowired
    protected SslCertificateService sslCertificateService;

    @Autowired
    protected MspConnectionService mspConnectionService;



    public CertificateChain assertValidParameters(InstallSslCertificateRequest request) throws SslCertificateServiceException {
        // Size limits are checked before any parsing, so oversized input fails before the key or
        // certificates are read.
        assertInputSize(request);

        // A null password here only tests that the key file parses. An unreadable file therefore
        // reports a file error, not a password error.
        boolean valid = checkPrivateKey(request.getPrivateKeyFile(), null);
        if (!valid) {
            throw new SslCertificateServiceException(Lang.get("sslcertificate.install.invalid.private.key.file"));
        }
        valid = checkCertificate(request.getCertificateFile());
        if (!valid) {
            throw new SslCertificateServiceException(Lang.get("sslcertificate.install.invalid.certificate.file"));
        }
        if (request.getIntermediateCertificateFile() != null) {
            valid = checkCertificate(request.getIntermediateCertificateFile());
            if (!valid)
                throw new SslCertificateServiceException(Lang.get("sslcertificate.install.invalid.intermediate.certificate.file"));
        }
        // With a non-empty password the key must decode and also be encrypted. An empty password
        // passes only if decoding yields a key.
        valid = checkPrivateKey(request.getPrivateKeyFile(), request.getPrivateKeyPassword());
        if (!valid) {
            throw new SslCertificateServiceException(Lang.get("sslcertificate.install.invalid.private.key.password"));
        }

        // The normalized chain, not the raw files, decides the expiry and intermediate checks
        // below.
        CertificateChain chain = normalizeChain(request);
        // Only the leaf's notAfter is compared with the current time here. Issuer validity is not
        // checked at this step.
        if(isExpiredCertificate(chain.getLeaf())){
            throw new SslCertificateServiceException(Lang.get("sslcertificate.install.expired.certificate"));
        }


        assertIntermediateFileWasUsed(request, chain);

        return chain;
    }

    private void assertInputSize(InstallSslCertificateRequest request) throws SslCertificateServiceException {
        try {
            CertificateUtils.assertChainInputSize(request.getCertificateFile(), request.getIntermediateCertificateFile());
        } catch (Throwable t) {
            alerter.error(t);
            String reason = Utils.getRootCause(t).getMessage();
            // The root cause's message is preferred. A null or empty message falls back to the
            // generic invalid-certificate text.
            throw new SslCertificateServiceException(StringUtils.isNotEmpty(reason) ? reason : Lang.get("sslcertificate.install.invalid.certificate.file"));
        }
    }

    private CertificateChain normalizeChain(InstallSslCertificateRequest request) throws SslCertificateServiceException {
        try {
            PrivateKey privateKey = CertificateUtils.readPrivateKey(request.getPrivateKeyFile(), request.getPrivateKeyPassword());

            return CertificateUtils.normalizeChain(request.getCertificateFile(), request.getIntermediateCertificateFile(), privateKey);
        } catch (Throwable t) {
            alerter.error(t);
            String reason = Utils.getRootCause(t).getMessage();
            // If the root cause has no message, this falls back to the key-mismatch text.
            throw new SslCertificateServiceException(StringUtils.isNotEmpty(reason) ? reason : Lang.get("sslcertificate.install.not.match.public.private.key"));
        }

    }

    /**
     * Passes when no intermediate file was given. Otherwise at least one supplied certificate must
     * be byte-equal to a chain issuer, or be expired or not yet valid while still issuing the leaf
     * or an issuer. Read errors and an empty file both end in the invalid-intermediate exception.
     */
    private void assertIntermediateFileWasUsed(InstallSslCertificateRequest request, CertificateChain chain) throws SslCertificateServiceException{
        if(request.getIntermediateCertificateFile() == null){
            return;
        }
        try {
            List<X509Certificate> supplied = CertificateUtils.readCertificates(request.getIntermediateCertificateFile());
            for(X509Certificate certificate : supplied){
                for(X509Certificate issuer : chain.getIssuers()){
                    // Comparing DER encodings treats two certificates as the same only when every
                    // byte matches, not just the subject.
                    if (Arrays.equals(certificate.getEncoded(), issuer.getEncoded())){
                        return;
                    }
                }
                // the certificate will be discarded if is expired and validated correctly with the leaf next is used if that replace the expired. In case the certificate is apt to be use
                // in the future and can be validated for now with the leaf should be used as well.
                if ((isExpiredCertificate(certificate) || isNotYetValidCertificate(certificate)) && issuesSomethingInChain(certificate, chain)) {
                    return;
                }
            }
        } catch (Throwable t){
            alerter.error(t);
        }
        // Reached when no supplied certificate qualified, or after a logged exception.
        throw new SslCertificateServiceException(Lang.get("sslcertificate.install.invalid.intermediate.certificate.file"));
    }

    /**
     * The leaf is tested first, then each issuer in chain order. The signature check ignores
     * validity dates, so expired issuers still count.
     */
    private boolean issuesSomethingInChain(X509Certificate certificate, CertificateChain chain) {
        if (CertificateUtils.isIssuerIgnoringValidity(chain.getLeaf(), certificate)) {
            return true;
        }
        for (X509Certificate issuer : chain.getIssuers()) {
            if (CertificateUtils.isIssuerIgnoringValidity(issuer, certificate)) {
                return true;
            }
        }
        return false;
    }

    private boolean checkPrivateKey(File file, @N String privatePassword){
        try{
            Boolean[] isEncrypted = new Boolean[]{false};
            PrivateKey result = CertificateUtils.readPrivateKey(file, privatePassword, isEncrypted);
            // Worked cases: a null password with a parsable key gives (true)&&(true)=true;
            // "secret" on an unencrypted key gives (true)&&(false||false)=false; "secret" on an
            // encrypted key that decodes gives true.
            return (result != null || privatePassword == null) && (isEncrypted[0] || !StringUtils.isNotEmpty(privatePassword));
        }catch (Exception e) {
            alerter.error(e);
        }
        // Reached only after an exception, which is logged rather than rethrown.
        return false;
    }

    private boolean checkCertificate(File file){
        try{
            // A file that parses but contains no certificates counts as invalid.
            return !CertificateUtils.readCertificates(file).isEmpty();
        }catch (Exception e) {
            alerter.error(e);
        }
        return false;
    }

    private boolean isExpiredCertificate(X509Certificate cert) {
        Date expireDate = cert.getNotAfter();
        // The comparison is strict, so a certificate whose notAfter equals the current millisecond
        // is not yet expired.
        return expireDate.before(new Date());
    }

    private boolean isNotYetValidCertificate(X509Certificate cert) {
        return cert.getNotBefore().after(new Date());
    }

    /**
     * For an SslCertificateServiceException root cause, returns its message, or "N/A" when that is
     * null. Otherwise the description comes from the original throwable, not its root.
     */
    String getDescription(Throwable throwable) {
        Throwable rc = Utils.getRootCause(throwable);
        String failureReason;
        if (rc instanceof SslCertificateServiceException) {
            failureReason = rc.getMessage() != null ? rc.getMessage() : "N/A";
        } else {
            failureReason = Utils.getDescription(throwable);
        }

        return failureReason;
    }

    void updateConfig(File xmlConfig, @N String chainFileRelative) throws Exception {
        // Logs only when applyChainFile reports a change. A null chain path is logged as removal
        // of the certificateChainFile attribute.
        if (TomcatSslConfigEditor.applyChainFile(xmlConfig, chainFileRelative, true)) {
            if (chainFileRelative != null) {
                alerter.l7info("sslcertificate.update.tomcat.configuration.replaced.key", "certificateChainFile", xmlConfig.getAbsolutePath());
            } else {
                alerter.l7info("sslcertificate.update.tomcat.configuration.removed.key", "certificateChainFile", xmlConfig.getAbsolutePath());
            }
        }
    }


    /**
     * Each step has its own try block, so Tomcat's certificate state is restored even if the
     * transaction rollback throws. Errors are logged and never propagated.
     */
    void rollback(SslCertificateTransaction transaction, CustomCatalina catalina, CustomCatalina.SslCertificateState certificateState) {
        try {
            transaction.rollback();
        } catch (Throwable t) {
            alerter.error(t);
        }

        try {
            catalina.restoreSslCertificateState(certificateState);
        } catch (Throwable t) {
            alerter.error(t);
        }

    }

    void cleanup(SslCertificateTransaction transaction) {
        // Entries the transaction could not remove come back in this list. They are joined with ",
        // " into one error alert.
        List<String> kept = transaction.cleanup();
        if (!kept.isEmpty()) {
            alerter.l7error("sslcertificate.install.rollback.failed", String.join(", ", kept));
        }

    }

    void logDiscardedCertificates(CertificateChain chain) {
        // Warns with the subjects of any certificates that normalization left out of the chain.
        // Nothing is logged when none were dropped.
        if (!chain.getDiscarded().isEmpty()) {
            alerter.l7warn("sslcertificate.install.discarded.certificates", chain.getDiscardedSubjects());
        }
    }

    /**
     * Installs the certificate material of the request.
     */
    public abstract void run(InstallSslCertificateRequest request) throws SslCertificateServiceException;
}
