package com.company.product.services.sslcertificate;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.bootstrap.RunningProgram;
import com.company.product.utils.certificate.CertificateUtils;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/**
 * The current certificate, a new key and certificate installed now (the web server serves it) and queued
 * (kept for when the current one expires), the install state, and the refusals of incomplete or mismatched uploads.
 */
class SslCertificateJobTest {

    private static final String SSL = "SSLCertificateManagement";

    @Test
    void installsNowAndQueuedAndRefusesBadUploads() throws Exception {
        RunningProgram p = RunningProgram.shared();
        assertTrue(p.rpc(SSL, "canInstallNewCertificate").contains("\"canProceed\":true"));
        String name = "ssl-job-" + System.nanoTime() + ".example";
        Path[] now = keyAndCertificate(p, name);
        assertTrue(p.upload(SSL, "installNewCertificate", "[\"\",null,null]", now).contains("\"result\":null"));
        assertTrue(waitFor(p, "getInstallState").contains("SUCCEEDED"));
        assertTrue(p.rpc(SSL, "getCurrentCertificate").contains("\"issuedTo\":\"" + name + "\""));
        p.rpc(SSL, "dismissState");
        assertTrue(p.rpc(SSL, "getInstallState").contains("ABSENT"));

        Path[] queued = keyAndCertificate(p, "queued-" + name);
        p.upload(SSL, "installNewCertificate", "[\"\",null,\"NEW_CERTIFICATE\"]", queued);
        assertTrue(waitFor(p, "getInstallQueueState").contains("SUCCEEDED"));
        assertTrue(p.rpc(SSL, "getQueueCertificateType").contains("NEW_CERTIFICATE"));
        assertTrue(p.rpc(SSL, "getCurrentCertificate").contains("\"issuedTo\":\"" + name + "\""), "queued is not served yet");
        p.rpc(SSL, "updateQueueCertificateType");
        p.rpc(SSL, "dismissQueueState");

        // a key alone is refused before anything is installed
        assertTrue(p.upload(SSL, "installNewCertificate", "[\"\",null,null]", keyAndCertificate(p, "k-" + name)[0])
                .contains("At least private key and certificate files must be uploaded"));
        // a key that does not belong to the certificate fails the install and leaves the served certificate
        Path[] other = keyAndCertificate(p, "other-" + name);
        p.upload(SSL, "installNewCertificate", "[\"\",null,null]", other[0], keyAndCertificate(p, "x-" + name)[1]);
        String state = waitFor(p, "getInstallState");
        assertTrue(state.contains("FAILED") && state.contains("failureReason"), state);
        assertTrue(p.rpc(SSL, "getCurrentCertificate").contains("\"issuedTo\":\"" + name + "\""));
        p.rpc(SSL, "dismissState");
        assertFalse(p.rpc(SSL, "getInstallState").contains("FAILED"));
    }

    private static Path[] keyAndCertificate(RunningProgram p, String cn) throws Exception {
        Path cert = p.dir().resolve(cn + ".crt");
        Path key = p.dir().resolve(cn + ".key");
        CertificateUtils.createDefaultCertificateAndPrivateKey("CN=" + cn, "CN=" + cn, cert.toString(), key.toString(), null);
        return new Path[] {key, cert};
    }

    /** Polls the state until the install ended (SUCCEEDED or FAILED). */
    private static String waitFor(RunningProgram p, String method) throws Exception {
        for (long end = System.currentTimeMillis() + 60_000; ; Thread.sleep(300)) {
            String state = p.rpc(SSL, method);
            if (state.contains("SUCCEEDED") || state.contains("FAILED") || System.currentTimeMillis() > end) {
                return state;
            }
        }
    }
}
